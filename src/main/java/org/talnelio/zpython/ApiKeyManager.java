/*
 * Keeps API keys for the plugin in a concurrent map keyed by the key string, and mirrors that map
 * into api_keys.yml in the plugin data folder. The constructor loads the file and then decrypts
 * each stored entry into the map. Every change made through createApiKey, deleteApiKey or
 * toggleApiKey re-encrypts all entries and rewrites the file. A new key may also be posted to an
 * external dashboard, but only when dashboard.url is set in the plugin config. Permission checks
 * go through ApiKey.hasPermission, which refuses every permission while a key is inactive.
 */
package org.talnelio.zpython;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

public class ApiKeyManager {
    private final JavaPlugin plugin;
    private final File apiKeysFile;
    private final YamlConfiguration apiKeysConfig;
    /**
     * Live key objects indexed by their own key string; the YAML file is only read once, at
     * construction.
     */
    private final Map<String, ApiKey> apiKeys;
    private final Logger logger;
    
    
    private static final String ALGORITHM = "AES/CBC/PKCS5Padding";
    /**
     * The UTF-8 bytes of this string and of IV are the AES key and the CBC IV in both encrypt and
     * decrypt; changing either leaves existing stored entries undecryptable, and loadApiKeys then
     * skips them.
     */
    private static final String SECRET_KEY = "CHANGE_ME_KEY_16";
    private static final String IV = "CHANGE_ME_IV__16";
    
    
    /**
     * One key's metadata; everything except active and the permission set is fixed once the key is
     * built.
     */
    public static class ApiKey {
        private final String key;
        private final String name;
        private final String owner;
        private final long createdAt;
        private final Set<String> permissions;
        private boolean active;
        
        public ApiKey(String key, String name, String owner, Set<String> permissions) {
            this(key, name, owner, permissions, System.currentTimeMillis());
        }
        
        /**
         * Takes an explicit createdAt so deserialization can restore the stored timestamp, while
         * the public constructor stamps the current time.
         */
        private ApiKey(String key, String name, String owner, Set<String> permissions, long createdAt) {
            this.key = key;
            this.name = name;
            this.owner = owner;
            this.createdAt = createdAt;
            // Copies the caller's set, so later changes to that set do not alter this key's
            // permissions.
            this.permissions = new HashSet<>(permissions);
            this.active = true;
        }
        
        public String getKey() { return key; }
        public String getName() { return name; }
        public String getOwner() { return owner; }
        public long getCreatedAt() { return createdAt; }
        /**
         * Returns a copy; callers must use addPermission or removePermission to change the stored
         * set.
         */
        public Set<String> getPermissions() { return new HashSet<>(permissions); }
        public boolean isActive() { return active; }
        public void setActive(boolean active) { this.active = active; }
        public void addPermission(String permission) { permissions.add(permission); }
        public void removePermission(String permission) { permissions.remove(permission); }
        /**
         * An inactive key is denied every permission, even ones it still holds.
         */
        public boolean hasPermission(String permission) { return active && permissions.contains(permission); }
        
        public Map<String, Object> toMap() {
            Map<String, Object> map = new HashMap<>();
            map.put("key", key);
            map.put("name", name);
            map.put("owner", owner);
            map.put("createdAt", createdAt);
            map.put("permissions", new ArrayList<>(permissions));
            map.put("active", active);
            return map;
        }
    }
    
    public ApiKeyManager(JavaPlugin plugin) {
        this.plugin = plugin;
        this.logger = plugin.getLogger();
        this.apiKeys = new ConcurrentHashMap<>();
        this.apiKeysFile = new File(plugin.getDataFolder(), "api_keys.yml");
        this.apiKeysConfig = YamlConfiguration.loadConfiguration(apiKeysFile);
        
        loadApiKeys();
    }
    
    /**
     * Stores and persists the key before any network call, so a slow or failing dashboard never
     * loses the key; the same object is returned on every path.
     */
    public ApiKey createApiKey(String name, String owner, Set<String> permissions) {
        String key = generateApiKey();
        ApiKey apiKey = new ApiKey(key, name, owner, permissions);
        apiKeys.put(key, apiKey);
        saveApiKeys();
        logger.info("Created API key: " + name + " for owner: " + owner);

        // Attempt to register with the dashboard if configuration is available
        try {
            String baseUrl = plugin.getConfig().getString("dashboard.url", "");
            // A missing or blank dashboard.url skips the sync entirely.
            if (baseUrl == null || baseUrl.trim().isEmpty()) {
                return apiKey; // no dashboard configured
            }

            // Fall back to localhost when the server has no bound IP
            String serverIp = plugin.getServer().getIp();
            int serverPort = plugin.getServer().getPort();
            String serverKey = (serverIp != null && !serverIp.isEmpty()) ? serverIp + ":" + serverPort : "127.0.0.1:" + serverPort;

            java.net.URL url = new java.net.URL(baseUrl.replaceAll("/+$", "") + "/api/keys/sync");
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(7000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json; charset=UTF-8");

            String json = new com.google.gson.Gson().toJson(new HashMap<String, Object>() {{
                put("key", key);
                put("name", name);
                put("owner_tag", owner);
                put("permissions", new ArrayList<>(permissions));
                put("server_key", serverKey);
                put("active", true);
                // Formatted in the JVM's default time zone with no zone suffix.
                put("created_at", new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new java.util.Date()));
            }});

            try (OutputStream os = conn.getOutputStream()) {
                os.write(json.getBytes(StandardCharsets.UTF_8));
            }

            // Reading the response code is what sends the request and waits for the reply; any
            // status outside 200–299 is only logged.
            int code = conn.getResponseCode();
            if (code >= 200 && code < 300) {
                logger.info("Synced API key to dashboard: " + name);
            } else {
                logger.warning("Dashboard sync failed: HTTP " + code);
            }
            conn.disconnect();
        } catch (Exception e) {
            // Do not fail key creation if dashboard is unreachable
            logger.warning("Dashboard sync failed: " + e.getMessage());
        }

        return apiKey;
    }
    
    /**
     * 32 random bytes encode to 44 Base64 characters; dropping '+', '/' and the '=' padding leaves
     * only letters and digits, and the first 32 of these become the key.
     */
    private String generateApiKey() {
        SecureRandom random = new SecureRandom();
        byte[] bytes = new byte[32];
        random.nextBytes(bytes);
        return Base64.getEncoder().encodeToString(bytes).replaceAll("[^a-zA-Z0-9]", "").substring(0, 32);
    }
    
    /**
     * Unknown keys and deactivated keys both count as invalid.
     */
    public boolean isValidApiKey(String key) {
        ApiKey apiKey = apiKeys.get(key);
        return apiKey != null && apiKey.isActive();
    }
    
    public ApiKey getApiKey(String key) {
        return apiKeys.get(key);
    }
    
    public boolean hasPermission(String key, String permission) {
        ApiKey apiKey = apiKeys.get(key);
        return apiKey != null && apiKey.hasPermission(permission);
    }
    
    /**
     * Returns false without touching the file when the key is not in the map.
     */
    public boolean deleteApiKey(String key) {
        ApiKey removed = apiKeys.remove(key);
        if (removed != null) {
            // Drop the stored entry too, otherwise it is loaded again on restart
            apiKeysConfig.set(key, null);
            saveApiKeys();
            logger.info("Deleted API key: " + removed.getName());
            return true;
        }
        return false;
    }
    
    public List<ApiKey> getAllApiKeys() {
        return new ArrayList<>(apiKeys.values());
    }
    
    public List<ApiKey> getApiKeysByOwner(String owner) {
        return apiKeys.values().stream()
                .filter(key -> key.getOwner().equals(owner))
                .collect(ArrayList::new, ArrayList::add, ArrayList::addAll);
    }
    
    /**
     * Flips the active flag and persists the change; returns false for an unknown key.
     */
    public boolean toggleApiKey(String key) {
        ApiKey apiKey = apiKeys.get(key);
        if (apiKey != null) {
            apiKey.setActive(!apiKey.isActive());
            saveApiKeys();
            logger.info("Toggled API key: " + apiKey.getName() + " to " + (apiKey.isActive() ? "active" : "inactive"));
            return true;
        }
        return false;
    }
    
    private void loadApiKeys() {
        // A missing file means no keys; loadConfiguration has already produced an empty
        // configuration for it.
        if (!apiKeysFile.exists()) {
            return;
        }
        
        try {
            for (String key : apiKeysConfig.getKeys(false)) {
                // version is the format marker written by saveApiKeys, not a key section.
                if (key.equals("version")) continue;
                
                // Each top-level section name is the API key itself, and its .data value holds the
                // encrypted record.
                String encryptedData = apiKeysConfig.getString(key + ".data");
                if (encryptedData != null) {
                    String decryptedData;
                    try {
                        decryptedData = decrypt(encryptedData);
                    } catch (Exception e) {
                        // Skip only this entry, so the keys after it still load.
                        logger.severe("Failed to decrypt API key entry: " + e.getMessage());
                        continue;
                    }
                    ApiKey apiKey = deserializeApiKey(key, decryptedData);
                    // Records that deserializeApiKey rejects are left out without stopping the
                    // loop.
                    if (apiKey != null) {
                        apiKeys.put(key, apiKey);
                    }
                }
            }
            logger.info("Loaded " + apiKeys.size() + " API keys");
        } catch (Exception e) {
            logger.severe("Failed to load API keys: " + e.getMessage());
        }
    }
    
    /**
     * Rewrites every key on each call, so a single toggle or creation costs a full re-encrypt and
     * file write.
     */
    private void saveApiKeys() {
        try {
            apiKeysConfig.set("version", "1.0");
            
            for (ApiKey apiKey : apiKeys.values()) {
                String serialized = serializeApiKey(apiKey);
                try {
                    String encrypted = encrypt(serialized);
                    apiKeysConfig.set(apiKey.getKey() + ".data", encrypted);
                } catch (Exception e) {
                    logger.severe("Failed to encrypt API key " + apiKey.getName() + ": " + e.getMessage());
                }
            }
            
            apiKeysConfig.save(apiKeysFile);
        } catch (IOException e) {
            logger.severe("Failed to save API keys: " + e.getMessage());
        }
    }
    
    /**
     * Output is the Base64 of the AES/CBC ciphertext with PKCS5 padding, for example 16 bytes of
     * ciphertext for any plaintext up to 15 bytes.
     */
    private String encrypt(String data) throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "AES");
        IvParameterSpec iv = new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8));
        
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey, iv);
        
        byte[] encrypted = cipher.doFinal(data.getBytes(StandardCharsets.UTF_8));
        return Base64.getEncoder().encodeToString(encrypted);
    }
    
    private String decrypt(String encryptedData) throws Exception {
        SecretKeySpec secretKey = new SecretKeySpec(SECRET_KEY.getBytes(StandardCharsets.UTF_8), "AES");
        IvParameterSpec iv = new IvParameterSpec(IV.getBytes(StandardCharsets.UTF_8));
        
        Cipher cipher = Cipher.getInstance(ALGORITHM);
        cipher.init(Cipher.DECRYPT_MODE, secretKey, iv);
        
        // Base64 decoding, padding checks and UTF-8 decoding reverse encrypt step by step; a bad
        // padding or a malformed string throws to loadApiKeys, which skips that entry.
        byte[] decrypted = cipher.doFinal(Base64.getDecoder().decode(encryptedData));
        return new String(decrypted, StandardCharsets.UTF_8);
    }
    
    /**
     * Produces name|owner|createdAt|active|perms, with permissions joined by commas, for example
     * "ci|admin|1000|true|project.run,project.stop"; deserializeApiKey reads the fields back in
     * the same order.
     */
    private String serializeApiKey(ApiKey apiKey) {
        StringBuilder sb = new StringBuilder();
        sb.append(apiKey.getName()).append("|");
        sb.append(apiKey.getOwner()).append("|");
        sb.append(apiKey.getCreatedAt()).append("|");
        sb.append(apiKey.isActive()).append("|");
        sb.append(String.join(",", apiKey.getPermissions()));
        return sb.toString();
    }
    
    private ApiKey deserializeApiKey(String key, String data) {
        try {
            // The -1 limit keeps a trailing empty field, so a key with no permissions, such as
            // "ci|admin|1000|true|", still yields five parts.
            String[] parts = data.split("\\|", -1);
            if (parts.length < 5) return null;
            
            String name = parts[0];
            String owner = parts[1];
            // A non-numeric timestamp throws here and is caught below, so the whole record is
            // dropped.
            long createdAt = Long.parseLong(parts[2]);
            // Any text other than a case-insensitive "true" reads as inactive.
            boolean active = Boolean.parseBoolean(parts[3]);
            Set<String> permissions = parts[4].isEmpty() ? new HashSet<>() : new HashSet<>(Arrays.asList(parts[4].split(",")));
            
            ApiKey apiKey = new ApiKey(key, name, owner, permissions, createdAt);
            // Needed because the constructor always starts a key as active.
            apiKey.setActive(active);
            return apiKey;
        } catch (Exception e) {
            logger.warning("Failed to deserialize API key: " + e.getMessage());
            return null;
        }
    }
    
    /**
     * Builds a new set of the 14 recognised permission names on each call, so callers may modify
     * the result freely.
     */
    public static Set<String> getAllPermissions() {
        Set<String> permissions = new HashSet<>();
        permissions.add("project.create");
        permissions.add("project.delete");
        permissions.add("project.run");
        permissions.add("project.stop");
        permissions.add("project.restart");
        permissions.add("project.upload");
        permissions.add("project.files.manage");
        permissions.add("project.files.view");
        permissions.add("project.folders.manage");
        permissions.add("project.libraries.manage");
        permissions.add("project.console.view");
        permissions.add("project.status.view");
        permissions.add("project.limits.manage");
        permissions.add("api.keys.manage");
        return permissions;
    }
}

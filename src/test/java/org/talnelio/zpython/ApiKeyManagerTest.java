/*
 * Tests the plugin's API key manager by enabling the plugin through PluginLauncher on a temporary
 * server folder. Each enable call builds a fresh plugin that reads whatever earlier calls saved
 * there, so a second call acts as a restart. The cases cover key format and storage, permissions
 * with toggling and deletion, owner listing, reloading past an unreadable entry, and the JSON
 * posted to a local HTTP server named in config.yml.
 */
package org.talnelio.zpython;

import static org.junit.jupiter.api.Assertions.*;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.bukkit.plugin.java.PluginLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talnelio.zpython.ApiKeyManager.ApiKey;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

class ApiKeyManagerTest {
    /**
     * JUnit injects a new empty folder for each test as the server root, so keys saved by one test
     * never reach another.
     */
    @TempDir
    Path server;

    private ApiKeyManager enable() throws Exception {
        return ((ZPythonPlugin) PluginLauncher.enable(server.toFile())).getApiKeyManager();
    }

    @Test
    void createStoresKeyEncrypted() throws Exception {
        ApiKey key = enable().createApiKey("ci-bot", "alice", Set.of("project.run"));
        assertTrue(key.getKey().matches("[A-Za-z0-9]{32}"));
        String stored = Files.readString(server.resolve("plugins/ZPython/api_keys.yml"));
        // The key must appear with a colon after it, as a YAML mapping key, yet the name and owner
        // must not appear as plain text.
        assertTrue(stored.contains(key.getKey() + ":"));
        assertFalse(stored.contains("ci-bot") || stored.contains("alice"));
    }

    @Test
    void checkFollowsPermissionsAndToggle() throws Exception {
        ApiKeyManager manager = enable();
        String key = manager.createApiKey("ci", "alice", Set.of("project.run")).getKey();
        assertTrue(manager.isValidApiKey(key));
        assertEquals("ci", manager.getApiKey(key).getName());
        assertTrue(manager.hasPermission(key, "project.run"));
        assertFalse(manager.hasPermission(key, "project.stop"));
        // Toggling a known active key reports true, and afterwards the key is neither valid nor
        // grants the permission it had.
        assertTrue(manager.toggleApiKey(key));
        assertFalse(manager.isValidApiKey(key));
        assertFalse(manager.hasPermission(key, "project.run"));
        assertFalse(manager.isValidApiKey("unknown"));
    }

    @Test
    void deleteLastsAcrossRestart() throws Exception {
        ApiKeyManager manager = enable();
        String key = manager.createApiKey("ci", "alice", Set.of("project.run")).getKey();
        assertTrue(manager.deleteApiKey(key));
        assertNull(manager.getApiKey(key));
        // A fresh enable reads the file again, so this shows the deletion was saved and not only
        // made in memory.
        assertNull(enable().getApiKey(key));
        assertFalse(manager.deleteApiKey("unknown"));
        assertFalse(manager.toggleApiKey("unknown"));
    }

    @Test
    void listAllAndByOwner() throws Exception {
        ApiKeyManager manager = enable();
        manager.createApiKey("a", "alice", Set.of());
        ApiKey bobs = manager.createApiKey("b", "bob", Set.of());
        assertEquals(2, manager.getAllApiKeys().size());
        assertEquals(List.of(bobs), manager.getApiKeysByOwner("bob"));
    }

    @Test
    void restartKeepsEveryField() throws Exception {
        ApiKeyManager manager = enable();
        ApiKey withPermissions = manager.createApiKey("ci", "alice", Set.of("project.run", "project.stop"));
        ApiKey empty = manager.createApiKey("empty", "bob", Set.of());
        manager.toggleApiKey(empty.getKey());
        // The pause makes a creation time taken anew at load differ from the saved one, if times
        // are kept to the millisecond.
        Thread.sleep(5);
        Path stored = server.resolve("plugins/ZPython/api_keys.yml");
        // An entry named broken, whose data is not a saved key, goes ahead of the real ones; the
        // restart must survive it and still load both keys.
        Files.writeString(stored, "broken:\n  data: AAAA\n" + Files.readString(stored));
        ApiKeyManager restarted = enable();
        for (ApiKey before : List.of(withPermissions, empty)) {
            ApiKey after = restarted.getApiKey(before.getKey());
            assertNotNull(after, before.getName());
            assertEquals(List.of(before.getName(), before.getOwner(), before.getCreatedAt(), before.isActive(), before.getPermissions()),
                    List.of(after.getName(), after.getOwner(), after.getCreatedAt(), after.isActive(), after.getPermissions()));
        }
    }

    @Test
    void createSyncsToDashboard() throws Exception {
        List<JsonObject> received = new CopyOnWriteArrayList<>();
        HttpServer dashboard = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        dashboard.createContext("/api/keys/sync", exchange -> {
            received.add(JsonParser.parseString(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).getAsJsonObject());
            exchange.sendResponseHeaders(201, -1);
            exchange.close();
        });
        dashboard.start();
        Path config = Files.createDirectories(server.resolve("plugins/ZPython")).resolve("config.yml");
        // Written before enable so the launcher's config load sees dashboard.url; despite the
        // trailing slash, posts must still reach the /api/keys/sync context.
        Files.writeString(config, "dashboard:\n  url: http://127.0.0.1:" + dashboard.getAddress().getPort() + "/\n");
        Files.writeString(server.resolve("server.properties"), "server-ip=192.0.2.7\nserver-port=25570\n");
        String key = enable().createApiKey("ci", "alice", Set.of("project.run")).getKey();
        Files.writeString(server.resolve("server.properties"), "server-port=25570\n");
        enable().createApiKey("local", "bob", Set.of());
        dashboard.stop(0);

        // created_at varies, so it is only checked to be present and then removed; Gson compares
        // the remaining members regardless of their order.
        assertNotNull(received.get(0).remove("created_at"));
        assertEquals(JsonParser.parseString("{\"key\":\"" + key + "\",\"name\":\"ci\",\"owner_tag\":\"alice\","
                + "\"permissions\":[\"project.run\"],\"server_key\":\"192.0.2.7:25570\",\"active\":true}"), received.get(0));
        assertEquals("127.0.0.1:25570", received.get(1).get("server_key").getAsString());
        // Nothing listens on the dashboard port any more, yet key creation must still succeed and
        // give a valid key.
        ApiKeyManager offline = enable();
        assertTrue(offline.isValidApiKey(offline.createApiKey("offline", "carol", Set.of()).getKey()));
    }
}

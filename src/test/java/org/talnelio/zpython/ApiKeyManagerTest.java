package org.talnelio.zpython;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;

import org.bukkit.plugin.java.PluginLauncher;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.talnelio.zpython.ApiKeyManager.ApiKey;

class ApiKeyManagerTest {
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
}

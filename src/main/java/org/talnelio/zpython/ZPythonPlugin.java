/*
 * Bukkit plugin entry point whose enable step builds the API key manager that the getter then
 * hands out.
 */
package org.talnelio.zpython;

import org.bukkit.plugin.java.JavaPlugin;

public class ZPythonPlugin extends JavaPlugin {
    private ApiKeyManager apiKeyManager;
    
    @Override
    public void onEnable() {
        apiKeyManager = new ApiKeyManager(this);
    }
    
    public ApiKeyManager getApiKeyManager() { return apiKeyManager; }
}

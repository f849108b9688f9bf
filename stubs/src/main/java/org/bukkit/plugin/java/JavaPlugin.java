// Stand-in for the Bukkit API's JavaPlugin: only the members that the plugin calls, set by PluginLauncher.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;

public abstract class JavaPlugin {
    Logger logger;
    File dataFolder;
    YamlConfiguration config;
    Server server;

    public Logger getLogger() { return logger; }
    public File getDataFolder() { return dataFolder; }
    public YamlConfiguration getConfig() { return config; }
    public Server getServer() { return server; }

    public void onEnable() {}
}

// Stand-in for the Bukkit host: enables the plugin named in plugin.yml on a server folder, with no console and no game.
package org.bukkit.plugin.java;

import java.io.File;
import java.io.FileReader;
import java.io.InputStream;
import java.io.Reader;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.yaml.snakeyaml.Yaml;

public final class PluginLauncher {
    private PluginLauncher() {}

    public static JavaPlugin enable(File serverFolder) throws Exception {
        Map<String, Object> description;
        try (InputStream in = PluginLauncher.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            description = new Yaml().load(in);
        }
        Properties properties = new Properties();
        File propertiesFile = new File(serverFolder, "server.properties");
        if (propertiesFile.exists()) {
            try (Reader reader = new FileReader(propertiesFile)) {
                properties.load(reader);
            }
        }
        String name = String.valueOf(description.get("name"));
        JavaPlugin plugin = (JavaPlugin) Class.forName(String.valueOf(description.get("main")))
                .getDeclaredConstructor().newInstance();
        plugin.logger = Logger.getLogger(name);
        plugin.dataFolder = new File(serverFolder, "plugins/" + name);
        // Only the config.yml on disk is read here, whereas Bukkit's getConfig also applies the
        // plugin jar's bundled config.yml as defaults.
        plugin.config = YamlConfiguration.loadConfiguration(new File(plugin.dataFolder, "config.yml"));
        plugin.server = new Server(properties.getProperty("server-ip", ""),
                Integer.parseInt(properties.getProperty("server-port", "25565")));
        plugin.onEnable();
        return plugin;
    }

    public static void main(String[] args) throws Exception {
        enable(new File(args.length > 0 ? args[0] : "."));
    }
}

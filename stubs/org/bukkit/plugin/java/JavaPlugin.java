/* Stand-in for the Bukkit server API: the base of the plug-in's main class, given its place by the server. */
package org.bukkit.plugin.java;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginLoader;

public abstract class JavaPlugin {
	private Server server;
	private PluginDescriptionFile description;
	private File dataFolder;
	private final PluginLoader loader = new PluginLoader();
	private final Map<String, PluginCommand> commands = new HashMap<String, PluginCommand>();
	private FileConfiguration config;
	private Logger logger;
	private boolean enabled;

	/**
	 * In Bukkit, the no-argument constructor throws unless a plug-in class loader loaded the
	 * class; here any subclass can be built, and this call sets it up.
	 */
	public final void init(Server server, PluginDescriptionFile description, File dataFolder) {
		this.server = server;
		this.description = description;
		this.dataFolder = dataFolder;
		description.getCommands().forEach((name, command) ->
				commands.put(name.toLowerCase(), new PluginCommand(name, (String) command.get("usage"))));
		// Unlike Bukkit's plug-in logger, this is the java.util.logging logger registered under
		// the plug-in's name, shared with anyone who asks for that name.
		logger = Logger.getLogger(description.getName());
		logger.setUseParentHandlers(false);
		if (logger.getHandlers().length == 0) {
			logger.addHandler(new Handler() {
				public void publish(LogRecord record) {
					System.out.println("[" + description.getName() + "] " + record.getMessage());
				}

				public void flush() {
				}

				public void close() {
				}
			});
		}
	}

	public void onEnable() {
	}

	public void onDisable() {
	}

	public final void setEnabled(boolean enabled) {
		if (this.enabled != enabled) {
			this.enabled = enabled;
			if (enabled) {
				onEnable();
			} else {
				onDisable();
			}
		}
	}

	public Server getServer() {
		return server;
	}

	public PluginCommand getCommand(String name) {
		return commands.get(name.toLowerCase());
	}

	public PluginDescriptionFile getDescription() {
		return description;
	}

	public Logger getLogger() {
		return logger;
	}

	public File getDataFolder() {
		return dataFolder;
	}

	public PluginLoader getPluginLoader() {
		return loader;
	}

	public FileConfiguration getConfig() {
		if (config == null) {
			config = new FileConfiguration(new File(dataFolder, "config.yml"), getClass().getResourceAsStream("/config.yml"));
		}
		return config;
	}

	public void saveConfig() {
		try {
			getConfig().save(new File(dataFolder, "config.yml"));
		} catch (IOException e) {
			logger.severe("Could not save config.yml: " + e);
		}
	}
}

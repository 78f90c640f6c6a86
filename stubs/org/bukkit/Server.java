/*
 * Stand-in for the Bukkit server API: a plain host that loads the plug-in named by plugin.yml on
 * the class path and plays the server's part from its console. Its folder holds plugins/<name>
 * and players.txt, the players who played before: "name firstPlayed lastPlayed" a line, in ms.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;

public class Server {
	private final File folder;
	private final PluginManager pluginManager = new PluginManager();
	private final Map<String, Player> online = new LinkedHashMap<String, Player>();
	private JavaPlugin plugin;

	public Server(File folder) {
		this.folder = folder;
	}

	/** Loads the plug-in that plugin.yml names and enables it. */
	public void start() throws ReflectiveOperationException {
		PluginDescriptionFile description = new PluginDescriptionFile(Server.class.getResourceAsStream("/plugin.yml"));
		plugin = (JavaPlugin) Class.forName(description.getMain()).getDeclaredConstructor().newInstance();
		plugin.init(this, description, new File(folder, "plugins/" + description.getName()));
		plugin.getPluginLoader().enablePlugin(plugin);
	}

	public void stop() {
		plugin.getPluginLoader().disablePlugin(plugin);
	}

	public PluginManager getPluginManager() {
		return pluginManager;
	}

	public OfflinePlayer[] getOfflinePlayers() throws IOException {
		List<OfflinePlayer> players = new ArrayList<OfflinePlayer>();
		File file = new File(folder, "players.txt");
		for (String line : file.isFile() ? Files.readAllLines(file.toPath()) : new ArrayList<String>()) {
			String[] fields = line.trim().split("[,\\s]+");
			if (fields.length == 3) {
				players.add(new OfflinePlayer(fields[0], Long.parseLong(fields[1]), Long.parseLong(fields[2])));
			}
		}
		return players.toArray(new OfflinePlayer[0]);
	}

	/** The player by name, whether or not they played before; first and last played stay 0. */
	public OfflinePlayer getOfflinePlayer(String name) {
		return new OfflinePlayer(name, 0L, 0L);
	}

	/** The online player with this whole name, in any case. */
	public Player getPlayerExact(String name) {
		return online.get(name.toLowerCase());
	}

	public void join(String name) {
		Player player = new Player(name);
		online.put(name.toLowerCase(), player);
		HandlerList.call(new PlayerJoinEvent(player));
	}

	public void quit(String name) {
		Player player = online.remove(name.toLowerCase());
		HandlerList.call(new PlayerQuitEvent(player == null ? new Player(name) : player));
	}

	public boolean dispatchCommand(CommandSender sender, String commandLine) {
		String[] words = commandLine.trim().split("\\s+");
		PluginCommand command = plugin.getCommand(words[0]);
		if (command == null) {
			sender.sendMessage("Unknown command \"" + words[0] + "\".");
			return false;
		}
		command.execute(sender, words[0], Arrays.copyOfRange(words, 1, words.length));
		return true;
	}

	/** What the command's tab completer offers for its arguments, else the matching online players' names. */
	public List<String> tabComplete(CommandSender sender, String label, String arguments) {
		String[] args = arguments.split(" ", -1);
		PluginCommand command = plugin.getCommand(label);
		List<String> offered = command == null ? null : command.tabComplete(sender, label, args);
		if (offered == null) {
			offered = new ArrayList<String>();
			for (Player player : online.values()) {
				if (player.getName().toLowerCase().startsWith(args[args.length - 1].toLowerCase())) {
					offered.add(player.getName());
				}
			}
		}
		return offered;
	}

	public static void main(String[] args) throws Exception {
		Server server = new Server(new File("."));
		server.start();
		CommandSender console = new CommandSender() {
			public void sendMessage(String message) {
				System.out.println(message);
			}

			public boolean hasPermission(String permission) {
				return true;
			}
		};
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = in.readLine()) != null && !line.trim().equals("stop");) {
			String[] words = line.trim().split(" ", 3);
			if (words[0].equals("join") && words.length == 2) {
				server.join(words[1]);
			} else if (words[0].equals("quit") && words.length == 2) {
				server.quit(words[1]);
			} else if (words[0].equals("tab") && words.length > 1) {
				System.out.println(server.tabComplete(console, words[1], words.length > 2 ? words[2] : ""));
			} else if (!words[0].isEmpty()) {
				server.dispatchCommand(console, line);
			}
		}
		server.stop();
	}
}

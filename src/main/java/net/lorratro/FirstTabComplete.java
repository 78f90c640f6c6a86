/*
 * Offers player names from the database while the firstconnect command is typed. The first
 * argument, or an empty string when there is none, goes to DBHandler.getPlayers as a substring
 * search. The name is then cut from the front of each comma-joined entry that comes back.
 */
package net.lorratro;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;

public class FirstTabComplete implements TabCompleter {
	
	private FCMain plugin;
	
	public FirstTabComplete(FCMain plugin) {
        this.plugin = plugin;
    }


	@Override
	public List<String> onTabComplete(CommandSender commandSender, Command command, String label, String[] args) {
		if (command.getName().equalsIgnoreCase("firstconnect")) {

			List<String> possibleReturn = new ArrayList<String>();


			// Only the first argument is searched, even while later arguments are being typed.
			if (args.length >= 1) {
				String searchTerm = args[0];
				try {
					possibleReturn = DBHandler.getPlayers(searchTerm);

				} catch (Exception e) {
					plugin.getLogger().info("Error tab completing");
				}
			} else {
				try {
					possibleReturn = DBHandler.getPlayers("");
					
				} catch (Exception e) {
					plugin.getLogger().info("Error tab completing");
				}
			}

			Iterator<String> entries = possibleReturn.iterator();
			List<String> cleanReturn = new ArrayList<String>();
			while(entries.hasNext()){
				String entry = entries.next();
				// Entries are name,lastSeen,firstConnect, so field 0 is the name.
				String[] fields = entry.split(",");
				String name = fields[0];
				cleanReturn.add(name);
			}
			if (cleanReturn.size() >= 1){
				return cleanReturn;
			} else {
				// A null list makes Bukkit fall back to its default completion of online player
				// names.
				return null;
			}
		}

		return null;
	}
}

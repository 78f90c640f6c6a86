/*
 * Handles the firstconnect command. After a permission check it takes the first argument as a
 * player name and reads that player's stored row through DBHandler.lookup. It then sends a framed
 * summary: age in days, first connection, last seen, name changes and UUID. Lookup failures are
 * logged and end the command with false; unknown names and a missing argument get a short message
 * instead.
 */
package net.lorratro;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@SuppressWarnings("deprecation")
public class CmdExec implements CommandExecutor {

	/**
	 * Used only for the logger and for the check on online players.
	 */
	private FCMain plugin;


	public CmdExec(FCMain plugin) {
		this.plugin = plugin;
	}

	public boolean onCommand(CommandSender sender, Command cmd, String label,
			String[] args) {
		if (cmd.getName().equalsIgnoreCase("firstconnect")){
			if (!sender.hasPermission("fc.lu")){
				sender.sendMessage("No permission to lookup players!");
				return true;
			}
			if (args.length > 0){
				String playerName = args[0];
				String [] data;
				try {
					// Returns four strings: first connect, last seen, UUID and the name-change
					// count, each left empty when no row has that name.
					data = DBHandler.lookup(playerName);
				} catch (Exception e){
					plugin.getLogger().info("Something went wrong running a lookup.");
					// Returning false makes Bukkit send the command's usage text to the sender.
					return false;
				}
				DateTime date = new DateTime();
				
				if (data.length > 0) {
					String firstConnect = data [0];
					String lastSeen = data [1];
					String uuid = data [2];
					String namechanges = data [3];

					DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
					// An empty first-connect string is what lookup leaves when no row matched, so
					// it marks the player as unknown.
					if (firstConnect == null || firstConnect.isEmpty()){
						sender.sendMessage("Player not found!");
						return true;
					} else {
							// Stored times are expected in the same pattern DBHandler writes; text
							// in any other shape makes parseDateTime throw, and nothing here
							// catches it.
							DateTime firstConnectDate = formatter.parseDateTime(firstConnect);
							// Both ends are moved to midnight, so the count is in calendar days: a
							// first connection late one evening, looked up early the next morning,
							// gives 1, not 0.
							int daysOld = Days.daysBetween(firstConnectDate.withTimeAtStartOfDay(), date.withTimeAtStartOfDay()).getDays();
							sender.sendMessage(ChatColor.GRAY + "------- " + ChatColor.AQUA + playerName + ChatColor.GRAY + " -------");
							sender.sendMessage(ChatColor.DARK_GRAY + "Age: " + ChatColor.AQUA + "" + daysOld + ChatColor.DARK_GRAY +  " days old");
							sender.sendMessage(ChatColor.DARK_GRAY + "First connected: " + ChatColor.AQUA + firstConnect + "");
							// An online player whose name matches exactly is shown as seen NOW
							// instead of the stored last-seen time.
							if (plugin.getServer().getPlayerExact(playerName) != null){
								sender.sendMessage(ChatColor.DARK_GRAY + "Last seen: " + ChatColor.DARK_GREEN + "NOW");
							} else {
								sender.sendMessage(ChatColor.DARK_GRAY + "Last seen: " + ChatColor.AQUA + lastSeen);
							}
							
							// The count is shown only when it is not "0", that is, after at least
							// one name change.
							if (!data [3].equalsIgnoreCase("0")){
								sender.sendMessage(ChatColor.DARK_GRAY + "Has changed name " + ChatColor.AQUA + namechanges + ChatColor.DARK_GRAY +  " time(s)");
							}
							
							sender.sendMessage(ChatColor.DARK_GRAY + "UUID is " + ChatColor.AQUA + uuid + ChatColor.DARK_GRAY);
							sender.sendMessage(ChatColor.GRAY + "------- " + ChatColor.AQUA + playerName + ChatColor.GRAY + " -------");
							return true;
					}
					
				} else {
					sender.sendMessage("Player not found!");
					return true;
				}
			} else {
				sender.sendMessage("Please enter the name of a player to lookup!");
				return false;
			}
		}
		return false;
	}
}

/*
 * Keeps a per-player record in a database keyed by a UUID with its dashes removed. On join and on
 * quit, the UUID is first requested from Mojang by player name. If that request throws, the
 * server's own player UUID is used instead. Join records a first connection, or updates the
 * last-seen time and the stored name. Quit only updates last-seen for players already recorded. A
 * database error in either handler disables the plugin.
 */
package net.lorratro;

import com.mojang.api.profiles.HttpProfileRepository;
import com.mojang.api.profiles.Profile;
import com.mojang.api.profiles.ProfileCriteria;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.joda.time.DateTime;

public class LoginListener implements Listener {
	/**
	 * Used for logging and for disabling the plugin when a database call fails.
	 */
	private FCMain plugin;

	public LoginListener(FCMain instance) {
		plugin = instance;
	}

	@EventHandler
	public void onPlayerJoin(PlayerJoinEvent event) {
		String playerName = event.getPlayer().getName();
		String uuid = "";
		try {
			// Get UUID from Mojang
			HttpProfileRepository profileRepository = new HttpProfileRepository();
			ProfileCriteria criteria = new ProfileCriteria(playerName,
					"minecraft");
			Profile[] profiles = profileRepository
					.findProfilesByCriteria(criteria);
			// Only the first matching profile is used; an empty result throws here and falls
			// through to the fallback below.
			uuid = profiles[0].getId();
			uuid = uuid.replace("-", "");
		} catch (Exception e) {
			plugin.getLogger().info("Failed to get UUID from Mojang!");
			uuid = event.getPlayer().getUniqueId().toString();
			plugin.getLogger().info("UUID from Bukkit: " + uuid);
			// Stripping dashes gives the same format as the Mojang branch, e.g.
			// "123e4567-e89b-12d3-a456-426614174000" becomes "123e4567e89b12d3a456426614174000".
			uuid = uuid.replace("-", "");
		}

		DateTime now = new DateTime();

		try {
			if (uuid.isEmpty()) {
				plugin.getLogger().info("Error getting UUID");
				return;
			}

			if (DBHandler.hasConnected(uuid)) {
				DBHandler.updateLastSeen(playerName, uuid, now);
				String[] storedData = DBHandler.UUIDlookup(uuid);
				// The comparison ignores case, so a name that differs only in letter case is not
				// rewritten.
				if (!storedData[2].equalsIgnoreCase(playerName)) {
					plugin.getLogger().info(
							playerName
									+ " has connected before with a different name, updating.");
					DBHandler.updateName(playerName, uuid);
				}
			} else {
				DBHandler.firstConnect(playerName, uuid, now);
			}
		} catch (Exception e) {
			e.printStackTrace();
			plugin.getLogger().info(
					"Failed to check database!");
			plugin.getPluginLoader().disablePlugin(plugin);
		}

	}

	@EventHandler
	public void onPlayerDisconnect(PlayerQuitEvent event) {
		DateTime now = new DateTime();
		String playerName = event.getPlayer().getName();
		String uuid = "";
		try {
			// Get UUID from Mojang
			HttpProfileRepository profileRepository = new HttpProfileRepository();
			ProfileCriteria criteria = new ProfileCriteria(playerName,
					"minecraft");
			Profile[] profiles = profileRepository
					.findProfilesByCriteria(criteria);
			uuid = profiles[0].getId();
			uuid = uuid.replace("-", "");
		} catch (Exception e) {
			plugin.getLogger().info("Failed to get UUID from Mojang!");
			uuid = event.getPlayer().getUniqueId().toString();
			plugin.getLogger().info("UUID from Bukkit: " + uuid);
			uuid = uuid.replace("-", "");
		}

		if (uuid.isEmpty()) {
			plugin.getLogger().info("Error getting UUID");
			return;
		}

		try {
			// Unlike join, a player with no record is skipped here rather than inserted.
			if (DBHandler.hasConnected(uuid)) {
				DBHandler.updateLastSeen(playerName, uuid, now);
			}
		} catch (Exception e) {
			plugin.getLogger().info(
					"Failed to check database!");
			plugin.getPluginLoader().disablePlugin(plugin);
		}
	}
}

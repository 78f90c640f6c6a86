/*
 * Stand-in for the Bukkit server API: a player the server has seen, with first and last played in ms
 * and the UUID an offline-mode server gives.
 */
package org.bukkit;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class OfflinePlayer {
	private final String name;
	private final long firstPlayed;
	private final long lastPlayed;

	public OfflinePlayer(String name, long firstPlayed, long lastPlayed) {
		this.name = name;
		this.firstPlayed = firstPlayed;
		this.lastPlayed = lastPlayed;
	}

	public String getName() {
		return name;
	}

	public long getFirstPlayed() {
		return firstPlayed;
	}

	public long getLastPlayed() {
		return lastPlayed;
	}

	public UUID getUniqueId() {
		return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
	}
}

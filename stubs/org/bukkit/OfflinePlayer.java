/* Stand-in for the Bukkit server API: a player the server has seen, with first and last played in ms. */
package org.bukkit;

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
}

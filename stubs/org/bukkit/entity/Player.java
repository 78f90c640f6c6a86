/* Stand-in for the Bukkit server API: an online player. */
package org.bukkit.entity;

import org.bukkit.OfflinePlayer;

public class Player extends OfflinePlayer {

	public Player(String name) {
		super(name, 0L, 0L);
	}
}

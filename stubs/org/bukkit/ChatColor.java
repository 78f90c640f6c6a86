/* Stand-in for the Bukkit server API: the chat colours the plug-in uses, printing as their codes. */
package org.bukkit;

public enum ChatColor {
	GRAY('7'), AQUA('b'), DARK_GRAY('8'), DARK_GREEN('2');

	private final char code;

	ChatColor(char code) {
		this.code = code;
	}

	@Override
	public String toString() {
		return "\u00A7" + code;
	}
}

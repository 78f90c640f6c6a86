/* Stand-in for the player-profile client: a player's profile, by its id. */
package com.mojang.api.profiles;

public class Profile {
	private final String id;

	public Profile(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}

/* Stand-in for the player-profile client: the name to look a profile up by; the agent is not used. */
package com.mojang.api.profiles;

public class ProfileCriteria {
	private final String name;

	public ProfileCriteria(String name, String agent) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}

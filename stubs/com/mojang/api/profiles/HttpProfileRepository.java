/*
 * Stand-in for the player-profile client, which asks an account service that cannot be reached
 * here. It answers from a name=id table in the file named by the system property "profiles"
 * (profiles.properties in the working directory by default); an unknown name, or no file, gives
 * no profile, as the service does.
 */
package com.mojang.api.profiles;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class HttpProfileRepository {

	public Profile[] findProfilesByCriteria(ProfileCriteria... criteria) {
		Properties table = new Properties();
		try (Reader reader = new FileReader(System.getProperty("profiles", "profiles.properties"))) {
			table.load(reader);
		} catch (IOException e) {
			// No table: no name has a profile.
		}
		List<Profile> profiles = new ArrayList<Profile>();
		for (ProfileCriteria criterion : criteria) {
			String id = table.getProperty(criterion.getName());
			if (id != null) {
				profiles.add(new Profile(id));
			}
		}
		return profiles.toArray(new Profile[0]);
	}
}

/*
 * Exercises the plug-in with its default SQLite store. The tests cover the first-start config and
 * the one-time import of players.txt, recording of joins and quits, renames followed through
 * profile ids, the fallback to the server's UUID, the lookup command's messages, tab completion,
 * upgrading an older table, and unregistering on stop. Results are read either from what the
 * command tells a sender or from DBHandler.lookup, where index 1 holds the last-seen text and
 * index 2 the uuid.
 */
package net.lorratro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.Server;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.plugin.java.JavaPlugin;
import org.junit.jupiter.api.Test;

class SqliteTest extends PluginTest {

	/** Another plug-in's listener. */
	public static class Joins implements Listener {
		/**
		 * Names are added in the order join events reach this listener.
		 */
		final List<String> names = new ArrayList<String>();

		@EventHandler
		public void onJoin(PlayerJoinEvent event) {
			names.add(event.getPlayer().getName());
		}
	}

	static String serverUuid(String name) {
		// Gives the offline player's UUID without dashes, the 32-character form that the profile
		// table uses for ALICE and CARL.
		return new Player(name).getUniqueId().toString().replace("-", "");
	}

	static String today() {
		// The date pattern starts with dd/MM/yyyy, so its first 10 characters are the day alone.
		return date(System.currentTimeMillis()).substring(0, 10);
	}

	@Test
	void firstStartWritesConfigAndImportsEarlierPlayersOnce() throws Exception {
		// Bob has no profile entry, so his uuid must come from the server. The log line keeps the
		// file's order, bob then alice.
		write("players.txt", "bob " + FIRST + " " + LAST + "\nalice " + FIRST + " " + LAST + "\n");
		server.start();
		String config = read("plugins/FirstConnect/config.yml");
		assertTrue(config.startsWith("# Do not mess with the 'freshdb' field unless you know what it does.\n"));
		assertTrue(config.contains("enabled: false") && config.contains("tablename: players"));
		assertTrue(log.contains("Imported: bob, alice"));
		assertEquals(serverUuid("bob"), DBHandler.lookup("bob")[2]);
		// Counts calendar days in the system zone from FIRST to today, which is the basis the
		// expected Age line uses.
		long days = ChronoUnit.DAYS.between(Instant.ofEpochMilli(FIRST).atZone(ZoneId.systemDefault()).toLocalDate(), LocalDate.now());
		assertEquals(List.of("------- alice -------", "Age: " + days + " days old", "First connected: " + date(FIRST),
				"Last seen: " + date(LAST), "UUID is " + ALICE, "------- alice -------"), run(true, "firstconnect alice"));

		// A new Server on the same folder restarts the plug-in over the config it saved, so the
		// import must not run again.
		server.stop();
		log.clear();
		server = new Server(folder);
		server.start();
		assertFalse(log.contains("Imported: bob, alice"));
	}

	@Test
	void joinsRecordUpdateAndFollowRenames() throws Exception {
		server.start();
		server.join("carl");
		List<String> told = run(true, "firstconnect carl");
		assertTrue(told.contains("Last seen: NOW") && told.contains("UUID is " + CARL));
		// Carl's first join stores his profile id, so no rename count is shown yet.
		assertFalse(told.stream().anyMatch(line -> line.startsWith("Has changed name")));

		server.join("alice");
		assertTrue(DBHandler.lookup("alice")[1].startsWith(today()));

		server.quit("carl");
		// carl2 maps to the same profile id as carl, so this join counts as one rename, and the
		// old name no longer finds a row.
		server.join("carl2");
		assertTrue(run(true, "firstconnect carl2").contains("Has changed name 1 time(s)"));
		assertEquals(List.of("Player not found!"), run(true, "firstconnect carl"));
	}

	@Test
	void nameWithoutProfileTakesServerUuid() throws Exception {
		server.start();
		server.join("zed");
		assertEquals(serverUuid("zed"), DBHandler.lookup("zed")[2]);
	}

	@Test
	void quitUpdatesRecordedPlayersOnly() throws Exception {
		server.start();
		// Alice is recorded but not online; her quit still updates her last seen.
		server.quit("alice");
		assertTrue(run(true, "firstconnect alice").contains("Last seen: " + DBHandler.lookup("alice")[1]));
		assertTrue(DBHandler.lookup("alice")[1].startsWith(today()));
		// Dave was never recorded, so his quit must not add a row.
		server.quit("dave");
		assertEquals(List.of("Player not found!"), run(true, "firstconnect dave"));
	}

	@Test
	void lookupWithoutNameOrPermission() throws Exception {
		server.start();
		// The usage line after the prompt shows that the executor returned false.
		assertEquals(List.of("Please enter the name of a player to lookup!", "/firstconnect <player>"), run(true, "firstconnect"));
		// Only the refusal comes back, with no usage, so this path returns true.
		assertEquals(List.of("No permission to lookup players!"), run(false, "firstconnect alice"));
	}

	@Test
	void tabCompletesStoredNamesElseOnlinePlayers() throws Exception {
		// Zed joins before the plug-in listens, so zed is online but never stored. "lic" matches
		// alice inside the name, not at its start.
		server.join("zed");
		server.start();
		assertEquals(List.of("alice"), server.tabComplete(null, "firstconnect", "lic"));
		assertEquals(List.of("zed"), server.tabComplete(null, "firstconnect", "z"));
	}

	@Test
	void olderDatabaseGetsColumnsAndUuids() throws Exception {
		File db = new File(folder, "plugins/FirstConnect/FirstConnect.db");
		db.getParentFile().mkdirs();
		try (Connection conn = DriverManager.getConnection("jdbc:sqlite:" + db)) {
			// Old layout with no uuid column, and dates already in the display format.
			conn.createStatement().executeUpdate("create table players (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, firstConnect TEXT, lastSeen TEXT)");
			PreparedStatement insert = conn.prepareStatement("insert into players (name, firstConnect, lastSeen) values (?, ?, ?)");
			for (String name : List.of("bob", "alice")) {
				insert.setString(1, name);
				insert.setString(2, date(FIRST));
				insert.setString(3, date(LAST));
				insert.executeUpdate();
			}
		}
		server.start();
		// Both existing rows get uuids on start: bob's from the server and alice's from the
		// profile table.
		assertTrue(log.contains("2 uuids updated."));
		assertEquals(serverUuid("bob"), DBHandler.lookup("bob")[2]);
		// Starting over an existing table imports nothing from players.txt.
		assertFalse(log.contains("Imported: alice"));
		List<String> told = run(true, "firstconnect alice");
		assertTrue(told.contains("UUID is " + ALICE));
		assertFalse(told.stream().anyMatch(line -> line.startsWith("Has changed name")));
	}

	@Test
	void stopUnregistersItsListenerOnly() throws Exception {
		Joins other = new Joins();
		// Registered under a separate plug-in, so unregistering FirstConnect must leave this
		// listener in place.
		server.getPluginManager().registerEvents(other, new JavaPlugin() {
		});
		server.start();
		server.stop();
		assertTrue(log.contains("disabled. (version 1.0)"));
		server.join("carl");
		// The plug-in's join listener is gone after stop, so carl is not recorded.
		assertEquals("", DBHandler.lookup("carl")[0]);
		assertEquals(List.of("carl"), other.names);
	}
}

/*
 * Runs the plug-in against a MySQL database. Each test first drops the test table, then writes a
 * config.yml that turns MySQL on with the given password, and then starts the test server. With
 * the right password, the test expects the import of earlier players, freshdb turned false, and
 * joins and quits stored in the table in id order. With a wrong password, it expects the contact
 * error in the log, freshdb left true, and only the usage line from the lookup command.
 */
package net.lorratro;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.Test;

/** Runs on the MariaDB that .ci/run starts; mysql.host and the rest may be given as properties or MYSQL_HOST and so on. */
class MySqlTest extends PluginTest {
	static final String HOST = setting("mysql.host", "127.0.0.1");
	static final String DATABASE = setting("mysql.database", "firstconnect");
	static final String USER = setting("mysql.username", "firstconnect");
	static final String PASSWORD = setting("mysql.password", "firstconnect");
	static final String TABLE = "fc_test";

	static String setting(String name, String fallback) {
		// A system property wins over the environment, which wins over the fallback; the
		// environment name is the property name in upper case with dots turned into underscores,
		// so "mysql.host" is read from MYSQL_HOST.
		return System.getProperty(name, System.getenv().getOrDefault(name.toUpperCase().replace('.', '_'), fallback));
	}

	Connection connect() throws Exception {
		return DriverManager.getConnection("jdbc:mysql://" + HOST + "/" + DATABASE, USER, PASSWORD);
	}

	void configure(String password) throws Exception {
		try (Connection conn = connect()) {
			// Dropping the table means each start finds no table, so every test sees table
			// creation and, where it applies, the first import.
			conn.createStatement().executeUpdate("drop table if exists " + TABLE);
		}
		write("plugins/FirstConnect/config.yml", "mysql:\n  enabled: true\n  host: '" + HOST + "'\n  database: '" + DATABASE
				+ "'\n  username: '" + USER + "'\n  password: '" + password + "'\n  tablename: " + TABLE + "\n");
	}

	@Test
	void startCreatesTableImportsOnceAndJobsUseIt() throws Exception {
		configure(PASSWORD);
		server.start();
		assertTrue(log.contains("Imported: alice"));
		assertTrue(read("plugins/FirstConnect/config.yml").contains("freshdb: false"));

		server.join("carl");
		assertTrue(run(true, "firstconnect carl").contains("Last seen: NOW"));
		server.quit("carl");
		try (Connection conn = connect()) {
			ResultSet rows = conn.createStatement().executeQuery("select name, lastSeen from " + TABLE + " order by id");
			assertTrue(rows.next() && rows.getString(1).equals("alice"));
			assertTrue(rows.next() && rows.getString(1).equals("carl"));
			// The second row is carl's, read after his quit, so the lookup must show lastSeen
			// exactly as the column stores it.
			assertTrue(run(true, "firstconnect carl").contains("Last seen: " + rows.getString(2)));
		}
	}

	@Test
	void wrongPasswordDisablesPlugin() throws Exception {
		configure("wrong");
		server.start();
		assertTrue(log.contains("Problem contacting database, check config!"));
		assertEquals(List.of("/firstconnect <player>"), run(true, "firstconnect alice"));
		assertTrue(read("plugins/FirstConnect/config.yml").contains("freshdb: true"));
	}
}

/*
 * Holds all database access for the plugin in static methods that share state set once by
 * initiate: the plugin, the MySQL flag and, for MySQL, the JDBC URL and credentials. Each method
 * opens its own connection, either to the SQLite file FirstConnect.db in the plugin's data folder
 * or to MySQL through Connect. It runs one or two statements against the configured table and
 * closes the connection before returning. Rows hold name, uuid, namechanges, and the first-connect
 * and last-seen times as dd/MM/yyyy HH:mm:ss text. initiate must run first, since every method
 * dereferences plugin.
 */
package net.lorratro;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

public class DBHandler {
	/**
	 * Null until initiate runs; every static method reads its data folder or its table name.
	 */
	private static FCMain plugin = null;
	private static String CONNECTION = null;
	private static Properties properties = new Properties();
	/**
	 * Stays false unless initiate sees MySQL enabled, so SQLite is the default backend.
	 */
	private static Boolean MySQL = false;

	/**
	 * Returns true when at least one row carries this UUID; the result set, statement and
	 * connection are closed on both paths.
	 */
	public static boolean hasConnected(String uuid) throws Exception {
		Connection conn;
		if (!MySQL){
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		} else {
			conn = new DBHandler().Connect();
		}

		if (conn == null) throw new Exception("Connection could not be opened.");

		// The table name is concatenated from configuration, while the UUID is bound as a
		// parameter.
		PreparedStatement stat = conn.prepareStatement("select * from " + plugin.table + " where uuid = ? LIMIT 1");
		stat.setString(1, uuid);
		ResultSet rs = stat.executeQuery();

		if (rs.next()) {
			rs.close();
			stat.close();
			conn.close();
			return true;
		} else {
			rs.close();
			stat.close();
			conn.close();
			return false;
		}
	}

	/**
	 * Finds the row whose name equals the argument and returns firstConnect, lastSeen, uuid and
	 * namechanges, in that order.
	 */
	public static String[] lookup(String name) throws Exception {
		Connection conn;
		if (!MySQL){
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		} else {
			conn = new DBHandler().Connect();
		}

		if (conn == null) throw new Exception("Connection could not be opened.");

		PreparedStatement stat = conn.prepareStatement("select * from " + plugin.table + " where name = ? LIMIT 1");
		stat.setString(1, name);
		ResultSet rs = stat.executeQuery();

		// Every slot starts as an empty string, so a caller can detect a missing player by an
		// empty first field rather than by a null entry or a shorter array.
		String[] data = new String[4];
		data[0] = "";
		data[1] = "";
		data[2] = "";
		data[3] = "";

		// LIMIT 1 means the loop runs at most once; a SQL NULL in firstConnect, lastSeen or uuid
		// comes back as a Java null and replaces the empty default.
		while (rs.next()) {
			data[0] = rs.getString("firstConnect");
			data[1] = rs.getString("lastSeen");
			data[2] = rs.getString("uuid");
			// getInt maps SQL NULL to 0, so once a row is found this slot holds a decimal number,
			// for example "0" for a player who never changed name.
			data[3] = "" + rs.getInt("namechanges");
		}

		stat.close();
		rs.close();
		conn.close();
		return data;

	}
	
	/**
	 * Works like lookup but is keyed by UUID, and returns firstConnect, lastSeen and name, with
	 * empty strings when nothing matches.
	 */
	public static String[] UUIDlookup(String uuid) throws Exception {
		Connection conn;
		if (!MySQL){
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		} else {
			conn = new DBHandler().Connect();
		}

		if (conn == null) throw new Exception("Connection could not be opened.");

		PreparedStatement stat = conn.prepareStatement("select * from " + plugin.table + " where uuid = ? LIMIT 1");
		stat.setString(1, uuid);
		ResultSet rs = stat.executeQuery();

		String[] data = new String[3];
		data[0] = "";
		data[1] = "";
		data[2] = "";

		while (rs.next()) {
			data[0] = rs.getString("firstConnect");
			data[1] = rs.getString("lastSeen");
			data[2] = rs.getString("name");
		}

		stat.close();
		rs.close();
		conn.close();
		return data;

	}

	/**
	 * Inserts a row for a first-time player, using the given time as both first connect and last
	 * seen, and starts namechanges at 0.
	 */
	public static void firstConnect(String name, String uuid, DateTime date) throws Exception {

		Connection conn;
		if (!MySQL){
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		} else {
			conn = new DBHandler().Connect();
		}

		if (conn == null) throw new Exception("Connection could not be opened.");

		PreparedStatement prep = conn.prepareStatement( "insert into " + plugin.table + "(name, firstConnect, lastSeen, uuid, namechanges) values (?, ?, ?, ?, ?)");

		// This pattern has to match the one CmdExec parses; if only one of them changes, age
		// lookups throw.
		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
		String firstConnect = formatter.print(date);

		prep.setString(1, name);
		prep.setString(2, firstConnect);
		prep.setString(3, firstConnect);
		prep.setString(4, uuid);
		prep.setInt(5, 0);

		prep.addBatch();
		// Under JDBC, switching auto-commit back on commits the open transaction, so the batch is
		// committed by the next line.
		conn.setAutoCommit(false); 
		prep.executeBatch();
		conn.setAutoCommit(true);
		prep.close();
		conn.close();
	}

	/**
	 * Sets lastSeen on every row with the given UUID to the formatted time.
	 */
	public static void updateLastSeen(String name, String UUID, DateTime date) throws Exception {

		Connection conn;
		if (!MySQL){
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		} else {
			conn = new DBHandler().Connect();
		}

		if (conn == null) throw new Exception("Connection could not be opened.");

		PreparedStatement prep = conn.prepareStatement( "update " + plugin.table + " set lastSeen = ? where uuid = ?");

		DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
		String lastSeen = formatter.print(date);

		prep.setString(1, lastSeen);
		prep.setString(2, UUID);
		// The update runs while auto-commit is still on, so it is committed as it executes.
		prep.executeUpdate();
		conn.setAutoCommit(false); 
		conn.commit();
		conn.setAutoCommit(true);
		prep.close();
		conn.close();
	}

	/**
	 * Inserts a row with caller-supplied time strings, stored exactly as given, and a name-change
	 * count of 0; FCMain uses it to add players the server already knew.
	 */
	public static void importPlayer(String name, String uuid, String lastSeen, String firstConnect) throws Exception {

		Connection conn;
		if (!MySQL){
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		} else {
			conn = new DBHandler().Connect();
		}

		if (conn == null) throw new Exception("Connection could not be opened.");

		PreparedStatement prep = conn.prepareStatement( "insert into " + plugin.table + "(name, firstConnect, lastSeen, uuid, namechanges) values (?, ?, ?, ?, ?)");

		prep.setString(1, name);
		prep.setString(2, firstConnect);
		prep.setString(3, lastSeen);
		prep.setString(4, uuid);
		prep.setInt(5, 0);

		prep.addBatch();
		conn.setAutoCommit(false); 
		prep.executeBatch();
		conn.setAutoCommit(true);
		prep.close();
		conn.close();
	}

	/**
	 * Returns one "name,lastSeen,firstConnect" string per matching row; an empty search term
	 * returns every row.
	 */
	public static List<String> getPlayers(String searchTerm) throws Exception{
		Connection conn;
		if (!MySQL){
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		} else {
			conn = new DBHandler().Connect();
		}

		if (conn == null) throw new Exception("Connection could not be opened.");

		PreparedStatement stat;

		if (searchTerm.isEmpty()){
			stat = conn.prepareStatement("select * from " + plugin.table + "");
		} else {
			stat = conn.prepareStatement("select * from " + plugin.table + " where name like ?");
			// The term is wrapped in % wildcards, so it matches anywhere in the name, and any % or
			// _ inside it also acts as a wildcard.
			stat.setString(1, "%" + searchTerm + "%");
		}

		List<String> playerReturn = new ArrayList<String>();

		ResultSet rs = stat.executeQuery();

		while(rs.next()){
			// The timestamp pattern contains no commas, so a reader splitting on commas finds the
			// name first.
			playerReturn.add(rs.getString("name") + "," + rs.getString("lastSeen") + "," + rs.getString("firstConnect"));
		}

		stat.close();
		rs.close();
		conn.close();
		return playerReturn;
	}

	/**
	 * Returns the name of every stored row, in result order, as an array.
	 */
	public static String[] getPlayersName () throws Exception{
		Connection conn;
		if (!MySQL){
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		} else {
			conn = new DBHandler().Connect();
		}

		if (conn == null) throw new Exception("Connection could not be opened.");

		PreparedStatement stat = conn.prepareStatement("select * from " + plugin.table + "");

		List<String> playerReturn = new ArrayList<String>();

		ResultSet rs = stat.executeQuery();

		while(rs.next()){
			playerReturn.add(rs.getString("name"));
		}

		stat.close();
		rs.close();
		conn.close();
		return playerReturn.toArray(new String[playerReturn.size()]);
	}

	/**
	 * Sets the UUID on every row whose name matches, so rows sharing a name all receive the same
	 * UUID.
	 */
	public static void updateUUID(String name, String UUID) throws Exception{
		Connection conn;
		if (!MySQL){
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		} else {
			conn = new DBHandler().Connect();
		}

		if (conn == null) throw new Exception("Connection could not be opened.");

		PreparedStatement prep = conn.prepareStatement( "update " + plugin.table + " set uuid = ? where name = ?");
		prep.setString(1, UUID);
		prep.setString(2, name);

		prep.addBatch();
		conn.setAutoCommit(false); 
		prep.executeBatch();
		conn.setAutoCommit(true);
		prep.close();
		conn.close();

	}

	/**
	 * Renames the row with the given UUID, then adds one to its name-change count, in two separate
	 * statements.
	 */
	public static void updateName(String name, String UUID) throws Exception{
		Connection conn;
		if (!MySQL){
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + plugin.getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		} else {
			conn = new DBHandler().Connect();
		}

		if (conn == null) throw new Exception("Connection could not be opened.");

		PreparedStatement prep = conn.prepareStatement( "update " + plugin.table + " set name = ? where uuid = ?");
		prep.setString(1, name);
		prep.setString(2, UUID);

		prep.addBatch();
		conn.setAutoCommit(false); 
		prep.executeBatch();
		conn.setAutoCommit(true);
		prep.close();

		//Increment namechanges
		prep = conn.prepareStatement( "update " + plugin.table + " set namechanges = namechanges+1 where uuid = ?");
		prep.setString(1, UUID);
		// This update runs after auto-commit is back on, so it commits on its own; if it throws,
		// the rename above stays committed.
		prep.executeUpdate();
		
		prep.close();
		conn.close();
	}

	/**
	 * Opens a new MySQL connection from the URL and properties that initiate stored; it is an
	 * instance method, so callers create a throwaway DBHandler to reach it.
	 */
	public Connection Connect() throws ClassNotFoundException, SQLException{
		Class.forName("com.mysql.jdbc.Driver");
		return DriverManager.getConnection(CONNECTION, properties);
	}

	public static void initiate(FCMain pl) {
		plugin = pl;
		if (pl.MySQL){
			MySQL = pl.MySQL;
			properties.put("user", plugin.user);
			properties.put("password", plugin.pass);
			CONNECTION = "jdbc:mysql://" + plugin.host + "/" + plugin.db + "";
		}
	}

}

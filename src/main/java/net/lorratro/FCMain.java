/*
 * Plugin entry point. On enable it wires up the login listener, the firstconnect command and its
 * tab completer, reads the configuration, hands it to DBHandler and makes sure the players table
 * exists. When the SQLite file was absent at startup, or MySQL is configured with freshdb set, it
 * imports every player the server already knows, resolving each name to a UUID through the Mojang
 * profile service. DBHandler reads the configuration fields directly, so they must be filled
 * before DBHandler.initiate runs.
 */
package net.lorratro;

import com.mojang.api.profiles.HttpProfileRepository;
import com.mojang.api.profiles.Profile;
import com.mojang.api.profiles.ProfileCriteria;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.bukkit.OfflinePlayer;
import org.bukkit.event.HandlerList;
import org.bukkit.plugin.PluginDescriptionFile;
import org.bukkit.plugin.java.JavaPlugin;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

@SuppressWarnings("deprecation")
public class FCMain extends JavaPlugin {

	private final LoginListener listen = new LoginListener(this);
	/**
	 * Read from mysql.enabled; selects the MySQL backend here and, through initiate, in DBHandler.
	 */
	boolean MySQL = false;
	protected String host;
	protected String user;
	protected String pass;
	protected String db;
	/**
	 * Replaced from mysql.tablename only when MySQL is on, so SQLite keeps players, the name
	 * prepareDB hard-codes for that backend.
	 */
	protected String table = "players";
	/**
	 * When true under MySQL, the next enable imports existing players and then resets the flag in
	 * the config.
	 */
	protected boolean freshDB = false;

	public void onEnable() {
		boolean firstRun = false;
		getServer().getPluginManager().registerEvents(listen, this);
		getCommand("firstconnect").setExecutor(new CmdExec(this));
		getCommand("firstconnect").setTabCompleter(new FirstTabComplete(this));
		PluginDescriptionFile pdfFile = this.getDescription();
		getLogger().info("enabled. (version " + pdfFile.getVersion() + ")");

		// Configuration has to load before initiate, which copies the MySQL fields.
		loadConfig();

		DBHandler.initiate(this);
		if (MySQL){
			getLogger().info("Attempting to connect to MySQL server.");
			try {
				// Opens and immediately closes a connection just to test the settings; on failure
				// the plugin disables itself and stops enabling.
				new DBHandler().Connect().close();
				getLogger().info("Success!");
			} catch (Exception e) {
				getLogger().info("Problem contacting database, check config!");
				getPluginLoader().disablePlugin(this);
				return;
			}
		}

		try {
			if (!getDataFolder().exists()) {
				if (!getDataFolder().mkdir()){
					getLogger().info("Error making plugin directory!");
					getPluginLoader().disablePlugin(this);
				}
			}
			// The file check has to come before prepareDB, because opening the SQLite connection
			// there creates the file.
			if (!MySQL){
				File file = new File(getDataFolder(), "FirstConnect.db");
				if(!file.isFile()) {
					getLogger().info("Database not found, generating empty file.");
					firstRun = true;
				}
			}
			prepareDB();
		} catch (Exception e) {
			getLogger().info("Something went wrong trying to find the database.");
			getPluginLoader().disablePlugin(this);
			return;
		}
		// Exceptions that escape the import, such as those from a profile lookup, are only logged
		// here.
		if(firstRun == true || freshDB == true) {
			try {
				getLogger().info("Importing players from world. This may take a while.");
				findExistingPlayers();
			} catch (Exception e) {
				getLogger().info("Something went wrong trying to import old players.");
			}
		}
	}


	public void onDisable() {
		HandlerList.unregisterAll(this);
		getCommand("firstconnect").setExecutor(null);
		PluginDescriptionFile pdfFile = this.getDescription();
		getLogger().info("disabled. (version " + pdfFile.getVersion() + ")");
	}

	/**
	 * copyDefaults together with saveConfig writes any keys missing from the bundled defaults to
	 * disk before the values are read; the MySQL keys are read only when mysql.enabled is true.
	 */
	private void loadConfig(){

		getConfig().options().copyDefaults(true);
		getConfig().options().header(
				"Do not mess with the 'freshdb' field unless you know what it does."
				);
		getConfig().options().copyHeader();
		this.saveConfig();
		MySQL = getConfig().getBoolean("mysql.enabled");
		if (MySQL){
			host = getConfig().getString("mysql.host");
			db = getConfig().getString("mysql.database");
			user = getConfig().getString("mysql.username");
			pass = getConfig().getString("mysql.password");
			table = getConfig().getString("mysql.tablename");
			freshDB = getConfig().getBoolean("mysql.freshdb");
		}
	}

	/**
	 * Opens its own connection, creates the table if it is absent using the backend's dialect,
	 * and, for SQLite, adds columns that older files lack.
	 */
	private void prepareDB() throws Exception{
		Connection conn;
		if (!MySQL){
			Class.forName("org.sqlite.JDBC");
			conn = DriverManager.getConnection("jdbc:sqlite:" + getDataFolder().getAbsolutePath() + "/FirstConnect.db");
		} else {
			conn = new DBHandler().Connect();
		}

		Statement stat = conn.createStatement();
		if (!MySQL){
			stat.executeUpdate("create table if not exists players (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, uuid TEXT, namechanges NUMERIC, firstConnect TEXT, lastSeen TEXT);");
		} else {
			// MySQL uses the configured table name, quoted in backticks, and declares every column
			// NOT NULL.
			stat.executeUpdate(
					"CREATE TABLE IF NOT EXISTS `" + table + "` (" +
							"  `id` int(8) NOT NULL AUTO_INCREMENT," +
							"  `name` varchar(32) NOT NULL," +
							"  `uuid` varchar(64) NOT NULL," +
							"  `namechanges` int(8) NOT NULL," +
							"  `firstConnect` varchar(32) NOT NULL," +
							"  `lastSeen` varchar(32) NOT NULL," +
							"  PRIMARY KEY (`id`)" +
							") ENGINE=InnoDB DEFAULT CHARSET=latin1 AUTO_INCREMENT=1 ;"
					);
		}

		if (!MySQL){
			//Patches here for older database versions
			try {
				// Selecting the column is a probe: an error means the file predates it, so the
				// column is added and stored names are matched to UUIDs.
				stat.executeQuery("select uuid from players");
			} catch (Exception e){
				getLogger().info("UUID Column does not exist, adding.");
				stat.executeUpdate("ALTER TABLE players ADD uuid TEXT");

				//Try and grab all UUIDs
				getLogger().info("Attempting to match players to their ID, this may take a while.");
				// matchUUIDs opens its own connections through DBHandler while this statement's
				// connection is still open.
				this.matchUUIDs();
			}

			try {
				stat.executeQuery("select namechanges from players");
			} catch (Exception e){
				getLogger().info("Namechange column does not exist, adding.");
				// DEFAULT 0 gives existing rows a count of zero, so the lookup command treats them
				// as never renamed.
				stat.executeUpdate("ALTER TABLE players ADD namechanges INTEGER DEFAULT 0");
			}
		}
		stat.close();
		conn.close();
	}

	/**
	 * Imports every offline player the server knows, making one profile request per player, and
	 * logs the names it added.
	 */
	private void findExistingPlayers() throws Exception{
		String iPlayers = "";
		int i = 0;
		for (OfflinePlayer p : getServer().getOfflinePlayers()){
			DateTimeFormatter formatter = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
			// getFirstPlayed and getLastPlayed give epoch milliseconds, formatted here with the
			// same pattern DBHandler uses.
			DateTime firstPlayed = new DateTime(p.getFirstPlayed());
			DateTime lastSeen = new DateTime(p.getLastPlayed());
			String firstPlayedOut = formatter.print(firstPlayed);
			String lastSeenOut = formatter.print(lastSeen);

			HttpProfileRepository repository = new HttpProfileRepository();

			ProfileCriteria criteria = new ProfileCriteria(p.getName(), "minecraft");
			Profile[] profiles = repository.findProfilesByCriteria(criteria);

			// Takes the first profile returned for the name; with none, the server's UUID without
			// dashes, as LoginListener stores it.
			String UUID = profiles.length > 0 ? profiles[0].getId() : p.getUniqueId().toString().replace("-", "");

			try {
				DBHandler.importPlayer(p.getName(), UUID, lastSeenOut, firstPlayedOut);
				if (iPlayers.isEmpty()){
					iPlayers = p.getName();
					i++;
				} else {
					iPlayers = iPlayers + ", " + p.getName();
					i++;
				}
			} catch (Exception e){
				getLogger().info("There was a problem importing existing players");
				getPluginLoader().disablePlugin(this);
			}
		}

		// Above 50 imports only the count is logged, so a large server does not flood the log with
		// names.
		if (i > 50){
			getLogger().info("Imported: " + i + " players (suppressed big output)");
		} else {
			getLogger().info("Imported: " + iPlayers);
		}

		// Clearing freshdb in both the saved config and the field stops the import from repeating
		// on the next enable; SQLite needs no flag, because its file now exists.
		if (MySQL){
			getConfig().set("mysql.freshdb", false);
			saveConfig();
			freshDB = false;
		}
	}

	/**
	 * Fills in UUIDs for rows stored before the uuid column existed. It looks up each stored name
	 * and falls back to the server's dashless UUID for that name.
	 */
	private void matchUUIDs(){
		int i = 0;
		try {
			String[] players = DBHandler.getPlayersName();
			for (String p : players){
				// Counts names processed, including any whose update failed.
				i++;

				HttpProfileRepository repository = new HttpProfileRepository();

				ProfileCriteria criteria = new ProfileCriteria(p, "minecraft");
				Profile[] profiles = repository.findProfilesByCriteria(criteria);

				String uuid = profiles.length > 0 ? profiles[0].getId() : getServer().getOfflinePlayer(p).getUniqueId().toString().replace("-", "");
				
				try {
					DBHandler.updateUUID(p, uuid);
				} catch (Exception e) {
					getLogger().info("Problem importing UUID");
					getPluginLoader().disablePlugin(this);
				}
			}
			getLogger().info(i + " uuids updated.");
		} catch (Exception e) {
			getLogger().info("Problem getting players"); 
			getPluginLoader().disablePlugin(this);
		}

	}
}

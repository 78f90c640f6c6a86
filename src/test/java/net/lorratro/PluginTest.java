package net.lorratro;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.joda.time.format.DateTimeFormat;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Starts the stand-in server in a temporary folder, with alice as an earlier player and profiles
 * for alice, carl and carl2 (one id: a name change), and records what the plug-in logs.
 */
abstract class PluginTest {
	static final String ALICE = "0123456789abcdef0123456789abcdef";
	static final String CARL = "11111111111111111111111111111111";
	static final long FIRST = 1577880000000L;
	static final long LAST = 1590000000000L;
	/** Held here, since java.util.logging keeps loggers only while someone does. */
	static final Logger LOGGER = Logger.getLogger("FirstConnect");

	@TempDir
	File folder;
	Server server;
	final List<String> log = new ArrayList<String>();
	private final Handler recorder = new Handler() {
		public void publish(LogRecord record) {
			log.add(record.getMessage());
		}

		public void flush() {
		}

		public void close() {
		}
	};

	@BeforeEach
	void setUp() throws IOException {
		LOGGER.addHandler(recorder);
		write("profiles.properties", "alice=" + ALICE + "\ncarl=" + CARL + "\ncarl2=" + CARL + "\n");
		System.setProperty("profiles", new File(folder, "profiles.properties").getPath());
		write("players.txt", "alice " + FIRST + " " + LAST + "\n");
		server = new Server(folder);
	}

	@AfterEach
	void tearDown() {
		server.stop();
		LOGGER.removeHandler(recorder);
	}

	void write(String path, String text) throws IOException {
		File file = new File(folder, path);
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), text);
	}

	String read(String path) throws IOException {
		return Files.readString(new File(folder, path).toPath());
	}

	static String date(long millis) {
		return DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss").print(millis);
	}

	/** What a sender, with or without fc.lu, is told for a command line, colours left out. */
	List<String> run(boolean permitted, String commandLine) {
		List<String> told = new ArrayList<String>();
		server.dispatchCommand(new CommandSender() {
			public void sendMessage(String message) {
				told.add(message.replaceAll("\u00A7.", ""));
			}

			public boolean hasPermission(String permission) {
				return permitted && permission.equals("fc.lu");
			}
		}, commandLine);
		return told;
	}
}

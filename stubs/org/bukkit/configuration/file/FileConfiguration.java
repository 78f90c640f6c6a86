/* Stand-in for the Bukkit server API: a YAML settings file over the bundled defaults, read by dotted paths. */
package org.bukkit.configuration.file;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

import org.yaml.snakeyaml.DumperOptions;
import org.yaml.snakeyaml.Yaml;

@SuppressWarnings({"unchecked", "rawtypes"})
public class FileConfiguration {
	private final Map<String, Object> defaults;
	private final Map<String, Object> values;
	private final Options options = new Options();

	// A file that cannot be read or parsed throws here, whereas Bukkit's getConfig logs the error
	// and carries on with an empty configuration.
	public FileConfiguration(File file, InputStream defaults) {
		try {
			this.defaults = read(defaults);
			this.values = read(file.isFile() ? new FileInputStream(file) : null);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static Map<String, Object> read(InputStream stream) throws IOException {
		if (stream == null) {
			return new LinkedHashMap<String, Object>();
		}
		try (stream) {
			Map<String, Object> map = new Yaml().load(stream);
			return map == null ? new LinkedHashMap<String, Object>() : map;
		}
	}

	public Options options() {
		return options;
	}

	public boolean getBoolean(String path) {
		return Boolean.TRUE.equals(get(path));
	}

	public String getString(String path) {
		Object value = get(path);
		return value == null ? null : value.toString();
	}

	private Object get(String path) {
		Object value = find(values, path);
		return value != null ? value : find(defaults, path);
	}

	private static Object find(Object map, String path) {
		for (String key : path.split("\\.")) {
			map = map instanceof Map ? ((Map) map).get(key) : null;
		}
		return map;
	}

	public void set(String path, Object value) {
		String[] keys = path.split("\\.");
		Map map = values;
		for (int i = 0; i < keys.length - 1; i++) {
			if (!(map.get(keys[i]) instanceof Map)) {
				map.put(keys[i], new LinkedHashMap<String, Object>());
			}
			map = (Map) map.get(keys[i]);
		}
		// A null value stays as a key holding null, and save writes it out; Bukkit's set removes
		// the key instead.
		map.put(keys[keys.length - 1], value);
	}

	public void save(File file) throws IOException {
		StringBuilder text = new StringBuilder();
		if (options.header != null) {
			for (String line : options.header.split("\n")) {
				text.append("# ").append(line).append('\n');
			}
		}
		DumperOptions dumper = new DumperOptions();
		dumper.setDefaultFlowStyle(DumperOptions.FlowStyle.BLOCK);
		text.append(new Yaml(dumper).dump(options.copyDefaults ? merge(defaults, values) : values));
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static Map merge(Map defaults, Map values) {
		Map merged = new LinkedHashMap(defaults);
		values.forEach((key, value) -> merged.put(key, value instanceof Map && merged.get(key) instanceof Map
				? merge((Map) merged.get(key), (Map) value) : value));
		return merged;
	}

	public static class Options {
		private boolean copyDefaults;
		private String header;

		public Options copyDefaults(boolean copyDefaults) {
			this.copyDefaults = copyDefaults;
			return this;
		}

		public Options header(String header) {
			this.header = header;
			return this;
		}

		public boolean copyHeader() {
			return true;
		}
	}
}

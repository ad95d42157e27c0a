package standin;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in helper (stubs/): the SIM in a stand-in reader, the text file named by READER_SIM
 * (a system property, else the environment variable) with iccid=, imsi= and smsc= lines.
 * Writes go back to that file. No file means no SIM.
 */
public class SimFile {
	private final Path path;
	private final Map<String, String> values = new LinkedHashMap<>();

	private SimFile(Path path) throws IOException {
		this.path = path;
		for (String line : Files.readAllLines(path, StandardCharsets.UTF_8)) {
			int eq = line.indexOf('=');
			if (eq > 0) {
				values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
			}
		}
	}

	/** The SIM in the reader, or null when there is none. */
	public static SimFile inReader() {
		String name = System.getProperty("READER_SIM", System.getenv("READER_SIM"));
		try {
			return name == null ? null : new SimFile(Paths.get(name));
		} catch (IOException e) {
			return null;
		}
	}

	/** A value, or "" when the SIM has none (a blank SIM has no imsi). */
	public String get(String key) {
		return values.getOrDefault(key, "");
	}

	public void put(String key, String value) throws IOException {
		values.put(key, value);
		StringBuilder text = new StringBuilder();
		for (Map.Entry<String, String> entry : values.entrySet()) {
			text.append(entry.getKey()).append('=').append(entry.getValue()).append('\n');
		}
		Files.write(path, text.toString().getBytes(StandardCharsets.UTF_8));
	}
}

package stubdata;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in helper: reads the comma-separated data files that the stand-ins serve, from the folder
 * named by the system property stubs.data (default stubs/data). The first line names the columns;
 * blank lines and lines starting with # are skipped.
 */
public class DataFile {

	public static List<String[]> rows(String name) {
		Path path = Paths.get(System.getProperty("stubs.data", "stubs/data"), name);
		List<String[]> rows = new ArrayList<>();
		try {
			List<String> lines = Files.readAllLines(path);
			for (String line : lines.subList(1, lines.size())) {
				if (!line.isBlank() && !line.startsWith("#")) {
					rows.add(line.split(",", -1));
				}
			}
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		return rows;
	}

}

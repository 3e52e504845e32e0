/*
 * Stand-in for the host runtime's configuration loader, which cannot be had here. A
 * configuration file holds one entry a line, "/path = <JSON value>"; blank lines and lines
 * starting with # are skipped; "/path += <JSON value>" adds the value to the list at path. Whole
 * numbers are read as Long.
 */
package zero.core.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import zero.core.context.GlobalContext;
import zero.util.MapStack;

public class ConfigLoader {

	private static final ObjectMapper json = new ObjectMapper().enable(DeserializationFeature.USE_LONG_FOR_INTS);

	public static void loadFile(InputStream in, String fileName, Map<String, Object> context, MapStack variables) throws IOException {
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
		int number = 0;
		for (String line = reader.readLine(); line != null; line = reader.readLine()) {
			number++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#")) {
				continue;
			}
			int equals = line.indexOf('=');
			if (!line.startsWith("/") || equals < 0) {
				throw new IOException(fileName + ":" + number + ": not a /path = value entry");
			}
			try {
				Object value = json.readValue(line.substring(equals + 1), Object.class);
				String path = line.substring(0, equals).trim();
				if (path.endsWith("+")) {
					path = path.substring(0, path.length() - 1).trim();
					List<Object> list = new ArrayList<Object>();
					Object current = GlobalContext.lookup(path);
					if (current instanceof List) {
						list.addAll((List<?>) current);
					}
					list.add(value);
					value = list;
				}
				GlobalContext.put(context, path, value);
			} catch (IOException e) {
				throw new IOException(fileName + ":" + number + ": " + e.getMessage(), e);
			}
		}
	}
}

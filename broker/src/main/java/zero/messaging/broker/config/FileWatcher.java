package zero.messaging.broker.config;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.HashMap;
import java.util.Map;

/**
 * Tells whether a file changed since it was last looked at.
 */
public class FileWatcher {

	private static final Map<String, String> seen = new HashMap<String, String>();

	/**
	 * @return true the first time the file is seen, and whenever its time or size changed since
	 *         the last call.
	 * @throws FileNotFoundException when the file does not exist.
	 */
	public static synchronized boolean hasChanged(File file) throws FileNotFoundException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		String stamp = file.lastModified() + "/" + file.length();
		return !stamp.equals(seen.put(file.getAbsolutePath(), stamp));
	}
}

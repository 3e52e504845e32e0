/*
 * Stand-in for the host runtime's virtual directory, which cannot be had here: a path is
 * resolved against the application root, the system property zero.root, else the working
 * directory.
 */
package zero.core.utils;

import java.io.File;

public class VDirectory {

	public static File getVFile(String path) {
		File file = new File(path);
		return file.isAbsolute() ? file : new File(System.getProperty("zero.root", System.getProperty("user.dir")), path);
	}
}

/*
 * Stand-in for the host runtime's view engine, which cannot be had here: render() writes the
 * view named by /request/view, a file in the application's views folder, to the response, which
 * is standard output here.
 */
package zero.core.views;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

import zero.core.context.GlobalContext;
import zero.core.utils.VDirectory;

public class ViewEngine {

	public static void render() {
		File view = VDirectory.getVFile("views/" + GlobalContext.zget("/request/view"));
		try {
			System.out.write(Files.readAllBytes(view.toPath()));
			System.out.flush();
		} catch (IOException e) {
			throw new UncheckedIOException("View " + view + " not rendered", e);
		}
	}
}

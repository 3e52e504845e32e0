/*
 * Stand-in for the host runtime's parsed global context path, which cannot be had here.
 */
package zero.core.context.uri;

public class ParsedURI {

	private final String path;

	public ParsedURI(String path) {
		this.path = path;
	}

	@Override
	public String toString() {
		return path;
	}
}

/*
 * Stand-in for the host runtime's description of a JSSE provider, which cannot be had here.
 */
package zero.network.internal.ssl;

public class JSSEProvider {

	private final String name;

	public JSSEProvider(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}
}

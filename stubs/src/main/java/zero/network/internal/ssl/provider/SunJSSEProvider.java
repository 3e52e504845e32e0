/*
 * Stand-in for the host runtime's Sun JSSE provider type, which cannot be had here.
 */
package zero.network.internal.ssl.provider;

import zero.network.internal.ssl.JSSEProvider;

public class SunJSSEProvider extends JSSEProvider {

	public SunJSSEProvider() {
		super("SunJSSE");
	}
}

/*
 * Stand-in for the host runtime's IBM JSSE2 provider type, which cannot be had here.
 */
package zero.network.internal.ssl.provider;

import zero.network.internal.ssl.JSSEProvider;

public class IBMJSSE2Provider extends JSSEProvider {

	public IBMJSSE2Provider() {
		super("IBMJSSE2");
	}
}

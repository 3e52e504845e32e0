/*
 * Stand-in for the host runtime's JSSE provider factory, which cannot be had here: it names the
 * provider that the running JVM's default TLS context uses.
 */
package zero.network.internal.ssl;

import java.security.NoSuchAlgorithmException;

import javax.net.ssl.SSLContext;

import zero.network.internal.ssl.provider.IBMJSSE2Provider;
import zero.network.internal.ssl.provider.SunJSSEProvider;

public class JSSEProviderFactory {

	public static JSSEProvider getInstance() {
		String name;
		try {
			name = SSLContext.getDefault().getProvider().getName();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException("No default TLS context", e);
		}
		if (name.equals("SunJSSE")) {
			return new SunJSSEProvider();
		} else if (name.equals("IBMJSSE2")) {
			return new IBMJSSE2Provider();
		}
		return new JSSEProvider(name);
	}
}

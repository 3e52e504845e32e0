/*
 * Stand-in for the host runtime's pool cleaner, which cannot be had here: it closes every
 * connection pool made so far.
 */
package zero.connection.jms.config;

import java.util.ArrayList;
import java.util.List;

public class PoolCleaner {

	private static final List<PoolingAwareConnectionFactory> pools = new ArrayList<PoolingAwareConnectionFactory>();

	static synchronized void register(PoolingAwareConnectionFactory pool) {
		pools.add(pool);
	}

	public static synchronized void closeAllCurrentPools() {
		for (PoolingAwareConnectionFactory pool : pools) {
			pool.close();
		}
		pools.clear();
	}
}

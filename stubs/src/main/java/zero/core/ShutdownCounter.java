/*
 * Stand-in for the host runtime's shutdown counter, which cannot be had here: parts that stop
 * on a thread of their own count themselves in, and the runtime waits for them.
 */
package zero.core;

public class ShutdownCounter {

	private static int pending;

	public static synchronized void startShutdown() {
		pending++;
	}

	public static synchronized void shutdownFinished() {
		pending--;
		ShutdownCounter.class.notifyAll();
	}

	/** Waits until every started shutdown has finished; false when the time ran out first. */
	public static synchronized boolean waitForShutdown(long timeoutMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + timeoutMillis;
		while (pending > 0 && System.currentTimeMillis() < end) {
			ShutdownCounter.class.wait(Math.max(1, end - System.currentTimeMillis()));
		}
		return pending <= 0;
	}
}

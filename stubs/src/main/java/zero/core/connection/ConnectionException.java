/*
 * Stand-in for the host runtime's connection failure, which cannot be had here.
 */
package zero.core.connection;

public class ConnectionException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}

	public ConnectionException(String message, Throwable cause) {
		super(message, cause);
	}
}

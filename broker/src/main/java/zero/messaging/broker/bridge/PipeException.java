package zero.messaging.broker.bridge;

/**
 * A failure of the pipe manager while it keeps the local broker's bridge pipes.
 */
public class PipeException extends Exception {

	private static final long serialVersionUID = 1L;

	public PipeException(String message) {
		super(message);
	}

	public PipeException(String message, Throwable cause) {
		super(message, cause);
	}
}

/*
 * Stand-in for the host runtime's protocol transport type, which cannot be had here. A
 * transport registers itself in META-INF/services/zero.core.connection.Transport and carries
 * every connection configured for its protocol.
 */
package zero.core.connection;

public interface Transport {

	String getProtocol();

	Connection.Response send(Connection connection) throws ConnectionException;
}

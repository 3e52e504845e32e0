/*
 * Stand-in for the host runtime's outbound connection, which cannot be had here. A connection
 * configured for a protocol is carried by the Transport registered for it; any other is a
 * plain URL request (file: and http: URLs).
 */
package zero.core.connection;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.ServiceLoader;

public class Connection {

	public enum Operation { GET, POST, PUT, DELETE }

	/** The answer to a connection. */
	public static class Response {
		private final int status;
		private final byte[] body;

		public Response(int status, byte[] body) {
			this.status = status;
			this.body = body;
		}

		public int getResponseStatus() {
			return status;
		}

		public InputStream getResponseBodyInputStream() {
			return new ByteArrayInputStream(body);
		}
	}

	private final String url;
	private final Operation operation;
	private String protocol;
	private Map<String, Object> protocolConfiguration;
	private final Map<String, String> requestHeaders = new LinkedHashMap<String, String>();
	private Object requestBody;

	public Connection(String url, Operation operation) {
		this.url = url;
		this.operation = operation;
	}

	public static Response doGET(String url) throws ConnectionException {
		return new Connection(url, Operation.GET).getResponse();
	}

	public void setProtocolConfiguration(String protocol, Map<String, Object> configuration) {
		this.protocol = protocol;
		this.protocolConfiguration = configuration;
	}

	public void addRequestHeader(String name, String value) {
		requestHeaders.put(name, value);
	}

	public void setRequestBody(Object body) {
		this.requestBody = body;
	}

	public String getUrl() {
		return url;
	}

	public Map<String, Object> getProtocolConfiguration() {
		return protocolConfiguration;
	}

	public Map<String, String> getRequestHeaders() {
		return requestHeaders;
	}

	public Object getRequestBody() {
		return requestBody;
	}

	public Response getResponse() throws ConnectionException {
		if (protocol != null) {
			for (Transport transport : ServiceLoader.load(Transport.class)) {
				if (protocol.equals(transport.getProtocol())) {
					return transport.send(this);
				}
			}
			throw new ConnectionException("No transport for protocol " + protocol);
		}
		try {
			URLConnection connection = new URL(url).openConnection();
			for (Map.Entry<String, String> header : requestHeaders.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			if (connection instanceof HttpURLConnection) {
				((HttpURLConnection) connection).setRequestMethod(operation.name());
			}
			if (requestBody != null) {
				connection.setDoOutput(true);
				try (OutputStream out = connection.getOutputStream()) {
					out.write(requestBody instanceof byte[] ? (byte[]) requestBody : requestBody.toString().getBytes(StandardCharsets.UTF_8));
				}
			}
			int status = connection instanceof HttpURLConnection ? ((HttpURLConnection) connection).getResponseCode() : 200;
			try (InputStream in = connection.getInputStream()) {
				return new Response(status, in.readAllBytes());
			}
		} catch (IOException e) {
			throw new ConnectionException("Connection to " + url + " failed: " + e, e);
		}
	}
}

/*
 * Stand-in for the broker admin API, which cannot be had here: the listener and TLS settings
 * that broker and listener definitions share. Each setting is kept and given back.
 */
package com.ibm.micro.admin;

public class ListenerSettings {

	private int port;
	private int quiesceTimeout;
	private String keystore;
	private String keystoreType;
	private String keystorePassword;
	private String keyPassword;
	/**
	 * In this stub the TLS protocol, trust manager algorithm and quiesce timeout are only stored;
	 * Communications.addListener reads none of them.
	 */
	private String protocol;
	private String trustManagerAlgorithm;
	private String cipherSuites;
	private boolean requireClientCertificate;

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public int getQuiesceTimeout() {
		return quiesceTimeout;
	}

	public void setQuiesceTimeout(int quiesceTimeout) {
		this.quiesceTimeout = quiesceTimeout;
	}

	public String getTLSKeystore() {
		return keystore;
	}

	public void setTLSKeystore(String keystore) {
		this.keystore = keystore;
	}

	public String getTLSKeystoreType() {
		return keystoreType;
	}

	public void setTLSKeystoreType(String keystoreType) {
		this.keystoreType = keystoreType;
	}

	public String getTLSKeystorePassword() {
		return keystorePassword;
	}

	public void setTLSKeystorePassword(String keystorePassword) {
		this.keystorePassword = keystorePassword;
	}

	public String getTLSKeyPassword() {
		return keyPassword;
	}

	public void setTLSKeyPassword(String keyPassword) {
		this.keyPassword = keyPassword;
	}

	public String getTLSProtocol() {
		return protocol;
	}

	public void setTLSProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getTLSTrustManagerAlgorithm() {
		return trustManagerAlgorithm;
	}

	public void setTLSTrustManagerAlgorithm(String trustManagerAlgorithm) {
		this.trustManagerAlgorithm = trustManagerAlgorithm;
	}

	public String getTLSCipherSuites() {
		return cipherSuites;
	}

	public void setTLSCipherSuites(String cipherSuites) {
		this.cipherSuites = cipherSuites;
	}

	public boolean isTLSRequireClientCertificate() {
		return requireClientCertificate;
	}

	public void setTLSRequireClientCertificate(boolean requireClientCertificate) {
		this.requireClientCertificate = requireClientCertificate;
	}
}

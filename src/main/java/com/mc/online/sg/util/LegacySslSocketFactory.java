/*
 * Passes every socket creation to the wrapped factory and then sets the enabled protocols on the
 * result, so callers get sockets with TLSv1 through TLSv1.2 enabled. Cipher suite lists pass
 * through unchanged.
 */
package com.mc.online.sg.util;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * Wraps a socket factory and turns on TLSv1.1 and TLSv1.2 on each socket it makes, which older
 * Android versions support but do not enable.
 */
public class LegacySslSocketFactory extends SSLSocketFactory {
	private SSLSocketFactory factory;

	public LegacySslSocketFactory(SSLSocketFactory factory) {
		this.factory = factory;
	}

	private Socket enableProtocols(Socket socket) {
		// Sockets that are not an SSLSocket come back untouched. The list replaces whatever the
		// wrapped factory had enabled, so only these three protocols can be negotiated.
		if (socket instanceof SSLSocket) {
			((SSLSocket) socket).setEnabledProtocols(new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" });
		}
		return socket;
	}

	@Override
	public String[] getDefaultCipherSuites() {
		return factory.getDefaultCipherSuites();
	}

	@Override
	public String[] getSupportedCipherSuites() {
		return factory.getSupportedCipherSuites();
	}

	@Override
	public Socket createSocket(Socket s, String host, int port, boolean autoClose) throws IOException {
		// Layers TLS over an existing socket s; autoClose decides whether closing the TLS socket
		// also closes s.
		return enableProtocols(factory.createSocket(s, host, port, autoClose));
	}

	@Override
	public Socket createSocket(String host, int port) throws IOException {
		return enableProtocols(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(String host, int port, InetAddress localHost, int localPort) throws IOException {
		return enableProtocols(factory.createSocket(host, port, localHost, localPort));
	}

	@Override
	public Socket createSocket(InetAddress host, int port) throws IOException {
		return enableProtocols(factory.createSocket(host, port));
	}

	@Override
	public Socket createSocket(InetAddress address, int port, InetAddress localAddress, int localPort) throws IOException {
		return enableProtocols(factory.createSocket(address, port, localAddress, localPort));
	}
}

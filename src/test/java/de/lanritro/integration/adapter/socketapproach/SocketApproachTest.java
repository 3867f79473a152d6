package de.lanritro.integration.adapter.socketapproach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.jupiter.api.Test;

class SocketApproachTest {

	private final Status status = new Status();

	private X4Document approach(String port, String data) throws Exception {
		SocketApproach adapter = new SocketApproach();
		SocketApproach.Configuration config = (SocketApproach.Configuration) adapter.getConfigurationBean();
		config.setIPAddress("127.0.0.1");
		config.setPort(port);
		config.setTimeout("5000");
		adapter.init(status, 1L);
		return adapter.doApproach(X4DocumentFactory.createX4Document(data, "US-ASCII", "text/plain"));
	}

	@Test
	void sendsTheInputAndReturnsWhatTheServerAnswers() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread echo = new Thread(() -> {
				try (Socket socket = server.accept()) {
					InputStream in = socket.getInputStream();
					OutputStream out = socket.getOutputStream();
					out.write(in.readAllBytes());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			echo.start();

			X4Document result = approach(Integer.toString(server.getLocalPort()), "hello over tcp");

			assertEquals("hello over tcp", result.getAsString());
			assertTrue(status.isOk());
		}
	}

	@Test
	void portOutOfRangeIsRefused() throws Exception {
		assertEquals("port must be 0 <= port <= 65535", approach("70000", "x").getAsString());
		assertTrue(status.isError());
	}
}

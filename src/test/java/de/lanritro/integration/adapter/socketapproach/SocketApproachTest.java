/*
 * Tests SocketApproach.doApproach against loopback server sockets: a server that echoes its input,
 * a listener that cannot answer a further connection, and a port out of range. The approach helper
 * configures each adapter with the shared Status field and a 5000 ms timeout. The tests then check
 * the output text and the Status flags.
 */
package de.lanritro.integration.adapter.socketapproach;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class SocketApproachTest {

	private final Status status = new Status();

	/**
	 * The input is sent as US-ASCII and the timeout is given in milliseconds as a string.
	 */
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
		// Port 0 lets the system pick a free port, and a backlog of 1 keeps the accept queue
		// short.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			Thread echo = new Thread(() -> {
				try (Socket socket = server.accept()) {
					InputStream in = socket.getInputStream();
					OutputStream out = socket.getOutputStream();
					// readAllBytes returns only at end of stream. So the echo is written only
					// after the client has ended its output, and the test expects the whole input
					// back.
					out.write(in.readAllBytes());
				} catch (Exception e) {
					// An exception in this thread does not fail the test by itself; it shows up as
					// a missing or wrong answer.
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
	void hostThatDoesNotAnswerTheConnectionTimesOut() throws Exception {
		// a listener whose accept queue is full leaves further connection attempts unanswered
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			List<Socket> held = new ArrayList<>();
			try {
				// Up to 10 connections are opened, each given 500 ms. The first one that times out
				// ends the loop, leaving that socket in the list as well.
				while (held.size() < 10) {
					Socket socket = new Socket();
					held.add(socket);
					socket.connect(server.getLocalSocketAddress(), 500);
				}
			} catch (SocketTimeoutException e) {
				// the queue is full
			}

			// The 10-second preemptive limit stops the test if the adapter hangs. The adapter's
			// own 5000 ms timeout is expected to end the attempt first.
			X4Document result = assertTimeoutPreemptively(Duration.ofSeconds(10), () -> approach(Integer.toString(server.getLocalPort()), "x"));

			assertTrue(result.getAsString().startsWith("Timeout after"), result.getAsString());
			assertTrue(status.isError());
			// The held sockets are closed only after the assertions, so the queue stays full while
			// the adapter tries to connect.
			for (Socket socket : held) {
				socket.close();
			}
		}
	}

	@Test
	void portOutOfRangeIsRefused() throws Exception {
		// 70000 is above 65535, so the expected text is the refusal message, together with an
		// error status.
		assertEquals("port must be 0 <= port <= 65535", approach("70000", "x").getAsString());
		assertTrue(status.isError());
	}
}

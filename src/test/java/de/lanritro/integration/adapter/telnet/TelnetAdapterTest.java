/*
 * Tests TelnetAdapter.execute against a loopback server that is started before each test and
 * closed after it. The adapter logs in when it sees the prompts named in the input's
 * configuration, and sends each command. The test expects each answer in that command's
 * executedCommand and "Successful" in loginResult. Wrong credentials are expected to make execute
 * throw an AdapterExecutionException.
 */
package de.lanritro.integration.adapter.telnet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.core.AdapterExecutionException;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.telnet.beans.Telnet;

import jakarta.xml.bind.JAXB;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class TelnetAdapterTest {

	/**
	 * The login and password labels match the prompts that the server writes; the two commands are
	 * answered in turn.
	 */
	private static final String INPUT = "<telnet><configuration><loginLabel>login: </loginLabel><passwordLabel>Password: </passwordLabel></configuration>"
			+ "<commands><command><value>echo hi</value></command><command><value>whoami</value></command></commands></telnet>";

	private ServerSocket server;

	/**
	 * A telnet server that asks for a login, its prompt in two pieces, then answers each line with "out: " and the line,
	 * in bold; it answers "slow" late, in two pieces.
	 */
	@BeforeEach
	void startServer() throws Exception {
		// Port 0 picks a free port, and the adapter helper reads it back with getLocalPort.
		server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			// The server handles connections one after another until stopServer closes the socket.
			// accept then throws, the catch swallows the exception, and the loop condition ends
			// the thread.
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
					OutputStream out = socket.getOutputStream();
					out.write("log".getBytes(StandardCharsets.UTF_8));
					// The pause splits the login prompt into two writes, so the adapter must wait
					// for the whole label, not just the first bytes.
					Thread.sleep(100);
					out.write("in: ".getBytes(StandardCharsets.UTF_8));
					String user = in.readLine();
					out.write("Password: ".getBytes(StandardCharsets.UTF_8));
					String password = in.readLine();
					// On wrong credentials, the server writes a failure line and a new login
					// prompt, reads one more line, and continues. try-with-resources then closes
					// that connection.
					if (!"tester".equals(user) || !"secret".equals(password)) {
						out.write("Login incorrect\r\nlogin: ".getBytes(StandardCharsets.UTF_8));
						in.readLine();
						continue;
					}
					out.write("Welcome\r\n$ ".getBytes(StandardCharsets.UTF_8));
					for (String line = in.readLine(); line != null; line = in.readLine()) {
						if ("slow".equals(line)) {
							// The first piece arrives after 450 ms, later than the adapter's 300
							// ms response delay. The rest follows 150 ms after it.
							Thread.sleep(450);
							out.write("out: slow".getBytes(StandardCharsets.UTF_8));
							Thread.sleep(150);
							out.write("\r\ndone\r\n$ ".getBytes(StandardCharsets.UTF_8));
							continue;
						}
						// The answer is wrapped in the ANSI codes for bold on and off and ends
						// with CRLF and a "$ " prompt.
						out.write(("\u001b[1mout: " + line + "\u001b[0m\r\n$ ").getBytes(StandardCharsets.UTF_8));
					}
				} catch (Exception e) {
					// the next connection or the end of the test
				}
			}
		});
		// As a daemon, this thread cannot keep the JVM running if it is still blocked when the
		// tests end.
		thread.setDaemon(true);
		thread.start();
	}

	@AfterEach
	void stopServer() throws Exception {
		server.close();
	}

	/**
	 * The helper sets a 300 ms response delay and ANSI cleaning, which shape the expected answers.
	 * Only the password varies between tests.
	 */
	private TelnetAdapter adapter(String password) throws Exception {
		TelnetAdapter adapter = new TelnetAdapter();
		TelnetConfiguration config = adapter.getConfigurationBean();
		config.setHost("127.0.0.1");
		config.setPort(server.getLocalPort());
		config.setUser("tester");
		config.setPassword(password);
		config.setTimeout(5000);
		config.setResponseDelay(300L);
		config.setCleanAnsiVTSequences(true);
		adapter.init(new Status(), 1L);
		return adapter;
	}

	@Test
	void logsInAndRunsEachCommand() throws Exception {
		Telnet output = adapter("secret").execute(JAXB.unmarshal(new StringReader(INPUT), Telnet.class));

		assertEquals("Successful", output.getLoginResult());
		// The expected text has the ANSI codes removed, CRLF turned into LF, and the trailing
		// prompt kept.
		assertEquals("out: echo hi\n$ ", output.getCommands().getCommandsList().get(0).getExecutedCommand());
		assertEquals("out: whoami\n$ ", output.getCommands().getCommandsList().get(1).getExecutedCommand());
	}

	@Test
	void answerThatBeginsAfterTheDelayAndPausesIsReadWhole() throws Exception {
		Telnet input = JAXB.unmarshal(new StringReader(INPUT.replace("echo hi", "slow")), Telnet.class);

		Telnet output = adapter("secret").execute(input);

		// The whole slow answer must be read even though it starts after the delay and pauses
		// partway. The next command must still get its own answer.
		assertEquals("out: slow\ndone\n$ ", output.getCommands().getCommandsList().get(0).getExecutedCommand());
		assertEquals("out: whoami\n$ ", output.getCommands().getCommandsList().get(1).getExecutedCommand());
	}

	@Test
	void wrongPasswordFailsTheLogin() throws Exception {
		TelnetAdapter adapter = adapter("wrong");
		Telnet input = JAXB.unmarshal(new StringReader(INPUT), Telnet.class);

		// The server rejects the wrong password, and the test expects execute to throw rather than
		// return a result.
		AdapterExecutionException e = assertThrows(AdapterExecutionException.class, () -> adapter.execute(input));
		// Only the end of the message is checked, so any prefix the exception adds is allowed.
		assertTrue(e.getMessage().endsWith("Login failed"), e.getMessage());
	}
}

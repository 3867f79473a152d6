/*
 * Sends a document's bytes to a configured TCP host and returns the peer's whole reply as a new
 * document. The configuration bean holds the address, port and timeout as strings, and doApproach
 * converts them on each call through the int getters. doApproach then writes the input,
 * half-closes the socket and reads until the peer closes. Failures are not thrown: each one marks
 * the Status passed to init as an error and returns a short text/plain document instead, so init
 * must run before doApproach.
 */
package de.lanritro.integration.adapter.socketapproach;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.TransferAdapterIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "TCP/IP Communication", category = "Communication", description = "Executes synchronous and asynchronous TCP socket calls, opens a socket and sends the input data to the specified host", configurationBeanClass = SocketApproach.Configuration.class, version = "1.0.0")
@TransferAdapterIcon
public class SocketApproach implements Adapter {

	private static final Logger LOGGER = LoggerFactory
			.getLogger(SocketApproach.class);
	/**
	 * Set by init and used only to flag errors from doApproach; it stays null until init runs.
	 */
	private Status status;
	/**
	 * Created once and returned by getConfigurationBean, so the values set on this instance are
	 * the ones every doApproach call reads.
	 */
	private final Configuration cbean = new Configuration();

	@Override
	public void cleanup() throws AdapterException {

	}

	@Override
	public Object getConfigurationBean() {
		return cbean;
	}

	@Override
	public void init(Status status, long actionId) throws AdapterException {
		this.status = status;
	}

	@AdapterOperation(name = "Approach")
	public X4Document doApproach(X4Document input) {

		X4Document result = null;
		final long startTime = System.currentTimeMillis();
		final byte buffer[] = new byte[4096];
		int count;
		ByteArrayOutputStream baos = null;
		InputStream is = null;
		// All three values are read on every call, so configuration changes made between calls
		// take effect on the next one.
		final String addrStr = cbean.getIPAddress();
		final int port = cbean.getPortAsInt();
		final int timeout = cbean.getTimeoutAsInt();
		Socket socket = null;
		try {
			// Name resolution runs before the port check, so an unknown host is reported even when
			// the port is also out of range.
			final InetAddress host = InetAddress.getByName(addrStr);
			if (port < 0 || port > 0xFFFF) {
				status.setError();
				return X4DocumentFactory.createX4Document(
						"port must be 0 <= port <= 65535", "utf-8",
						"text/plain");
			}
			is = input.getAsInputStream();
			socket = new Socket();
			// The same millisecond value bounds the connect and, through SO_TIMEOUT, each later
			// read; 0 means no time limit in both cases.
			socket.connect(new InetSocketAddress(host, port), timeout);
			socket.setSoTimeout(timeout);
			count = is.read(buffer);
			while (count != -1) {
				socket.getOutputStream().write(buffer, 0, count);
				count = is.read(buffer);
			}
			// Half-closes the socket so the peer sees end of stream. A peer that answers only
			// after reading all of its input would otherwise never reply, and the read loop would
			// block until the timeout.
			socket.shutdownOutput();
			is.close();
			baos = new ByteArrayOutputStream();
			is = socket.getInputStream();
			// Collects the reply until the peer closes its side, so the result holds everything
			// the peer sent.
			count = is.read(buffer);
			while (count != -1) {
				baos.write(buffer, 0, count);
				count = is.read(buffer);
			}
			result = X4DocumentFactory.createX4Document(baos.toByteArray(),
					"US-ASCII", "application/octet-stream");
		} catch (final UnknownHostException e) {
			status.setError();
			LOGGER.debug("Don't know about host: " + addrStr + ".");
			result = X4DocumentFactory.createX4Document(
					"Host is not known.", "utf-8",
					"text/plain");
		} catch (final SocketTimeoutException ste) {
			// Reached for timeouts from both connect and any read. The reported time counts from
			// the start of the call, including name lookup.
			status.setError();
			LOGGER.debug("Timeout while connecting.");
			final long endTime = System.currentTimeMillis();
			result = X4DocumentFactory
					.createX4Document("Timeout after "
							+ (endTime - startTime) + " ms.", "utf-8",
							"text/plain");
		} catch (final IOException e) {
			// Placed after its two subclasses above, so it handles only the remaining I/O
			// failures, such as a refused connection.
			status.setError();
			LOGGER.debug("Couldn't get I/O for the connection to: " + addrStr
					+ ".");
			final long endTime = System.currentTimeMillis();
			result = X4DocumentFactory.createX4Document(
					"I/O Error: Elapsed Time = " + (endTime - startTime)
					+ " ms.", "utf-8", "text/plain");
		} finally {
			try {
				// Closing the socket also closes the stream obtained from it.
				if (socket != null) {
					socket.close();
				}
				if (baos != null) {
					baos.close();
				}
			} catch (final IOException e) {
				e.printStackTrace();
			}
		}
		return result;

	}

	public static class Configuration {

		@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "iPAddress", description = "IP address of the host computer receiving the data", optional = true, defaultValue = "0.0.0.0")
		private String iPAddress;

		@AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "port", description = "Port of the host computer", optional = true, defaultValue = "0")
		private String port;

		@AdapterParameter(dataType = AdapterParameterDataType.INTEGER, displayName = "timeout", description = "Time limit for the connection establishment in milliseconds", optional = true, defaultValue = "0")
		private String timeout;

		private static final Logger LOGGER = LoggerFactory
				.getLogger(SocketApproach.Configuration.class);

		/**
		 * Integer.decode accepts decimal, hex and octal forms: "0x50" gives 80 and "010" gives 8.
		 * A null value or text that does not parse yields 0.
		 */
		public int getPortAsInt() {
			try {
				if (port == null) {
					return 0;
				} else {
					final Integer val = Integer.decode(port);
					if (val == null)
						return 0;
					return val.intValue();
				}
			} catch (final NumberFormatException e) {

				if (LOGGER.isDebugEnabled())
					LOGGER.debug("port does not form a int value >" + port
							+ "<", e);
				return 0;
			}

		}

		/**
		 * Parsed like the port; the fallback 0 reaches connect and setSoTimeout as "no time
		 * limit".
		 */
		public int getTimeoutAsInt() {
			try {
				if (timeout == null) {
					return 0;
				} else {
					final Integer val = Integer.decode(timeout);
					if (val == null)
						return 0;
					return val.intValue();
				}
			} catch (final NumberFormatException e) {

				if (LOGGER.isDebugEnabled())
					LOGGER.debug("timeout does not form a int value >"
							+ timeout + "<", e);
				return 0;
			}
		}

		public String getIPAddress() {
			return iPAddress;
		}

		public void setIPAddress(String iPAddress) {
			this.iPAddress = iPAddress;
		}

		public String getPort() {
			return port;
		}

		public void setPort(String port) {
			this.port = port;
		}

		public String getTimeout() {
			return timeout;
		}

		public void setTimeout(String timeout) {
			this.timeout = timeout;
		}

	}

}

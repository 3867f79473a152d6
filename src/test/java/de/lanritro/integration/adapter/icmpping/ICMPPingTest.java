/*
 * Tests ICMPPing.doPing for a reachable host, a zero timeout and a name that does not resolve.
 * Each test reads the root element's text of the result and the Status flags.
 */
package de.lanritro.integration.adapter.icmpping;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.core.Status;

import org.junit.jupiter.api.Test;

class ICMPPingTest {

	/**
	 * Address and timeout are set as strings before init. doPing is called with null because no
	 * input document is used.
	 */
	private static String ping(Status status, String address, String timeout) throws Exception {
		ICMPPing ping = new ICMPPing();
		ICMPPing.Configuration config = (ICMPPing.Configuration) ping.getConfigurationBean();
		config.setIPAddress(address);
		config.setTimeout(timeout);
		ping.init(status, 1L);
		return ping.doPing(null).getAsDocument().getRootElement().getText();
	}

	@Test
	void localhostAnswersWithinTheTimeout() throws Exception {
		Status status = new Status();
		assertEquals("true", ping(status, "localhost", "1000"));
		assertTrue(status.isOk());
	}

	@Test
	void zeroTimeoutGivesFalseAndTimeoutStatus() throws Exception {
		Status status = new Status();
		// A zero timeout is expected to give "false" and a timeout status, not an error.
		assertEquals("false", ping(status, "localhost", "0"));
		assertTrue(status.isTimeoutExceed());
	}

	@Test
	void hostThatDoesNotResolveGivesError() throws Exception {
		Status status = new Status();
		// A name under the reserved .invalid domain cannot resolve, so the test expects empty text
		// and an error status.
		assertEquals("", ping(status, "no-such-host.invalid", "1000"));
		assertTrue(status.isError());
	}
}

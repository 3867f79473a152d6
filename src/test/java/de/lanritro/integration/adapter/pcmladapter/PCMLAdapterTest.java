/*
 * Starts one HostServers instance on port 449 before all tests, serving the program ECHO, and
 * closes it after them. Each test builds a new PCMLAdapter through execute, configured with a
 * system name and credentials, and sends the PCML template filled with a program name. The tests
 * check field order, struct arrays, a count taken from another field and a 31-digit packed value.
 * They also check the message for a program the system lacks, and a null result with an error
 * status when the system name is missing.
 */
package de.lanritro.integration.adapter.pcmladapter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import ibmi.HostServers;

import java.util.List;

import org.dom4j.Document;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class PCMLAdapterTest
{
	/**
	 * In the template, %s and %1$s both take the first format argument, so the one program name
	 * fills both the name and the path. The field items is an array of two item structs. The count
	 * of codes names the field n, whose initial value is 3. The field big is packed with length 31
	 * and precision 2.
	 */
	private static final String PCML = "<pcml version=\"4.0\">"
			+ "<struct name=\"item\">"
			+ "<data name=\"code\" type=\"char\" length=\"4\" usage=\"inputoutput\" init=\"AB12\"/>"
			+ "<data name=\"qty\" type=\"zoned\" length=\"5\" precision=\"2\" usage=\"output\" init=\"7.5\"/>"
			+ "</struct>"
			+ "<program name=\"%s\" path=\"/QSYS.LIB/TESTLIB.LIB/%1$s.PGM\" parseorder=\"price\">"
			+ "<data name=\"name\" type=\"char\" length=\"10\" usage=\"inputoutput\" init=\"WIDGET\"/>"
			+ "<data name=\"price\" type=\"packed\" length=\"7\" precision=\"2\" usage=\"inputoutput\" init=\"-123.4\"/>"
			+ "<data name=\"items\" type=\"struct\" struct=\"item\" count=\"2\" usage=\"inputoutput\"/>"
			+ "<data name=\"n\" type=\"int\" length=\"4\" usage=\"inputoutput\" init=\"3\"/>"
			+ "<data name=\"codes\" type=\"char\" length=\"2\" count=\"n\" usage=\"inputoutput\" init=\"ab\"/>"
			+ "<data name=\"big\" type=\"packed\" length=\"31\" precision=\"2\" usage=\"inputoutput\" init=\"1234567890123456789012345.67\"/>"
			+ "</program></pcml>";

	private static HostServers hostServers;

	@BeforeAll
	static void startSystem() throws Exception
	{
		hostServers = new HostServers(449, List.of("ECHO"));
		hostServers.start();
	}

	@AfterAll
	static void stopSystem() throws Exception
	{
		hostServers.close();
	}

	/**
	 * A new adapter and the given Status are used on each call; a null systemName is passed on
	 * unchanged to test the error path.
	 */
	private static X4Document execute(Status status, String systemName, String program) throws Exception
	{
		PCMLAdapter adapter = new PCMLAdapter();
		ConfigurationBean config = (ConfigurationBean) adapter.getConfigurationBean();
		config.setSystemName(systemName);
		config.setUserId("tester");
		config.setPassword("secret");
		adapter.init(status, 1L);
		return adapter.doExecute(X4DocumentFactory.createX4Document(String.format(PCML, program), "UTF-8", "text/xml"));
	}

	@Test
	void programReturnsTheValuesThatWereSent() throws Exception
	{
		Status status = new Status();
		Document doc = execute(status, "localhost", "ECHO").getAsDocument();

		assertTrue(status.isOk());
		// The program declares name before price, yet price is expected first because of
		// parseorder="price".
		assertEquals("price", doc.getRootElement().element("ECHO").elements().get(0).getName());
		// With precision 2, the initial value -123.4 is expected back as -123.40.
		assertEquals("-123.40", doc.valueOf("/pcml/ECHO/price"));
		assertEquals("WIDGET", doc.valueOf("/pcml/ECHO/name"));
		assertEquals(2, doc.selectNodes("/pcml/ECHO/items").size());
		assertEquals("AB12", doc.valueOf("/pcml/ECHO/items[2]/code"));
		// The zoned qty, with an initial value of 7.5 and precision 2, is expected as 7.50 in the
		// second array entry.
		assertEquals("7.50", doc.valueOf("/pcml/ECHO/items[2]/qty"));
	}

	@Test
	void countNamingADataElementAndLongDecimalsComeBackWhole() throws Exception
	{
		Document doc = execute(new Status(), "localhost", "ECHO").getAsDocument();

		// A count of "n" resolves to n's value, 3, which gives three codes elements.
		assertEquals(3, doc.selectNodes("/pcml/ECHO/codes").size());
		// The expected value has 25 digits before the point and 2 after, 27 in all, which fits in
		// length 31. It must come back with no rounding.
		assertEquals("1234567890123456789012345.67", doc.valueOf("/pcml/ECHO/big"));
	}

	@Test
	void programThatTheSystemDoesNotHoldGivesItsMessage() throws Exception
	{
		Document doc = execute(new Status(), "localhost", "MISSING").getAsDocument();

		// The test expects the system's message id and text in place of the program's output.
		assertEquals("CPF9811", doc.valueOf("/pcml/msg/@msgId"));
		assertEquals("Program MISSING in library TESTLIB not found.", doc.valueOf("/pcml/msg"));
	}

	@Test
	void noSystemNameGivesError() throws Exception
	{
		Status status = new Status();

		// A missing system name is expected to give a null document, not an output document,
		// together with an error status.
		assertNull(execute(status, null, "ECHO"));
		assertTrue(status.isError());
	}
}

/*
 * Checks that SCPAdapter.doSend reports a refused connection both in the Status and in the
 * returned text. SCPClient.connect always throws an IOException saying that the licence of its
 * owner is not valid. The test therefore expects an error status and output that contains those
 * words.
 */
package de.lanritro.integration.adapter.scpadapter;

import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import org.junit.jupiter.api.Test;

class SCPAdapterTest
{
	@Test
	void sendIsRefusedByTheLibraryLicenceCheck() throws Exception
	{
		SCPAdapter adapter = new SCPAdapter();
		SCPAdapter.Configuration config = (SCPAdapter.Configuration) adapter.getConfigurationBean();
		config.setHost("localhost");
		config.setPort("22");
		config.setLogin("user");
		config.setPassword("secret");
		config.setDocumentname("file.txt");
		Status status = new Status();
		adapter.init(status, 1L);

		// The host, port, credentials and document name are all set, so the failure can only come
		// from the connect step.
		String output = adapter.doSend(X4DocumentFactory.createX4Document("data", "UTF-8", "text/plain")).getAsString();

		assertTrue(status.isError());
		assertTrue(output.contains("licence") && output.contains("is not valid"), output);
	}
}

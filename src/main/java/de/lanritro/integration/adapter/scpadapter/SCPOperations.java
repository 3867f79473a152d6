package de.lanritro.integration.adapter.scpadapter;

import de.lanritro.integration.util.x4documents.X4Document;

/**
 * Transfer operations. Failures are reported through the returned document and the status, not
 * thrown.
 */
public interface SCPOperations 
{
	/**
	 * Sends the configured document to the remote path.
	 * 
	 * @param input Input document.
	 * @return Same input, or an error document on failure.
	 */
	public X4Document doSend(X4Document input);

	/**
	 * Receives the configured document from the remote path.
	 * 
	 * @param input Input document.
	 * @return Same input, or an error document on failure.
	 */
	public X4Document doReceive(X4Document input); 
}

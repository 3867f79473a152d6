/*
 * Holds the settings TelnetAdapter reads on each execute call: where to connect, the login
 * credentials, and the timing and output options.
 */
package de.lanritro.integration.adapter.telnet;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

public class TelnetConfiguration {
	
	/**
	 * The only setting the adapter checks before running; a blank value stops execute with
	 * RequiredAdapterParameterException.
	 */
	@AdapterParameter(displayName="host", dataType=AdapterParameterDataType.STRING, description="Host", optional = false)
	private String host;
	
	/**
	 * When null, the adapter calls the client's connect with the host alone.
	 */
	@AdapterParameter(displayName="port", dataType=AdapterParameterDataType.INTEGER, description="Port", defaultValue = "23", optional = true)
	private Integer port;
	
	/**
	 * Sent as the reply to the login prompt, with a newline appended.
	 */
	@AdapterParameter(displayName="user", dataType=AdapterParameterDataType.STRING, description="User", optional = true)
	private String user;
	
	@AdapterParameter(displayName="password", dataType=AdapterParameterDataType.PASSWORD, description="Password", optional = true)
	private String password;
	
	/**
	 * Connection timeout in milliseconds, passed to the client only when it is not null.
	 */
	@AdapterParameter(displayName="timeout", dataType=AdapterParameterDataType.INTEGER, description="Timeout for wait in msec when opening a connection.", defaultValue = "30000", optional = true)
	private Integer timeout;
	
	/**
	 * Pause in milliseconds after each command and between read rounds; when null, the adapter
	 * uses 750.
	 */
	@AdapterParameter(displayName="responseDelay", dataType=AdapterParameterDataType.INTEGER, description="Response delay (ms) for wait to send the command", defaultValue = "750", optional = true)
	private Long responseDelay;
	
	/**
	 * Only Boolean.TRUE strips escape sequences from command replies; false or null keeps them.
	 */
	@AdapterParameter(displayName="cleanAnsiVTSequences", dataType=AdapterParameterDataType.BOOLEAN, description="Clean ANSI-VT sequences from the response.", defaultValue = "true", optional = true)
	private Boolean cleanAnsiVTSequences;

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public Integer getPort() {
		return port;
	}

	public void setPort(Integer port) {
		this.port = port;
	}

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public Integer getTimeout() {
		return timeout;
	}

	public void setTimeout(Integer timeout) {
		this.timeout = timeout;
	}

	public Boolean getCleanAnsiVTSequences() {
		return cleanAnsiVTSequences;
	}

	public void setCleanAnsiVTSequences(Boolean cleanAnsiVTSequences) {
		this.cleanAnsiVTSequences = cleanAnsiVTSequences;
	}

	public Long getResponseDelay() {
		return responseDelay;
	}

	public void setResponseDelay(Long responseDelay) {
		this.responseDelay = responseDelay;
	}

}

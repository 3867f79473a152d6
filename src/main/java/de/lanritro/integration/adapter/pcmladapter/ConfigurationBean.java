/*
 * Holds the four connection settings of the PCML adapter as a mutable bean: each field carries an
 * AdapterParameter annotation giving its data type, display name, description and whether it may
 * be left out, and plain getters and setters read and write it.
 */
package de.lanritro.integration.adapter.pcmladapter;

import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;

/**
 * Bundles all configuration parameters of the PCML adapter.
 */
public class ConfigurationBean
{
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "systemName", description = "Name or address of the AS/400 system", optional = false)
	private String systemName;

	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "userId", description = "User ID to sign on to the AS/400 system", optional = false)
	private String userId;

	/**
	 * Typed PASSWORD rather than STRING, which sets it apart from the other three text settings.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.PASSWORD, displayName = "password", description = "Password of the user", optional = false)
	private String password;

	/**
	 * The only optional setting; while it is unset, the getter returns null.
	 */
	@AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "encoding", description = "Encoding that the PCML document is saved in", optional = true)
	private String encoding;

	public String getSystemName()
	{
		return this.systemName;
	}

	public void setSystemName(String systemName)
	{
		this.systemName = systemName;
	}

	public String getUserId()
	{
		return this.userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	public String getPassword()
	{
		return this.password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getEncoding()
	{
		return this.encoding;
	}

	public void setEncoding(String encoding)
	{
		this.encoding = encoding;
	}
}

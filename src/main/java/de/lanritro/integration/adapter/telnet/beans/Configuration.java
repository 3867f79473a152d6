package de.lanritro.integration.adapter.telnet.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * The prompts that the telnet server shows for the user and the password.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Configuration {

	private String loginLabel;

	private String passwordLabel;

	public String getLoginLabel() {
		return loginLabel;
	}

	public String getPasswordLabel() {
		return passwordLabel;
	}

}

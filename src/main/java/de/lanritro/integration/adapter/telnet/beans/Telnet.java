package de.lanritro.integration.adapter.telnet.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlRootElement;

/**
 * Input and output of the Telnet adapter: the login labels, the commands to run and the login result.
 */
@XmlRootElement(name = "telnet")
@XmlAccessorType(XmlAccessType.FIELD)
public class Telnet {

	private Configuration configuration;

	private Commands commands;

	private String loginResult;

	public Configuration getConfiguration() {
		return configuration;
	}

	public Commands getCommands() {
		return commands;
	}

	public String getLoginResult() {
		return loginResult;
	}

	public void setLoginResult(String loginResult) {
		this.loginResult = loginResult;
	}

}

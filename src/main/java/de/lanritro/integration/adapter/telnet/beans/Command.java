package de.lanritro.integration.adapter.telnet.beans;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;

/**
 * One command: the line that is sent and the server's answer to it.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Command {

	private String value;

	private String executedCommand;

	public String getValue() {
		return value;
	}

	public String getExecutedCommand() {
		return executedCommand;
	}

	public void setExecutedCommand(String executedCommand) {
		this.executedCommand = executedCommand;
	}

}

/*
 * Holds the commands to run as a list that JAXB fills from the repeated command elements; the list
 * starts empty rather than null.
 */
package de.lanritro.integration.adapter.telnet.beans;

import java.util.ArrayList;
import java.util.List;

import jakarta.xml.bind.annotation.XmlAccessType;
import jakarta.xml.bind.annotation.XmlAccessorType;
import jakarta.xml.bind.annotation.XmlElement;

/**
 * The commands to run, in order.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class Commands {

	/**
	 * Holds one entry for each command element, in document order.
	 */
	@XmlElement(name = "command")
	private List<Command> commandsList = new ArrayList<>();

	public List<Command> getCommandsList() {
		return commandsList;
	}

}

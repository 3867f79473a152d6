/*
 * Converts between an ical4j VAlarm and an XML "valarm" element, in both directions. createVAlarm
 * builds a new alarm from a node: it adds the trigger first, then action, repeat, duration,
 * summary, description and any remaining properties. getAsXMLNode walks the same properties in the
 * same order to write them back out. Both directions share the single valarm field, which the
 * constructors, createVAlarm and setVAlarm replace.
 */
package de.lanritro.integration.adapter.icalendar.componenthandler;

import de.lanritro.integration.adapter.icalendar.PropertiesHelper;
import de.lanritro.integration.adapter.icalendar.XMLHelper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;

import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.property.Action;
import net.fortuna.ical4j.model.property.Repeat;
import net.fortuna.ical4j.model.property.Trigger;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

public class VAlarmHandler
{
	/**
	 * Stays null until a constructor, setVAlarm or createVAlarm sets it, and getAsXMLNode needs it
	 * to be non-null.
	 */
	private VAlarm valarm;

	public VAlarmHandler()
	{	
	}

	public VAlarmHandler( VAlarm valarm )
	{
		setVAlarm( valarm );
	}

	public VAlarmHandler( Node alarmElement )
			throws ParseException, 
			       URISyntaxException, 
			       IOException
	{
		createVAlarm( alarmElement );
	}

	public void createVAlarm(Node element)
			throws ParseException, 
			       URISyntaxException, 
			       IOException
	{		
		// Cleared first so that a null element leaves no earlier alarm behind.
		valarm = null;

		//if there is no valarm element then return
		if ( element == null )
		{
			return;
		}

		valarm = new VAlarm();

		PropertyList props = valarm.getProperties();

		//attach trigger to valarm
		props.add(new TriggerHandler(element).getTrigger());
		
		//attach other properties
		String tmp;

		tmp = XMLHelper.getNodeValue(element, "action");
		// An empty value adds no ACTION property, and the same rule holds for repeat below.
		if (tmp.length() > 0)
		{
			props.add(new Action(tmp));
		}

		tmp = XMLHelper.getNodeValue(element, "repeat");
		if (tmp.length() > 0)
		{
			// Text that is not a number makes Integer.parseInt throw NumberFormatException, which
			// is unchecked and so is not in the throws list.
			props.add(new Repeat(Integer.parseInt(tmp)));
		}
		
		CalCompHandler.createDuration(props, element);
		CalCompHandler.createSummary(props, element);
		CalCompHandler.createDescription(props, element);
			
		// add other properties to props
		PropertiesHelper.createOtherProperties(props,element);
	}

	public Node getAsXMLNode(DocumentFactory factory)
	{		
		Element element = factory.createElement("valarm");
		
		PropertyList props = valarm.getProperties();
				
		Trigger trigger = valarm.getTrigger();
		
		// we're going to move the properties to an XML element so trigger isn't required anymore
		element.add(new TriggerHandler(trigger).getAsXMLNode(factory));
		// getProperties returns the alarm's own live list, so this removal changes the wrapped
		// alarm itself, not a copy.
		props.remove(trigger);
		
		XMLHelper.createElementIfValueNotEmpty(factory, element, "action",
				PropertiesHelper.getValueAndRemoveProp(props,"action"));
			
		XMLHelper.createElementIfValueNotEmpty(factory, element, "repeat",
				PropertiesHelper.getValueAndRemoveProp(props,"repeat"));
			
		CalCompHandler.fetchDuration(factory, element, props);
		CalCompHandler.fetchSummary(factory, element, props);
		CalCompHandler.fetchDescription(factory, element, props);
		
		PropertiesHelper.fetchOtherProperties(factory, element, props);
			
		return element;
	}

	public VAlarm getVAlarm()
	{
		// A null alarm yields a fresh empty VAlarm that is not stored, so each such call gets a
		// new instance.
		return valarm == null ? new VAlarm() : valarm;
	}

	public void setVAlarm( VAlarm valarm )
	{
		this.valarm = valarm;
	}
}

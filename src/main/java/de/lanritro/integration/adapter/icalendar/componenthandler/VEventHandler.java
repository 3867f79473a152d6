/*
 * Converts between an ical4j VEvent and an XML "vevent" element using the create and fetch helpers
 * inherited from CalCompHandler. createVEvent fills a new event's property list from the node and
 * then adds any nested alarms. getAsXMLNode reads the properties back in the same group order and
 * appends the alarms last. The vevent field is the state that both directions use.
 */
package de.lanritro.integration.adapter.icalendar.componenthandler;

import de.lanritro.integration.adapter.icalendar.PropertiesHelper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;

import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VEvent;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

public class VEventHandler extends CalCompHandler
{
	private VEvent vevent;

	public VEventHandler()
	{
		
	}

	public VEventHandler( VEvent vevent )
	{
		setVEvent( vevent );
	}

	public VEventHandler( Node eventElement )
			throws ParseException, 
			       URISyntaxException, 
			       IOException
	{
		createVEvent( eventElement );
	}

	public void createVEvent(Node element)
			throws ParseException, 
			       URISyntaxException, 
			       IOException
	{
		// A null node clears any previously held event instead of keeping it.
		if ( element == null )
		{			
			vevent = null;
			return;
		}
	
		vevent = new VEvent();

		PropertyList props = vevent.getProperties();

		createCommonProps( props, element );
		// Event-specific groups (end time, priority, sequence) come before the group shared with
		// to-dos and journals, and getAsXMLNode fetches them in this same order.
		createEndTime( props, element );
		createPriority( props, element );
		createSequence( props, element );
		createPropsForVEvent_VToDo_VJournal( props, element );
		
		// Add other properties to VEvent
		PropertiesHelper.createOtherProperties( props, element );

		// Add optional VAlarms
		createVAlarms( vevent.getAlarms(), element );
	}

	public VEvent getVEvent()
	{
		// Returns a new, unstored VEvent when none is held.
		return vevent == null ? new VEvent() : vevent;
	}

	public void setVEvent( VEvent vevent )
	{
		this.vevent = vevent;
	}

	public Node getAsXMLNode(DocumentFactory factory)
	{
		// add VEvent and its attributes to the XML
		Element element = factory.createElement("vevent");
		// Needs vevent to be set first, through a constructor, setVEvent or createVEvent with a
		// non-null node.
		PropertyList props = vevent.getProperties();
		
		fetchCommonProps(factory, element, props);
		fetchEndTime(factory, element, props);
		fetchPriority(factory, element, props);
		fetchSequence(factory, element, props); 
		

		// add attributes off all 3 components
		fetchPropsOfVEvent_VToDo_VJournal(factory, element, props);

		// add remaining properties
		PropertiesHelper.fetchOtherProperties(factory, element, props);

		// add VAlarms
		fetchVAlarms(factory, element, vevent.getAlarms());

		return element;
	}
}

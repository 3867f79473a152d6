/*
 * Converts between an ical4j VFreeBusy and an XML "vfreebusy" element. createVFreeBusy adds the
 * common properties, end time, duration, an optional comment and any other properties to a new
 * VFreeBusy. getAsXMLNode writes the same groups back in the same order. Unlike the event and
 * to-do handlers, it handles no priority, sequence or alarms.
 */
package de.lanritro.integration.adapter.icalendar.componenthandler;

import de.lanritro.integration.adapter.icalendar.PropertiesHelper;
import de.lanritro.integration.adapter.icalendar.XMLHelper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;

import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VFreeBusy;
import net.fortuna.ical4j.model.property.Comment;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

public class VFreeBusyHandler extends CalCompHandler
{
	private VFreeBusy vfreebusy;

	public VFreeBusyHandler()
	{		
	}

	public VFreeBusyHandler( VFreeBusy vfreebusy )
	{
		setVFreeBusy( vfreebusy );
	}

	public VFreeBusyHandler( Node freebusyElement )
			throws ParseException, 
			       URISyntaxException, 
			       IOException
	{		
		createVFreeBusy( freebusyElement );
	}

	public void createVFreeBusy(Node element)
			throws ParseException,
			       URISyntaxException, 
			       IOException
	{
		// A null node clears the held component rather than keeping an older one.
		if ( element == null )
		{
			vfreebusy = null;
			return;
		}
		
		vfreebusy = new VFreeBusy();

		PropertyList props = vfreebusy.getProperties();

		createCommonProps( props, element );

		createEndTime( props, element );
		createDuration( props, element );

		String tmp = XMLHelper.getNodeValue( element, "comment" );
		
		// An empty comment value adds no COMMENT property.
		if ( tmp.length() > 0 )
		{
			props.add( new Comment(tmp) );
		}
		
		// Add other properties to VFreeBusy
		PropertiesHelper.createOtherProperties( props, element );
	}

	public Node getAsXMLNode(DocumentFactory factory)
	{
		// add vfreebusy node
		Element element = factory.createElement( "vfreebusy" );

		PropertyList props = vfreebusy.getProperties();
		fetchCommonProps( factory, element, props );		
		fetchEndTime( factory, element,props );
		fetchDuration( factory, element,props );
		
		// The property is looked up by its iCalendar name COMMENT, while the XML element is
		// written as lowercase "comment".
		XMLHelper.createElementIfValueNotEmpty(factory, element, "comment",
				PropertiesHelper.getValueAndRemoveProp(props,"COMMENT"));
		
		PropertiesHelper.fetchOtherProperties(factory, element, props);
		return element;
	}

	public VFreeBusy getVFreeBusy()
	{
		// Falls back to a fresh, unstored VFreeBusy when none is held.
		return vfreebusy == null ? new VFreeBusy() : vfreebusy;
	}
	
	public void setVFreeBusy( VFreeBusy vfreebusy )
	{
		this.vfreebusy = vfreebusy;
	}
}

/*
 * Converts between an ical4j VJournal and an XML "vjournal" element. It handles only the common
 * properties, the group shared with events and to-dos, and any remaining properties, with no end
 * time, priority, sequence or alarm step. Creation and fetching follow the same order over the
 * vjournal field.
 */
package de.lanritro.integration.adapter.icalendar.componenthandler;

import de.lanritro.integration.adapter.icalendar.PropertiesHelper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;

import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VJournal;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

public class VJournalHandler extends CalCompHandler
{	
	private VJournal vjournal;

	public VJournalHandler()
	{		
	}

	public VJournalHandler( VJournal vjournal )
	{
		setVJournal( vjournal );
	}

	public VJournalHandler( Node journalElement )
		throws ParseException,
		       URISyntaxException,
		       IOException
	{
		createVJournal( journalElement );
	}

	public void createVJournal(Node element)
			throws ParseException,
			       URISyntaxException, 
			       IOException
	{
		// A null node leaves vjournal null, so getVJournal then returns a new empty journal.
		if ( element == null )
		{
			vjournal = null;
			return;
		}
		
		vjournal = new VJournal();

		PropertyList props = vjournal.getProperties();

		createCommonProps( props, element );		
		
		createPropsForVEvent_VToDo_VJournal( props, element );
		
		// Add other properties to VJournal
		PropertiesHelper.createOtherProperties( props, element );
	}

	public Node getAsXMLNode(DocumentFactory factory)
	{		
		Element element = factory.createElement( "vjournal" );
		
		// Needs vjournal to be set beforehand by a constructor, setVJournal or createVJournal with
		// a non-null node.
		PropertyList props = vjournal.getProperties();
		
		fetchCommonProps( factory, element,props );		

		fetchPropsOfVEvent_VToDo_VJournal( factory, element, props );

		PropertiesHelper.fetchOtherProperties(factory, element, props);

		return element;
	}
	
	public VJournal getVJournal()
	{
		return vjournal == null ? new VJournal() : vjournal;
	}
	
	public void setVJournal( VJournal vjournal )
	{
		this.vjournal = vjournal;
	}
}

/*
 * Converts between an ical4j VToDo and an XML "vtodo" element, nested alarms included. The create
 * and fetch paths run the same sequence: common properties, then due or duration, priority,
 * sequence, the group shared with events and journals, other properties and finally alarms. The
 * vtodo field holds the component that both paths use.
 */
package de.lanritro.integration.adapter.icalendar.componenthandler;

import de.lanritro.integration.adapter.icalendar.PropertiesHelper;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;

import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.component.VToDo;
import net.fortuna.ical4j.model.property.Due;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

public class VToDoHandler extends CalCompHandler
{
	private VToDo vtodo;

	public VToDoHandler()
	{		
	}

	public VToDoHandler( Node todoElement )
			throws ParseException,
				   URISyntaxException,
				   IOException
	{
		createVToDo( todoElement );
	}

	public VToDoHandler( VToDo vtodo )
	{
		setVToDo( vtodo );
	}

	public void createVToDo(Node element)
			throws ParseException, 
			       URISyntaxException, 
			       IOException
	{
		if ( element == null )
		{
			this.vtodo = null;
			return;
		}
		
		vtodo = new VToDo();

		PropertyList props = vtodo.getProperties();
		
		createCommonProps( props, element );

		// Duration is read only when createDateProperty returns false for "due", so a node that
		// yields a DUE property gets no duration from this step.
		if ( !PropertiesHelper.createDateProperty( new Due(), props, element, "due" ) )
		{
			createDuration( props, element );
		}

		createPriority( props, element );
		createSequence( props, element );		
		createPropsForVEvent_VToDo_VJournal( props, element );

		// Add other properties to VToDo
		PropertiesHelper.createOtherProperties( props, element );

		// Add VAlarms
		createVAlarms( vtodo.getAlarms(), element );
	}

	public Node getAsXMLNode(DocumentFactory factory)
	{
		Element element = factory.createElement( "vtodo" );

		PropertyList props = vtodo.getProperties();

		fetchCommonProps( factory, element, props );
		// Duration is fetched only when fetchDateProperty returns false for DUE, which matches the
		// choice made in createVToDo.
		if ( !PropertiesHelper.fetchDateProperty( factory, element, "due", props, "DUE" ) )
		{
			fetchDuration( factory, element, props );
		}
		fetchPriority( factory, element, props );
		fetchSequence( factory, element, props );
		fetchPropsOfVEvent_VToDo_VJournal( factory, element, props );

		PropertiesHelper.fetchOtherProperties(factory, element, props);

		// Fetch VAlarms
		fetchVAlarms(factory, element, vtodo.getAlarms());

		return element;
	}

	public VToDo getVToDo()
	{
		// Returns a new empty VToDo, not stored, when none is held.
		return vtodo == null ? new VToDo() : vtodo;
	}
	
	public void setVToDo( VToDo vtodo )
	{
		this.vtodo = vtodo;
	}
}

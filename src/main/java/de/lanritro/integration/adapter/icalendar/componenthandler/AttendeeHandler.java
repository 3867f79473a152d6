/*
 * Converts one meeting participant between an attendee XML element and an ical4j Attendee
 * property, in both directions. The Node constructor or createAttendee reads child elements into
 * the property's value and parameters. getAsXMLNode writes that property back out as a new
 * element. The attendee field is the only state, and the XML produced by getAsXMLNode uses the
 * same child names that createAttendee reads, so an element can make a round trip.
 */
package de.lanritro.integration.adapter.icalendar.componenthandler;

import de.lanritro.integration.adapter.icalendar.PropertiesHelper;
import de.lanritro.integration.adapter.icalendar.XMLHelper;

import java.net.URISyntaxException;

import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.parameter.PartStat;
import net.fortuna.ical4j.model.parameter.Role;
import net.fortuna.ical4j.model.parameter.Rsvp;
import net.fortuna.ical4j.model.property.Attendee;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

public class AttendeeHandler {

    /**
     * Holds null after createAttendee(null) or setAttendee(null); getAttendee then returns an
     * empty Attendee instead.
     */
    private Attendee attendee;


    public AttendeeHandler() {

    }

    public AttendeeHandler(final Attendee attendee) {
        this.setAttendee(attendee);
    }

    public AttendeeHandler(final Node attendeeElement) throws URISyntaxException {
        this.createAttendee(attendeeElement);
    }


    /**
     * Starts with the generic parameters and then appends ROLE, PARTSTAT, RSVP and CN from their
     * own child elements; an empty child value means the parameter is left out.
     */
    public void createAttendee(final Node attendeeElement) throws URISyntaxException {
        if (attendeeElement == null) {
            this.attendee = null;
            return;
        }

        this.attendee = new Attendee();

        final ParameterList params = this.attendee.getParameters();

        PropertiesHelper.createParameters(params, attendeeElement);

        String tmp = XMLHelper.getNodeValue(attendeeElement, "role");

        if (tmp.length() > 0) {
            params.add(new Role(tmp));
        }

        tmp = XMLHelper.getNodeValue(attendeeElement, "partStat");

        if (tmp.length() > 0) {
            params.add(new PartStat(tmp));
        }

        // RSVP is always added: a missing askForResponse or any text other than true, in any case,
        // gives RSVP false.
        params.add(new Rsvp("true".equalsIgnoreCase(XMLHelper.getNodeValue(attendeeElement, "askForResponse"))));

        tmp = XMLHelper.getNodeValue(attendeeElement, "name");

        if (tmp.length() > 0) {
            params.add(new Cn(tmp));
        }

        // The mail text passes through encodeMailto before it becomes the property value;
        // decodeMailto reverses this on export.
        this.attendee.setValue(PropertiesHelper.encodeMailto(XMLHelper.getNodeValue(attendeeElement, "mail")));
    }

    /**
     * Needs an attendee set through a constructor, setAttendee or createAttendee, because the
     * field is read directly here and never replaced by an empty one.
     */
    public Node getAsXMLNode(final DocumentFactory factory) {
        final Element element = factory.createElement("attendee");

        final ParameterList params = this.attendee.getParameters();

        XMLHelper.createElementIfValueNotEmpty(factory, element, "name", PropertiesHelper.getValueAndRemoveParam(params, "Cn"));
        XMLHelper.createElementIfValueNotEmpty(factory, element, "mail", PropertiesHelper.decodeMailto(this.attendee.getValue()));
        XMLHelper.createElementIfValueNotEmpty(factory, element, "role", PropertiesHelper.getValueAndRemoveParam(params, "ROLE"));
        XMLHelper.createElementIfValueNotEmpty(factory, element, "partStat", PropertiesHelper.getValueAndRemoveParam(params, "PARTSTAT"));
        // askForResponse is always written, as TRUE or FALSE, so an attendee without RSVP exports
        // as FALSE.
        XMLHelper.createElementIfValueNotEmpty(factory, element, "askForResponse", "TRUE".equalsIgnoreCase(PropertiesHelper.getValueAndRemoveParam(params, "RSVP")) ? "TRUE" : "FALSE");

        // Runs after the named parameters are read, so it writes out whatever parameters are still
        // in the list.
        PropertiesHelper.fetchParameters(factory, element, params);

        return element;
    }


    public Attendee getAttendee() {
        // Falls back to a new empty Attendee on each call when none is held, so callers never
        // receive null.
        return this.attendee == null ? new Attendee() : this.attendee;
    }

    public void setAttendee(final Attendee attendee) {
        this.attendee = attendee;
    }
}

/*
 * Gathers the shared static helpers that the component handlers use to move iCalendar properties
 * between a dom4j element and an ical4j PropertyList. Each create method reads a child element's
 * text and adds the matching property only when that text is non-empty. The matching fetch method
 * writes that property back as a child element and takes it off the list. Because the fetch side
 * consumes what it writes, a caller can run these helpers first and then write whatever properties
 * remain in a generic way. The class has no state. Attendees and alarms are delegated to
 * AttendeeHandler and VAlarmHandler.
 */
package de.lanritro.integration.adapter.icalendar.componenthandler;

import de.lanritro.integration.adapter.icalendar.PropertiesHelper;
import de.lanritro.integration.adapter.icalendar.XMLHelper;

import java.io.IOException;
import java.net.SocketException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.List;

import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.Recur;
import net.fortuna.ical4j.model.TextList;
import net.fortuna.ical4j.model.component.VAlarm;
import net.fortuna.ical4j.model.parameter.Cn;
import net.fortuna.ical4j.model.property.Attendee;
import net.fortuna.ical4j.model.property.Categories;
import net.fortuna.ical4j.model.property.Description;
import net.fortuna.ical4j.model.property.DtEnd;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.Duration;
import net.fortuna.ical4j.model.property.ExRule;
import net.fortuna.ical4j.model.property.Location;
import net.fortuna.ical4j.model.property.Organizer;
import net.fortuna.ical4j.model.property.Priority;
import net.fortuna.ical4j.model.property.RRule;
import net.fortuna.ical4j.model.property.Sequence;
import net.fortuna.ical4j.model.property.Status;
import net.fortuna.ical4j.model.property.Summary;
import net.fortuna.ical4j.model.property.Uid;
import net.fortuna.ical4j.util.UidGenerator;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

public abstract class CalCompHandler {

    /**
     * Start and end times use the date helpers with the XML names startTime and endTime and the
     * iCalendar names DTSTART and DTEND; the create and fetch methods of each pair must use
     * matching names to round-trip.
     */
    protected static void createStartTime(final PropertyList props, final Node element) throws ParseException, URISyntaxException {
        PropertiesHelper.createDateProperty(new DtStart(), props, element, "startTime");
    }

    protected static void fetchStartTime(final DocumentFactory factory, final Element element, final PropertyList props) {
        PropertiesHelper.fetchDateProperty(factory, element, "startTime", props, "DTSTART");
    }

    protected static void createEndTime(final PropertyList props, final Node element) throws ParseException, URISyntaxException {
        PropertiesHelper.createDateProperty(new DtEnd(), props, element, "endTime");
    }

    protected static void fetchEndTime(final DocumentFactory factory, final Element element, final PropertyList props) {
        PropertiesHelper.fetchDateProperty(factory, element, "endTime", props, "DTEND");
    }

    /**
     * The text is handed to ical4j's Dur, so it must be in iCalendar duration form, for example
     * PT1H for one hour.
     */
    protected static void createDuration(final PropertyList props, final Node element) {
        final String tmp = XMLHelper.getNodeValue(element, "duration");

        if (tmp.length() > 0) {
            props.add(new Duration(new Dur(tmp)));
        }
    }

    protected static void fetchDuration(final DocumentFactory factory, final Element element, final PropertyList props) {
        XMLHelper.createElementIfValueNotEmpty(factory, element, "duration", PropertiesHelper.getValueAndRemoveProp(props, "duration"));
    }

    protected static void createDescription(final PropertyList props, final Node element) {
        String tmp = XMLHelper.getNodeValue(element, "description");

        if (tmp.length() > 0) {
            props.add(new Description(tmp));
        }
    }

    protected static void fetchDescription(final DocumentFactory factory, final Element element, final PropertyList props) {
        XMLHelper.createElementIfValueNotEmpty(factory, element, "description", PropertiesHelper.getValueAndRemoveProp(props, "description"));
    }

    protected static void createSummary(final PropertyList props, final Node element) {
        String tmp = XMLHelper.getNodeValue(element, "summary");

        if (tmp.length() > 0) {
            props.add(new Summary(tmp));
        }
    }

    protected static void fetchSummary(final DocumentFactory factory, final Element element, final PropertyList props) {
        XMLHelper.createElementIfValueNotEmpty(factory, element, "summary", PropertiesHelper.getValueAndRemoveProp(props, "summary"));
    }

    protected static void createPriority(final PropertyList props, final Node element) {
        final String tmp = XMLHelper.getNodeValue(element, "priority");

        if (tmp.length() > 0) {
            // The text must be a whole number; Integer.parseInt throws NumberFormatException for
            // anything else, such as high.
            props.add(new Priority(Integer.parseInt(tmp)));
        }
    }

    protected static void fetchPriority(final DocumentFactory factory, final Element element, final PropertyList props) {
        XMLHelper.createElementIfValueNotEmpty(factory, element, "priority", PropertiesHelper.getValueAndRemoveProp(props, "priority"));
    }

    protected static void createSequence(final PropertyList props, final Node element) {
        String tmp = XMLHelper.getNodeValue(element, "sequence");

        if (tmp.length() > 0) {
            // Sequence is built from the raw string here, unlike Priority, which is parsed to an
            // int first.
            props.add(new Sequence(tmp));
        }
    }

    protected static void fetchSequence(final DocumentFactory factory, final Element element, final PropertyList props) {
        XMLHelper.createElementIfValueNotEmpty(factory, element, "sequence", PropertiesHelper.getValueAndRemoveProp(props, "sequence"));
    }

    /**
     * Adds the properties shared by events, to-dos and journals. The ParseException comes from
     * Recur, which parses the rrule and exrule text as a recurrence rule such as
     * FREQ=WEEKLY;COUNT=3.
     */
    protected static void createPropsForVEvent_VToDo_VJournal(final PropertyList props, final Node element) throws ParseException {
        CalCompHandler.createSummary(props, element);
        CalCompHandler.createDescription(props, element);

        String tmp = XMLHelper.getNodeValue(element, "location");

        if (tmp.length() > 0) {
            props.add(new Location(tmp));
        }

        tmp = XMLHelper.getNodeValue(element, "status");

        if (tmp.length() > 0) {
            props.add(new Status(tmp));
        }

        tmp = XMLHelper.getNodeValue(element, "rrule");

        if (tmp.length() > 0) {
            props.add(new RRule(new Recur(tmp)));
        }

        tmp = XMLHelper.getNodeValue(element, "exrule");

        if (tmp.length() > 0) {
            props.add(new ExRule(new Recur(tmp)));
        }

        // Each category child of categories becomes one entry of a single CATEGORIES property, so
        // two category elements, work and travel, give one property with two values.
        final List<Node> nodes = XMLHelper.getNodes(element, "categories", "category");

        if (!nodes.isEmpty()) {
            final String[] categories = new String[nodes.size()];

            for (int i = 0; i < nodes.size(); ++i) {
                categories[i] = nodes.get(i).getStringValue();
            }

            props.add(new Categories(new TextList(categories)));
        }
    }

    /**
     * Mirrors createPropsForVEvent_VToDo_VJournal, writing the same child names back out.
     */
    protected static void fetchPropsOfVEvent_VToDo_VJournal(final DocumentFactory factory, final Element element, final PropertyList props) {
        CalCompHandler.fetchSummary(factory, element, props);
        CalCompHandler.fetchDescription(factory, element, props);

        XMLHelper.createElementIfValueNotEmpty(factory, element, "location", PropertiesHelper.getValueAndRemoveProp(props, "location"));
        XMLHelper.createElementIfValueNotEmpty(factory, element, "status", PropertiesHelper.getValueAndRemoveProp(props, "status"));
        XMLHelper.createElementIfValueNotEmpty(factory, element, "rrule", PropertiesHelper.getValueAndRemoveProp(props, "rrule"));
        XMLHelper.createElementIfValueNotEmpty(factory, element, "exrule", PropertiesHelper.getValueAndRemoveProp(props, "exrule"));

        final String categories = PropertiesHelper.getValueAndRemoveProp(props, "CATEGORIES");

        if (categories.length() > 0) {
            final Element categoriesElement = XMLHelper.createElement(factory, element, "categories");

            // The property text is split on commas to recover the separate values, so work,travel
            // gives two category elements; a category whose own text holds a comma comes back as
            // more than one element.
            for (final String category : categories.split(",")) {
                XMLHelper.createElement(factory, categoriesElement, "category", category);
            }
        }
    }

    /**
     * Adds UID, ORGANIZER, the attendees and DTSTART, which all component kinds share. The
     * SocketException in the signature comes from constructing UidGenerator.
     */
    protected static void createCommonProps(final PropertyList props, final Node element) throws SocketException, ParseException, URISyntaxException {
        // UID
        final Uid uid;
        final String tmp = XMLHelper.getNodeValue(element, "uid");

        // A missing uid is generated, with the element's hashCode as the generator's id string, so
        // every component gets a UID property.
        if (tmp.length() == 0) {
            final UidGenerator ug = new UidGenerator(Integer.toString(element.hashCode()));
            uid = ug.generateUid();
        } else {
            uid = new Uid(tmp);
        }

        props.add(uid);

        // ORGANIZER
        final Node organizerElement = element.selectSingleNode("organizer");

        if (organizerElement != null) {
            final Organizer organizer = new Organizer();
            PropertiesHelper.createParameters(organizer.getParameters(), organizerElement);

            final String orgName = XMLHelper.getNodeValue(organizerElement, "name");

            if (orgName.length() > 0) {
                organizer.getParameters().add(new Cn(orgName));
            }

            organizer.setValue(PropertiesHelper.encodeMailto(XMLHelper.getNodeValue(organizerElement, "mail")));

            props.add(organizer);
        }

        // ATTENDEE(S)
        CalCompHandler.createAttendees(props, element);

        // DTSTART
        CalCompHandler.createStartTime(props, element);
    }

    /**
     * Reverses createCommonProps. DTSTAMP is dropped instead of written, and the create side never
     * reads it back from XML.
     */
    protected static void fetchCommonProps(final DocumentFactory factory, final Element element, final PropertyList props) {
        // DTSTAMP
        PropertiesHelper.removeProp(props, "DTSTAMP");

        // UID
        XMLHelper.createElementIfValueNotEmpty(factory, element, "uid", PropertiesHelper.getValueAndRemoveProp(props, "UID"));

        // ORGANIZER
        final Object tmp = props.getProperty("ORGANIZER");

        if (tmp != null && tmp instanceof Organizer) {
            final Organizer organizer = (Organizer) tmp;

            final Element organizerElement = XMLHelper.createElement(factory, element, "organizer");
            // CN is taken off the organizer's parameters before fetchParameters runs, so the name
            // is written once as name and not again among the generic parameters.
            final Parameter param = PropertiesHelper.removeParam(organizer.getParameters(), "Cn");

            if (param != null) {
                XMLHelper.createElementIfValueNotEmpty(factory, organizerElement, "name", param.getValue());
            }

            XMLHelper.createElementIfValueNotEmpty(factory, organizerElement, "mail", PropertiesHelper.decodeMailto(organizer.getValue()));
            PropertiesHelper.fetchParameters(factory, organizerElement, organizer.getParameters());

            // Removing the organizer keeps it out of any later step that writes the remaining
            // properties.
            props.remove(organizer);
        }

        // ATTENDEES
        fetchAttendees(factory, element, props);

        // DTSTART
        fetchStartTime(factory, element, props);
    }

    /**
     * Does nothing when either argument is null; otherwise it adds one Attendee per attendee
     * element under attendees, in document order.
     */
    protected static void createAttendees(final PropertyList props, final Node parentNode) throws URISyntaxException {
        if (parentNode == null || props == null) {
            return;
        }

        for (final Node node : XMLHelper.getNodes(parentNode, "attendees", "attendee")) {
            props.add(new AttendeeHandler(node).getAttendee());
        }
    }

    protected static void fetchAttendees(final DocumentFactory factory, final Element parentNode, final PropertyList props) {
        if (parentNode == null || props == null) {
            return;
        }

        // The ATTENDEE properties are collected into their own list first, so removing each one
        // from props inside the loop does not change the list being iterated.
        final PropertyList attendeeProps = props.getProperties("ATTENDEE");

        // The attendees wrapper is created only when at least one attendee exists, so an empty
        // list leaves no empty element behind.
        if (attendeeProps != null && !attendeeProps.isEmpty()) {
            final Element element = XMLHelper.createElement(factory, parentNode, "attendees");

            for (final Object object : attendeeProps) {
                element.add(new AttendeeHandler((Attendee) object).getAsXMLNode(factory));

                props.remove(object);
            }
        }
    }

    protected static void createVAlarms(final ComponentList alarms, final Node parentNode) throws ParseException, URISyntaxException, IOException {
        if (parentNode == null || alarms == null) {
            return;
        }

        // Each valarm child becomes one alarm, in document order; a null list or parent makes this
        // a no-op.
        for (final Node node : XMLHelper.getNodes(parentNode, "valarm")) {
            alarms.add(new VAlarmHandler(node).getVAlarm());
        }
    }

    protected static void fetchVAlarms(final DocumentFactory factory, final Element parentNode, final ComponentList alarms) {
        if (parentNode == null || alarms == null) {
            return;
        }

        // Unlike fetchAttendees, this leaves the alarms in the list after writing them.
        for (final Object alarm : alarms) {
            parentNode.add(new VAlarmHandler((VAlarm) alarm).getAsXMLNode(factory));
        }
    }
}

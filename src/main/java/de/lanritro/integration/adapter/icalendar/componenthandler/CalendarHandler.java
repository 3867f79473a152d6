/*
 * Keeps one ical4j Calendar and converts it to and from an iCalendarData XML document, or builds
 * it from iCalendar text. Import from XML sets the calendar-level properties and then hands each
 * vevent, vtodo, vjournal and vfreebusy element to its component handler. Text input goes through
 * ical4j's CalendarBuilder. getAsXMLDocument works the other way, writing the named properties and
 * components and then the leftover properties on a copy. All of this shares the single calendar
 * field, which each createCalendar overload replaces.
 */
package de.lanritro.integration.adapter.icalendar.componenthandler;

import de.lanritro.integration.adapter.icalendar.PropertiesHelper;
import de.lanritro.integration.adapter.icalendar.XMLHelper;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.URISyntaxException;
import java.text.ParseException;

import net.fortuna.ical4j.data.CalendarBuilder;
import net.fortuna.ical4j.data.ParserException;
import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.TimeZoneRegistry;
import net.fortuna.ical4j.model.TimeZoneRegistryFactory;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.component.VFreeBusy;
import net.fortuna.ical4j.model.component.VJournal;
import net.fortuna.ical4j.model.component.VTimeZone;
import net.fortuna.ical4j.model.component.VToDo;
import net.fortuna.ical4j.model.property.CalScale;
import net.fortuna.ical4j.model.property.Method;
import net.fortuna.ical4j.model.property.ProdId;
import net.fortuna.ical4j.model.property.Version;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

public class CalendarHandler {

    /**
     * May be null, after a null document or root or through setCalendar(null); getString and
     * getCalendar both handle that case.
     */
    private Calendar calendar;

    /**
     * Reads calendar.ics from the working directory and converts it to XML, discarding the result.
     */
    public static void main(String args[]) throws IOException, ParserException, ParseException, URISyntaxException {
        CalendarHandler ch = new CalendarHandler(new FileInputStream("calendar.ics"));
        ch.getAsXMLDocument();
    }

    public CalendarHandler() {

    }

    public CalendarHandler(final Document doc) throws ParseException, URISyntaxException, IOException {
        this.createCalendar(doc);
    }

    public CalendarHandler(final InputStream stream) throws IOException, ParserException {
        this.createCalendar(stream);
    }

    public CalendarHandler(final Reader reader) throws IOException, ParserException {
        this.createCalendar(reader);
    }

    public CalendarHandler(final String iCalendarString) throws IOException, ParserException {
        this.createCalendar(iCalendarString);
    }

    @SuppressWarnings({"deprecation"})
    public void createCalendar(final Document doc) throws ParseException, URISyntaxException, IOException {
        // Cleared first, so an early return for a null document or root leaves the handler without
        // a calendar instead of keeping the previous one.
        this.calendar = null;

        if (doc == null) {
            return;
        }

        final Element root = doc.getRootElement();

        if (root == null) {
            return;
        }

        this.calendar = new Calendar();

        String tmp;
        final PropertyList calProps = this.calendar.getProperties();

        // VERSION 2.0 and CALSCALE GREGORIAN are always set and are never read from the XML; the
        // export drops them so the two directions match.
        calProps.add(Version.VERSION_2_0);
        calProps.add(CalScale.GREGORIAN);

        tmp = XMLHelper.getNodeValue(root, "method");

        // A missing method defaults to PUBLISH, so the calendar always carries a METHOD property.
        if (tmp.length() == 0) {
            tmp = "PUBLISH";
        }

        calProps.add(new Method(tmp));

        tmp = XMLHelper.getNodeValue(root, "prodId");

        if (tmp.length() > 0) {
            calProps.add(new ProdId(tmp));
        }

        tmp = XMLHelper.getNodeValue(root, "timezoneId");

        // The timezone id is looked up in a freshly created ical4j registry; an id the registry
        // does not know adds no VTIMEZONE, and no error is raised.
        if (tmp.length() > 0) {
            final TimeZoneRegistry registry = TimeZoneRegistryFactory.getInstance().createRegistry();
            final TimeZone tz = registry.getTimeZone(tmp);

            if (tz != null) {
                VTimeZone vtz = tz.getVTimeZone();
                this.calendar.getComponents().add(vtz);
            }
        }

        // Components are added grouped by kind, events first, then to-dos, journals and free/busy,
        // whatever their order in the XML.
        for (final Node node : XMLHelper.getNodes(root, "vevent")) {
            this.calendar.getComponents().add(new VEventHandler(node).getVEvent());
        }

        for (final Node node : XMLHelper.getNodes(root, "vtodo")) {
            this.calendar.getComponents().add(new VToDoHandler(node).getVToDo());
        }

        for (final Node node : XMLHelper.getNodes(root, "vjournal")) {
            this.calendar.getComponents().add(new VJournalHandler(node).getVJournal());
        }

        for (final Node node : XMLHelper.getNodes(root, "vfreebusy")) {
            this.calendar.getComponents().add(new VFreeBusyHandler(node).getVFreeBusy());
        }

        // Runs last, after the named properties are set, for whatever other properties the root
        // element carries.
        PropertiesHelper.createOtherProperties(calProps, root);
    }

    public void createCalendar(final InputStream stream) throws IOException, ParserException {
        final CalendarBuilder builder = new CalendarBuilder();
        // Parses iCalendar text from the stream; invalid input throws ParserException and leaves
        // the field unchanged.
        this.calendar = builder.build(stream);
    }

    public void createCalendar(final Reader reader) throws IOException, ParserException {
        final CalendarBuilder builder = new CalendarBuilder();
        this.calendar = builder.build(reader);
    }

    public void createCalendar(final String iCalendarString) throws IOException, ParserException {
        this.createCalendar(new StringReader(iCalendarString));
    }


    /**
     * @return calendar as string
     */
    public String getString() {
        // An empty string stands for no calendar, instead of null.
        if (this.calendar == null) {
            return "";
        }

        return this.calendar.toString();
    }

    /**
     * @return calendar
     */
    public Calendar getCalendar() {
        // Returns a new empty Calendar on each call when none is held, which lets getAsXMLDocument
        // work even without a calendar.
        return this.calendar == null ? new Calendar() : this.calendar;
    }

    /**
     * @param calendar for set
     */
    public void setCalendar(final Calendar calendar) {
        this.calendar = calendar;
    }

    @SuppressWarnings({"unchecked"})
    public Document getAsXMLDocument() throws ParseException, IOException, URISyntaxException {
        final DocumentFactory factory = new DocumentFactory();
        final Element root = factory.createElement("iCalendarData");

        // the export takes the properties off, so it works on a copy and leaves this calendar whole
        final Calendar copy = new Calendar(this.getCalendar());
        final PropertyList props = copy.getProperties();

        // VERSION and CALSCALE are dropped because createCalendar adds them back on every import.
        PropertiesHelper.removeProp(props, "VERSION");
        PropertiesHelper.removeProp(props, "CALSCALE");

        XMLHelper.createElementIfValueNotEmpty(factory, root, "prodId", PropertiesHelper.getValueAndRemoveProp(props, "PRODID"));
        XMLHelper.createElementIfValueNotEmpty(factory, root, "method", PropertiesHelper.getValueAndRemoveProp(props, "METHOD"));

        // Only the first VTIMEZONE's id is written, and the import side accepts a single
        // timezoneId.
        final Object tz = copy.getComponent("VTIMEZONE");

        if (tz != null && tz instanceof VTimeZone) {
            XMLHelper.createElementIfValueNotEmpty(factory, root, "timezoneId", ((VTimeZone) tz).getTimeZoneId().getValue());
        }

        for (final Object object : copy.getComponents("VEVENT")) {
            root.add(new VEventHandler((VEvent) object).getAsXMLNode(factory));
        }

        for (final Object object : copy.getComponents("VTODO")) {
            root.add(new VToDoHandler((VToDo) object).getAsXMLNode(factory));
        }

        for (final Object object : copy.getComponents("VJOURNAL")) {
            root.add(new VJournalHandler((VJournal) object).getAsXMLNode(factory));
        }

        for (final Object object : copy.getComponents("VFREEBUSY")) {
            root.add(new VFreeBusyHandler((VFreeBusy) object).getAsXMLNode(factory));
        }

        // Runs after every named property has been taken off, so only the remaining properties are
        // written here.
        PropertiesHelper.fetchOtherProperties(factory, root, props);

        return factory.createDocument(root);
    }
}

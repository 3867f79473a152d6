/*
 * Tests the iCalendar adapter's three operations (iCalendar to XML, XML to iCalendar, and the
 * iXmap for a mail adapter) by passing plain-text X4 documents and checking the returned document
 * or string. Each test gets a fresh adapter and a fresh Status from setUp, and reads that Status
 * after the call to see whether the operation succeeded or failed. One test uses CalendarHandler
 * directly to check that exporting to XML changes neither the XML nor the calendar text. The last
 * test feeds text that is not a calendar and expects an error.
 */
package de.lanritro.integration.adapter.icalendar;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.icalendar.componenthandler.CalendarHandler;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import org.dom4j.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class ICalendarAdapterTest {
    /**
     * Lines are joined with CRLF, as iCalendar needs, and the trailing empty string adds a final
     * CRLF after the last line. The calendar holds one event with organizer, attendee and a
     * 15-minute display alarm, and one to-do.
     */
    private static final String EVENT_ICS = String.join("\r\n", "BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//Test//Back end//EN", "METHOD:REQUEST",
            "BEGIN:VEVENT", "UID:evt-1@example.org", "DTSTAMP:20261210T120000Z", "DTSTART:20261215T090000Z", "DTEND:20261215T100000Z",
            "SUMMARY:Planning", "ORGANIZER;CN=Ann:mailto:ann@example.org",
            "ATTENDEE;CN=Bob;ROLE=REQ-PARTICIPANT;RSVP=TRUE:mailto:bob@example.org", "BEGIN:VALARM", "TRIGGER:-PT15M", "ACTION:DISPLAY",
            "DESCRIPTION:Reminder", "END:VALARM", "END:VEVENT", "BEGIN:VTODO", "UID:todo-1@example.org", "DTSTAMP:20261210T120000Z",
            "DUE:20261220T170000Z", "SUMMARY:Write minutes", "END:VTODO", "END:VCALENDAR", "");

    /**
     * The XML that the reverse conversion reads. Its startTime has a timezoneId attribute and no
     * trailing Z, and its due holds only a date, so the tests expect TZID and VALUE=DATE in the
     * output. The mail element supplies the recipient and subject for the iXmap test.
     */
    private static final String EVENT_XML = "<iCalendarData><method>REQUEST</method>"
            + "<mail><from>ann@example.org</from><to>bob@example.org</to><subject>Planning</subject></mail>"
            + "<vevent><uid>evt-1@example.org</uid><organizer><name>Ann</name><mail>ann@example.org</mail></organizer>"
            + "<attendees><attendee><name>Bob</name><mail>bob@example.org</mail><role>REQ-PARTICIPANT</role>"
            + "<askForResponse>true</askForResponse></attendee></attendees>"
            + "<startTime timezoneId=\"Europe/Berlin\">20261215T090000</startTime><summary>Planning</summary>"
            + "<valarm><trigger><value>-PT15M</value></trigger><action>DISPLAY</action></valarm></vevent>"
            + "<vtodo><uid>todo-1@example.org</uid><due>20261220</due><summary>Write minutes</summary></vtodo></iCalendarData>";

    private ICalendarAdapter adapter;
    private Status status;

    @BeforeEach
    void setUp() throws Exception {
        adapter = new ICalendarAdapter();
        ((ICalendarAdapter.ConfigurationBean) adapter.getConfigurationBean()).setAttachmentName("invite");
        status = new Status();
        // The Status passed here is the object that every assertion on isOk or isError reads
        // later.
        adapter.init(status, 1L);
    }

    private static X4Document text(final String content) {
        return X4DocumentFactory.createX4Document(content, "UTF-8", "text/plain");
    }

    @Test
    void iCalToXmlWritesEventWithOrganizerAttendeeAlarmAndToDo() {
        final Document doc = adapter.doICal2XML(text(EVENT_ICS)).getAsDocument();

        assertTrue(status.isOk());
        assertEquals("REQUEST", doc.valueOf("/iCalendarData/method"));
        assertEquals("Ann", doc.valueOf("//vevent/organizer/name"));
        assertEquals("ann@example.org", doc.valueOf("//vevent/organizer/mail"));
        assertEquals("bob@example.org", doc.valueOf("//vevent/attendees/attendee/mail"));
        // The RSVP parameter is expected to keep the uppercase TRUE from the input.
        assertEquals("TRUE", doc.valueOf("//vevent/attendees/attendee/askForResponse"));
        assertEquals("20261215T090000Z", doc.valueOf("//vevent/startTime"));
        assertEquals("-PT15M", doc.valueOf("//vevent/valarm/trigger/value"));
        // The type DURATION is expected because the trigger value is a relative offset, not a
        // date-time.
        assertEquals("DURATION", doc.valueOf("//vevent/valarm/trigger/type"));
        assertEquals("20261220T170000Z", doc.valueOf("//vtodo/due"));
    }

    @Test
    void xmlToICalWritesEventWithOrganizerAttendeeAlarmAndToDo() {
        final String ics = adapter.doXML2ICal(text(EVENT_XML)).getAsString();

        assertTrue(status.isOk());
        assertTrue(ics.contains("METHOD:REQUEST"), ics);
        assertTrue(ics.contains("ORGANIZER;CN=Ann:MAILTO:ann@example.org"), ics);
        // The parameters are expected in the order ROLE, RSVP, CN, with the scheme written MAILTO.
        // This is not the order in which the input XML gives them.
        assertTrue(ics.contains("ATTENDEE;ROLE=REQ-PARTICIPANT;RSVP=TRUE;CN=Bob:MAILTO:bob@example.org"), ics);
        assertTrue(ics.contains("DTSTART;TZID=Europe/Berlin:20261215T090000"), ics);
        // This matches the exact CRLF sequence, so the trigger and action must come right after
        // BEGIN:VALARM and in this order.
        assertTrue(ics.contains("BEGIN:VALARM\r\nTRIGGER:-PT15M\r\nACTION:DISPLAY\r\nEND:VALARM"), ics);
        assertTrue(ics.contains("BEGIN:VTODO"), ics);
        // A due value with only a date is expected to come out with VALUE=DATE.
        assertTrue(ics.contains("DUE;VALUE=DATE:20261220"), ics);
    }

    @Test
    void iXmapCarriesMailParametersAndTheCalendarAsBody() {
        final Document doc = adapter.doCreateIXmapForMailAdapter(text(EVENT_XML)).getAsDocument();

        assertTrue(status.isOk());
        assertEquals("bob@example.org", doc.valueOf("/iXmap/Return/Parameter[Name='to']/Value"));
        assertEquals("Planning", doc.valueOf("/iXmap/Return/Parameter[Name='subject']/Value"));
        // An empty cc value is expected. valueOf also returns an empty string when no such node
        // exists, so this holds whether the parameter is absent or empty.
        assertEquals("", doc.valueOf("/iXmap/Return/Parameter[Name='cc']/Value"));
        // The charset value combines the encoding, the method from the XML and the attachment name
        // from setUp.
        assertEquals("UTF-8; method=REQUEST; name=\"invite.ics\"", doc.valueOf("/iXmap/Return/Parameter[Name='charset']/Value"));
        assertEquals("text/calendar", doc.valueOf("/iXmap/Return/Parameter[Name='mimeTypeBody']/Value"));
        assertTrue(doc.valueOf("/iXmap/Return/Parameter[Name='body']/Value").contains("ORGANIZER;CN=Ann:MAILTO:ann@example.org"));
    }

    @Test
    void freeBusyComesBackFromItsOwnXml() {
        final String ics = String.join("\r\n", "BEGIN:VCALENDAR", "VERSION:2.0", "PRODID:-//Test//Back end//EN", "BEGIN:VFREEBUSY",
                "UID:fb-1@example.org", "DTSTART:20261215T080000Z", "DTEND:20261215T180000Z", "COMMENT:Office hours", "END:VFREEBUSY",
                "END:VCALENDAR", "");

        // This is a round trip: the XML made from the free-busy calendar is passed straight back
        // to doXML2ICal.
        final X4Document xml = adapter.doICal2XML(text(ics));
        assertEquals("Office hours", xml.getAsDocument().valueOf("/iCalendarData/vfreebusy/comment"));
        final String back = adapter.doXML2ICal(xml).getAsString();

        assertTrue(status.isOk());
        assertTrue(back.contains("BEGIN:VFREEBUSY\r\n"), back);
        // The properties are expected to come back adjacent and in the order of the input.
        assertTrue(back.contains("UID:fb-1@example.org\r\nDTSTART:20261215T080000Z\r\nDTEND:20261215T180000Z\r\nCOMMENT:Office hours"), back);
    }

    @Test
    void organizerWithoutNameGetsAMailtoAddress() {
        // The organizer has only a mail address, so the expected line has no CN parameter.
        final String ics = adapter.doXML2ICal(text("<iCalendarData><vevent><uid>u-2</uid><organizer><mail>carol@example.org</mail></organizer>"
                + "<startTime>20261215T090000Z</startTime></vevent></iCalendarData>")).getAsString();

        assertTrue(status.isOk());
        assertTrue(ics.contains("ORGANIZER:MAILTO:carol@example.org"), ics);
    }

    @Test
    void exportToXmlLeavesTheCalendarWhole() throws Exception {
        final CalendarHandler handler = new CalendarHandler(EVENT_ICS);
        final String first = handler.getAsXMLDocument().asXML();

        // The second export must equal the first, and getString must still show the input's
        // property order and parameters. Together these show that the export leaves the handler's
        // calendar untouched.
        assertEquals(first, handler.getAsXMLDocument().asXML());
        assertTrue(handler.getString().contains("PRODID:-//Test//Back end//EN\r\nMETHOD:REQUEST"), handler.getString());
        assertTrue(handler.getString().contains("ATTENDEE;CN=Bob;ROLE=REQ-PARTICIPANT"), handler.getString());
        // A handler built with no calendar still gives a document with the iCalendarData root.
        assertEquals("iCalendarData", new CalendarHandler().getAsXMLDocument().getRootElement().getName());
    }

    @Test
    void inputThatIsNotICalendarSetsError() {
        final String output = adapter.doICal2XML(text("this is no calendar")).getAsString();

        assertTrue(status.isError());
        // On failure the output is expected to begin with the name of the ical4j parser exception
        // class.
        assertTrue(output.startsWith("net.fortuna.ical4j.data.ParserException"), output);
    }
}

/*
 * Offers three operations that use CalendarHandler to turn an XML event description into iCalendar
 * text, iCalendar text into XML, or the generated iCalendar text into an iXmap document that sets
 * up a mail adapter. For the iXmap, any from, to, cc, bcc and subject values are copied from a
 * "mail" element of the input. The iXmap also gets a charset, a MIME type and a body. init stores
 * the Status that handleException marks as failed, so init has to run before any operation can
 * report an error. Each operation catches every exception and returns its text as a plain-text
 * document instead of throwing.
 */
package de.lanritro.integration.adapter.icalendar;

import de.lanritro.integration.adapter.annotations.AdapterDescription;
import de.lanritro.integration.adapter.annotations.AdapterOperation;
import de.lanritro.integration.adapter.annotations.AdapterParameter;
import de.lanritro.integration.adapter.annotations.ConverterIcon;
import de.lanritro.integration.adapter.core.Adapter;
import de.lanritro.integration.adapter.core.AdapterException;
import de.lanritro.integration.adapter.core.AdapterParameterDataType;
import de.lanritro.integration.adapter.core.Status;
import de.lanritro.integration.adapter.icalendar.componenthandler.CalendarHandler;
import de.lanritro.integration.logging.LogHelper;
import de.lanritro.integration.server.license.Reaction;
import de.lanritro.integration.server.license.RequiresLicense;
import de.lanritro.integration.util.x4documents.X4Document;
import de.lanritro.integration.util.x4documents.X4DocumentFactory;

import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

@RequiresLicense(violationReaction = Reaction.Log)
@AdapterDescription(displayName = "iCalendar", category = "Communication", description = "Converts iCalendar events into XML, an adapter-specific XML structure into an iCal document, and generates an iXmap XML structure to "
        + "dynamically parameterize a POP / SMTP adapter to send iCal events", configurationBeanClass = ICalendarAdapter.ConfigurationBean.class, version = "1.0.0")
@ConverterIcon
public class ICalendarAdapter implements Adapter {
    /**
     * Set only by init and used only by handleException to flag a failed operation.
     */
    private Status status;

    /**
     * Bundles all configuration parameters.
     */
    public static class ConfigurationBean {
        /**
         * When this is null or empty, doCreateIXmapForMailAdapter falls back to "event"; for
         * example "invite" yields name="invite.ics".
         */
        @AdapterParameter(dataType = AdapterParameterDataType.STRING, displayName = "attachmentName", description = "Filename of the .ics attachment without file extension (for operation 'Encode to iXmap')", optional = true, defaultValue = "event")
        private String attachmentName;

        /*
         * getter / setter
         */

        public String getAttachmentName() {
            return this.attachmentName;
        }

        public void setAttachmentName(final String attachmentName) {
            this.attachmentName = attachmentName;
        }
    }

    private final ConfigurationBean config = new ConfigurationBean();

    @Override
    public void cleanup() throws AdapterException {
    }

    @Override
    public Object getConfigurationBean() {
        return this.config;
    }

    @Override
    public void init(final Status status, final long actionId) throws AdapterException {
        this.status = status;
    }

    @AdapterOperation(name = "XML To iCal")
    public X4Document doXML2ICal(X4Document input) {
        try {
            // The whole input is read as an XML document, and the iCalendar text is returned
            // labelled as UTF-8 plain text.
            final String output = new CalendarHandler(input.getAsDocument()).getString();

            return X4DocumentFactory.createX4Document(output, "UTF-8", "text/plain");
        } catch (Exception e) {
            return handleException(e);
        }
    }

    @AdapterOperation(name = "Create iXmap for E-Mail Adapter")
    public X4Document doCreateIXmapForMailAdapter(X4Document input) {
        try {
            // The iCalendar text is built first, so an input the handler rejects fails before any
            // iXmap element is created.
            final String output = new CalendarHandler(input.getAsDocument()).getString();

            // create iXmap for sending email
            DocumentFactory fac = new DocumentFactory();
            Element iXmap = fac.createElement("iXmap");

            Element ret = fac.createElement("Return");

            // insert mail info (if supplied) from input document into iXmap
            Element mailElement = null;
            if (null != input.getAsDocument()) {
                // The "mail" element is looked up as a direct child of the root; without it the
                // iXmap holds only the charset, mimeTypeBody and body parameters.
                mailElement = (Element) input.getAsDocument().getRootElement().selectSingleNode("mail");
            }

            if (null != mailElement) {
                // This order fixes the order of the Parameter elements, and setMailParamToIXmap
                // skips any name whose value is empty.
                final String[] paramNames = new String[] { "from", "to", "cc", "bcc", "subject" };
                for (int i = 0; i < paramNames.length; i++) {
                    setMailParamToIXmap(fac, ret, mailElement, paramNames[i]);
                }
            }

            String attachmentName = config.getAttachmentName();
            if (attachmentName == null || attachmentName.length() == 0) {
                attachmentName = "event";
            }

            // The charset value also carries the calendar method and the attachment name, giving
            // for example: UTF-8; method=REQUEST; name="event.ics".
            ret.add(XMLHelper.createIXmapParamElement(fac, "charset", "UTF-8; method=REQUEST; name=\"" + attachmentName + ".ics\""));
            ret.add(XMLHelper.createIXmapParamElement(fac, "mimeTypeBody", "text/calendar"));
            ret.add(XMLHelper.createIXmapParamElement(fac, "body", output));

            iXmap.add(ret);

            // The result has the shape iXmap/Return/Parameter, with a Name and a Value child in
            // each Parameter.
            Document doc = fac.createDocument(iXmap);

            return X4DocumentFactory.createX4Document(doc);

        } catch (Exception e) {
            return handleException(e);
        }
    }

    /**
     * XMLHelper.getNodeValue returns "" for a missing child, so tmp is never null and absent
     * fields add nothing.
     */
    private void setMailParamToIXmap(DocumentFactory fac, Element ret, Element mailElement, String paramName) {
        if (ret == null || mailElement == null)
            return;

        String tmp = XMLHelper.getNodeValue(mailElement, paramName);
        if (tmp.length() > 0) {
            ret.add(XMLHelper.createIXmapParamElement(fac, paramName, tmp));
        }
    }

    @AdapterOperation(name = "iCal To XML")
    public X4Document doICal2XML(X4Document input) {
        try {
            // Here the input is taken as raw iCalendar text rather than as XML.
            final CalendarHandler handler = new CalendarHandler(input.getAsString());
            return X4DocumentFactory.createX4Document(handler.getAsXMLDocument(), "UTF-8", "text/plain");
        } catch (Exception e) {
            return handleException(e);
        }
    }

    /**
     * Log exception and set error status.
     *
     * @param e
     * @return
     */
    private X4Document handleException(final Exception e) {
        LogHelper.generalError(e);
        status.setError();
        e.printStackTrace();
        // The caller gets a normal document holding e.toString(), so only the error status shows
        // that the operation failed.
        return X4DocumentFactory.createX4Document(e.toString(), "UTF-8", "text/plain");
    }
}

/*
 * Converts an alarm's trigger between a trigger XML element and an ical4j Trigger property. The
 * Node constructor or createTrigger looks for a trigger child of the given parent and builds
 * either an absolute date, an absolute date-time or a relative duration from its value, type and
 * relativeToEnd children. getAsXMLNode derives type and relativeToEnd again from the trigger's
 * VALUE and RELATED parameters. The trigger field is the only state the two directions share.
 */
package de.lanritro.integration.adapter.icalendar.componenthandler;

import de.lanritro.integration.adapter.icalendar.PropertiesHelper;
import de.lanritro.integration.adapter.icalendar.XMLHelper;

import java.text.ParseException;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Dur;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.parameter.Related;
import net.fortuna.ical4j.model.property.Trigger;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

public class TriggerHandler {

    private Trigger trigger;


    public TriggerHandler() {

    }

    public TriggerHandler(final Trigger trigger) {
        this.setTrigger(trigger);
    }

    public TriggerHandler(final Node parentElement) throws ParseException {
        this.createTrigger(parentElement);
    }


    @SuppressWarnings("deprecation")
    public void createTrigger(final Node parentElement) throws ParseException {
        // Cleared first, so a missing parent or trigger child leaves null, and getTrigger then
        // returns an empty Trigger.
        this.trigger = null;

        if (parentElement == null) {
            return;
        }

        final Node triggerElement = parentElement.selectSingleNode("trigger");

        if (triggerElement == null) {
            return;
        }

        this.trigger = new Trigger();

        String value = XMLHelper.getNodeValue(triggerElement, "value");
        String type = XMLHelper.getNodeValue(triggerElement, "type");

        // With no value, the default -PT15M is used, fifteen minutes before the start. The type is
        // nulled so that the default is always read as a duration, even if a type was given.
        if (value.length() == 0) {
            value = "-PT15M";
            type = null;
        }

        // The type is matched without regard to case; any value other than DATE-TIME or DATE,
        // including an empty one, falls through to a duration.
        if ("DATE-TIME".equalsIgnoreCase(type)) {
            this.trigger.setDateTime(new DateTime(value));
        } else if ("DATE".equalsIgnoreCase(type)) {
            this.trigger.setDate(new Date(value));
        } else {
            // relativeToEnd is honoured only for durations, where it adds RELATED=END; absolute
            // triggers ignore it.
            if ("TRUE".equalsIgnoreCase(XMLHelper.getNodeValue(triggerElement, "relativeToEnd"))) {
                this.trigger.getParameters().add(new Related("END"));
            }

            this.trigger.setDuration(new Dur(value));
        }
    }

    @SuppressWarnings("deprecation")
    public Node getAsXMLNode(final DocumentFactory factory) {
        final Element element = factory.createElement("trigger");

        XMLHelper.createElementIfValueNotEmpty(factory, element, "value", this.trigger.getValue());

        final ParameterList params = this.trigger.getParameters();
        String type;
        // The type is inferred from the VALUE parameter; with no VALUE parameter, the trigger is
        // written as DURATION, for example -PT15M.
        final String valueParam = PropertiesHelper.getParamValue(params, "VALUE");

        if ("DATE-TIME".equalsIgnoreCase(valueParam)) {
            type = "DATE-TIME";
        } else if ("DATE".equalsIgnoreCase(valueParam)) {
            type = "DATE";
        } else {
            // relativeToEnd is written only when RELATED is END, so a trigger relative to the
            // start leaves the element out, and the import then treats it as relative to the
            // start.
            if ("END".equalsIgnoreCase(PropertiesHelper.getParamValue(params, "RELATED"))) {
                XMLHelper.createElementIfValueNotEmpty(factory, element, "relativeToEnd", "TRUE");
            }

            type = "DURATION";
        }

        XMLHelper.createElementIfValueNotEmpty(factory, element, "type", type);

        return element;
    }


    public Trigger getTrigger() {
        return this.trigger == null ? new Trigger() : this.trigger;
    }

    public void setTrigger(final Trigger trigger) {
        this.trigger = trigger;
    }
}

package de.lanritro.integration.adapter.icalendar;

import java.io.IOException;
import java.net.URISyntaxException;
import java.text.ParseException;
import java.util.Iterator;
import java.util.List;

import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Parameter;
import net.fortuna.ical4j.model.ParameterFactoryRegistry;
import net.fortuna.ical4j.model.ParameterList;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.PropertyFactoryRegistry;
import net.fortuna.ical4j.model.PropertyList;
import net.fortuna.ical4j.model.property.DateProperty;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Provides helper methods for property handling.
 */
public class PropertiesHelper {

    /**
     * Encodes a property value using the mailto: uri scheme.
     *
     * @param value
     * @return
     */
    public static String encodeMailto(String value) {
        // Trims the value, then prefixes the scheme unless it is already there, compared
        // case-insensitively. The length test keeps substring(0, 7) in range, since "mailto:" has
        // 7 characters. For example, " name " becomes "MAILTO:name", while "mailto:name" is kept.
        value = value.trim();
        if (value.length() < 7 || !"mailto:".equalsIgnoreCase(value.substring(0, 7))) {
            value = "MAILTO:" + value;
        }
        return value;
    }

    /**
     * Decodes a mailto: property value or returns an empty string if the parameter is null.
     *
     * @param value
     * @return
     */
    public static String decodeMailto(String value) {
        if (value == null)
            return "";
        value = value.trim();
        // Strips the seven scheme characters after a case-insensitive match, so "MAILTO:x" and
        // "mailto:x" both give "x". Values without the scheme come back trimmed.
        if (value.length() >= 7 && "mailto:".equalsIgnoreCase(value.substring(0, 7))) {
            value = value.substring(7);
        }
        return value;
    }

    /**
     * Gets a parsed date object from a date or date-time string.
     *
     * @param value
     *            the date (e.g. 20150410 or 20150410T141500Z)
     * @return
     * @throws ParseException
     */
    public static Date getDateObject(String value) throws ParseException {
        // Exactly 8 characters means a date-only value such as 20150410. Every other length, and
        // null, goes to DateTime, such as 20150410T141500Z.
        return (value != null && value.length() == 8) ? new Date(value) : new DateTime(value);
    }

    /**
     * Sets a date property from an element's node.
     *
     * @param dateProp
     *            the date property to set
     * @param props
     * @param parent
     * @return true if the property has been added, otherwise false.
     * @throws ParseException
     * @throws URISyntaxException
     */
    public static boolean createDateProperty(DateProperty dateProp, PropertyList props, Node parent, String nodeName) throws ParseException, URISyntaxException {
        // Nothing is added when the node is missing or its text is empty. In that case the method
        // returns false.
        String value = XMLHelper.getNodeValue(parent, nodeName);
        if (value.length() > 0) {
            dateProp.setDate(getDateObject(value));

            // The node exists here because its value was non-empty. Its timezoneId attribute
            // becomes the TZID parameter only when non-empty.
            String tzidValue = ((Element) parent.selectSingleNode(nodeName)).attributeValue("timezoneId");
            if (tzidValue != null && tzidValue.length() > 0) {
                dateProp.getParameters().add(new ParameterFactoryRegistry().createParameter("TZID", tzidValue));
            }
            props.add(dateProp);
            return true;
        }
        return false;
    }

    /**
     * Removes a date property from the property list and adds its value as element below the parent.
     *
     * @param fac
     * @param parent
     * @param nodeName
     *            the node name of the property
     * @param props
     * @param propName
     * @return true if the property existed, otherwise false.
     */
    public static boolean fetchDateProperty(DocumentFactory fac, Element parent, String nodeName, PropertyList props, String propName) {
        // Removing rather than reading marks the property as handled, so fetchOtherProperties will
        // not emit it a second time.
        Property prop = PropertiesHelper.removeProp(props, propName);
        if (prop != null) {
            Element element = XMLHelper.createElementIfValueNotEmpty(fac, parent, nodeName, prop.getValue());

            // Mirror of createDateProperty: TZID is written back as the timezoneId attribute.
            Parameter param = prop.getParameter("TZID");
            if (param != null) {
                final String attrValue = param.getValue();
                if (attrValue != null && attrValue.length() > 0) {
                    element.add(fac.createAttribute(element, "timezoneId", attrValue));
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Removes a parameter from a parameter list and retrieves it.
     *
     * @param params
     * @param name
     * @return parameter or null if it doesn't exist
     */
    public static Parameter removeParam(ParameterList params, String name) {
        if (params == null)
            return null;

        Parameter param = params.getParameter(name);
        // The parameter is taken out of the list, so fetchParameters no longer includes it.
        params.remove(param);

        return param;
    }

    /**
     * Removes a property from a property list and retrieves it.
     *
     * @param props
     * @param name
     * @return property or null if it doesn't exist
     */
    public static Property removeProp(PropertyList props, String name) {
        if (props == null)
            return null;

        Property prop = props.getProperty(name);
        props.remove(prop);

        return prop;
    }

    /**
     * The property is removed and its value returned.
     *
     * @param props
     * @param name
     * @return
     */
    public static String getValueAndRemoveProp(PropertyList props, String name) {
        // A missing property and a property without a value both give an empty string. Callers
        // never receive null.
        Property prop = PropertiesHelper.removeProp(props, name);
        if (prop == null)
            return "";

        String value = prop.getValue();
        return value == null ? "" : value;
    }

    public static String getValueAndRemoveParam(ParameterList params, String name) {
        Parameter param = PropertiesHelper.removeParam(params, name);
        if (param == null)
            return "";

        String value = param.getValue();
        return value == null ? "" : value;
    }

    public static String getParamValue(ParameterList params, String name) {
        // Unlike getValueAndRemoveParam, this leaves the parameter in the list, so fetchParameters
        // still emits it.
        Parameter param = params.getParameter(name);
        if (param == null)
            return "";

        String value = param.getValue();
        return value == null ? "" : value;
    }

    /**
     * Creates unhandled properties from the config.
     *
     * @param props
     * @param parentNode
     * @throws IOException
     * @throws URISyntaxException
     * @throws ParseException
     */
    public static void createOtherProperties(PropertyList props, Node parentNode) throws IOException, URISyntaxException, ParseException {

        if (parentNode == null || props == null) {
            return;
        }

        PropertyFactoryRegistry propFac = new PropertyFactoryRegistry();

        // handle other properties that cannot be handled with a predefined template
        List<Node> propNodes = XMLHelper.getNodes(parentNode, "otherProperties", "property");
        for (Node node : propNodes) {
            ParameterList params = new ParameterList();
            PropertiesHelper.createParameters(params, node);

            // A missing name or value node is passed on as an empty string.
            Property prop = propFac.createProperty(XMLHelper.getNodeValue(node, "name"), params, XMLHelper.getNodeValue(node, "value"));

            props.add(prop);
        }
    }

    /**
     * Adds all properties that had not been handled with a predefined template.
     *
     * @param fac
     * @param parent
     * @param props
     */
    public static void fetchOtherProperties(DocumentFactory fac, Element parent, PropertyList props) {
        if (props == null || parent == null) {
            return;
        }

        Element propsElement = fac.createElement("otherProperties");
        Element propElement;
        Property prop;

        int i;
        // Serializes whatever is still in the list, which is everything the remove-based helpers
        // did not take out.
        for (i = 0; i < props.size(); i++) {
            prop = (Property) props.get(i);
            propElement = XMLHelper.createElement(fac, propsElement, "property");
            XMLHelper.createElement(fac, propElement, "name", prop.getName());
            XMLHelper.createElement(fac, propElement, "value", prop.getValue());
            PropertiesHelper.fetchParameters(fac, propElement, prop.getParameters());
        }

        // After the loop, i equals the property count, so the container is attached only when at
        // least one property was written.
        if (i != 0) {
            parent.add(propsElement);
        }
    }

    public static void createParameters(ParameterList params, Node parentNode) throws URISyntaxException {
        if (params == null || parentNode == null) {
            return;
        }

        ParameterFactoryRegistry paramFac = new ParameterFactoryRegistry();
        List<Node> paramNodes = XMLHelper.getNodes(parentNode, "parameters", "parameter");

        for (Node node : paramNodes) {
            params.add(paramFac.createParameter(XMLHelper.getNodeValue(node, "name"), XMLHelper.getNodeValue(node, "value")));
        }
    }

    /**
     * Adds all parameters that had not been handled with a predefined template.
     *
     * @param fac
     * @param parent
     * @param params
     */
    public static void fetchParameters(DocumentFactory fac, Element parent, ParameterList params) {
        if (params == null || parent == null) {
            return;
        }

        Element paramsElement = fac.createElement("parameters");
        Element paramElement;
        Parameter param;

        // The parameters container is attached only when there is at least one parameter.
        if (!params.isEmpty()) {
            Iterator<?> i = params.iterator();

            while (i.hasNext()) {
                param = (Parameter) i.next();
                paramElement = XMLHelper.createElement(fac, paramsElement, "parameter");
                XMLHelper.createElement(fac, paramElement, "name", param.getName());
                XMLHelper.createElement(fac, paramElement, "value", param.getValue());
            }
            parent.add(paramsElement);
        }
    }
}

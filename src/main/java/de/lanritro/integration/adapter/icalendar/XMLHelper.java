package de.lanritro.integration.adapter.icalendar;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.DocumentFactory;
import org.dom4j.Element;
import org.dom4j.Node;

/**
 * Provides XML helper methods.
 */
public class XMLHelper {
    /**
     * Gets the value of a node given by its name, referred to a parent node.
     *
     * @param parent
     * @param nodeName
     * @return value or an empty string if the node doesn't exist
     */
    public static String getNodeValue(Node parent, String nodeName) {
        // Returns an empty string for a missing node, never null, so callers can test length()
        // directly.
        Node node = parent.selectSingleNode(nodeName);

        if (null != node && null != node.getStringValue()) {
            return node.getStringValue();
        }
        return "";
    }

    /**
     * Gets the value of a node with given name referred by a child node (lower hierarchy level) of a parent node given by parentName.
     *
     * @param grandparent
     * @param parentName
     * @param nodeName
     * @return value or an empty string if the node doesn't exist
     */
    public static String getNodeValue(Node grandparent, String parentName, String nodeName) {
        Node parent = grandparent.selectSingleNode(parentName);
        // A missing intermediate node also gives an empty string instead of null.
        if (null == parent) {
            return "";
        }
        return getNodeValue(parent, nodeName);
    }

    /**
     * Gets all child elements of a parent node and returns them as a list.
     *
     * @param parent
     * @param childName
     *            the child node's name
     * @return list of child nodes or an empty list if no nodes matching the name parameter exist or parent is null.
     */
    @SuppressWarnings("unchecked")
    public static List<Node> getNodes(Node parent, String childName) {
        if (parent == null) {
            return new ArrayList<Node>();
        }

        // selectNodes is untyped here. The cast to List<Node> is why the unchecked warning is
        // suppressed on this method.
        List<Node> nodes = parent.selectNodes(childName);
        if (nodes == null) {
            return new ArrayList<Node>();
        }

        return nodes;
    }

    /**
     * Gets all child elements referred by a parent node (lower hierarchy level) of a grandparent node and returns them as a list.
     *
     * @param grandparent
     * @param parentName
     *            the parent node's name (identifies the node where child elements reside below
     * @param childName
     *            the child node's name
     * @return list of child nodes or an empty list if no nodes matching the name parameter exist or grandparent is null.
     */
    public static List<Node> getNodes(Node grandparent, String parentName, String childName) {
        if (grandparent == null) {
            return new ArrayList<Node>();
        }

        // If the intermediate node is missing, parent is null and getNodes returns an empty list.
        Node parent = grandparent.selectSingleNode(parentName);
        return getNodes(parent, childName);
    }

    /**
     * Creates an Element with name and sets its value.
     *
     * @param fac
     * @param name
     * @param value
     * @return
     */
    public static Element createElement(DocumentFactory fac, String name, String value) {
        // The element is created detached. The caller must add it to a parent itself.
        Element e = fac.createElement(name);
        e.setText(value);
        return e;
    }

    /**
     * Creates a new Element as child below a parent element.
     *
     * @param fac
     * @param parent
     * @param name
     * @return
     */
    public static Element createElement(DocumentFactory fac, Element parent, String name) {
        Element e = fac.createElement(name);
        parent.add(e);
        return e;
    }

    /**
     * Creates a new Element as child below a parent element and sets its value.
     *
     * @param fac
     * @param parent
     * @param name
     * @param value
     * @return
     */
    public static Element createElement(DocumentFactory fac, Element parent, String name, String value) {
        Element e = createElement(fac, parent, name);
        e.setText(value);
        return e;
    }

    /**
     * Creates an Element and inserts it below a parent element if the value for the data field is not null or empty.
     *
     * @param fac
     * @param parent
     * @param name
     * @param value
     * @return created element or null
     */
    public static Element createElementIfValueNotEmpty(DocumentFactory fac, Element parent, String name, String value) {
        // Returns null for null or empty values, so callers must check before using the result.
        if (value != null && value.length() != 0) {
            return createElement(fac, parent, name, value);
        }
        return null;
    }

    /**
     * Builds one detached iXmap parameter as Parameter with Name and Value children. The caller
     * adds it, for example to the Return element.
     */
    public static Element createIXmapParamElement(DocumentFactory fac, String name, String value) {
        Element param = fac.createElement("Parameter");
        createElement(fac, param, "Name", name);
        createElement(fac, param, "Value", value);

        return param;
    }
}

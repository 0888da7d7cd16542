// Stand-in for the MWX SDK's (MoPub-derived) com.cyreno.mwx.util.XmlUtils: child, text and attribute look-ups over org.w3c.dom.
package com.cyreno.mwx.util;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public final class XmlUtils {
    private XmlUtils() {
    }

    /** The first direct child of node named nodeName, or null. */
    public static Node getFirstMatchingChildNode(Node node, String nodeName) {
        if (node == null || nodeName == null) {
            return null;
        }
        NodeList children = node.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (nodeName.equals(child.getNodeName())) {
                return child;
            }
        }
        return null;
    }

    /** The node's text (text and CDATA content), trimmed; null for a missing or empty node. */
    public static String getNodeValue(Node node) {
        if (node == null || node.getFirstChild() == null) {
            return null;
        }
        String text = node.getTextContent();
        return text == null ? null : text.trim();
    }

    /** The value of the node's attribute attributeName, or null. */
    public static String getAttributeValue(Node node, String attributeName) {
        if (node == null || attributeName == null) {
            return null;
        }
        NamedNodeMap attributes = node.getAttributes();
        if (attributes == null) {
            return null;
        }
        Node attribute = attributes.getNamedItem(attributeName);
        return attribute == null ? null : attribute.getNodeValue();
    }
}

/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * reads the XML answers of the web service.
 */
package com.ixdavan.mmid.MobileSDK;

import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

final class GNDOM {
    private GNDOM() {
    }

    /** @return the root element of xml, or null if it can't be parsed */
    static Node parseDOM(String xml) {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(xml))).getDocumentElement();
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * @return { STATUS of the first RESPONSE, its MESSAGE (or null), the RESPONSE node }; a root
     *         without RESPONSE gives { "ERROR", its MESSAGE, the root }
     */
    static Object[] parseResponse(Node root) {
        ArrayList<Node> responses = childNodesNamed(root, "RESPONSE");
        if (responses.isEmpty()) {
            return new Object[] { "ERROR", singleChildNodeValue(root, "MESSAGE"), root };
        }
        Node response = responses.get(0);
        String message = singleChildNodeValue(response, "MESSAGE");
        if (message == null) {
            message = singleChildNodeValue(root, "MESSAGE");
        }
        return new Object[] { ((Element) response).getAttribute("STATUS"), message, response };
    }

    /** @return the child elements of node named name */
    static ArrayList<Node> childNodesNamed(Node node, String name) {
        ArrayList<Node> list = new ArrayList<Node>();
        for (Node child = node.getFirstChild(); child != null; child = child.getNextSibling()) {
            if (child.getNodeType() == Node.ELEMENT_NODE && child.getNodeName().equals(name)) {
                list.add(child);
            }
        }
        return list;
    }

    /** @return the text of the first child element of node named name, or null */
    static String singleChildNodeValue(Node node, String name) {
        ArrayList<Node> list = childNodesNamed(node, name);
        return list.isEmpty() ? null : list.get(0).getTextContent();
    }
}

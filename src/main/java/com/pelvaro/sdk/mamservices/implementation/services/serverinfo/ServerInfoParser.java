/*
 * Turns an XML server-info response into a ServerInfoDoc. The static parse method creates a
 * parser, loads and normalizes the DOM into its document field, then calls readServerInfo. That
 * method takes the first serverInfo element under result/result and walks its children. It sends
 * clientPropertiesList, enrollmentConfig and serverCapabilities to their own readers and stores
 * every other child as a name-to-text pair. All readers write into the one serverInfo instance
 * that parse returns, and all read text through getNodeText, which looks only at a node's first
 * child.
 */
package com.pelvaro.sdk.mamservices.implementation.services.serverinfo;

import com.pelvaro.sdk.mamservices.api.ServerInfoDoc;
import com.pelvaro.sdk.mamservices.implementation.services.XmlDocumentReader;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import lombok.NonNull;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses a ServerInfo XML document into a ServerInfoDoc object
 */
public class ServerInfoParser {
    private Document document;
    private ServerInfoDoc serverInfo = new ServerInfoDoc();

    /**
     * @return a ServerInfoDoc
     */

    public static ServerInfoDoc parse(@NonNull InputStream inputStream) throws IOException, XPathExpressionException {
        // A new instance per call, so document and serverInfo are never shared between two parses.
        ServerInfoParser parser = new ServerInfoParser();

        XmlDocumentReader documentReader = XmlDocumentReader.read(inputStream);
        parser.document = documentReader.getDocument();

        // A null document from the reader becomes an IOException, so callers never get a
        // half-filled result for input that could not be read.
        if (parser.document == null) {
            throw new IOException("Failed to parse input stream into ServerInfoDoc");
        }

        // Normalizing merges adjacent text nodes, which matters because getNodeText reads only the
        // first child; split text would otherwise lose everything after its first piece.
        parser.document.getDocumentElement().normalize();

        parser.readServerInfo();

        inputStream.close();

        return parser.serverInfo;
    }

    /**
     * Returns the first child's value, or an empty string when there is no child or that child has
     * no value. For example, <a>x</a> gives "x" and <a/> gives "". <a><b>x</b></a> also gives "",
     * because an element child has a null node value.
     */
    private String getNodeText(Node node) {
        NodeList nodeList = node.getChildNodes();

        String text = null;
        if (nodeList != null && nodeList.getLength() > 0) {
            text = nodeList.item(0).getNodeValue();
        }
        return (text != null) ? text : "";
    }

    private void readServerInfo() throws XPathExpressionException {
        XPath xpath = XPathFactory.newInstance().newXPath();
        String xpathServerInfoNode = "//result/result/serverInfo";

        // With XPathConstants.NODE only the first match in document order is used; when nothing
        // matches, no values are stored and the doc is returned as constructed.
        Node serverInfoNode = (Node) xpath.evaluate(
                xpathServerInfoNode, document, XPathConstants.NODE);

        if (serverInfoNode != null) {

            NodeList childNodes = serverInfoNode.getChildNodes();
            for (int i = 0; i < childNodes.getLength(); i++) {
                Node node = childNodes.item(i);

                if ("clientPropertiesList".equals(node.getNodeName())) {
                    readClientProperties(node);
                } else if ("enrollmentConfig".equals(node.getNodeName())) {
                    readEnrollmentConfig(node);
                } else if ("serverCapabilities".equals(node.getNodeName())) {
                    readServerCapabilities(node);
                } else {
                    // Any other child, including text nodes such as whitespace between elements
                    // (named #text), is stored under its node name.
                    String text = getNodeText(node);
                    serverInfo.putStringValue(node.getNodeName(), text);
                }
            }
        }
    }

    /**
     * Each child of the list is treated as one property whose label and value child elements are
     * read; if either occurs twice, the later one wins. A property without a label is skipped,
     * while one with a label but no value element is stored with a null value.
     */
    private void readClientProperties(Node clientPropertiesNode) {
        NodeList childNodes = clientPropertiesNode.getChildNodes();
        for (int i = 0; i < childNodes.getLength(); i++) {
            Node clientPropertyNode = childNodes.item(i);

            String label = null;
            String value = null;
            NodeList propertyNodes = clientPropertyNode.getChildNodes();
            for (int j = 0; j < propertyNodes.getLength(); j++) {
                Node node = propertyNodes.item(j);

                if ("label".equals(node.getNodeName())) {
                    label = getNodeText(node);
                } else if ("value".equals(node.getNodeName())) {
                    value = getNodeText(node);
                }
            }

            if (label != null) {
                serverInfo.putClientPropertyValue(label, value);
            }
        }
    }

    private void readEnrollmentConfig(Node enrollmentConfigNode) {
        // Flat copy: each child's node name and first-child text go straight into the enrollment
        // config values, with no filtering of text nodes.
        NodeList propertyNodes = enrollmentConfigNode.getChildNodes();
        for (int j = 0; j < propertyNodes.getLength(); j++) {
            Node node = propertyNodes.item(j);

            String name = node.getNodeName();
            String value = getNodeText(node);

            serverInfo.putEnrollmentConfigValue(name, value);
        }
    }

    private void readServerCapabilities(Node serverCapabilitiesNode) {
        // Same flat copy as readEnrollmentConfig, but into the server capability values.
        NodeList propertyNodes = serverCapabilitiesNode.getChildNodes();
        for (int j = 0; j < propertyNodes.getLength(); j++) {
            Node node = propertyNodes.item(j);

            String name = node.getNodeName();
            String value = getNodeText(node);

            serverInfo.putServerCapabilityValue(name, value);
        }
    }
}

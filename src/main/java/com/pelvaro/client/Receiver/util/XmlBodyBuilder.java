package com.pelvaro.client.Receiver.util;

import app.credential.Credential;

import java.io.StringWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Builds the XML bodies that the app posts to a store: launch parameters, subscription updates and
 * session parameters. Values are set as text, so the XML writer escapes them.
 */
public final class XmlBodyBuilder {

    private static final String TAG = "XmlBodyBuilder";

    private XmlBodyBuilder() {
    }

    /** Launch parameters for a StoreFront ICA launch; null when the body can't be built. */
    public static String buildSfIcaBody(String localIp, String deviceId) {
        try {
            Document doc = newDocument();
            Element root = append(doc, doc, "launchparams");
            append(doc, root, "deviceId", deviceId);
            append(doc, root, "clientAddress", localIp);
            return write(doc);
        } catch (ParserConfigurationException | TransformerException e) {
            AppLog.error(TAG, "buildSfIcaBody failed: " + e.getMessage());
            return null;
        }
    }

    /** Launch request for a PNAgent application; null when the body can't be built. */
    public static String buildPnaIcaBody(Credential credential, String resourceId, String deviceId, String localIp) {
        try {
            Document doc = newDocument();
            Element root = append(doc, doc, "NFuseProtocol");
            Element launch = append(doc, root, "RequestLaunch");
            append(doc, launch, "AppName", resourceId);
            append(doc, launch, "DeviceId", deviceId);
            append(doc, launch, "ClientAddress", localIp);
            if (credential != null) {
                Element credentials = append(doc, launch, "Credentials");
                append(doc, credentials, "UserName", credential.getUserName());
                append(doc, credentials, "Password", credential.getPassword());
                append(doc, credentials, "Domain", credential.getDomain());
            }
            return write(doc);
        } catch (ParserConfigurationException | TransformerException e) {
            AppLog.error(TAG, "buildPnaIcaBody failed: " + e.getMessage());
            return null;
        }
    }

    /** Application list request of a PNAgent store; null when the body can't be built. */
    public static String build(Credential credential) {
        try {
            Document doc = newDocument();
            Element root = append(doc, doc, "NFuseProtocol");
            Element request = append(doc, root, "RequestAppData");
            if (credential != null) {
                Element credentials = append(doc, request, "Credentials");
                append(doc, credentials, "UserName", credential.getUserName());
                append(doc, credentials, "Password", credential.getPassword());
                append(doc, credentials, "Domain", credential.getDomain());
            }
            return write(doc);
        } catch (ParserConfigurationException | TransformerException e) {
            AppLog.error(TAG, "build failed: " + e.getMessage());
            return null;
        }
    }

    /** A subscription update: action is "subscribe" or "unsubscribe", mode e.g. "merge". */
    public static String buildSubscriptionBody(String action, String mode, String deviceId)
            throws ParserConfigurationException, TransformerException {
        Document doc = newDocument();
        Element root = append(doc, doc, "subscriptionupdate");
        root.setAttribute("mode", mode);
        append(doc, root, "action", action);
        append(doc, root, "deviceId", deviceId);
        return write(doc);
    }

    /** Parameters of an active session list request. */
    public static String buildSessionParamsXml(String deviceName, String clientName)
            throws ParserConfigurationException, TransformerException {
        Document doc = newDocument();
        Element root = append(doc, doc, "sessionparams");
        append(doc, root, "deviceName", deviceName);
        append(doc, root, "clientName", clientName);
        return write(doc);
    }

    private static Document newDocument() throws ParserConfigurationException {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
    }

    private static Element append(Document doc, org.w3c.dom.Node parent, String name) {
        Element element = doc.createElement(name);
        parent.appendChild(element);
        return element;
    }

    private static void append(Document doc, Element parent, String name, String value) {
        if (value != null) {
            append(doc, parent, name).setTextContent(value);
        }
    }

    private static String write(Document doc) throws TransformerException {
        javax.xml.transform.Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(doc), new StreamResult(writer));
        return writer.toString();
    }
}

/*
 * Converts between DOM Documents and text. toXmlString serialises a document with its XML
 * declaration and no indentation. The parse methods read either an HTTP response entity or a
 * string encoded as UTF-8 bytes through one DocumentBuilderFactory path, and turn parser, I/O and
 * configuration failures into distinct AuthManException kinds.
 */
package com.pelvaro.auth.impl;

import com.pelvaro.auth.exceptions.AuthManException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.http.HttpResponse;
import org.w3c.dom.Document;
import org.xml.sax.SAXException;

public class XmlUtils {

	public static String toXmlString(Document doc)
			throws TransformerException {
		// A new Transformer with no stylesheet is created on each call; it copies the DOM
		// unchanged to the StringWriter.
		Transformer tf = TransformerFactory.newInstance().newTransformer();
		// The value no keeps the XML declaration in the output.
		tf.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
		tf.setOutputProperty(OutputKeys.INDENT, "no");
		Writer out = new StringWriter();
		StreamResult sr = new StreamResult(out);
		tf.transform(new DOMSource(doc), sr);		
		return out.toString();
	}

    private static Document parseResponseXml(HttpResponse response, boolean namespaceAware) throws AuthManException {
		try {
			// An IOException from getContent is reported as an entity read error, the same kind as
			// I/O failures while parsing.
			InputStream xmlStream = response.getEntity().getContent();
			return XmlUtils.parseXmlStream(xmlStream, namespaceAware);
		} catch (IOException e) {
			throw AuthManException.networkEntityReadError(e, "Error parsing an XML HTTP response");
		}		
    }
	
	public static Document parseXmlResponse(HttpResponse response) throws AuthManException {
		// Response parsing is always namespace aware; only the string entry points offer the
		// choice.
		return XmlUtils.parseResponseXml(response, true);
	}
	
	/**
	 * Malformed XML (SAXException) becomes a format error, I/O failure an entity read error, and
	 * parser setup failure a system error.
	 */
	private static Document parseXmlStream(InputStream xmlStream, boolean namespaceAware) throws AuthManException {
		try {
			return buildDocument(xmlStream, namespaceAware);
		} catch (SAXException e) {
			throw AuthManException.formatError(e, "Error parsing an XML HTTP response");
		} catch (IOException e) {
			throw AuthManException.networkEntityReadError(e, "Error parsing an XML HTTP response");
		} catch (ParserConfigurationException e) {
			throw AuthManException.systemError(e, "Error parsing an XML HTTP response");
		}		
	}	
	
	private static Document parseXmlStringWithNamespaces(String text, boolean namespaceAware) throws AuthManException {
		try {
			// UTF-8 is a charset every Java platform must support, so this catch only satisfies
			// the checked exception.
			return parseXmlStream(new ByteArrayInputStream(text.getBytes("UTF-8")), namespaceAware);
		} catch (UnsupportedEncodingException e) {
			throw AuthManException.formatError(e, "Utils.parseXmlString");
		}		
	}
	
	public static Document parseXmlStringNoNamespaces(String text) throws AuthManException {
		// Without namespace awareness, prefixed names are not split into namespace and local name,
		// and getLocalName returns null on elements.
		return parseXmlStringWithNamespaces(text, false);
	}
	
	public static Document parseXmlStringNamespaceAware(String text) throws AuthManException {
		return parseXmlStringWithNamespaces(text, true);
	}

	private static Document buildDocument(InputStream input, boolean namespaceAware) throws SAXException,
	IOException, ParserConfigurationException {
		// A fresh factory is built per call, so the namespace flag of one parse never leaks into
		// another.
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(namespaceAware);
		try {
			// Turning off both external entity features stops the parser from fetching or
			// expanding external entities referenced in the document.
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException e) {
			// Not every platform parser supports these features
		}
		// A ParserConfigurationException from newDocumentBuilder, unlike the one from setFeature
		// above, is passed on to the caller.
		return factory.newDocumentBuilder().parse(input);
	}
}

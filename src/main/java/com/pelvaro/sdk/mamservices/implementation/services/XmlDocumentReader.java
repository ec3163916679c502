package com.pelvaro.sdk.mamservices.implementation.services;

import com.pelvaro.sdk.logging.api.Logger;

import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;

/**
 * Reads a server response into a DOM document. A stream that does not parse gives a reader whose
 * document is null, which the parsers report as their own error.
 */
public class XmlDocumentReader extends XmlDocument {
    private static final Logger logger = Logger.getLogger("XmlDocumentReader");

    public static XmlDocumentReader read(InputStream inputStream) {
        return read(inputStream, false);
    }

    public static XmlDocumentReader read(InputStream inputStream, boolean namespaceAware) {
        XmlDocumentReader reader = new XmlDocumentReader();
        try {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(namespaceAware);
            factory.setExpandEntityReferences(false);
            reader.document = factory.newDocumentBuilder().parse(inputStream);
        } catch (Exception e) {
            logger.error("Failed to parse XML response", e);
        }
        return reader;
    }
}

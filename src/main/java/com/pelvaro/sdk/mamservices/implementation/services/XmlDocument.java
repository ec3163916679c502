package com.pelvaro.sdk.mamservices.implementation.services;

import org.w3c.dom.Document;

/**
 * A parsed XML response; the document is null when the response could not be parsed.
 */
public class XmlDocument {
    protected Document document;

    public Document getDocument() {
        return document;
    }
}

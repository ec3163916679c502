/*
 * Turns an endpoints XML document into an EndPointDocument, with one EndPoint for each endpoint
 * element that has a non-blank id and a url child. parseContent hands each endpoint start tag to
 * parseEndpoint, which collects the url and an optional set of capabilities, then registers the
 * EndPoint under a key derived from its id. Endpoints without an id or a url are logged and left
 * out. Child names match in any case, but the root must be exactly endpoints.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import com.pelvaro.client.Receiver.repository.stores.documents.EndPoint;
import com.pelvaro.client.Receiver.repository.stores.documents.EndPointDocument;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.UrlUtils;

import java.io.IOException;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class EndPointDocumentParser extends BaseXmlParser implements DocumentParser<EndPointDocument> {

    private EndPointDocument document;

    public EndPointDocumentParser(XmlPullParser parser) {
        super(parser);
    }

    private void parseEndpoint(EndPointDocument endPointDocument) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "endpoint");

        String epId = parser.getAttributeValue(namespace, "id");
        // A missing or blank id returns at once without consuming the element. The top-level loop
        // then meets its url and capabilities children, and since neither is named endpoint, each
        // is skipped.
        if(epId==null || epId.trim().isEmpty()){
            AppLog.error("EndPointDocumentParser", "ID cannot be null");
            return;
        }

        URL url = null;
        Set<String> capabilities = null;


        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // If url appears more than once, the last one wins.
            if (name.equalsIgnoreCase("url")) {
                String regUrlString = parser.nextText();
                url = UrlUtils.toUrl(regUrlString);
            }
            else if (name.equalsIgnoreCase("capabilities")) {
                capabilities = parseCapabilities();
            } else {
                skipElement();
            }
        }

        // Capabilities are optional, but without a url the whole endpoint is dropped.
        if(url!=null) {
            // The map key comes from EPID.fromName on the raw id, while the EndPoint keeps the id
            // string itself.
            EndPoint.EPID epid = EndPoint.EPID.fromName(epId);
            EndPoint ep = new EndPoint(epId, url);
            if (capabilities != null) {
                ep.addCapabilities(capabilities);
            }
            endPointDocument.addEndPoint(epid, ep);
        } else {
            AppLog.error("EndPointDocumentParser", "Skipping endpoint, URL cannot be null for endpoint document for id : " + epId);
        }
    }

    private Set<String> parseCapabilities() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "capabilities");
        // A set, so a repeated capability is kept once: two <capability>a</capability> children
        // give {a}.
        Set<String> capabilities = new HashSet<String>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("capability")) {
                String capability = parser.nextText();
                if(capability!=null){
                    capabilities.add(capability);
                }
            } else {
                skipElement();
            }
        }

        return capabilities;
    }

    @Override
    protected void parseContent() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "endpoints");
        document = new EndPointDocument();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {

            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            if (name.equalsIgnoreCase("endpoint")) {
                parseEndpoint(document);
            }
            else {
                skipElement();
            }
        }
    }

    @Override
    public EndPointDocument generate() {
        return document;
    }

}

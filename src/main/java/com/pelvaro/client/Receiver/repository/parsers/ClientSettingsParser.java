/*
 * Reads a clientSettings document into a ValueHolder, keeping the getUsernameURL attribute of an
 * authManager element. parseContent creates the holder, then scans every start tag to the end of
 * the document, sending authManager to parseAuthManager and other elements to skipElement.
 * generate returns the holder, or null before parsing.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import com.pelvaro.client.Receiver.repository.stores.documents.ValueHolder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ClientSettingsParser extends BaseXmlParser implements DocumentParser<ValueHolder> {

    private ValueHolder settings=null;

    public ClientSettingsParser(XmlPullParser parser) {
        super(parser);
    }

    @Override
    protected void parseContent() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "clientSettings");
        settings = new ValueHolder();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equalsIgnoreCase("authManager")) {
                parseAuthManager(settings);

            } else {
                skipElement();
            }
        }
    }

    /**
     * With several authManager elements each call overwrites the value, so the last one wins, and
     * a missing attribute passes null to setValue. The attribute must be read while the parser is
     * still on the start tag, before next moves on.
     */
    public void parseAuthManager(ValueHolder settings) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "authManager");
        String username = parser.getAttributeValue(namespace, "getUsernameURL");
        settings.setValue(username);
        parser.next();

    }

    @Override
    public ValueHolder generate() {
        return settings;
    }
}

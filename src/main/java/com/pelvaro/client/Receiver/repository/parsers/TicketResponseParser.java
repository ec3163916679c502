/*
 * Reads a response document's fields into the shared EventHubConfig instance, then has it store
 * them. Element names are lowercased before matching, so any case works. dsauth text goes to
 * handleMessage and the other fields go to setters. generate returns that same shared instance
 * whether or not parse ran.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import com.pelvaro.client.Receiver.repository.stores.documents.EventHubConfig;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TicketResponseParser extends BaseXmlParser implements DocumentParser<EventHubConfig> {

	public TicketResponseParser(XmlPullParser parser) {
		super(parser);
	}

	@Override
	protected void parseContent() throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "ticketresponse");

		EventHubConfig config = EventHubConfig.getInstance();
		while (parser.next() != XmlPullParser.END_DOCUMENT) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();
			switch (name.toLowerCase()) {
			case "dsauth":
				config.handleMessage(parser.nextText());
				break;

			case "customerid":
				config.setCustomerId(parser.nextText());
				break;

			case "expiry":
				config.setExpiry(parser.nextText());
				break;

			case "eventhubendpoint":
				config.setUrl(parser.nextText());
				break;

			case "eventhubtoken":
				config.setToken(parser.nextText());
				break;

			default:
				skipElement();
				break;
			}
		}
		// Reached only when the whole document parsed without an exception, after every field
		// found has been set.
		config.storeValues();
	}

	@Override
	public EventHubConfig generate() {
		return EventHubConfig.getInstance();
	}
}

package com.pelvaro.client.Receiver.repository.parsers;

import com.pelvaro.client.Receiver.repository.stores.documents.ActiveSessionResourceDocument;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Extracts a single initial application resource id from a sessionState document and stores it as
 * the active resource.
 */
public class SessionStateParser extends BaseXmlParser implements DocumentParser<ActiveSessionResourceDocument> {

	/**
	 * Root session document that this XML fragment will be held within
	 */
	private ActiveSessionResourceDocument m_sessionState;

	/**
	 * Constructor for this parser, which needs to pass an XML pull parser object to the parser document class
	 * 
	 * @param parser
	 *            The open XmlPullParser object
	 */
	public SessionStateParser(XmlPullParser parser) {
		super(parser);
	}

	/**
	 * Parse the initial application resource ID from the inside of the session tag.
	 * If several sessions are present, the value of the last one wins.
	 * 
	 * @return The resource id of a resource that is currently active in the session
	 * @throws IOException
	 *             Some error in the parsing
	 * @throws XmlPullParserException
	 *             Specific error in terms of the formatting of the XML file
	 */
	private String parseInitialAppResourceId() throws IOException, XmlPullParserException {
		m_parser.require(XmlPullParser.START_TAG, namespace, "sessions");
		String resId = null;

		while (m_parser.next() != XmlPullParser.END_TAG) {
			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String tag = m_parser.getName();
				// Only session children are read. Any other child of sessions is skipped whole,
				// so its END_TAG does not end the outer loop.
				if (tag.equalsIgnoreCase("session")) {
					while (m_parser.next() != XmlPullParser.END_TAG) {
						switch (m_parser.getEventType()) {
						case XmlPullParser.START_TAG:
							tag = m_parser.getName().toLowerCase();

							if ("initialappresourceid".equals(tag)) {
								// Each match overwrites resId, so the last initialappresourceid
								// found wins. Tag matching is done in lower case.
								resId = m_parser.nextText();
							} else {
								skipElement();
							}
							break;
						}
					}
				} else {
					skipElement();
				}
				break;
			}
		}
		return resId;
	}

	@Override
	protected void parseContent() throws IOException, XmlPullParserException {
		m_parser.require(XmlPullParser.START_TAG, namespace, "sessionState");
		m_sessionState = new ActiveSessionResourceDocument();

		while (m_parser.next() != XmlPullParser.END_DOCUMENT) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String tag = m_parser.getName();
				if (tag.equalsIgnoreCase("sessions")) {
					String appId = parseInitialAppResourceId();
					// A later sessions element replaces the id from an earlier one. If no id is
					// found, null is stored.
					m_sessionState.setResource(appId);
				} else {
					skipElement();
				}
				break;
			}
		}
	}

	@Override
	public ActiveSessionResourceDocument generate() {
		return m_sessionState;
	}

}

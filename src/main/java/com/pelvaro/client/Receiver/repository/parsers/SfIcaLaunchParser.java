package com.pelvaro.client.Receiver.repository.parsers;

import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;
import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument.ResultType;
import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument.StatusType;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses a StoreFront launch response. The launch status comes from the root, and the result type,
 * any error text and the ICA file come from the result element.
 */
public class SfIcaLaunchParser extends BaseXmlParser implements DocumentParser<SFICADocument> {

	private SFICADocument m_launchDocument;

	/**
	 * Constructor for this parser
	 * 
	 * @param parser
	 *            An XmlPullParser which provides access to the parse stream
	 */
	public SfIcaLaunchParser(XmlPullParser parser) {
		super(parser);
	}

	/**
	 * Parse the result tag of the XML that is the ICA file
	 * 
	 * @param document
	 *            The document that we add result field to
	 * @throws IOException
	 *             Some error that has occured in the parsing
	 * @throws XmlPullParserException
	 *             Specific information about the formatting of the XML file being parsed
	 */
	private void parseResult(SFICADocument document) throws IOException, XmlPullParserException {
		m_parser.require(XmlPullParser.START_TAG, namespace, "result");
		// A result with no type attribute is treated as "error".
		String resultType = m_parser.getAttributeValue(namespace, "type");
		
		if(resultType != null)
			document.setResultType(resultType);
		else
			document.setResultType("error");
		
		ResultType rType = document.getResultType();
		// The types are captured once, before the children are read, so error and retry children
		// cannot change them for the ICA check below.
		StatusType sType = document.getStatusType();
		
		while (m_parser.next() != XmlPullParser.END_TAG) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String tagname = m_parser.getName().toLowerCase();
				
				switch(tagname) {
				case "error":
					parseError(document);
					break;
				case "retry" :	// try again later
					parseRetry(document);
					break;
				case "ica" : // actual launch case
					
					// ICA content is accepted only for an ICA result under a SUCCESS status. Any
					// other combination throws, which aborts the whole parse.
					if(!(rType == ResultType.ICA && sType == StatusType.SUCCESS)) {
						// result says something bad happened
						throw new XmlPullParserException("Invalid ICA TAG");
					}
					
					String icaFile = m_parser.nextText();
					if(icaFile != null && !icaFile.isEmpty()) {
						// This writes to the field rather than to the document parameter. The two
						// are the same object only because parseContent passes m_launchDocument.
						m_launchDocument.setIca(icaFile);
					}
					// After nextText() the parser is on the ica END_TAG, and the while loop's
					// own next() then moves past it.
					m_parser.require(XmlPullParser.END_TAG, null, null); // on the closing ica tag
						
					break;
				default:
					skipElement();
				}
				break;
			}
		}
	}

	private void parseRetry(SFICADocument document) throws IOException, XmlPullParserException {
		m_parser.require(XmlPullParser.START_TAG, namespace, "retry");
		
		while (m_parser.next() != XmlPullParser.END_TAG) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String tagname = m_parser.getName();
				
				if(tagname.equalsIgnoreCase("reason")) {
					String reason= m_parser.nextText();
					if(reason != null && !reason.isEmpty()) {
						// A retry reason and an error id are both stored through setError, so
						// whichever is parsed last is the one kept.
						document.setError(reason);
					}
					m_parser.require(XmlPullParser.END_TAG, null, null); // on the closing reason tag
				} else {
					skipElement();
				}
				break;
			}
		}
		
	}

	public void parseError(SFICADocument document) throws IOException, XmlPullParserException {
		m_parser.require(XmlPullParser.START_TAG, namespace, "error");
		
		while (m_parser.next() != XmlPullParser.END_TAG) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String tagname = m_parser.getName();
				
				if(tagname.equalsIgnoreCase("id")) {
					String errorId = m_parser.nextText();
					if(errorId != null && !errorId.isEmpty()) {
						document.setError(errorId);
					}
					m_parser.require(XmlPullParser.END_TAG, null, null); // on the closing id tag
				} else {
					skipElement();
				}
				break;
			}
		}
	}
	
	@Override
	protected void parseContent() throws IOException, XmlPullParserException {
		m_parser.require(XmlPullParser.START_TAG, namespace, "launch");
		String statusType = m_parser.getAttributeValue(namespace, "status");
		// A missing status attribute is a hard failure, and it happens before any document is
		// created, so generate() stays at its previous value.
		if(statusType == null) {
			throw new XmlPullParserException("cannot get status type");
		}
		
		// How an unrecognised status string is mapped depends on StatusType.parse.
		m_launchDocument = new SFICADocument(StatusType.parse(statusType));

		while (m_parser.next() != XmlPullParser.END_DOCUMENT) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String tag = m_parser.getName();
				if (tag.equalsIgnoreCase("result")) {
					parseResult(m_launchDocument);
				} else {
					skipElement();
				}
				break;
			}
		}
	}

	@Override
	public SFICADocument generate() {
		return m_launchDocument;
	}
}

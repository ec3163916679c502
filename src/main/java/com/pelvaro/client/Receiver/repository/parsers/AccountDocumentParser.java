/*
 * Reads an accounts XML stream through a pull parser into an AccountDocument that holds one
 * Account per account element. Each parse method must start on its own start tag, and it handles
 * events until its matching end tag. It hands each known child element one level down: account to
 * details, details to metadata and annotatedServices, and annotatedService to a
 * ServiceRecordParser and then to the service's metadata. Elements with other names are passed to
 * skipElement. All methods share the inherited parser and namespace, so each one leaves the stream
 * on the end tag it consumed, and the caller's loop moves on from there.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import com.pelvaro.client.Receiver.repository.stores.documents.Account;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.AnnotatedService;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class AccountDocumentParser extends BaseXmlParser implements DocumentParser<AccountDocument> {

	/**
	 * Stays null until parseContent runs, and each run of parseContent replaces it with a new
	 * document.
	 */
	private AccountDocument document = null;

	public AccountDocumentParser(XmlPullParser parser) {
		super(parser);
	}

	/**
	 * Child handlers read through their own end tags, so the first END_TAG this loop sees is the
	 * end of details. Text and other events are passed over, and the switch matches names
	 * case-sensitively.
	 */
	private void parseDetails(Account account) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "details");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();
			switch (name){
				case "updaterType":
					// nextText returns the element's text and leaves the parser on the updaterType
					// end tag, which the loop then moves past.
					String updaterType = parser.nextText();
					account.setUpdateType(updaterType);
					break;
				case "metadata":
					parseMetadata(account);
					break;
				case "annotatedServices":
					parseAnnotatedServices(account);
					break;
				default:
					skipElement();
					break;
			}
		}
	}

	/**
	 * Only properties children are read, and that name is matched case-insensitively; any other
	 * child is skipped whole.
	 */
	private void parseMetadata(Account account) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "metadata");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("properties")) {
				parseProperties(account);
			} else {
				skipElement();
			}
		}
	}

	/**
	 * Each property's data comes from its name and value attributes rather than its text. An
	 * absent attribute gives null, and that null is passed to putProperty.
	 */
	private void parseProperties(Account account) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "properties");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("property")) {
				String attrName = parser.getAttributeValue(namespace, "name");
				String attrValue = parser.getAttributeValue(namespace, "value");
				account.putProperty(attrName, attrValue);
				parser.nextTag();
			} else {
				skipElement();
			}
		}
	}

	/**
	 * Works like parseMetadata, but the properties go onto the given service instead of the
	 * account.
	 */
	private void parseServiceMetadata(AnnotatedService service) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "metadata");
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("properties")) {
				parseServiceProperties(service);
			} else {
				skipElement();
			}
		}
	}

	private void parseServiceProperties(AnnotatedService service) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "properties");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("property")) {
				String attrName = parser.getAttributeValue(namespace, "name");
				String attrValue = parser.getAttributeValue(namespace, "value");
				service.putProperty(attrName, attrValue);
				// Moves to the property's end tag, passing over whitespace, so the loop keeps
				// going.
				parser.nextTag();
			} else {
				skipElement();
			}
		}
	}

	/**
	 * A metadata element applies to the latest Service read before it inside this
	 * annotatedService. If there are two Service elements, both are added to the account, and
	 * later metadata goes to the second one.
	 */
	private void parseAnnotatedService(Account account) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "annotatedService");
		AnnotatedService service = null;

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("Service")) {
				// The record parser is built on this same parser, so whatever it reads moves this
				// loop's position too.
				service = new ServiceRecordParser(parser).parseService();
				account.addService(service);
			} else if (name.equalsIgnoreCase("metadata")) {
				// Without a preceding Service there is nothing to attach properties to, and the
				// metadata element is skipped here.
				if(service != null) {
					parseServiceMetadata(service);
				} else {
					skipElement();
				}
			} else {
				skipElement();
			}
		}
	}

	private void parseAnnotatedServices(Account account) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "annotatedServices");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equalsIgnoreCase("annotatedService")) {
				parseAnnotatedService(account);
			} else {
				skipElement();
			}
		}
	}

	/**
	 * A new Account is made for each account element, and any field with no matching child keeps
	 * the Account's default.
	 */
	private Account parseAccount() throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "account");
		Account account = new Account();

		while (parser.next() != XmlPullParser.END_TAG) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			switch (name){
				case "id":
					account.setId(parser.nextText());
					break;
				case "contentHash":
					String contentHash = parser.nextText();
					account.setContentHash(contentHash);
					break;
				case "published":
					String published = parser.nextText();
					// Only "true" in any letter case sets published. For example, "TRUE" gives
					// true, while "yes" or empty text gives false.
					account.setPublished(published.equalsIgnoreCase("true"));
					break;
				case "name":
					account.setName(parser.nextText());
					break;
				case "description":
					account.setDescription(parser.nextText());
					break;
				case "details":
					parseDetails(account);
					break;
				default:
					skipElement();
					break;
			}
		}

		return account;
	}

	/**
	 * The loop runs until END_DOCUMENT instead of END_TAG, so end tags, including the one that
	 * closes accounts, are passed over. Every later account start tag the loop reaches is parsed.
	 */
	@Override
	protected void parseContent() throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "accounts");
		document = new AccountDocument();
		while (parser.next() != XmlPullParser.END_DOCUMENT) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();

			if (name.equalsIgnoreCase("account")) {
				// Accounts are added in the order they appear in the document.
				document.addService(parseAccount());
			} else {
				skipElement();
			}
		}
	}

	/**
	 * Returns the document from the latest parseContent, or null if parseContent has not run.
	 */
	@Override
	public AccountDocument generate() {
		return document;
	}
}

/*
 * Parses an XML stream rooted at "Services" into an AccountDocument. Each "Service" element is
 * read by a ServiceRecordParser that shares this parser, and its result is wrapped in a new
 * Account holding that one service. Other elements are skipped until the document ends.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import com.pelvaro.client.Receiver.repository.stores.documents.Account;
import com.pelvaro.client.Receiver.repository.stores.documents.AccountDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.AnnotatedService;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ServicesDocumentParser extends BaseXmlParser implements DocumentParser<AccountDocument> {
    /**
     * Stays null until parseContent runs, so generate returns null before then.
     */
    private AccountDocument accountDocument = null;

		public ServicesDocumentParser(XmlPullParser parser) {
        super(parser);
    }

    private void parseServiceElement(Account account) throws IOException, XmlPullParserException {
        if (!parser.getName().equalsIgnoreCase("Service")) {
            throw new XmlPullParserException("Invalid Service Record document specified");
        }
        // The record parser reads from the same cursor, so where it stops decides where this
        // class's loop resumes.
        ServiceRecordParser serviceRecordParser = new ServiceRecordParser(parser);
        AnnotatedService anno = serviceRecordParser.parseService();
        account.addService(anno);
    }

    private Account parseService() throws IOException,
            XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "Service");
        // Each Service gets its own Account, so three Service elements yield three accounts of one
        // service each.
        Account account = new Account();
        parseServiceElement(account);
        return account;
    }

    @Override
    protected void parseContent() throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "Services");
        accountDocument = new AccountDocument();
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            if (parser.getName().equalsIgnoreCase("Service")) {
                accountDocument.addService(parseService());

            } else {
                skipElement();
            }
        }
    }

    @Override
    public AccountDocument generate() {
        return accountDocument;
    }
}

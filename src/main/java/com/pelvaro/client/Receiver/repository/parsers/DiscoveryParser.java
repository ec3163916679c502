/*
 * Reads a Discovery XML stream into a DiscoveryDocument of endpoint URLs and service records.
 * parseContent goes through every start tag until the end of the document. It turns the text of
 * AuthEnd-point, End-point and named EndpointsService elements into URLs with UrlUtils.toUrl, and
 * it passes Services to parseServices. That method gives each Service to a ServiceRecordParser on
 * the same shared parser, and tag names are matched case-sensitively.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import com.pelvaro.client.Receiver.repository.stores.documents.DiscoveryDocument;
import com.pelvaro.client.Receiver.util.UrlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DiscoveryParser extends BaseXmlParser implements DocumentParser<DiscoveryDocument> {

	/**
	 * Created in parseContent, and parseEndpointsService writes into it, so that method relies on
	 * parseContent having run first.
	 */
	private DiscoveryDocument discovery;

	public DiscoveryParser(XmlPullParser parser) {
		super(parser);
	}

	/**
	 * The name attribute picks the setter, and the element's text becomes the URL. For example,
	 * name="leasingService" sets the leasing service URL. For any other name no setter is called
	 * and no text is read.
	 */
	private void parseEndpointsService() throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "EndpointsService");

		String name = parser.getAttributeValue(namespace, "name");
		if ("deviceRegistration".equals(name)) {
			String regUrlString = parser.nextText();
			discovery.setDeviceRegistrationUrl(UrlUtils.toUrl(regUrlString));
		}
		else if ("leasingService".equals(name)) {
			String regUrlString = parser.nextText();
			discovery.setLeasingServiceUrl(UrlUtils.toUrl(regUrlString));
		}
		else if ("leasingSyncService".equals(name)) {
			String regUrlString = parser.nextText();
			discovery.setLeasingSyncServiceUrl(UrlUtils.toUrl(regUrlString));
		}
		else if ("WebSaaSServicesEndpoint".equals(name)) {
			String regUrlString = parser.nextText();
			discovery.setWebSaaSServicesEndpointUrl(UrlUtils.toUrl(regUrlString));
		}
	}
	
	/**
	 * The parameter is the same document that parseContent passes in. Each Service child is handed
	 * to setService in document order.
	 */
	private void parseServices(DiscoveryDocument discovery) throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "Services");

		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
			String name = parser.getName();
			if (name.equals("Service")) {
				ServiceRecordParser serviceParser = new ServiceRecordParser(parser);
				discovery.setService(serviceParser.parseService());
			} else {
				skipElement();
			}
		}

	}

	@Override
	protected void parseContent() throws IOException, XmlPullParserException {
		parser.require(XmlPullParser.START_TAG, namespace, "Discovery");
		discovery = new DiscoveryDocument();

		// Like the accounts loop, this runs until the end of the document, so end tags are passed
		// over and start tags at any depth the loop reaches are checked.
		while (parser.next() != XmlPullParser.END_DOCUMENT) {

			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}

			String name = parser.getName();
			if (name.equals("AuthEnd-point")) {
				String authUrlString = parser.nextText();
				discovery.setAuthEndPointUrl(UrlUtils.toUrl(authUrlString));
			} else if(name.equals("End-point")){
				String endPointUrl = parser.nextText();
				if(endPointUrl!=null){
					discovery.setEndPointUrl(UrlUtils.toUrl(endPointUrl));
				}
			} else if (name.equals("Services")) {
				parseServices(discovery);
			} else if (name.equals("EndpointsService")) {
				parseEndpointsService();
			} else {
				skipElement();
			}
		}
	}

	/**
	 * Returns the document from the latest parseContent, or null if parseContent has not run.
	 */
	@Override
	public DiscoveryDocument generate() {
		return discovery;
	}

}

package com.pelvaro.client.Receiver.repository.parsers;

import android.graphics.Bitmap;

import com.pelvaro.client.Receiver.repository.stores.PnaResource;
import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.documents.PnaResourceDocument;
import com.pelvaro.client.Receiver.util.IconDecoder;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Parses an NFuse AppData response into a PnaResourceDocument. Inside each AppData, InName must
 * come first: it creates the resource, and every other child requires that resource to exist.
 */
public class NFuseAppDataParser extends BaseXmlParser implements DocumentParser<PnaResourceDocument> {
	/**
	 * Root document that we generate and populate
	 */
	private PnaResourceDocument m_document;

	/**
	 * Constructor, which need to call the base class passing through the XmlPullParser object
	 * 
	 * @param parser
	 *            XmlPullParser object into which the document is parsing
	 */
	public NFuseAppDataParser(XmlPullParser parser) {
		super(parser);
	}

	/**
	 * Throw an exception if the resource is not null.
	 * 
	 * @param pResource
	 *            The resource being checked
	 * @throws XmlPullParserException
	 *             Throw a specific xml pull parser exception because the parsing of the XML has an error in the document
	 */
	private void requireNoResource(Resource pResource) throws XmlPullParserException {
		if (pResource != null) {
			throw new XmlPullParserException("Resource is not null");
		}
	}

	/**
	 * Throw an exception if the resource is null
	 * 
	 * @param pResource
	 *            The resource to be checked
	 * @throws XmlPullParserException
	 *             Throw a specific xml pull parser exception because the parsing of the XML has an error in the document
	 */
	private void requireResource(Resource pResource) throws XmlPullParserException {
		if (pResource == null) {
			throw new XmlPullParserException("Resource is null");
		}
	}

	/**
	 * Parse an AppData element
	 * 
	 * @return The PnaResource which has been generated as a result of the parsing
	 * @throws IOException
	 *             Some error that has occured
	 * @throws XmlPullParserException
	 *             Specific error in the parsing of the XML file
	 */
	private PnaResource parseAppData() throws IOException, XmlPullParserException {
		m_parser.require(XmlPullParser.START_TAG, namespace, "AppData");

		String resourceType = m_parser.getAttributeValue(namespace, "type");
		// The resource stays null until InName is read. An AppData with no children at all
		// therefore returns null, and that null is passed straight to addResource.
		PnaResource resource = null;

		while (m_parser.next() != XmlPullParser.END_TAG) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String elementName = m_parser.getName();
				switch (elementName) {
				case "InName":
					// Implicit Resource set here - if field not set resource element will be null
					requireNoResource(resource);
					String resTitle = m_parser.nextText();
					resource = new PnaResource(resTitle);

					if (resourceType != null) {
						// The type attribute is applied only when it is present. Later, Settings
						// or ContentSettings inside Details may overwrite it.
						resource.setResourceType(resourceType);
					}

					break;

				case "FName":
					requireResource(resource);
					String friendlyName = readText(resource);

					if (friendlyName != null) {
						resource.setTitle(friendlyName);
					}
					break;

				case "ClientType":
					requireResource(resource);
					String clientType = readText(resource);

					if (clientType != null) {
						resource.addClientType(clientType);
					}
					break;

				case "Details":
					requireResource(resource);
					parseDetails(resource);
					break;

				case "IconData":
					requireResource(resource);
					String size = m_parser.getAttributeValue(namespace, "size");

					// The size is recorded even when it is null or when decoding fails, so a size
					// can be listed without a matching bitmap.
					resource.addSize(size);

					String fullIcon = readText(resource);
					Bitmap bitmap = IconDecoder.decodeSizedIcon(fullIcon, size);

					if (bitmap != null) {
						resource.setBitmapForSize(size, bitmap);
					}
					break;

				default:
					skipElement();
				}

				break;
			}
		}

		return resource;
	}

	/**
	 * Parse the AppDataSet element and add those resources to the document
	 * 
	 * @param document
	 *            The document that is being filled out with these resources we are finding
	 * @throws IOException
	 *             Some error that has occured
	 * @throws XmlPullParserException
	 *             Specific error in the parsing of the XML file
	 */
	private void parseAppDataSet(PnaResourceDocument document) throws IOException, XmlPullParserException {

		m_parser.require(XmlPullParser.START_TAG, namespace, "AppDataSet");
		while (m_parser.next() != XmlPullParser.END_TAG) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String elementName = m_parser.getName();
				// Matched ignoring case, which means that for example "appdata" is also parsed as
				// a resource.
				if (elementName.equalsIgnoreCase("AppData")) {
					PnaResource resource = parseAppData();
					document.addResource(resource);
				} else {
					skipElement();
				}
				break;
			}
		}
	}

	/**
	 * Parse the ContentSettings element
	 * 
	 * @param resource
	 *            The resource for which the ContentSettings is being parsed out.
	 * @throws IOException
	 *             Some error that has occured
	 * @throws XmlPullParserException
	 *             Specific error in the parsing of the XML file
	 */
	private void parseContentSettings(Resource resource) throws IOException, XmlPullParserException {
		m_parser.require(XmlPullParser.START_TAG, namespace, "ContentSettings");

		String isDisabledAttr = m_parser.getAttributeValue(namespace, "appdisabled");
		// A resource counts as a favourite unless appdisabled is "true" ignoring case. If both are
		// present, this call and the one in parseSettings overwrite each other, and the later
		// element wins.
		resource.setFavourite(!(isDisabledAttr != null ? isDisabledAttr.equalsIgnoreCase("true") : false));
		// The presence of ContentSettings alone marks the resource as a document, whatever type it
		// had before.
		resource.setResourceType(Resource.ResourceType.DOCUMENT.name());

		while (m_parser.next() != XmlPullParser.END_TAG) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String elementName = m_parser.getName();
				if (elementName.equalsIgnoreCase("ContentAddress")) {
					String contentAddress = readText(resource);

					if (contentAddress != null) {
						resource.setUrl(contentAddress);
					}
				} else {
					skipElement();
				}
				break;
			}
		}
	}

	/**
	 * Parse the detail element
	 * 
	 * @param resource
	 *            The resource for which the detail is being parsed out.
	 * @throws IOException
	 *             Some error that has occured
	 * @throws XmlPullParserException
	 *             Specific error in the parsing of the XML file
	 */
	private void parseDetails(PnaResource resource) throws IOException, XmlPullParserException {
		m_parser.require(XmlPullParser.START_TAG, namespace, "Details");

		while (m_parser.next() != XmlPullParser.END_TAG) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String elementName = m_parser.getName();
				if (elementName.equalsIgnoreCase("Settings")) {
					parseSettings(resource);
				} else if (elementName.equalsIgnoreCase("IconInfo")) {
					parseIconInfo(resource);
				} else if (elementName.equalsIgnoreCase("Icon")) {
					// The Icon text is passed to the decoder even if it is null or empty. The
					// default bitmap is set only when decoding succeeds.
					String encodedIcon = readText(resource);

					Bitmap bitmap = IconDecoder.decodeEncodedIcon(encodedIcon);
					if (bitmap != null) {
						resource.setDefaultBitmap(bitmap);
					}
				} else if (elementName.equalsIgnoreCase("ContentSettings")) {
					parseContentSettings(resource);
				} else {
					skipElement();
				}
				break;
			}
		}
	}

	/**
	 * Parse the IconInfo element including all sized icons
	 * 
	 * @param resource
	 *            The resource for which the icon is being parsed out.
	 * @throws IOException
	 *             Some error that has occured
	 * @throws XmlPullParserException
	 *             Specific error in the parsing of the XML file
	 */
	private void parseIconInfo(Resource resource) throws IOException, XmlPullParserException {
		m_parser.require(XmlPullParser.START_TAG, namespace, "IconInfo");

		while (m_parser.next() != XmlPullParser.END_TAG) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String elementName = m_parser.getName();
				if (elementName.equalsIgnoreCase("IconType")) {
					String size = m_parser.getAttributeValue(namespace, "size");

					if (size != null) {
						resource.addSize(size);
					}

					// The attributes are read before moving. nextTag() then expects an empty
					// IconType and lands on its END_TAG; any text or child element inside IconType
					// makes it throw.
					m_parser.nextTag();
				} else {
					skipElement();
				}
				break;
			}
		}
	}

	/**
	 * Read text from the pull parser
	 * 
	 * @param pResource
	 *            Resource on which this check first needs to be done, to see that it is not null.
	 * @return A string that was read from the pull parser
	 * @throws IOException
	 *             Some error that has occured
	 * @throws XmlPullParserException
	 *             Specific error in the parsing of the XML file
	 */
	private String readText(Resource pResource) throws IOException, XmlPullParserException {
		// The check comes first so that text belonging to a resource is never read before InName
		// has created that resource.
		requireResource(pResource);
		return m_parser.nextText();
	}

	/**
	 * Parse the ResponseAppData element
	 * 
	 * @param document
	 *            The ResponseDocument to be filled out with the parsed content
	 * @throws IOException
	 *             Some error that has occured
	 * @throws XmlPullParserException
	 *             Specific error in the parsing of the XML file
	 */
	private void parseResponseAppData(PnaResourceDocument document) throws IOException, XmlPullParserException {

		m_parser.require(XmlPullParser.START_TAG, namespace, "ResponseAppData");
		while (m_parser.next() != XmlPullParser.END_TAG) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String elementName = m_parser.getName();
				if (elementName.equalsIgnoreCase("AppDataSet")) {
					parseAppDataSet(document);
				} else {
					skipElement();
				}
				break;
			}
		}
	}

	/**
	 * Parse the Settings element including all attributes of the settings tag.
	 * 
	 * @param resource
	 *            The resource for which the setting is being populated with detail
	 * @throws IOException
	 *             Some error that occured during the parsing
	 * @throws XmlPullParserException
	 *             Specific error in the parsing of the XML file
	 */
	private void parseSettings(Resource resource) throws IOException, XmlPullParserException {
		m_parser.require(XmlPullParser.START_TAG, namespace, "Settings");
		String isDisabledAttr = m_parser.getAttributeValue(namespace, "appdisabled");
		String isDesktopAttr = m_parser.getAttributeValue(namespace, "appisdesktop");

		resource.setFavourite(!(isDisabledAttr != null ? isDisabledAttr.equalsIgnoreCase("true") : false));
		// The type is changed only when appisdesktop is "true". Otherwise the type set from InName
		// is kept.
		if (isDesktopAttr != null && isDesktopAttr.equalsIgnoreCase("true"))
			resource.setResourceType(Resource.ResourceType.DESKTOP.name());

		while (m_parser.next() != XmlPullParser.END_TAG) {
			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String elementName = m_parser.getName();
				if (elementName.equalsIgnoreCase("Description")) {
					String description = readText(resource);

					if (description != null) {
						resource.setDescription(description);
					}
				} else {
					skipElement();
				}
				break;
			}
		}
	}

	@Override
	protected void parseContent() throws IOException, XmlPullParserException {
		// The root must be NFuseProtocol. Documents are only collected from ResponseAppData
		// elements that are direct children of the root.
		m_parser.require(XmlPullParser.START_TAG, namespace, "NFuseProtocol");

		m_document = new PnaResourceDocument();

		while (m_parser.next() != XmlPullParser.END_DOCUMENT) {
			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String tagName = m_parser.getName();
				if (tagName.equalsIgnoreCase("ResponseAppData")) {
					parseResponseAppData(m_document);
				} else {
					skipElement();
				}
				break;
			}
		}
	}

	@Override
	public PnaResourceDocument generate() {
		return m_document;
	}

}

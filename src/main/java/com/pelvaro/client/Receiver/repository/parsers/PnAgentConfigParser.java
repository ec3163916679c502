package com.pelvaro.client.Receiver.repository.parsers;

import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig.ColorDepth;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig.DefaultAttrib;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig.Dimension;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig.IcaOptions;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig.Location2;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig.LocationType;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig.Logon;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig.RequestElement;
import com.pelvaro.client.Receiver.repository.stores.documents.PNAConfig.RequestTagType;
import com.pelvaro.client.Receiver.util.UrlUtils;

import java.io.IOException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Pull parser for the PNAgent configuration document. Each parse method starts on its element's
 * START_TAG and returns with the parser on that element's END_TAG, so callers can keep looping on
 * next(). Unknown elements are skipped, not rejected.
 */
public class PnAgentConfigParser extends BaseXmlParser implements DocumentParser<PNAConfig> {
	/**
	 * Holds the generated PnaConfig node object.
	 */
	private PNAConfig m_config;

	/**
	 * Constructor, from which we need to call base class, to pass on XmlPullParser object
	 * 
	 * @param parser
	 *            XmlPullParser object that we are parsing
	 */
	public PnAgentConfigParser(XmlPullParser parser) {
		super(parser);
	}

	/**
	 * Parse the Audio element of the ICA_options element of the config.xml file.
	 * 
	 * @param icaOptions
	 *            The icaoptions object that we are parsing this information into
	 * @throws IOException
	 *             Some error that has occured in the parsing
	 * @throws XmlPullParserException
	 *             Specific error regarding the XML structure being corrupt
	 */
	private void parseAudio(IcaOptions icaOptions) throws IOException, XmlPullParserException {
		m_parser.require(XmlPullParser.START_TAG, namespace, "Audio");
		// The loop ends at the first END_TAG seen at this level. Text and other events between
		// children fall through the switch and are ignored, and each child handler must consume
		// its own END_TAG or this loop stops early.
		while (m_parser.next() != XmlPullParser.END_TAG) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String optionStrValue = null;
				String elementName = m_parser.getName();
				if ("Options".equals(elementName)) {
					// nextText() reads the text content and leaves the parser on the Options
					// END_TAG, which is what lets the outer loop continue. Each Options child adds
					// one more audio option, and duplicates are kept.
					optionStrValue = m_parser.nextText();

					if (optionStrValue != null) {
						icaOptions.addAudioOption(optionStrValue);
					}
				} else {
					skipElement();
				}
				break;
			}
		}
	}

	/**
	 * Parse the color depth from the ICA_Options element of config.xml
	 * 
	 * @param icaOptions
	 *            The icaOptions object in the configNode that we are populating with this information
	 * @throws IOException
	 *             Some error has occured in the parsing
	 * @throws XmlPullParserException
	 *             Some specific error regarding the XML structure being corrupt
	 */
	private void parseColorDepth(IcaOptions icaOptions) throws IOException, XmlPullParserException {
		m_parser.require(XmlPullParser.START_TAG, namespace, "ColorDepth");
		while (m_parser.next() != XmlPullParser.END_TAG) {
			String optionStrValue = null;
			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String elementName = m_parser.getName();
				if ("Options".equals(elementName)) {
					optionStrValue = m_parser.nextText();

					if (optionStrValue != null) {
						// A non-numeric or empty value makes Integer.parseInt throw
						// NumberFormatException, which is not one of the declared exceptions, so
						// it ends the whole parse.
						icaOptions.addColorDepth(new ColorDepth(Integer.parseInt(optionStrValue)));
					}
				} else {
					skipElement();
				}
				break;
			}
		}
	}

	/**
	 * Parse the ConfigurationFile element of the config.xml file
	 * 
	 * @param config
	 *            The config object that we are populating with this information
	 * @throws IOException
	 *             Some error has occured in the parsing
	 * @throws XmlPullParserException
	 *             Some specific error regarding the XML structure being corrupt
	 */
	private void parseConfigurationFile(PNAConfig config) throws IOException, XmlPullParserException {

		m_parser.require(XmlPullParser.START_TAG, namespace, "ConfigurationFile");
		while (m_parser.next() != XmlPullParser.END_TAG) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				if ("Location".equals(m_parser.getName())) {
					// If several Location children appear, each call replaces the previous one, so
					// the last wins.
					config.setConfigFile(parseLocation(LocationType.LOCATION, "Location"));
				} else {
					skipElement();
				}
				break;
			}
		}
	}

	/**
	 * Parse the Dimension element and return it as an obj
	 * 
	 * @return The dimension object
	 * @throws IOException
	 *             Some error has occured in the parsing
	 * @throws XmlPullParserException
	 *             Some specific error regarding the XML structure being corrupt
	 */
	private Dimension parseDimension() throws IOException, XmlPullParserException {
		Dimension dimension = null;
		m_parser.require(XmlPullParser.START_TAG, namespace, "Dimension");
		// Missing Width or Height children leave that side at 0. For example, a Dimension holding
		// only Width 1024 yields 1024 by 0.
		int width = 0;
		int height = 0;

		while (m_parser.next() != XmlPullParser.END_TAG) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String elementName = m_parser.getName();

				// Names are compared without regard to case here, unlike the exact matches in the
				// other methods. For example, "width" and "WIDTH" are both accepted.
				if (elementName.equalsIgnoreCase("Width")) {
					String widthStr = m_parser.nextText();

					if (widthStr != null) {
						// A repeated Width or Height overwrites the earlier value. Non-numeric
						// text throws NumberFormatException.
						width = Integer.parseInt(widthStr);
					}
				} else if (elementName.equalsIgnoreCase("Height")) {
					String heightStr = m_parser.nextText();

					if (heightStr != null) {
						height = Integer.parseInt(heightStr);
					}
				} else {
					skipElement();
				}
				break;
			}
		}

		dimension = new Dimension(width, height);
		return dimension;
	}

	/**
	 * Parse the Options element and set some record values
	 * 
	 * @param icaOptions
	 *            The sub object of the config object that we are populating this information into
	 * @throws IOException
	 *             Some error has occured in the parsing
	 * @throws XmlPullParserException
	 *             Some specific error regarding the XML structure being corrupt
	 */
	private void parseOptions(IcaOptions icaOptions) throws IOException, XmlPullParserException {

		m_parser.require(XmlPullParser.START_TAG, namespace, "Options");
		while (m_parser.next() != XmlPullParser.END_TAG) {
			String optionStrValue = null;
			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String elementName = m_parser.getName();
				switch (elementName) {
				case "Mode":
					optionStrValue = m_parser.nextText();

					if (optionStrValue != null) {
						icaOptions.addDisplaySizeMode(optionStrValue);
					}

					break;

				case "Dimension":
					// Each Dimension is parsed fully through its END_TAG before this loop resumes.
					// Modes and dimensions are collected into separate lists, in document order.
					icaOptions.addDimension(parseDimension());
					break;

				default:
					skipElement();
				}

				break;
			}
		}
	}

	/**
	 * Parse the DisplaySize element of the config.xml file
	 * 
	 * @param icaOptions
	 *            The icaoptions object that we are parsing this information into
	 * @throws IOException
	 *             Some error has occured in the parsing
	 * @throws XmlPullParserException
	 *             Some specific error regarding the XML structure being corrupt
	 */
	private void parseDisplaySize(IcaOptions icaOptions) throws IOException, XmlPullParserException {
		m_parser.require(XmlPullParser.START_TAG, namespace, "DisplaySize");
		while (m_parser.next() != XmlPullParser.END_TAG) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String elementName = m_parser.getName();
				if ("Options".equals(elementName)) {
					parseOptions(icaOptions);
				} else {
					skipElement();
				}
				break;
			}
		}

	}

	/**
	 * Parse the Special Folder Redirection element of the config.xml file.
	 * 
	 * @param icaOptions
	 *            The icaoptions object that we are parsing this information into
	 * @throws IOException
	 *             Some error that occured in the parsing
	 * @throws XmlPullParserException
	 *             Specific error regarding the XML structure being corrupt
	 */
	private void parseSpecialFolderRedirection(IcaOptions icaOptions) throws IOException, XmlPullParserException {

		m_parser.require(XmlPullParser.START_TAG, namespace, "SpecialFolderRedirection");
		while (m_parser.next() != XmlPullParser.END_TAG) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String elementName = m_parser.getName();
				if ("Enabled".equals(elementName)) {
					String value = m_parser.nextText();
					// Only a case-insensitive "true" enables redirection. Any other text,
					// including "1" or "yes", disables it, and a later Enabled element overrides
					// an earlier one.
					icaOptions.setSpecialFolderRedirection(value != null ? value.equalsIgnoreCase("true") : false);
				} else {
					skipElement();
				}
				break;
			}
		}
	}

	/**
	 * Parse the ICA_Options element and its sub elements.
	 * 
	 * @param config
	 *            The config object that we are parsing elements into
	 * @throws IOException
	 *             Some error has occured in the parsing
	 * @throws XmlPullParserException
	 *             Some specific error regarding the XML structure being corrupt
	 */
	private void parseIcaOptions(PNAConfig config) throws IOException, XmlPullParserException {

		// A fresh IcaOptions is built on every call. If ICA_Options appears twice, the second one
		// replaces the first completely rather than merging into it.
		IcaOptions icaOptions = new IcaOptions();

		m_parser.require(XmlPullParser.START_TAG, namespace, "ICA_Options");
		while (m_parser.next() != XmlPullParser.END_TAG) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String elementName = m_parser.getName();
				switch (elementName) {
				case "ColorDepth":
					parseColorDepth(icaOptions);
					break;

				case "DisplaySize":
					parseDisplaySize(icaOptions);
					break;

				case "Audio":
					parseAudio(icaOptions);
					break;

				case "SpecialFolderRedirection":
					parseSpecialFolderRedirection(icaOptions);
					break;

				case "TransparentKeyPassthrough":
					parseTransparentKeyPassthrough(icaOptions);
					break;

				default:
					skipElement();
				}

				break;
			}
		}

		config.setIcaOptions(icaOptions);
	}

	/**
	 * Parse the TransparentKeyPassthrough element of the config.xml file
	 * 
	 * @param icaOptions
	 *            The icaoptions object that we are parsing this into
	 * @throws IOException
	 *             Some error that has occured in the parsing
	 * @throws XmlPullParserException
	 *             Some specific error regarding the XML structure being corrupt
	 */
	private void parseTransparentKeyPassthrough(IcaOptions icaOptions) throws IOException, XmlPullParserException {
		m_parser.require(XmlPullParser.START_TAG, namespace, "TransparentKeyPassthrough");
		while (m_parser.next() != XmlPullParser.END_TAG) {
			String optionStrValue = null;
			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String elementName = m_parser.getName();
				if ("Options".equals(elementName)) {
					optionStrValue = m_parser.nextText();

					if (optionStrValue != null) {
						icaOptions.addTransparentKeyPassthrough(optionStrValue);
					}
				} else {
					skipElement();
				}
				break;
			}
		}
	}

	/**
	 * Parse a location element and fill out the correct values.
	 * 
	 * @param pEType
	 *            The type of the location this object is populated with
	 * @param pElName
	 *            The name of the location element
	 * @return The location that has been generated
	 * @throws IOException
	 *             Some error has occured in the parsing
	 * @throws XmlPullParserException
	 *             Some specific error regarding the XML structure being corrupt
	 */
	private Location2 parseLocation(LocationType pEType, String pElName) throws IOException, XmlPullParserException {

		// The caller passes the element name so that the same routine handles Location,
		// Integrated_Location and Smartcard_Location.
		m_parser.require(XmlPullParser.START_TAG, namespace, pElName);

		// Every attribute is false unless it is present and equals "true" ignoring case, so an
		// absent attribute and a malformed one behave the same way.
		String modifiable = m_parser.getAttributeValue(namespace, "modifiable");
		boolean bModifiable = modifiable != null ? modifiable.equalsIgnoreCase("true") : false;

		String forceDefaultVal = m_parser.getAttributeValue(namespace, "forcedefault");
		boolean bForceDefault = forceDefaultVal != null ? forceDefaultVal.equalsIgnoreCase("true") : false;

		String replaceServerLocationVal = m_parser.getAttributeValue(namespace, "replaceServerLocation");
		boolean bReplaceServerLocation = replaceServerLocationVal != null ? replaceServerLocationVal.equalsIgnoreCase("true") : false;

		String redirectpromptvalue = m_parser.getAttributeValue(namespace, "RedirectNow");
		boolean bReplacePrompt = redirectpromptvalue != null ? redirectpromptvalue.equalsIgnoreCase("true") : false;
		// The attributes must be read before nextText() is called, because that call moves the
		// parser off the START_TAG, where attributes are no longer available. After it, the parser
		// sits on this element's END_TAG.
		URL serviceUrl = UrlUtils.toUrl(m_parser.nextText());

		DefaultAttrib attrib = new DefaultAttrib(bModifiable, bForceDefault, bReplaceServerLocation, bReplacePrompt);
		Location2 location = new Location2(pEType, attrib, serviceUrl);

		return location;
	}

	/**
	 * Parse the Logon element of the config.xml file.
	 * 
	 * @param config
	 *            The config object that we are parsing this information into
	 * @throws IOException
	 *             Some error has occured in the parsing
	 * @throws XmlPullParserException
	 *             Some specific error regarding the XML structure being corrupt
	 */
	private void parseLogon(PNAConfig config) throws IOException, XmlPullParserException {

		// As with ICA_Options, a second Logon element replaces the first. An empty Logon still
		// sets a Logon with no methods.
		Logon logon = new Logon();

		m_parser.require(XmlPullParser.START_TAG, namespace, "Logon");
		while (m_parser.next() != XmlPullParser.END_TAG) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String elementName = m_parser.getName();
				if ("LogonMethod".equals(elementName)) {
					String logonMethod = m_parser.nextText();
					if (logonMethod != null) {
						logon.addLogonMethod(logonMethod);
					}
				} else {
					skipElement();
				}
				break;
			}
		}

		config.setLogon(logon);
	}

	/**
	 * Parse the Request element of the config.xml file
	 * 
	 * @param config
	 *            The config object that we are parsing this information into
	 * @throws IOException
	 *             Some error has occured in the parsing
	 * @throws XmlPullParserException
	 *             Some specific error regarding the XML structure being corrupt
	 */
	private void parseRequest(PNAConfig config) throws IOException, XmlPullParserException {

		m_parser.require(XmlPullParser.START_TAG, namespace, "Request");
		while (m_parser.next() != XmlPullParser.END_TAG) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String elementName = m_parser.getName();
				switch (elementName) {
				case "Reconnect":
					// Each request kind is stored under its own key. If the same kind appears
					// twice, what putRequestElement does with the earlier entry depends on
					// PNAConfig.
					config.putRequestElement(RequestTagType.RECONNECT, parseRequestTag("Reconnect"));
					break;

				case "Resource":
					config.putRequestElement(RequestTagType.RESOURCE, parseRequestTag("Resource"));
					break;

				case "Enumeration":
					config.putRequestElement(RequestTagType.ENUMERATION, parseRequestTag("Enumeration"));
					break;

				case "MachineControl":
					config.putRequestElement(RequestTagType.MACHINE_CONTROL, parseRequestTag("MachineControl"));
					break;

				case "Change_Password":
					config.putRequestElement(RequestTagType.CHANGE_PASSWORD, parseRequestTag("Change_Password"));
					break;

				default:
					skipElement();
				}

				break;
			}
		}

	}

	/**
	 * Parse a Request element and its sub elements, returning the RequestElement object
	 * 
	 * @param pReqTagName
	 *            The name of the type of request tag we are pulling out.
	 * @return The request element that has been created and populated.
	 * @throws IOException
	 *             Some error has occured in the parsing
	 * @throws XmlPullParserException
	 *             Some specific error regarding the XML structure being corrupt
	 */
	private RequestElement parseRequestTag(String pReqTagName) throws IOException, XmlPullParserException {

		m_parser.require(XmlPullParser.START_TAG, namespace, pReqTagName);

		// The locations of all three types are gathered in document order into a single element,
		// and their type is kept on each Location2.
		RequestElement reqElement = new RequestElement();
		while (m_parser.next() != XmlPullParser.END_TAG) {
			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String elementName = m_parser.getName();
				switch (elementName) {
				case "Integrated_Location":
					reqElement.addLocation(parseLocation(LocationType.INTEGRATED_LOCATION, "Integrated_Location"));
					break;

				case "Smartcard_Location":
					reqElement.addLocation(parseLocation(LocationType.SMARTCARD_LOCATION, "Smartcard_Location"));
					break;

				case "Location":
					reqElement.addLocation(parseLocation(LocationType.LOCATION, "Location"));
					break;

				default:
					skipElement();
				}

				break;
			}
		}

		return reqElement;
	}

	@Override
	protected void parseContent() throws IOException, XmlPullParserException {

		// The root must be PNAgent_Configuration, or require() throws. Because the loop runs to
		// END_DOCUMENT rather than the root's END_TAG, it also passes over the closing root tag.
		m_parser.require(XmlPullParser.START_TAG, namespace, "PNAgent_Configuration");

		// The config is created only once the root check passes. If parseContent throws,
		// generate() returns whatever m_config held before, which is null on first use.
		m_config = new PNAConfig();

		while (m_parser.next() != XmlPullParser.END_DOCUMENT) {

			switch (m_parser.getEventType()) {
			case XmlPullParser.START_TAG:
				String elementName = m_parser.getName();

				switch (elementName) {
				case "Request":
					parseRequest(m_config);
					break;

				case "Logon":
					parseLogon(m_config);
					break;

				case "ICA_Options":
					parseIcaOptions(m_config);
					break;

				case "ConfigurationFile":
					parseConfigurationFile(m_config);
					break;

				default:
					skipElement();
				}

				break;
			}
		}
	}

	@Override
	public PNAConfig generate() {
		// The result is null until parseContent has run.
		return m_config;
	}
}

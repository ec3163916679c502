package com.pelvaro.auth.genericforms;

import android.text.TextUtils;

import com.pelvaro.auth.exceptions.AuthManException;
import com.pelvaro.auth.impl.AuthUtils;
import com.pelvaro.auth.impl.NamespaceContextBuilder;

import java.util.ArrayList;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class GenericFormsResponse {

	private String status = "";
	private String result = "";
	private String logMessage = "";
	/**
	 * The string fields are overwritten on every parse. XPath string evaluation returns "" for a
	 * missing element, so after parse each field holds either element text or "".
	 */
	private String stateContext = "1";
	private String postBack = "";
	private String cancelPostBack = "";
	private String cancelButtonText = "";

	private ArrayList<GenericFormsRequirement> requirements = new ArrayList<GenericFormsRequirement>();

	/**
	 * Every XPath expression in this class uses these f, wv and fe prefixes, so renaming a prefix
	 * means updating each expression.
	 */
	private static final NamespaceContext namespaceContext;

	static {
		// build a namespace builder and setup the namespaces for xpath parsing
		NamespaceContextBuilder b = new NamespaceContextBuilder();
		b.addPrefix("http://pelvaro.com/authentication/response/1", "f");
		b.addPrefix("http://pelvaro.com/authentication/response/webview/1", "wv");
		b.addPrefix("http://pelvaro.com/authentication/response/extensions/1", "fe");
		namespaceContext = b.getNamespaceContext();
	}

	private GenericFormsResponse() {
		// build an empty object and then populate it
	}

	/**
	 * Parses the Authentication Response XML file using the Generic Forms
	 * specifications.
	 * 
	 * @param doc
	 *            The XML parsed DOM doc.
	 * @return the parsed object of form data.
	 * @exception XPathExpressionException
	 *                if the response is malformed
	 * @exception AuthManException
	 *                if the form contains an invalid timeout or binary Data URI
	 */
	public static GenericFormsResponse parse(Document doc)
			throws XPathExpressionException, AuthManException {
		// create a new object and populate it
		GenericFormsResponse form = new GenericFormsResponse();
		XPathFactory xpathFactory = XPathFactory.newInstance();
		// A new XPath is built on each call, because XPath instances are not thread-safe and so
		// should not be shared between parses.
		XPath xpath = xpathFactory.newXPath();
		xpath.setNamespaceContext(namespaceContext);
		form.populate(doc, xpath);
		return form;
	}

	// parses the top level auth response data.
	private void populate(Document doc, XPath xpath)
			throws XPathExpressionException, AuthManException {

		// Parse the top level response and continue parsing based on the
		// response
		status = (String) xpath
				.evaluate("/f:AuthenticateResponse/f:Status", doc,
						XPathConstants.STRING);
		result = (String) xpath
				.evaluate("/f:AuthenticateResponse/f:Result", doc,
						XPathConstants.STRING);
		logMessage = (String) xpath.evaluate(
				"/f:AuthenticateResponse/f:LogMessage", doc,
				XPathConstants.STRING);
		stateContext = (String) xpath.evaluate(
				"/f:AuthenticateResponse/f:StateContext", doc,
				XPathConstants.STRING);

		postBack = (String) xpath
				.evaluate(
						"/f:AuthenticateResponse/f:AuthenticationRequirements/f:PostBack",
						doc, XPathConstants.STRING);
		cancelPostBack = (String) xpath
				.evaluate(
						"/f:AuthenticateResponse/f:AuthenticationRequirements/f:CancelPostBack",
						doc, XPathConstants.STRING);
		cancelButtonText = (String) xpath
				.evaluate(
						"/f:AuthenticateResponse/f:AuthenticationRequirements/f:CancelButtonText",
						doc, XPathConstants.STRING);

		String timeout = (String) xpath
				.evaluate(
						"/f:AuthenticateResponse/f:AuthenticationRequirements/f:Timeout",
						doc, XPathConstants.STRING);

		// Only leading and trailing whitespace is dropped, so " 30 " passes but "30s" or "3 0"
		// throws a protocol error.
		timeout = timeout.trim(); // remove any whitespace
		try {
			if (!TextUtils.isEmpty(timeout)) {
				// The timeout is only validated here; the parsed number is not stored on this
				// object. An empty or missing Timeout element is accepted as no timeout.
				Integer.parseInt(timeout);
			}
		} catch (NumberFormatException e) {
			throw AuthManException
					.protocolError("The server sent a form with an invalid timeout");
		}

		Node node;
		NodeList nodes = (NodeList) xpath
				.evaluate(
						"/f:AuthenticateResponse/f:AuthenticationRequirements/f:Requirements/f:Requirement",
						doc, XPathConstants.NODESET);
		// Each requirement is parsed relative to its own node, so the "f:..." paths below only
		// look inside that Requirement. The list order follows document order.
		for (int i = 0; i < nodes.getLength(); i++) {
			GenericFormsRequirement requirement = new GenericFormsRequirement();
			node = nodes.item(i);
			requirement.credential = parseCredential(node, xpath);
			requirement.input = parseInput(node, xpath);
			requirement.label = parseLabel(node, xpath);
			requirements.add(requirement);
		}
	}

	/**
	 * Each requirement contains three sections: &lt;Credential&gt;, &lt;Input&gt;
	 * and &lt;Label&gt;. This method parses the credential section from a
	 * requirements node.
	 * 
	 * @param requirementNode
	 *            the node currently being parsed
	 * @return the created credential
	 */
	private static GenericFormsCredential parseCredential(Node requirementNode,
			XPath xpath) throws XPathExpressionException {
		// The order matters: a "webview" Type wins even if an fe:Value is present, and anything
		// that is neither a webview nor an auto post becomes a plain credential with only the base
		// fields.
		GenericFormsCredential credential;
		credential = parseWebViewCredential(requirementNode, xpath);
		if (credential != null) {
			return credential;
		}
		credential = parseAutoPostCredential(requirementNode, xpath);
		if (credential != null) {
			return credential;
		}
		credential = new GenericFormsCredential();
		readCredentialBase(credential, requirementNode, xpath);
		return credential;
	}

	// returns null if the requirement has no known input type
	private static GenericFormsInput parseInput(Node requirementNode,
			XPath xpath) throws XPathExpressionException, AuthManException {
		GenericFormsInput input = null;

		// The first matching input kind wins, so a requirement holding both Text and CheckBox is
		// treated as Text. With no known kind the input stays null.
		if (xpath.evaluate("f:Input/f:Text", requirementNode,
				XPathConstants.NODE) != null) {
			input = parseTextInput(requirementNode, xpath);
		} else if (xpath.evaluate("f:Input/f:CheckBox", requirementNode,
				XPathConstants.NODE) != null) {
			input = parseCheckBoxInput(requirementNode, xpath);
		} else if (xpath.evaluate("f:Input/f:Button", requirementNode,
				XPathConstants.NODE) != null) {
			input = parseButtonInput(requirementNode, xpath);
		} else if (xpath.evaluate("f:Input/f:RadioButton", requirementNode,
				XPathConstants.NODE) != null) {
			input = parseRadioButtonInput(requirementNode, xpath);
		} else if (xpath.evaluate("f:Input/f:ComboBox", requirementNode,
				XPathConstants.NODE) != null) {
			input = parseComboBoxInput(requirementNode, xpath);
		} else if (xpath.evaluate("f:Input/f:MultiComboBox", requirementNode,
				XPathConstants.NODE) != null) {
			input = parseMultiComboBoxInput(requirementNode, xpath);
		}

		if (input != null) {
			// AssistiveText is read only when an input was recognised; a requirement with no known
			// input keeps a null input and loses its assistive text.
			input.assistiveText = (String) xpath.evaluate(
					"f:Input/f:AssistiveText", requirementNode,
					XPathConstants.STRING);
		}
		return input;
	}

	/**
	 * Parses multiple display values from a requirements node
	 * 
	 * @param displayValueNodes
	 *            the nodes containing the display value data
	 * @return the display value array to set in the parent object
	 */
	private static GenericFormsDisplayValue[] parseDisplayValues(
			NodeList displayValueNodes, XPath xpath)
			throws XPathExpressionException {
		GenericFormsDisplayValue[] displayValues;

		// The array is sized to the node count, so no DisplayValue nodes give an empty array,
		// never null.
		displayValues = new GenericFormsDisplayValue[displayValueNodes
				.getLength()];

		for (int i = 0; i < displayValueNodes.getLength(); i++) {
			Node displayNode = displayValueNodes.item(i);
			GenericFormsDisplayValue displayValue = new GenericFormsDisplayValue();

			// Display and Value are read independently; a missing child gives "" instead of
			// skipping the entry.
			displayValue.display = (String) xpath.evaluate("f:Display",
					displayNode, XPathConstants.STRING);
			displayValue.value = (String) xpath.evaluate("f:Value",
					displayNode, XPathConstants.STRING);

			displayValues[i] = displayValue;
		}
		return displayValues;
	}

	private static GenericFormsLabel parseLabel(Node requirementNode,
			XPath xpath) throws XPathExpressionException, AuthManException {
		String label = "";

		GenericFormsLabel genericLabel = new GenericFormsLabel();

		label = (String) xpath.evaluate("f:Label/f:Text", requirementNode,
				XPathConstants.STRING);
		genericLabel.text = label;
		genericLabel.type = (String) xpath.evaluate("f:Label/f:Type",
				requirementNode, XPathConstants.STRING);
		NodeList highlightIDNodes = (NodeList) xpath.evaluate(
				"f:Label/f:HighlightFields/f:CredentialID", requirementNode,
				XPathConstants.NODESET);
		// The IDs are taken with getTextContent and are not trimmed, so whitespace inside a
		// CredentialID element is kept.
		genericLabel.highlightFields = new String[highlightIDNodes.getLength()];
		for (int i = 0; i < highlightIDNodes.getLength(); i++) {
			genericLabel.highlightFields[i] = highlightIDNodes.item(i)
					.getTextContent();
		}

		// This may throw AuthManException for a malformed Binary value, which aborts parsing of
		// the whole response.
		applyBinaryMedia(genericLabel, xpath, requirementNode);

		return genericLabel;
	}

	private static GenericFormsTextInput parseTextInput(Node requirementNode,
			XPath xpath) throws XPathExpressionException {
		String value = "";

		GenericFormsTextInput textInput = new GenericFormsTextInput();
		value = (String) xpath.evaluate("f:Input/f:Text/f:ReadOnly",
				requirementNode, XPathConstants.STRING);

		textInput.bReadOnly = parseBoolean(value);

		value = (String) xpath.evaluate("f:Input/f:Text/f:Secret",
				requirementNode, XPathConstants.STRING);
		textInput.bSecret = parseBoolean(value);

		value = (String) xpath.evaluate("f:Input/f:Text/f:Constraint",
				requirementNode, XPathConstants.STRING);
		textInput.constraint = value;

		value = (String) xpath.evaluate("f:Input/f:Text/f:InitialValue",
				requirementNode, XPathConstants.STRING);
		textInput.initialValue = value;
		return textInput;
	}

	private static GenericFormsCheckBoxInput parseCheckBoxInput(
			Node requirementNode, XPath xpath)
			throws XPathExpressionException {
		String value = "";

		GenericFormsCheckBoxInput checkboxInput = new GenericFormsCheckBoxInput();
		value = (String) xpath.evaluate("f:Input/f:CheckBox/f:InitialValue",
				requirementNode, XPathConstants.STRING);
		checkboxInput.initialValue = parseBoolean(value);
		return checkboxInput;
	}

	private static GenericFormsButtonInput parseButtonInput(
			Node requirementNode, XPath xpath)
			throws XPathExpressionException {

		GenericFormsButtonInput buttonInput = new GenericFormsButtonInput();
		// The button text is the string value of the whole Button element, which includes the text
		// of all its descendants.
		buttonInput.buton = (String) xpath.evaluate("f:Input/f:Button",
				requirementNode, XPathConstants.STRING);
		return buttonInput;
	}

	private static GenericFormsRadioButtonInput parseRadioButtonInput(
			Node requirementNode, XPath xpath)
			throws XPathExpressionException {
		GenericFormsRadioButtonInput radioButtonInput = new GenericFormsRadioButtonInput();
		// InitialSelection is kept as the raw string and is not checked against the display
		// values.
		radioButtonInput.initialSelection = (String) xpath.evaluate(
				"f:Input/f:RadioButton/f:InitialSelection", requirementNode,
				XPathConstants.STRING);
		NodeList displayValueNodes = (NodeList) xpath
				.evaluate(
						"f:Input/f:RadioButton/f:DisplayValues/f:DisplayValue",
						requirementNode, XPathConstants.NODESET);
		radioButtonInput.displayValues = parseDisplayValues(displayValueNodes,
				xpath);
		return radioButtonInput;
	}

	private static GenericFormsComboBoxInput parseComboBoxInput(
			Node requirementNode, XPath xpath)
			throws XPathExpressionException {
		GenericFormsComboBoxInput comboBoxInput = new GenericFormsComboBoxInput();
		// As with radio buttons, the initial selection is not validated against the listed values.
		comboBoxInput.initialSelection = (String) xpath.evaluate(
				"f:Input/f:ComboBox/f:InitialSelection", requirementNode,
				XPathConstants.STRING);
		NodeList displayValueNodes = (NodeList) xpath
				.evaluate(
						"f:Input/f:ComboBox/f:DisplayValues/f:DisplayValue",
						requirementNode, XPathConstants.NODESET);
		comboBoxInput.displayValues = parseDisplayValues(displayValueNodes,
				xpath);
		return comboBoxInput;
	}

	private static GenericFormsMultiComboBoxInput parseMultiComboBoxInput(
			Node requirementNode, XPath xpath)
			throws XPathExpressionException {
		GenericFormsMultiComboBoxInput multiComboBoxInput = new GenericFormsMultiComboBoxInput();
		NodeList displayValueNodes = (NodeList) xpath
				.evaluate(
						"f:Input/f:MultiComboBox/f:DisplayValues/f:DisplayValue",
						requirementNode, XPathConstants.NODESET);
		// This parallels parseDisplayValues but also reads a Select flag for each entry. Select
		// goes through parseBoolean, so only "true" preselects an entry.
		multiComboBoxInput.displayValueSelects = new GenericFormsDisplayValueSelect[displayValueNodes
				.getLength()];
		for (int i = 0; i < displayValueNodes.getLength(); i++) {
			Node displayValueNode = displayValueNodes.item(i);
			GenericFormsDisplayValueSelect dvs = new GenericFormsDisplayValueSelect();

			dvs.display = (String) xpath.evaluate("f:Display",
					displayValueNode, XPathConstants.STRING);
			dvs.value = (String) xpath.evaluate("f:Value", displayValueNode,
					XPathConstants.STRING);
			dvs.select = parseBoolean((String) xpath.evaluate("f:Select",
					displayValueNode, XPathConstants.STRING));

			multiComboBoxInput.displayValueSelects[i] = dvs;
		}
		return multiComboBoxInput;
	}

	/**
	 * Represents a credential that carries a Value as an "auto post"
	 * credential. Such a credential is expected to have Label Type none and
	 * Credential Type none.
	 * 
	 * @param requirementNode
	 *            the node currently being parsed
	 * @return the created AutoPost credential instance or <code>null</code> if
	 *         this isnt an Auto Post credential
	 * @throws XPathExpressionException
	 *             if the credential has no id
	 */
	private static GenericFormsAutoPostCredential parseAutoPostCredential(
			Node requirementNode, XPath xpath) throws XPathExpressionException {
		// must have a value in the format of
		// <f:Credential>
		// <fe:Value>...</fe:Value>

		// test for the value.. if it's not found this is not an auto post
		// credential
		Node valueNode = (Node) xpath.evaluate("f:Credential/fe:Value",
				requirementNode, XPathConstants.NODE);
		if (valueNode == null) {
			return null;
		}

		// pull up the values for the next test
		String value = (String) xpath.evaluate("f:Credential/fe:Value",
				requirementNode, XPathConstants.STRING);
		String credType = (String) xpath.evaluate("f:Credential/f:Type",
				requirementNode, XPathConstants.STRING);
		// A mismatched credential or label type is only logged. The presence of fe:Value alone
		// decides that this is an auto post credential.
		if (!"none".equals(credType)) {
			AuthUtils
					.logError("There appears to be an auto post credential with a Value set but that also has a credential type: "
							+ credType);
			// we always assume that a value is auto post. we'll continue
		}

		// test to make sure that the parameter also doesnt have any Label, etc
		// meta data
		String labelType = (String) xpath.evaluate("f:Label/f:Type",
				requirementNode, XPathConstants.STRING);
		if (!"none".equals(labelType)) {
			AuthUtils
					.logError("There appears to be an auto post credential with a Value set but that also has a label type: "
							+ labelType);
			// we always assume that a value is auto post. we'll continue
		}

		// ok. so far so good, read the credential bases and then build the final
		// object
		GenericFormsAutoPostCredential autoPostCredential = new GenericFormsAutoPostCredential();
		readCredentialBase(autoPostCredential, requirementNode, xpath);

		// Only the ID is required. XPath string evaluation gives "" for a missing element, so an
		// absent ID fails here as an empty string.
		if (autoPostCredential.id == null || autoPostCredential.id.length() == 0) {
			// we should have found an ID already!!
			throw new XPathExpressionException(
					"The auto post credential appears to have no id value!?");
		}

		// An empty fe:Value element is still accepted and yields an empty value; only a missing
		// element means "not auto post".
		autoPostCredential.value = value;
		return autoPostCredential;
	}

	/**
	 * Applies the binary Data URI of the label to it. If the binary value
	 * isn't set, this does nothing.
	 * 
	 * @throws XPathExpressionException
	 * @throws AuthManException
	 *             if the Data URI can't be parsed
	 */
	private static void applyBinaryMedia(GenericFormsLabel label, XPath xpath,
			Node requirementNode) throws XPathExpressionException,
			AuthManException {
		String binaryValue = (String) xpath.evaluate("f:Label/f:Binary",
				requirementNode, XPathConstants.STRING);

		// An empty or missing Binary element leaves binaryMedia and binaryMediaType untouched.
		if (TextUtils.isEmpty(binaryValue)) {
			// there's no binary data here
			return;
		}

		AuthUtils.DataUri dataUri = AuthUtils.parseDataUri(binaryValue);

		// An invalid Data URI fails the whole parse instead of dropping the image.
		if (!dataUri.valid) {
			throw AuthManException
					.protocolError(
							"Failed to parse the binary Data URI string: %s",
							binaryValue);
		}

		label.binaryMediaType = dataUri.mimeType;
		label.binaryMedia = dataUri.data;
	}

	/**
	 * Parse a particular form of a web view type credential from the request
	 * data.
	 * 
	 * @param requirementNode
	 * @return the credential built from the form data or <code>null</code> if
	 *         this credential isn't a web view type
	 * @throws XPathExpressionException
	 *             if the web view or its start url is missing
	 */
	private static GenericFormsWebViewCredential parseWebViewCredential(
			Node requirementNode, XPath xpath) throws XPathExpressionException {
		String type = (String) xpath.evaluate("f:Credential/f:Type",
				requirementNode, XPathConstants.STRING);

		if (!"webview".equals(type)) {
			// nope, just a regular credential
			return null;
		}

		// this is a webview credential
		Node webView = (Node) xpath.evaluate("f:Credential/wv:WebView",
				requirementNode, XPathConstants.NODE);

		// Type "webview" commits to this path, so a missing WebView element is an error and not a
		// fallback to a plain credential.
		if (webView == null) {
			// the webType has to be defined or we can't parse further
			throw new XPathExpressionException(
					"The webView node could not be found for a 'webview' type credential.");
		}

		String startUrl = (String) xpath.evaluate(
				"f:Credential/wv:WebView/wv:StartUrl", requirementNode,
				XPathConstants.STRING);
		// The string result of XPath is never null, so the length test is what catches a missing
		// or empty StartUrl.
		if (startUrl == null || startUrl.length() == 0) {
			throw new XPathExpressionException(
					"The webView starturl node could not be found for a 'webview' type credential.");
		}
		// trim a double ending
		startUrl = trimDoubleSemicolon(startUrl);

		GenericFormsWebViewCredential credential = new GenericFormsWebViewCredential();
		credential.startUrl = startUrl;
		// ensure we read the credential type, etc
		readCredentialBase(credential, requirementNode, xpath);

		// postdata is optional, we should only process if it's present
		if ( (Node) xpath.evaluate("f:Credential/wv:WebView/wv:PostData",
				requirementNode, XPathConstants.NODE) != null) {
			// When the PostData element is absent, postData is left unassigned here rather than
			// set to "". An empty element still yields "".
			credential.postData = (String) xpath.evaluate(
					"f:Credential/wv:WebView/wv:PostData", requirementNode,
					XPathConstants.STRING);
		}
		return credential;
	}

	private static void readCredentialBase(GenericFormsCredential credential,
			Node requirementNode, XPath xpath)
			throws XPathExpressionException {
		credential.type = (String) xpath.evaluate("f:Credential/f:Type",
				requirementNode, XPathConstants.STRING);
		credential.id = (String) xpath.evaluate("f:Credential/f:ID",
				requirementNode, XPathConstants.STRING);
		credential.saveId = (String) xpath.evaluate("f:Credential/f:SaveID",
				requirementNode, XPathConstants.STRING);
	}

	private static boolean parseBoolean(String value) {
		// Only the exact lowercase strings count. "True", "1", " true" and an empty value all give
		// false.
		if ("false".equals(value))
			return false;
		if ("true".equals(value))
			return true;
		return false;
	}

	/**
	 * Removes the last character of a string if the string ends with two
	 * semicolons.
	 * 
	 * @param value
	 * @return the value that will NOT have a double ending on it.
	 */
	private static String trimDoubleSemicolon(String value) {
		// The length check guards the charAt calls, so strings shorter than two characters are
		// returned unchanged.
		if (value.length() >= 2 && value.charAt(value.length() - 1) == ';'
				&& value.charAt(value.length() - 2) == ';') {
			return value.substring(0, value.length() - 1);
		} else {
			return value;
		}
	}

	// ////////////////////////////////////////////////////////////////////
	// Properties
	// ////////////////////////////////////////////////////////////////////

	public String getCancelButtonText() {
		return cancelButtonText;
	}

	public String getCancelPostBack() {
		return cancelPostBack;
	}

	/**
	 * This returns the live list, so a caller's changes affect this response.
	 */
	public ArrayList<GenericFormsRequirement> getRequirements() {
		return requirements;
	}

	public String getLogMessage() {
		return logMessage;
	}

	public String getPostBack() {
		return postBack;
	}

	public String getResult() {
		return result;
	}

	public String getStateContext() {
		return stateContext;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * The form's title: the text of its first heading label, or null when it has none.
	 */
	public String getTitle() {
		for (GenericFormsRequirement requirement : requirements) {
			if (requirement.label != null && "heading".equals(requirement.label.type)) {
				return requirement.label.text;
			}
		}
		return null;
	}
}

/*
 * Turns a discovery XML document into a DiscoveryDoc holding stores with their gateways and
 * beacons, two endpoint URLs, a server id and server capability properties. Each public static
 * parse creates a fresh parser, whose own DiscoveryDoc collects the results, and returns that
 * object; the stream form reads the XML through XmlDocumentReader first. A whole document goes
 * through parseDocument, which hands each Services/Service node to parseService, and that in turn
 * calls parseGateways and parseBeacons for the nested lists. A store or gateway with a missing
 * required field aborts the whole parse with an invalid discovery document status, while the
 * top-level optional values are read leniently.
 */
package com.pelvaro.sdk.mamservices.implementation.services.discovery;

import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.DiscoveryDoc;
import com.pelvaro.sdk.mamservices.exception.MAMServicesException;
import com.pelvaro.sdk.mamservices.implementation.services.XmlDocumentReader;

import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DiscoveryDocParser implements Serializable {
  private static Logger log = Logger.getLogger("DiscoveryDocParser");
  /**
   * Holds the result of one parse run; each static parse builds a new parser, so results from
   * separate calls never mix.
   */
  private DiscoveryDoc discoveryDoc;

  public DiscoveryDocParser() {
    discoveryDoc = new DiscoveryDoc();
  }

  public static DiscoveryDoc parse(InputStream inputStream) throws MAMServicesException, MalformedURLException,
      URISyntaxException, XPathExpressionException {
    return parse(XmlDocumentReader.read(inputStream).getDocument());
  }

  public static DiscoveryDoc parse(Document doc) throws XPathExpressionException, MalformedURLException,
      URISyntaxException, MAMServicesException {
    DiscoveryDocParser parser = new DiscoveryDocParser();
    parser.parseDocument(doc);
    return parser.discoveryDoc;
  }

  /**
   * Parses a single Service element rather than a whole document, so only the stores list is
   * filled; endpoint URLs, server id and capabilities keep their defaults.
   */
  public static DiscoveryDoc parse(Node node) throws XPathExpressionException, MalformedURLException,
      URISyntaxException, MAMServicesException {
    DiscoveryDocParser parser = new DiscoveryDocParser();
    XPathFactory factory = XPathFactory.newInstance();
    XPath xpath = factory.newXPath();
    parser.parseService(xpath, node);
    return parser.discoveryDoc;
  }

  private void parseService(XPath xpath, Node serviceNode) throws XPathExpressionException, MalformedURLException,
      URISyntaxException, MAMServicesException {
    // Only services whose type attribute equals store, ignoring case, produce output; any other
    // type is skipped without error. The type attribute is read without a null check, so the node
    // must carry it.
    String type = serviceNode.getAttributes().getNamedItem("type").getNodeValue();
    if (type.equalsIgnoreCase("store")) {
      // A STRING evaluation gives an empty string when the child element is absent, which is why
      // the required-field check tests for empty values as well as null.
      String SRID = (String) xpath.evaluate("SRID", serviceNode, XPathConstants.STRING);
      String name = (String) xpath.evaluate("Name", serviceNode, XPathConstants.STRING);
      String address = (String) xpath.evaluate("Address", serviceNode, XPathConstants.STRING);
      boolean hasRequiredFields = hasRequiredFields(SRID, name, address);
      if (!hasRequiredFields) {
        throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusErrorInvalidDiscoveryDocument);
      }

      ArrayList<DiscoveryDoc.GatewayInfo> gateways = new ArrayList<DiscoveryDoc.GatewayInfo>();
      NodeList gatewayNodes = (NodeList) xpath.evaluate("Gateways/Gateway", serviceNode, XPathConstants.NODESET);
      if (gatewayNodes == null) {
        throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusErrorInvalidDiscoveryDocument);
      } else {
        // parseGateways fills the list in node order and throws on the first incomplete gateway,
        // so when it returns the list has one entry per node and index 0 below exists whenever the
        // node count is positive.
        boolean foundDefault = parseGateways(xpath, gatewayNodes, gateways);
        // When there are gateways but none is marked Default, the first one becomes the default;
        // with zero gateways the store keeps an empty list and has no default.
        if (!foundDefault && gatewayNodes.getLength() > 0) {
          log.warning("Did not find a default gateway in the service record - setting gateway index 0 to default");
          DiscoveryDoc.GatewayInfo gateway = gateways.get(0);
          gateway.bDefault = true;
        }
        
        ArrayList<DiscoveryDoc.Beacon> beacons = new ArrayList<DiscoveryDoc.Beacon>();
        // Internal beacons are appended before external ones into the same list, each tagged with
        // its type, so the list keeps document order within each group.
        NodeList internalBeaconNodes = (NodeList) xpath.evaluate("Beacons/Internal/Beacon", serviceNode, XPathConstants.NODESET);
        parseBeacons(internalBeaconNodes, beacons, DiscoveryDoc.Beacon.BeaconType.INTERNAL);
        NodeList externalBeaconNodes = (NodeList) xpath.evaluate("Beacons/External/Beacon", serviceNode, XPathConstants.NODESET);
        parseBeacons(externalBeaconNodes, beacons, DiscoveryDoc.Beacon.BeaconType.EXTERNAL);

        DiscoveryDoc.StoreInfo store = new DiscoveryDoc.StoreInfo(SRID, name, address, gateways, beacons);
        this.discoveryDoc.stores.add(store);
      }
    }
  }

  private void parseBeacons(NodeList beaconNodes, List<DiscoveryDoc.Beacon> beacons, DiscoveryDoc.Beacon.BeaconType beaconType)
      throws MAMServicesException, MalformedURLException {
    if (beaconNodes == null) {
      throw new MAMServicesException(MAMServicesException.AsyncTaskStatus.StatusErrorInvalidDiscoveryDocument);
    }
    for (int iNode = 0; iNode < beaconNodes.getLength(); iNode++) {
      Node node = beaconNodes.item(iNode);
      // The URL is the value of the Beacon element's first child, normally the text node holding
      // the URL string.
      String beaconUrl = node.getFirstChild().getNodeValue();
      beacons.add(new DiscoveryDoc.Beacon(beaconUrl, beaconType));
    }
  }

  /**
   * Every store field must be non-null and non-empty; a single blank value, for example an empty
   * Address element, makes the store invalid.
   */
  private static boolean hasRequiredFields(String SRID, String name, String address) {
    return SRID != null &&
           SRID.length() != 0 &&
           name != null &&
           name.length() != 0 &&
           address != null &&
           address.length() != 0
           ;
  }

  /**
   * Gateway variant: all four attribute values must be non-empty, and because getStringAttribute
   * returns an empty string for an absent attribute, a missing attribute fails here.
   */
  private static boolean hasRequiredFields(String name, String beaconAddress,
                                           String registrationAddress, String rewriteMode) {
    return name != null && name.length() != 0 &&
        beaconAddress != null && beaconAddress.length() != 0 &&
        registrationAddress != null && registrationAddress.length() != 0 &&
        rewriteMode != null && rewriteMode.length() != 0;
  }

  /**
   * Reads the Name, Auth, Edition, RewriteMode and Default attributes of each Gateway plus its
   * Location child element, and reports whether any gateway was flagged default. If several
   * gateways are flagged default, each one keeps the flag.
   */
  private boolean parseGateways(XPath xpath, NodeList gatewayNodes,
      List<DiscoveryDoc.GatewayInfo> gateways) throws MAMServicesException,
      URISyntaxException, XPathExpressionException {
    boolean foundDefault = false;

    for (int iNode = 0; iNode < gatewayNodes.getLength(); iNode++) {
      String name = getStringAttribute(gatewayNodes, iNode, "Name");
      String beaconAddress = getStringAttribute(gatewayNodes, iNode, "Auth");
      String registrationAddress = getStringAttribute(gatewayNodes, iNode, "Edition");
      String rewriteMode = getStringAttribute(gatewayNodes, iNode, "RewriteMode");
      boolean isDefault = getBooleanAttribute(gatewayNodes, iNode, "Default");
      if (isDefault) {
        foundDefault = true;
      }
      boolean hasRequiredFields = hasRequiredFields(name, beaconAddress,
          registrationAddress, rewriteMode);
      if (!hasRequiredFields) {
        throw new MAMServicesException(
            MAMServicesException.AsyncTaskStatus.StatusErrorInvalidDiscoveryDocument);
      }
      // Location comes from a child element, not an attribute, and is an empty string when that
      // element is absent.
      String location = (String) xpath.evaluate("Location",
          gatewayNodes.item(iNode), XPathConstants.STRING);
      gateways.add(new DiscoveryDoc.GatewayInfo(name, isDefault, location, -2));
    }
    return foundDefault;
  }

  /**
   * Only the exact lowercase value true counts; True, 1 or a missing attribute all give false.
   */
  private boolean getBooleanAttribute(NodeList nodes, int index, String key) {
    Node nameItem = nodes.item(index).getAttributes().getNamedItem(key);
    boolean stringValue = false;
    if (nameItem != null) {
      stringValue = nameItem.getNodeValue().equals("true");
    }
    return stringValue;
  }

  /**
   * Returns an empty string rather than null for an absent attribute.
   */
  private String getStringAttribute(NodeList nodes, int index, String key) {
    Node nameItem = nodes.item(index).getAttributes().getNamedItem(key);
    String stringValue = "";
    if (nameItem != null) {
      stringValue = nameItem.getNodeValue();
    }
    return stringValue;
  }

  /**
   * Visits every Services/Service pair anywhere in the document, then reads the optional top-level
   * values; an exception from any service propagates before those values are read.
   */
  private void parseDocument(Document doc) throws XPathExpressionException,
      MalformedURLException, URISyntaxException, MAMServicesException {
    XPathFactory factory = XPathFactory.newInstance();
    XPath xpath = factory.newXPath();
    NodeList services = (NodeList) xpath.evaluate("//Services/Service", doc, XPathConstants.NODESET);
    for (int i = 0; i < services.getLength(); i++) {
      Node node = services.item(i);
      parseService(xpath, node);
    }
    
    try {
      // A STRING evaluation of a path with no match gives an empty string, so an absent element
      // sets the field to empty; the catch only covers expression errors.
      this.discoveryDoc.authEndPointServiceUrl = (String) xpath.evaluate("//AuthEnd-point", doc, XPathConstants.STRING);
    }
    catch(XPathExpressionException ignore) {
    }
    
    try {
      this.discoveryDoc.endPointServiceUrl = (String) xpath.evaluate("//End-point", doc, XPathConstants.STRING);
    }
    catch(XPathExpressionException ignore) {
    }
    
    try {
      this.discoveryDoc.serverId = (String) xpath.evaluate("//ServerID", doc, XPathConstants.STRING);
    }
    catch(XPathExpressionException ignore) {
    }
    
    // Each child node of the first ServerCapabilities element becomes a name/value property, built
    // from the node name and its full text content. If the element is absent, the NODE lookup
    // yields null, the broad catch swallows the resulting exception, and serviceProperties keeps
    // its prior value.
    try {
      Node serverCaps = (Node) xpath.evaluate("//ServerCapabilities", doc, XPathConstants.NODE);
      NodeList capNodes = serverCaps.getChildNodes();
      int i, len = capNodes.getLength();
      ArrayList<DiscoveryDoc.ServiceProperty> serviceProperties = new ArrayList<DiscoveryDoc.ServiceProperty>();
      for (i = 0; i < len; i++) {
        Node node = capNodes.item(i);
        String name = node.getNodeName();
        String value = node.getTextContent();
        // ServiceProperty is an inner class of DiscoveryDoc, so it is created through the
        // discoveryDoc instance.
        DiscoveryDoc.ServiceProperty prop = this.discoveryDoc.new ServiceProperty(name, value);
        serviceProperties.add(prop);
      }
      // The list is assigned only after the loop completes, so a failure midway leaves the
      // previous value in place instead of a partial list.
      this.discoveryDoc.serviceProperties = serviceProperties;
    }
    catch(Exception ignore) {
    }
  }

}

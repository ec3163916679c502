/*
 * Converts a resources XML document into a ResourcesDoc whose list holds one Resource per resource
 * element. parse reads and normalizes the document, then parseResources visits each resource
 * element, and parseResource maps that element's children onto Resource fields through a switch
 * after stripping an ns1: or ns2: prefix. Helpers read text content, URLs, image attributes and
 * id-keyed properties. The document and the result are instance state set by parse, so each parser
 * serves one call.
 */
package com.pelvaro.sdk.mamservices.implementation.services.resources;

import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Logger;
import com.pelvaro.sdk.mamservices.api.ResourcesDoc;
import com.pelvaro.sdk.mamservices.implementation.services.XmlDocumentReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.xpath.XPathExpressionException;

import lombok.NonNull;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ResourcesDocParser {
  private Document document;
  private ResourcesDoc resourcesDoc;
  private Logger log;

  public ResourcesDocParser() {
    resourcesDoc = new ResourcesDoc();
    log = Logger.getLogger("ResourceDocParser");
  }

  /**
   * Returns 0 when the attribute is absent and -1 when it is present but not an integer, so
   * size="48" gives 48 and size="large" gives -1.
   */
  private int parseIntAttribute(NamedNodeMap map, String attr) {
    int intVal = 0;

    Node item = map.getNamedItem(attr);
    if (item != null) {
      String valStr = item.getNodeValue();
      if (valStr != null) {
        intVal = -1;
        try {
          intVal = Integer.parseInt(valStr);
        }
        catch (Exception e) {
          // unparsable values stay -1
        }
      }
    }
    return intVal;
  }

  public static ResourcesDoc parse(@NonNull InputStream inputStream) throws IOException, XPathExpressionException {
    ResourcesDocParser parser = new ResourcesDocParser();

        Document doc = XmlDocumentReader.read(inputStream, true).getDocument();
    parser.document = doc;
    if (parser.document == null)
      throw new IOException("Failed to parse input stream into ServerInfoDoc");

    // normalize merges adjacent text nodes, so getTextValue, which reads only the first child,
    // sees the whole value rather than a fragment.
    parser.document.getDocumentElement().normalize();

    parser.parseResources();

    // The stream is closed here after parsing returns normally, so callers should not reuse it
    // afterwards.
    inputStream.close();

    return parser.resourcesDoc;
  }

  /**
   * Follows the chain of first children through element nodes until it reaches a non-element, then
   * returns that node's value; for <title><b>Mail</b></title> this gives Mail. An element with no
   * children gives null.
   */
  private String getTextValue(Node node) {
    String value = null;
    Node valueNode = node.getFirstChild();
    if (valueNode != null) {
      if (valueNode.getNodeType() == Node.ELEMENT_NODE) {
        value = getTextValue(valueNode);
      } else {
        value = valueNode.getNodeValue();
      }
    }
    return value;
  }

  private void parseResources() throws MalformedURLException {
    // getElementsByTagName matches the literal qualified name, so prefixed ns1:resource elements
    // are tried first and unprefixed resource elements are used only when there are none; the two
    // forms are never mixed.
    NodeList resources = document.getElementsByTagName("ns1:resource");
    if (resources == null || resources.getLength() == 0)
      resources = document.getElementsByTagName("resource");
    if (resources != null) {
      for (int i = 0; i < resources.getLength(); i++) {
        Node resourceNode = resources.item(i);
        Resource resource = parseResource(resourceNode);
        resourcesDoc.resources.add(resource);
      }
    }
  }

  /**
   * Only children literally named ns1:image are read. With several, the last one's size and depth
   * win; with none, the fields are left unchanged.
   */
  private void parseImage(Resource resource, Node node) {
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if ("ns1:image".equals(child.getNodeName())) {
        NamedNodeMap attribs = child.getAttributes();
        resource.imageSize = parseIntAttribute(attribs, "size");
        resource.imageDepth = parseIntAttribute(attribs, "depth");
      }
    }
  }

  /**
   * Uses only the first url child. Empty or missing text gives null, and text that is not a valid
   * URL throws MalformedURLException, which aborts the whole parse.
   */
  private URL parseUrl(Node node) throws MalformedURLException {
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      if ("url".equals(child.getNodeName())) {
        String urlVal = getTextValue(child);
        if (urlVal != null && urlVal.length() > 0)
          return new URL(urlVal);
        break;
      }
    }
    return null;
  }

  private void parseProperties(Resource resource, Node node) {
    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      String id = getPropertyId(child);
      // A child counts only if it has a propertyId attribute and some content; text nodes have no
      // attributes, so whitespace between properties is skipped. The stored value is null when no
      // value element is found.
      if (id != null && child.hasChildNodes()) {
        String value = getPropertyValue(child);
        resource.properties.put(id, value);
      }
    }
  }

  private String getPropertyId(Node property) {
    String value = null;
    NamedNodeMap attribs = property.getAttributes();
    if (attribs != null) {
      Node idAttribute = attribs.getNamedItem("propertyId");
      if (idAttribute != null)
        value = idAttribute.getNodeValue();
    }
    return value;
  }

  private String getPropertyValue(Node property) {
    String value = null;
    NodeList children = property.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      // Accepts a value element with or without the ns1 prefix and stops at the first one.
      if ("value".equals(child.getNodeName()) || "ns1:value".equals(child.getNodeName())) {
        value = getTextValue(child);
        break;
      }
    }
    return value;
  }

  private Resource parseResource(Node node) throws MalformedURLException {
    Resource resource = new Resource();

    NodeList children = node.getChildNodes();
    for (int i = 0; i < children.getLength(); i++) {
      Node child = children.item(i);
      String childName = child.getNodeName();
      // ns1: and ns2: have the same length, so cutting four characters strips either prefix;
      // ns2:title becomes title.
      if (childName.startsWith("ns1:") || childName.startsWith("ns2:")) {
        childName = childName.substring("ns1:".length());
      }
      switch (childName) {
      case "summary":
        resource.summary = getTextValue(child);
        break;
      case "enabled":
        resource.enabled = Boolean.parseBoolean(getTextValue(child));
        break;
      case "workflowenabled":
        resource.workflowEnabled = Boolean.parseBoolean(getTextValue(child));
        break;
      case "workflowwithoutclientinteraction":
        resource.workflowWithoutClientInteraction = Boolean.parseBoolean(getTextValue(child));
        break;
      case "images":
        parseImage(resource, child);
        break;
      case "properties":
        parseProperties(resource, child);
        break;
      case "imagehash":
        resource.imageHash = getTextValue(child);
        break;
      case "subscriptionstatus":
        resource.subStatus = getTextValue(child);
        break;
      case "accessonetimeticket":
        resource.accessOneTimeTicket = parseUrl(child);
        break;
      case "resourcetype":
        resource.resourceType = getTextValue(child);
        break;
      case "id":
        resource.id = getTextValue(child);
        break;
      case "image":
        resource.image = parseUrl(child);
        break;
      case "title":
        resource.title = getTextValue(child);
        break;
      case "path":
        resource.path = getTextValue(child);
        break;
      case "icon":
        resource.icon = parseUrl(child);
        break;
      case "contentlocation":
        resource.contentLocation = getTextValue(child);
        break;
      case "subscriptionactions":
        // parseUrl can return null, and that null is added to the list as it is.
        resource.subscriptionActions.add(parseUrl(child));
        break;
      case "clienttypes":
      case "keywords":
        // Ignore these...
        break;
      case "link":
        resource.link = parseUrl(child);
        break;
      // Any other name, including the #text nodes for whitespace between elements, is only logged.
      default:
        log.warning("Unhandled resource item = " + childName);
        break;
      }
    }
    return resource;
  }

}

/*
 * Provides endpoint parsers with a shared reader for the capability list of an endpoint element.
 */
package com.pelvaro.sdk.mamservices.implementation.services.endpoints;

import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public abstract class EndpointsParserBase {
  
  /**
   * Collects the text of every capability element at any depth under the endpoint's capabilities
   * child, in document order; when there are none, the list is empty.
   */
  public ArrayList<String> getCapabilities(XPath xpath, Node endpointNode) throws XPathExpressionException {
    String capabilitiesXPathExpr = "capabilities//capability";
    NodeList capabilities = (NodeList) xpath.evaluate(capabilitiesXPathExpr, endpointNode, XPathConstants.NODESET);
    ArrayList<String> caps = new ArrayList<String>();
    for (int i = 0; i < capabilities.getLength(); i++) {
      caps.add(capabilities.item(i).getTextContent());
    }
    return caps;
  }

}

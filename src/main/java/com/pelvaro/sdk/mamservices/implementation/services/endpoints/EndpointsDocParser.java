/*
 * Extracts a fixed set of service endpoints from an endpoints XML document into an EndpointsDoc
 * keyed by endpoint id. For each id in endpointIds it finds the endpoint element by its id
 * attribute, then reads its url child and, through the inherited getCapabilities, its capability
 * strings.
 */
package com.pelvaro.sdk.mamservices.implementation.services.endpoints;

import com.pelvaro.sdk.mamservices.api.EndpointsDoc;
import com.pelvaro.sdk.mamservices.implementation.services.XmlDocumentReader;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.util.ArrayList;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class EndpointsDocParser extends EndpointsParserBase {
  /**
   * Only these ids are read; endpoint elements with any other id are ignored. Endpoints are passed
   * to addEndpoint in this order.
   */
  protected static final String endpointIds[] = {
    "ListResources",
    "ListResourcesWithAutoProvision",
    "DeviceRegistrationServiceV1",
    "MdmServiceV1",
    "PolicyServiceV1",
    "STATicketServiceV1",
    "CertificateService",
    "ShareFileConnectorServiceV1",
    "ShareFileTokenServiceV1",
    "KeyManagementServiceV1",
    "WebUI",
    "WebUIAuthentication",
    "StocktakeService",
    "WebStocktakeService",
    "WebLaunchStore",
    "DeviceLogUploadService"
  };
  
  public static EndpointsDoc parse(InputStream inputStream)
      throws IOException, XPathExpressionException {
   return parse(XmlDocumentReader.read(inputStream).getDocument());
  }
  
  public static EndpointsDoc parse(Document doc) throws XPathExpressionException, IOException {
    EndpointsDocParser parser = new EndpointsDocParser();
    return parser.parseEndpoints(doc); 
  }

  public EndpointsDoc parseEndpoints(Document doc) throws XPathExpressionException, MalformedURLException {
    EndpointsDoc endpoints = new EndpointsDoc();
    for (String endpointId : endpointIds) {
      // The // prefix searches the whole document, and a NODE evaluation returns the first match
      // in document order, so a duplicated id uses only its first element. For PolicyServiceV1 the
      // expression becomes //endpoint[@id='PolicyServiceV1'].
      String endpointXPathExpr = "//endpoint[@id='" + endpointId + "']";
      XPathFactory factory = XPathFactory.newInstance();
      XPath xpath = factory.newXPath();
      Node endpointNode = (Node) xpath.evaluate(endpointXPathExpr, doc, XPathConstants.NODE);
      // Ids with no matching element are skipped, so the result can hold fewer entries than
      // endpointIds.
      if (endpointNode != null) {
        String urlXPathExpr = "url";
        // The url path is relative to the endpoint element; a missing url child gives an empty
        // string.
        String url = (String) xpath.evaluate(urlXPathExpr, endpointNode, XPathConstants.STRING);
        ArrayList<String> caps = getCapabilities(xpath, endpointNode);
        EndpointsDoc.Endpoint endpoint = new EndpointsDoc.Endpoint(url, caps);
        endpoints.addEndpoint(endpointId, endpoint);
      }
    }
    return endpoints;
  }


}

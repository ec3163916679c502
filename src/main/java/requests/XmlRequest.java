package requests;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;

/**
 * A request whose body is an XML document (AuthHttpUtils.toXmlEntity sends it as UTF-8).
 */
public interface XmlRequest {
    Document getDocument() throws ParserConfigurationException;
}

package com.rsa.ctkip.client;

import com.rsa.securidlib.xml.XmlReader;

/**
 * XML reader used by the CT-KIP client to look up fields of server
 * messages.
 */
public interface XmlParser extends XmlReader {
}

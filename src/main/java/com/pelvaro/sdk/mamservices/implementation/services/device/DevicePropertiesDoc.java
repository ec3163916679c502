/*
 * Pulls the device name out of the registration reply; a null document, or a missing or blank
 * name, leaves it null.
 */
package com.pelvaro.sdk.mamservices.implementation.services.device;

import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;

/**
 * The device-properties document that device registration answers with; it names the device.
 */
public class DevicePropertiesDoc {
    private String deviceName;

    public static DevicePropertiesDoc parse(Document document) throws XPathExpressionException {
        DevicePropertiesDoc doc = new DevicePropertiesDoc();
        if (document != null) {
            // XPath string evaluation gives the text of the first deviceName element anywhere in
            // the document, or an empty string when there is none.
            String name = XPathFactory.newInstance().newXPath().evaluate("//deviceName", document).trim();
            doc.deviceName = name.isEmpty() ? null : name;
        }
        return doc;
    }

    public String getDeviceName() {
        return deviceName;
    }
}

/*
 * Reads one Service element into an AnnotatedService, using the pull parser it shares with the
 * caller. The constructor requires the parser to be on the Service start tag. parseService then
 * reads the type attribute and walks the children: Address gives the discovery URL, Name and SRID
 * give the name and id, Beacons is split into internal and external beacons, and each Gateway
 * becomes a Gateway object. parseService stops on the Service end tag, and since parseContent
 * throws, parseService is the only working entry point.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import com.pelvaro.client.Receiver.repository.stores.Beacon;
import com.pelvaro.client.Receiver.repository.stores.Gateway;
import com.pelvaro.client.Receiver.repository.stores.documents.AnnotatedService;
import com.pelvaro.client.Receiver.util.UrlUtils;

import java.io.IOException;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

class ServiceRecordParser extends BaseXmlParser {

    /**
     * Construction fails unless the parser is on a Service start tag, so the object has to be
     * created at that point in the stream.
     */
    ServiceRecordParser(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        super(parser);
        parser.require(XmlPullParser.START_TAG, namespace, "Service");
    }

    /**
     * Internal and External blocks are handled separately, so each beacon gets the matching
     * BeaconType.
     */
    private void parseBeacons(AnnotatedService service)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "Beacons");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();
            if (name.equalsIgnoreCase("Internal")) {
                parseInternalBeacons(service);
            } else if (name.equalsIgnoreCase("External")) {
                parseExternalBeacons(service);
            } else {
                skipElement();
            }
        }
    }

    /**
     * Each Beacon text becomes an EXTERNAL beacon through UrlUtils.toUrl, added in document order.
     */
    private void parseExternalBeacons(AnnotatedService service)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "External");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equalsIgnoreCase("Beacon")) {
                String uriValue = parser.nextText();
                Beacon b = new Beacon(UrlUtils.toUrl(uriValue), Beacon.BeaconType.EXTERNAL);
                service.addBeacon(b);
            } else {
                skipElement();
            }
        }
    }

    /**
     * Gateway attributes are read first, while the parser is still on the start tag. The Location
     * child supplies the URL, and a later Location replaces an earlier one.
     */
    private void parseGateway(AnnotatedService service)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "Gateway");
        String name = parser.getAttributeValue(namespace, "Name");
        String editionStr = parser.getAttributeValue(namespace, "Edition");
        String rewriteMode = parser.getAttributeValue(namespace, "RewriteMode");
        String authType = parser.getAttributeValue(namespace, "Auth");
        String enabled = parser.getAttributeValue(namespace, "Default");
        URL url = null;

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equalsIgnoreCase("Location")) {
                String uriValue = parser.nextText();
                url = UrlUtils.toUrl(uriValue);
            } else {
                skipElement();
            }
        }
        // A gateway without a Location child fails the whole parse rather than being added with no
        // URL.
        if (url == null) {
            throw new XmlPullParserException("Cannot determine URL for Gateway");
        }
        Gateway gw = new Gateway(url, authType);
        // The Name attribute goes to setAuthUrl and the Default attribute to setEnabled as raw
        // strings; absent attributes arrive as null.
        gw.setAuthUrl(name);
        gw.setRewriteMode(rewriteMode);
        gw.setEditionType(editionStr);
        gw.setEnabled(enabled);
        service.addGateway(gw);
    }

    private void parseGateways(AnnotatedService service)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "Gateways");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equalsIgnoreCase("Gateway")) {
                parseGateway(service);
            } else {
                skipElement();
            }
        }
    }

    /**
     * Same as the external case, but tags each beacon INTERNAL.
     */
    private void parseInternalBeacons(AnnotatedService service) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "Internal");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equalsIgnoreCase("Beacon")) {
                String uriValue = parser.nextText();
                Beacon b = new Beacon(UrlUtils.toUrl(uriValue), Beacon.BeaconType.INTERNAL);
                service.addBeacon(b);
            } else {
                skipElement();
            }
        }
    }

    @Override
    protected void parseContent() throws IOException, XmlPullParserException {
        // This parser only works through parseService, which the caller invokes after
        // construction.
        throw new XmlPullParserException("Not implemented call explict parser call");
    }

    public AnnotatedService parseService() throws IOException, XmlPullParserException {
        AnnotatedService service = new AnnotatedService();
        // type is read before the loop advances, since attributes are only available on the start
        // tag.
        String serviceType = parser.getAttributeValue(namespace, "type");

        service.setType(serviceType);
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();

            // Unlike the equalsIgnoreCase checks elsewhere, this switch is case-sensitive, so an
            // element named address goes to skipElement.
            switch (name) {
                case "Address":
                    String uriValue = parser.nextText();
                    if (uriValue != null) {
                        service.setDiscoveryUrl(UrlUtils.toUrl(uriValue));
                    }
                    break;
                case "Beacons":
                    parseBeacons(service);
                    break;
                case "Gateways":
                    parseGateways(service);
                    break;
                // A later Name or SRID overwrites an earlier one.
                case "Name":
                    service.setName(parser.nextText());
                    break;
                case "SRID":
                    service.setId(parser.nextText());
                    break;
                default:
                    skipElement();
                    break;
            }
        }
        return service;
    }
}

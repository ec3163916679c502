/*
 * Turns an XML pull stream whose root is "resources" into an SFResourceDocument, building one
 * SfResource per "resource" child. parseContent opens the document and hands each resource element
 * to parseResource, which dispatches on the lowercased child name to small readers for booleans,
 * URLs, string lists, images, file types, properties, subscription data, SSO data and metadata.
 * All the readers share one parser cursor: each starts on its own start tag and must finish on its
 * matching end tag, so the caller's loop resumes at the next sibling. The built document is kept
 * in a field and returned by generate once parseContent has run.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import com.pelvaro.client.Receiver.repository.stores.Resource;
import com.pelvaro.client.Receiver.repository.stores.SfResource;
import com.pelvaro.client.Receiver.repository.stores.documents.CLMetadata;
import com.pelvaro.client.Receiver.repository.stores.documents.SFResourceDocument;
import com.pelvaro.client.Receiver.util.UrlUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ResourceDocumentParser extends BaseXmlParser implements DocumentParser<SFResourceDocument> {
    /**
     * Null until parseContent runs; each run replaces it with a fresh document, so generate
     * returns only the most recent parse.
     */
    private SFResourceDocument resourceDocument;

    public ResourceDocumentParser(XmlPullParser parser) {
        super(parser);
    }

    /**
     * Guards against setting a field before the resource exists, which happens when a recognised
     * child element comes before "id"; that case then surfaces as a parse error rather than a
     * NullPointerException.
     */
    private void requireResource(Resource resource) throws XmlPullParserException {
        if (resource == null) {
            throw new XmlPullParserException("Resource is null");
        }
    }

    /**
     * Makes a second "id" inside one resource a parse error instead of starting a new object and
     * dropping what was read so far.
     */
    private void requireNoResource(Resource resource) throws XmlPullParserException {
        if (resource != null) {
            throw new XmlPullParserException("Resource is not null");
        }
    }

    /**
     * Fills the plugin fields from the children: the "url" text becomes the plugin URL, the "type"
     * and "name" attributes of "target" become plugin type and group, and the "ssodata" text
     * becomes the plugin id. Other children are skipped.
     */
    private void parseAccessSsoData(SfResource resource) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "accessssodata");
        // Stops at the first END_TAG, which is this element's own only because each branch below
        // leaves the cursor on its child's end tag.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equalsIgnoreCase("url")) {
                String uriStr = readText(resource);
                if (uriStr != null) {
                    URL url = UrlUtils.toUrl(uriStr);
                    resource.setPluginUrl(url);
                }

            } else if (parser.getName().equalsIgnoreCase("target")) {
                String pluginType = parser.getAttributeValue(namespace, "type");
                String pluginGroup = parser.getAttributeValue(namespace, "name");
                resource.setPluginType(pluginType);
                resource.setPluginGroup(pluginGroup);
                // Treats "target" as an empty element: nextTag moves onto its END_TAG, so the
                // loop's next() reaches the following sibling.
                parser.nextTag();
            } else if (parser.getName().equalsIgnoreCase("ssodata")) {
                String pluginId = readText(resource);
                resource.setPluginId(pluginId);
            } else {
                skipElement();
            }
        }
    }

    /**
     * Only text equal to "true", ignoring case, yields true. "TRUE" gives true, while "1", "yes"
     * or an empty element give false.
     */
    private boolean parseBooleanElement(String elementName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, elementName);
        String boolText = parser.nextText();
        if (boolText.equalsIgnoreCase(Boolean.TRUE.toString())) {
            return true;
        }
        return false;
    }

    /**
     * Returns a CLMetadata only when all five children were seen. If any is missing, for example
     * "leaseversion", the result is null and the caller sets nothing. A repeated child keeps its
     * last value.
     */
    private CLMetadata parseClMetadata(String elementName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, elementName);
        String resourceKey = null;
        String launchPreference = null;
        String leaseType = null;
        String leaseVersion = null;
        Boolean leasSupported = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equalsIgnoreCase("resourcekey")) {
                resourceKey = parser.nextText();
            } else if (parser.getName().equalsIgnoreCase("leasesupported")) {
                // Boolean.parseBoolean turns anything but "true" (in any case) into false, so a
                // present but malformed value still counts as supplied.
                leasSupported = Boolean.parseBoolean(parser.nextText());
            } else if (parser.getName().equalsIgnoreCase("leasetype")){
                leaseType = parser.nextText();
            } else if (parser.getName().equalsIgnoreCase("launchpreference")){
                launchPreference = parser.nextText();
            } else if (parser.getName().equalsIgnoreCase("leaseversion")){
                leaseVersion = parser.nextText();
            } else {
                skipElement();
            }
        }
        if (resourceKey != null && leasSupported != null && leaseType != null
                && launchPreference != null && leaseVersion != null) {
            return new CLMetadata(launchPreference, leasSupported, leaseType, leaseVersion, resourceKey);
        }
        return null;
    }

    /**
     * Adds the "size" attribute of each "image" child to the resource in document order; a missing
     * attribute is passed on as null.
     */
    private void parseImages(Resource resource) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "images");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equalsIgnoreCase("image")) {
                String size = parser.getAttributeValue(namespace, "size");
                resource.addSize(size);
                // Same empty-element handling as "target": nextTag lands on the image's end tag.
                parser.nextTag();
            } else {
                skipElement();
            }
        }
    }

    /**
     * Appends into the caller's list rather than returning a new one, so the mime types from every
     * filetype block collect in a single list.
     */
    private void parseMimeTypes(List<String> list) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "mimetypes");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equalsIgnoreCase("mimetype")) {
                String value = parser.nextText();
                if (value != null) {
                    list.add(value);
                }
            } else {
                skipElement();
            }
        }
    }

    private void parseFileType(List<String> list) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "filetype");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equalsIgnoreCase("mimetypes")) {
                parseMimeTypes(list);
            } else {
                skipElement();
            }
        }
    }

    /**
     * Flattens playsfiletypes/filetype/mimetypes/mimetype into one list. For two filetype blocks
     * holding "a/b" and "c/d", the result is [a/b, c/d].
     */
    private List<String> parsePlaysFileTypes(Resource resource) throws IOException, XmlPullParserException {
        List<String> list;
        parser.require(XmlPullParser.START_TAG, namespace, "playsfiletypes");
        list = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equalsIgnoreCase("filetype")) {
                parseFileType(list);
            } else {
                skipElement();
            }
        }
        return list;
    }

    /**
     * nextText returns the element's text and leaves the cursor on its END_TAG, which is what the
     * enclosing loops rely on.
     */
    private String readText(Resource resource) throws IOException, XmlPullParserException {
        requireResource(resource);
        return parser.nextText();
    }

    /**
     * Maps each property's propertyId to its list of values. A property without an id is skipped
     * whole, content included.
     */
    private void parseProperties(SfResource resource) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "properties");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equalsIgnoreCase("property")) {
                String id = parser.getAttributeValue(namespace, "propertyId");
                if (id == null) {
                    skipElement();
                    continue;
                }
                // parseStringList consumes the whole property element and collects its values in
                // order. A repeated propertyId calls putHeaderValues again with the newer list.
                resource.putHeaderValues(id, parseStringList("property", "value", resource));
            } else {
                skipElement();
            }
        }
    }

    /**
     * The "id" child must come before every other recognised child, because each non-id case
     * demands an existing resource; unknown children are skipped wherever they appear. For
     * <resource><title>A</title><id>1</id></resource>, the title case throws. A resource with no
     * id at all fails at the final check.
     */
    private Resource parseResource() throws IOException, XmlPullParserException {
        SfResource resource = null;
        parser.require(XmlPullParser.START_TAG, namespace, "resource");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            String name = parser.getName();

            switch(name.toLowerCase()) {
                case "id": {
                    requireNoResource(resource);
                    String id = parser.nextText();
                    resource = new SfResource(id);
                    break;
                }
                case "title": {
                    requireResource(resource);
                    String title = readText(resource);
                    if (title != null) {
                        resource.setTitle(title);
                    }
                    break;
                }
                case "mandatory": {
                    requireResource(resource);
                    resource.setMamRequired(parseBooleanElement("mandatory"));
                    break;
                }
                case "enabled": {
                    requireResource(resource);
                    resource.setFavourite(parseBooleanElement("enabled"));
                    break;
                }
                case "summary": {
                    requireResource(resource);
                    String summary = readText(resource);
                    // An empty summary is ignored so it cannot blank out the description; "path"
                    // below follows the same rule.
                    if (summary != null && !summary.isEmpty()) {
                        resource.setDescription(summary);
                    }
                    break;
                }
                case "image": {
                    requireResource(resource);
                    URL url = parseUrl("image");
                    if (url != null) {
                        resource.setAppUrl(url);
                    }
                    break;
                }
                case "images": {
                    requireResource(resource);
                    parseImages(resource);
                    break;
                }
                case "playsfiletypes": {
                    requireResource(resource);
                    List<String> types = parsePlaysFileTypes(resource);
                    // Tags are added only when at least one mime type was found.
                    if (!types.isEmpty()) {
                        resource.addTags(types);
                    }
                    break;
                }
                case "keywords": {
                    requireResource(resource);
                    resource.addFlags(parseStringList("keywords", "keyword", resource));
                    break;
                }
                case "clienttypes": {
                    requireResource(resource);
                    resource.addClientTypes(parseStringList("clienttypes", "clienttype", resource));
                    break;
                }
                case "link": {
                    requireResource(resource);
                    URL url = parseUrl("link");
                    if (url != null) {
                        resource.setIconUrl(url);
                    }
                    break;
                }
                case "resourcetype": {
                    requireResource(resource);
                    String type = readText(resource);
                    if (type != null) {
                        resource.setResourceType(type);
                    }
                    break;
                }
                case "contentlocation": {
                    requireResource(resource);
                    String location = readText(resource);
                    if (location != null) {
                        resource.setUrl(location);
                    }
                    break;
                }
                case "subscriptionactions": {
                    requireResource(resource);
                    // Both "subscriptionactions" and "subscriptionquestionurl" write the
                    // subscription URL, so whichever appears later in the resource wins.
                    URL url = parseUrl("subscriptionactions");
                    if (url != null) {
                        resource.setSubscriptionUrl(url);
                    }
                    break;
                }
                case "subscriptionquestionurl": {
                    requireResource(resource);
                    URL url = parseUrl("subscriptionquestionurl");
                    if (url != null) {
                        resource.setSubscriptionUrl(url);
                    }
                    break;
                }
                case "subscriptionid": {
                    requireResource(resource);
                    String id = readText(resource);
                    if (id != null) {
                        resource.setSubscriptionKey(id);
                    }
                    break;
                }
                // Either element name fills the subscription secret; when both are present, the
                // later one wins.
                case "subscriptionreasontext":
                case "subscriptionresponsereason": {
                    requireResource(resource);
                    String subscription = readText(resource);
                    if (subscription != null) {
                        resource.setSubscriptionSecret(subscription);
                    }
                    break;
                }
                case "subscriptionstatus": {
                    requireResource(resource);
                    String id = readText(resource);
                    if (id != null) {
                        resource.setSubscriptionToken(id);
                    }
                    break;
                }
                case "subscriptiondata": {
                    requireResource(resource);
                    parseSubscriptionData(resource);
                    break;
                }
                case "featured": {
                    requireResource(resource);
                    resource.setAutoRefresh(parseBooleanElement("featured"));
                    break;
                }
                case "recordlaunch": {
                    requireResource(resource);
                    URL url = parseUrl("recordlaunch");
                    if (url != null) {
                        resource.setFallbackUrl(url);
                    }
                    break;
                }
                case "launchica": {
                    requireResource(resource);
                    URL url = parseUrl("launchica");
                    if (url != null) {
                        resource.setLaunchUrl(url);
                    }
                    break;
                }
                case "accessonetimeticket": {
                    requireResource(resource);
                    URL url = parseUrl("accessonetimeticket");
                    if (url != null) {
                        resource.setSessionUrl(url);
                    }
                    break;
                }
                case "accessssodata": {
                    requireResource(resource);
                    parseAccessSsoData(resource);
                    break;
                }
                case "clmetadata": {
                    requireResource(resource);
                    CLMetadata metadata = parseClMetadata("clmetadata");
                    if (metadata != null) {
                        // The same metadata object is stored as both primary and secondary
                        // document, so a change made through one is seen through the other.
                        resource.setPrimaryDocument(metadata);
                        resource.setSecondaryDocument(metadata);
                    }
                    break;
                }
                case "machinepoweroff": {
                    requireResource(resource);
                    URL url = parseUrl("machinepoweroff");
                    if (url != null) {
                        resource.setPreviewUrl(url);
                    }
                    break;
                }
                case "properties": {
                    requireResource(resource);
                    parseProperties(resource);
                    break;
                }
                case "path": {
                    requireResource(resource);
                    String path = readText(resource);
                    if (path != null && !path.isEmpty()) {
                        resource.setSearchTag(path);
                    }
                    break;
                }
                default: {
                    skipElement();
                    break;
                }
            }
        }
        // Catches a resource element that closed without ever containing "id".
        requireResource(resource);
        return resource;
    }

    /**
     * Collects the text of each entryElementName child in document order and skips other children.
     * It reads through readText, so a null resource makes the first entry throw.
     */
    private List<String> parseStringList(String elementName, String entryElementName, Resource resource)
            throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, elementName);
        List<String> list = new ArrayList<>();
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equalsIgnoreCase(entryElementName)) {
                String value = readText(resource);
                if (value != null) {
                    list.add(value);
                }
            } else {
                skipElement();
            }
        }
        return list;
    }

    private void parseSubscriptionData(SfResource resource) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, "subscriptiondata");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equalsIgnoreCase("property")) {
                // Entries are keyed by the "key" attribute; a property without it is skipped along
                // with its values.
                String id = parser.getAttributeValue(namespace, "key");
                if (id == null) {
                    skipElement();
                    continue;
                }
                List<String> list = parseStringList("property", "value", resource);
                resource.addSubscription(id, list);
            } else {
                skipElement();
            }
        }
    }

    /**
     * Returns the URL from the last "url" child, or null when there is none, in which case the
     * caller leaves its field unchanged.
     */
    private URL parseUrl(String elementName) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, namespace, elementName);
        URL url = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equalsIgnoreCase("url")) {
                String uriStr = parser.nextText();
                if (uriStr != null) {
                    url = UrlUtils.toUrl(uriStr);
                }
            } else {
                skipElement();
            }
        }
        return url;
    }

    @Override
    protected void parseContent() throws IOException, XmlPullParserException {
        // The root must be "resources", and its optional "enumeration" attribute is copied to the
        // document.
        parser.require(XmlPullParser.START_TAG, namespace, "resources");
        resourceDocument = new SFResourceDocument();
        String enumeration = parser.getAttributeValue(namespace, "enumeration");
        if (enumeration != null) {
            resourceDocument.setEnumerationType(enumeration);
        }
        // Runs until END_DOCUMENT rather than the root's end tag. Every "resource" element reached
        // at this level is read, and anything else is skipped whole.
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;
            if (parser.getName().equalsIgnoreCase("resource")) {
                resourceDocument.addResource(parseResource());
            } else {
                skipElement();
            }
        }
    }

    @Override
    public SFResourceDocument generate() {
        return resourceDocument;
    }
}

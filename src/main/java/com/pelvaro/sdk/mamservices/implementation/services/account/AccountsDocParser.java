/*
 * Turns the accounts response into an AccountsDoc by walking the DOM by hand. parse reads the
 * stream through XmlDocumentReader, then goes account by account, through each details block and
 * each annotated service, and builds the model bottom-up. parseService and parseMetadata fill the
 * service and metadata records. Every lookup goes through children, first and text, which look
 * only at direct child elements whose node name matches exactly. Missing child elements come out
 * as null fields rather than errors; only a stream that fails to parse raises IOException.
 */
package com.pelvaro.sdk.mamservices.implementation.services.account;

import com.pelvaro.sdk.mamservices.api.AccountsDoc;
import com.pelvaro.sdk.mamservices.api.DiscoveryDoc;
import com.pelvaro.sdk.mamservices.implementation.services.XmlDocumentReader;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Parses the roaming accounts document:
 * accounts/account{id,name,description,published,contentHash,details{updaterType,metadata,
 * annotatedServices/annotatedService{Service[@type]{Address,Name,SRID},metadata}}}, where metadata
 * holds plugins/plugin, trustSettings/trustSetting[@name,@value] and properties/property[@name,@value].
 */
public class AccountsDocParser {

    public static AccountsDoc parse(InputStream inputStream) throws IOException {
        Document document = XmlDocumentReader.read(inputStream).getDocument();
        if (document == null) {
            throw new IOException("Failed to parse input stream into AccountsDoc");
        }
        AccountsDoc doc = new AccountsDoc();
        List<AccountsDoc.Account> accounts = new ArrayList<>();
        // Accounts are the root element's direct account children; nested or differently named
        // elements are ignored, and an empty root gives an empty list rather than null.
        for (Element account : children(document.getDocumentElement(), "account")) {
            List<AccountsDoc.AccountDetails> details = new ArrayList<>();
            for (Element detail : children(account, "details")) {
                List<AccountsDoc.ServiceInfo> services = new ArrayList<>();
                for (Element list : children(detail, "annotatedServices")) {
                    for (Element annotated : children(list, "annotatedService")) {
                        services.add(parseService(annotated));
                    }
                }
                // Several details blocks per account are kept in document order, and services from
                // every annotatedServices list inside one block are merged into one list.
                details.add(new AccountsDoc.AccountDetails(text(detail, "updaterType"), services, parseMetadata(first(detail, "metadata"))));
            }
            // published is true only for the text true in any letter case; a missing published
            // element makes text return null, which gives false.
            accounts.add(new AccountsDoc.Account(text(account, "id"), text(account, "name"), text(account, "description"),
                    "true".equalsIgnoreCase(text(account, "published")), text(account, "contentHash"), details));
        }
        doc.setAccounts(accounts);
        // The stream is closed here, once every account has been built.
        inputStream.close();
        return doc;
    }

    /**
     * An annotatedService without a Service child still yields a ServiceInfo, of type STORE with a
     * null record. A type attribute other than vpn or merchandisingServer also stays STORE,
     * including a missing one, since DOM getAttribute then returns an empty string.
     */
    private static AccountsDoc.ServiceInfo parseService(Element annotated) throws IOException {
        Element service = first(annotated, "Service");
        AccountsDoc.ServiceInfo.ServiceType type = AccountsDoc.ServiceInfo.ServiceType.STORE;
        DiscoveryDoc.StoreInfo record = null;
        if (service != null) {
            String typeName = service.getAttribute("type");
            if ("vpn".equalsIgnoreCase(typeName)) {
                type = AccountsDoc.ServiceInfo.ServiceType.VPN;
            } else if ("merchandisingServer".equalsIgnoreCase(typeName)) {
                type = AccountsDoc.ServiceInfo.ServiceType.MERCHANDISING_SERVER;
            }
            // The StoreInfo gets SRID, Name and Address in that order, each trimmed or null, plus
            // two fresh empty lists.
            record = new DiscoveryDoc.StoreInfo(text(service, "SRID"), text(service, "Name"), text(service, "Address"),
                    new ArrayList<>(), new ArrayList<>());
        }
        return new AccountsDoc.ServiceInfo(type, record, parseMetadata(first(annotated, "metadata")));
    }

    /**
     * An absent metadata element gives null, so callers see null metadata rather than empty lists;
     * a present but empty one gives three empty lists.
     */
    private static AccountsDoc.ServiceMetadata parseMetadata(Element metadata) {
        if (metadata == null) {
            return null;
        }
        List<String> plugins = new ArrayList<>();
        for (Element list : children(metadata, "plugins")) {
            for (Element plugin : children(list, "plugin")) {
                // Each plugin entry is its trimmed text content, which also includes text from any
                // nested elements.
                plugins.add(plugin.getTextContent().trim());
            }
        }
        List<AccountsDoc.TrustSetting> trust = new ArrayList<>();
        for (Element list : children(metadata, "trustSettings")) {
            for (Element setting : children(list, "trustSetting")) {
                // A missing or unrecognised value attribute leaves ASK. The match is
                // case-insensitive, so the attribute may use any letter case of a constant's name.
                AccountsDoc.TrustSetting.TrustSettingValueType value = AccountsDoc.TrustSetting.TrustSettingValueType.ASK;
                for (AccountsDoc.TrustSetting.TrustSettingValueType t : AccountsDoc.TrustSetting.TrustSettingValueType.values()) {
                    if (t.name().equalsIgnoreCase(setting.getAttribute("value"))) {
                        value = t;
                    }
                }
                trust.add(new AccountsDoc.TrustSetting(setting.getAttribute("name"), value));
            }
        }
        List<AccountsDoc.AccountRecordProperty> properties = new ArrayList<>();
        for (Element list : children(metadata, "properties")) {
            for (Element property : children(list, "property")) {
                // Missing name or value attributes come through as empty strings, not null.
                properties.add(new AccountsDoc.AccountRecordProperty(property.getAttribute("name"), property.getAttribute("value")));
            }
        }
        return new AccountsDoc.ServiceMetadata(plugins, trust, properties);
    }

    private static List<Element> children(Element parent, String name) {
        List<Element> list = new ArrayList<>();
        NodeList nodes = parent.getChildNodes();
        for (int i = 0; i < nodes.getLength(); i++) {
            Node node = nodes.item(i);
            // The default read is not namespace aware, so getNodeName is the name as written,
            // prefix included, and the comparison is case-sensitive.
            if (node instanceof Element && name.equals(node.getNodeName())) {
                list.add((Element) node);
            }
        }
        return list;
    }

    private static Element first(Element parent, String name) {
        List<Element> list = children(parent, name);
        return list.isEmpty() ? null : list.get(0);
    }

    private static String text(Element parent, String name) {
        Element e = first(parent, name);
        // getTextContent joins all descendant text before trim strips surrounding whitespace; an
        // absent element gives null, an empty one the empty string.
        return e == null ? null : e.getTextContent().trim();
    }
}

package com.pelvaro.auth.impl;

import com.pelvaro.auth.AMUrl;
import com.pelvaro.auth.exceptions.AuthManException;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.Header;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import requests.XmlRequest;

/**
 * The messages of the token protocol: the CitrixAuth challenge of a 401 response, the request
 * token document sent to a token or auth service, and the token, choices and destroy responses.
 */
public class AuthProtocol {

    private AuthProtocol() {
    }

    /** The CitrixAuth challenge: realm, token template, reason, token service location and service root hint. */
    public static class AuthChallenge implements Serializable {
        private static final String SCHEME = "CitrixAuth";
        private String realm;
        private String reqTokenTemplate;
        private String reason;
        private AMUrl url;
        private AMUrl serviceRootHint;
        private final AMUrl requestUrl;

        AuthChallenge(Map<String, String> attributes, AMUrl requestUrl) throws AuthManException {
            this.requestUrl = requestUrl;
            this.realm = attributes.get("realm");
            this.reqTokenTemplate = attributes.get("reqtokentemplate");
            this.reason = attributes.get("reason");
            String locations = attributes.get("locations");
            if (realm == null || locations == null || locations.isEmpty()) {
                throw AuthManException.protocolError("CitrixAuth challenge without realm or locations");
            }
            this.url = resolve(locations);
            String hint = attributes.get("serviceroot-hint");
            this.serviceRootHint = (hint == null || hint.isEmpty()) ? null : resolve(hint);
        }

        private AMUrl resolve(String location) throws AuthManException {
            return new AMUrl(requestUrl == null ? java.net.URI.create(location) : requestUrl.getUri().resolve(location));
        }

        /**
         * Reads the first WWW-Authenticate header of the CitrixAuth scheme; null when there is none.
         */
        public static AuthChallenge parse(Header[] headers, AMUrl requestUrl) throws AuthManException {
            if (headers == null) {
                return null;
            }
            for (Header header : headers) {
                String value = header.getValue();
                if ("WWW-Authenticate".equalsIgnoreCase(header.getName()) && value != null
                        && value.trim().startsWith(SCHEME)) {
                    String list = value.trim().substring(SCHEME.length()).trim();
                    return new AuthChallenge(AuthUtils.parseAttributeList(list), requestUrl);
                }
            }
            return null;
        }

        public String getRealm() {
            return realm;
        }

        public void setRealm(String realm) {
            this.realm = realm;
        }

        public String getReqTokenTemplate() {
            return reqTokenTemplate;
        }

        public String getReason() {
            return reason;
        }

        public AMUrl getUrl() {
            return url;
        }

        public AMUrl getTokenServiceUrl() {
            return url;
        }

        public AMUrl getAuthServiceUrl() {
            return url;
        }

        public void setTokenServiceUrl(String tokenServiceUrl) throws AuthManException {
            this.url = new AMUrl(tokenServiceUrl);
        }

        public AMUrl getServiceRootHint() {
            return serviceRootHint;
        }

        public AMUrl getRequestUrl() {
            return requestUrl;
        }

        /** The protection scope: the realm together with the token template the service asks for. */
        public String getProtScopeKey() {
            return realm + "|" + (reqTokenTemplate == null ? "" : reqTokenTemplate);
        }

        @Override
        public String toString() {
            return AuthUtils.format("realm=%s reqtokentemplate=%s reason=%s locations=%s serviceroot-hint=%s",
                    realm, reqTokenTemplate, reason, url, serviceRootHint);
        }
    }

    /** The request token document: which service and template a token is wanted for, and for how long. */
    public static class AuthParams implements XmlRequest {
        private static final String NS = "http://citrix.com/delivery-services/1-0/auth/requesttoken";
        private final AuthChallenge challenge;
        private final String lifetime;

        public AuthParams(AuthChallenge challenge, String lifetime) {
            this.challenge = challenge;
            this.lifetime = lifetime;
        }

        @Override
        public Document getDocument() throws ParserConfigurationException {
            Document doc = newDocument();
            Element root = doc.createElementNS(NS, "RequestToken");
            doc.appendChild(root);
            append(doc, root, NS, "ForService", challenge.getRealm());
            if (challenge.getRequestUrl() != null) {
                append(doc, root, NS, "ForServiceUrl", challenge.getRequestUrl().toString());
            }
            append(doc, root, NS, "ReqTokenTemplate", challenge.getReqTokenTemplate());
            if (lifetime != null) {
                append(doc, root, NS, "RequestedLifetime", lifetime);
            }
            return doc;
        }
    }

    /** The destroy token document for a token value. */
    public static class DestroyTokenRequest implements XmlRequest {
        private static final String NS = "http://citrix.com/delivery-services/1-0/auth/destroytoken";
        private final String token;

        public DestroyTokenRequest(String token) {
            this.token = token;
        }

        @Override
        public Document getDocument() throws ParserConfigurationException {
            Document doc = newDocument();
            Element root = doc.createElementNS(NS, "DestroyToken");
            doc.appendChild(root);
            append(doc, root, NS, "Token", token);
            return doc;
        }
    }

    /** A token response: the token and its issue, expiry, life span and web logoff url. */
    public static class TokenResult {
        public String token;
        public String issueDate;
        public String expiryDate;
        public String lifeSpan;
        public String webLogOffUrl;

        public static TokenResult fromDocument(Document doc) throws AuthManException {
            TokenResult result = new TokenResult();
            result.token = text(doc, "Token");
            if (result.token == null || result.token.isEmpty()) {
                throw AuthManException.protocolError("The token response holds no token");
            }
            result.issueDate = text(doc, "IssueTime");
            result.expiryDate = text(doc, "Expiry");
            result.lifeSpan = text(doc, "Lifetime");
            result.webLogOffUrl = text(doc, "LogoffURL");
            return result;
        }
    }

    /** One way of logging on offered in a choices response. */
    public static class LogonChoice {
        public String id;
        public String name;
        public String authType;
        public String url;
    }

    /** The choices response: the logon protocols a token service offers. */
    public static class ChoiceList {
        public final List<LogonChoice> items = new ArrayList<>();

        public static ChoiceList parse(Document doc) throws AuthManException {
            ChoiceList list = new ChoiceList();
            NodeList choices = nodes(doc, "Choice");
            for (int i = 0; i < choices.getLength(); i++) {
                Element choice = (Element) choices.item(i);
                LogonChoice request = new LogonChoice();
                request.id = text(choice, "Id");
                request.name = text(choice, "Name");
                request.authType = text(choice, "Protocol");
                request.url = text(choice, "Location");
                if (request.authType == null || request.url == null) {
                    throw AuthManException.protocolError("A choice without protocol or location");
                }
                list.items.add(request);
            }
            return list;
        }
    }

    /** The destroy token response. */
    public static class DestroyResult {
        public String status;

        public static DestroyResult parse(Document doc) {
            DestroyResult result = new DestroyResult();
            result.status = text(doc, "Status");
            return result;
        }
    }

    private static Document newDocument() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder().newDocument();
    }

    private static void append(Document doc, Element parent, String ns, String name, String value) {
        Element element = doc.createElementNS(ns, name);
        element.setTextContent(value == null ? "" : value);
        parent.appendChild(element);
    }

    private static NodeList nodes(Node node, String localName) {
        NodeList list = node instanceof Document
                ? ((Document) node).getElementsByTagNameNS("*", localName)
                : ((Element) node).getElementsByTagNameNS("*", localName);
        if (list.getLength() == 0) {
            list = node instanceof Document
                    ? ((Document) node).getElementsByTagName(localName)
                    : ((Element) node).getElementsByTagName(localName);
        }
        return list;
    }

    private static String text(Node node, String localName) {
        NodeList list = nodes(node, localName);
        return list.getLength() == 0 ? null : list.item(0).getTextContent().trim();
    }
}

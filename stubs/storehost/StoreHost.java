/*
 * STAND-IN: a plain stand-in for a store server (the store, its authentication service and its
 * PNAgent site), run on this machine's loopback so that the app's store jobs can be tried. It is not
 * the vendor's server: it serves only the documents the app's parsers read, computed from a small
 * data folder (storehost.properties: stores, resources, users, the session host's address) and from
 * what it is asked (sign-ins, subscriptions, launches, log off).
 *
 * Start: java -cp target/classes storehost.StoreHost --port 8080 --data stubs/storehost/data [--set key=value ...]
 * then add the store http://127.0.0.1:8080/ (or http://127.0.0.1:8080/Citrix/<Store>/discovery), or
 * the gateway in front of gateway.store, at the address it prints (gateway.port).
 */
package storehost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

/** The store server stand-in: one HTTP server on 127.0.0.1 answering for every store of its data. */
public class StoreHost {
    private static final String FORM_NS = "http://pelvaro.com/authentication/response/1";
    private static final String AUTH = "/Citrix/Authentication";

    private final Properties data = new Properties();
    private final File dataDir;
    private final HttpServer server;
    /** Primary tokens (from the forms sign-in) to "store|user"; service tokens to the primary token they were issued for. */
    private final Map<String, String> primaryTokens = new ConcurrentHashMap<>();
    private final Map<String, String> serviceTokens = new ConcurrentHashMap<>();
    /** Forms state context to store name, for a sign-in in progress. */
    private final Map<String, String> formStates = new ConcurrentHashMap<>();
    /** "store|user" to the resource ids it is subscribed to, and to the resource ids it has sessions of. */
    private final Map<String, Set<String>> subscriptions = new ConcurrentHashMap<>();
    private final Map<String, Set<String>> sessions = new ConcurrentHashMap<>();
    /** The gateway (gateway.store set): its own port, and the NSC_AAAC session ids it has issued. */
    private HttpServer gatewayServer;
    private final Set<String> gatewaySessions = ConcurrentHashMap.newKeySet();
    /** OIDC (oidc.store): authorization codes, refresh and access tokens to their user; codes to their PKCE challenge. */
    private final Map<String, String> oidcGrants = new ConcurrentHashMap<>();
    private final Map<String, String> codeChallenges = new ConcurrentHashMap<>();

    public StoreHost(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        try (Reader in = Files.newBufferedReader(new File(dataDir, "storehost.properties").toPath(), StandardCharsets.UTF_8)) {
            data.load(in);
        }
        server = loopbackServer(port, this::handle);
    }

    /** A server on the loopback address whose every request goes to the handler; a handler's fault answers 500. */
    private HttpServer loopbackServer(int port, HttpHandler handler) throws IOException {
        HttpServer made = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        made.createContext("/", ex -> {
            try {
                handler.handle(ex);
            } catch (RuntimeException e) {
                reply(ex, 500, "text/plain", String.valueOf(e));
            } finally {
                ex.close();
            }
        });
        return made;
    }

    public static void main(String[] args) throws IOException {
        int port = 8080;
        File dir = new File("stubs/storehost/data");
        List<String> settings = new ArrayList<>();
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (args[i].equals("--port")) {
                port = Integer.parseInt(args[i + 1]);
            } else if (args[i].equals("--data")) {
                dir = new File(args[i + 1]);
            } else if (args[i].equals("--set")) {
                settings.add(args[i + 1]);
            }
        }
        StoreHost host = new StoreHost(port, dir);
        for (String setting : settings) {
            host.withSetting(setting.substring(0, setting.indexOf('=')), setting.substring(setting.indexOf('=') + 1));
        }
        host.start();
        System.out.println("Store stand-in listening on " + host.baseUrl() + (host.gatewayServer == null ? "" : ", its gateway on " + host.gatewayUrl()));
    }

    /** Overrides a value of the data, e.g. session.port for a session host started on a free port. */
    public StoreHost withSetting(String key, String value) {
        data.setProperty(key, value);
        return this;
    }

    public StoreHost start() {
        // Made here, after the settings (--set gateway.store/gateway.port), not in the constructor.
        if (!get("gateway.store", "").isEmpty()) {
            try {
                gatewayServer = loopbackServer(Integer.parseInt(get("gateway.port", "0")), this::handleGateway);
            } catch (IOException e) {
                throw new java.io.UncheckedIOException(e);
            }
        }
        server.start();
        if (gatewayServer != null) {
            gatewayServer.start();
        }
        return this;
    }

    public void stop() {
        server.stop(0);
        if (gatewayServer != null) {
            gatewayServer.stop(0);
        }
    }

    /** http://127.0.0.1:GATEWAYPORT/ : the gateway's address, the one a user types to reach the store behind it. */
    public String gatewayUrl() {
        return "http://127.0.0.1:" + gatewayServer.getAddress().getPort() + "/";
    }

    /** http://127.0.0.1:PORT/ : the address a user types to add its stores. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** http://127.0.0.1:PORT : challenges name their token service and service root as absolute urls. */
    private String origin() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private String get(String key, String fallback) {
        return data.getProperty(key, fallback).trim();
    }

    private List<String> list(String key) {
        List<String> values = new ArrayList<>();
        for (String value : get(key, "").split(",")) {
            if (!value.trim().isEmpty()) {
                values.add(value.trim());
            }
        }
        return values;
    }

    private String findStore(String name) {
        for (String store : list("stores")) {
            if (store.equalsIgnoreCase(name)) {
                return store;
            }
        }
        return null;
    }

    private boolean isPnaOnly(String store) {
        return "pna".equalsIgnoreCase(get("store." + store + ".kind", ""));
    }

    private boolean needsSignIn(String store) {
        return "forms".equalsIgnoreCase(get("store." + store + ".signin", "none"));
    }

    /** The store's paths that ask for a signed-in user at a store with sign-in. */
    private static final Pattern SIGNED_IN_PATH = Pattern.compile(
            "/resources/v2(/[^/]+/(launch/ica|subscription))?|/sessions/v1/(available|logoff|disconnect)|/pnagent/(enum|launch)\\.aspx|/webui/authenticate");
    private static final Pattern STORE_PATH = Pattern.compile("/citrix/([^/]+)(/.*)?", Pattern.CASE_INSENSITIVE);

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().replaceAll("/+$", "");
        String lower = path.toLowerCase();
        String body = read(ex.getRequestBody());
        Matcher m = STORE_PATH.matcher(path);
        String store = m.matches() ? findStore(m.group(1)) : null;
        if (!get("storefront.instanceid", "").isEmpty()) {
            // A server given an instance id names it in its answers, as one that serves its stores' web interface does.
            ex.getResponseHeaders().add("X-StoreFront-InstanceId", get("storefront.instanceid", ""));
        }
        if (store != null && isPnaOnly(store) && !lower.contains("/pnagent/")) {
            // A store marked kind=pna is a PNAgent site alone: no accounts or discovery, so the app's detection goes on to PNA.
            reply(ex, 404, "text/plain", "not found");
        } else if (lower.endsWith("/citrix/roaming/accounts")) {
            // Also under a store's address, where the app looks when the user typed that.
            reply(ex, 200, "application/vnd.citrix.roamingaccounts+xml", accounts());
        } else if ((lower + "/").startsWith(AUTH.toLowerCase() + "/")) {
            handleAuth(ex, lower.substring(AUTH.length()), body);
        } else if (lower.endsWith("/pnagent/config.xml") && !list("stores").isEmpty()) {
            // The PNAgent site of the store the path names; the one at the host's root is the first store's.
            reply(ex, 200, "text/xml", pnaConfig(store != null ? store : list("stores").get(0)));
        } else {
            if (store == null) {
                // Also the answer to a gateway probe (/AGServices/discover): this host is no gateway.
                reply(ex, 404, "text/plain", "not found");
            } else {
                handleStore(ex, store, m.group(2) == null ? "" : m.group(2).toLowerCase(), body);
            }
        }
    }

    private static String button(String call, String text) {
        return "<button onclick=\"nativeBridge." + call + "\">" + text + "</button>";
    }

    private void handleStore(HttpExchange ex, String store, String rest, String body) throws IOException {
        String root = baseUrl() + "Citrix/" + store + "/";
        if (rest.equals("/discovery")) {
            reply(ex, 200, "application/vnd.citrix.discovery+xml", "<Discovery><AuthEnd-point>" + baseUrl()
                    + "Citrix/Authentication/endpoints/v1</AuthEnd-point><End-point>" + root + "endpoints/v1</End-point>"
                    + "<Services><Service type=\"store\"><Address>" + root + "discovery</Address><Name>" + escape(get("store." + store + ".title", store))
                    + "</Name><SRID>" + escape(store) + "</SRID></Service></Services>"
                    + (get("storefront.instanceid", "").isEmpty() ? "" : "<EndpointsService name=\"deviceRegistration\">" + root + "WebUI/</EndpointsService>")
                    + "</Discovery>");
            return;
        }
        if (rest.equals("/endpoints/v1")) {
            reply(ex, 200, "application/vnd.citrix.endpoints+xml", "<endpoints>"
                    + endpoint("ListResources", root + "resources/v2") + endpoint("ListSessions", root + "sessions/v1/available")
                    + endpoint("LogOffSessions", root + "sessions/v1/logoff") + endpoint("DisconnectSessions", root + "sessions/v1/disconnect")
                    + endpoint("PNA.Config", root + "PNAgent/config.xml")
                    + (get("storefront.instanceid", "").isEmpty() ? "" : endpoint("WebUIAuthentication", root + "WebUI/Authenticate") + endpoint("WebUI", root + "WebUI/"))
                    + "</endpoints>");
            return;
        }
        if (rest.equals("/webui") && !get("storefront.instanceid", "").isEmpty()) {
            // The store's web interface page (the app reads its address from the discovery and endpoints above).
            // Its buttons call the app's bridge (nativeBridge) for its menus, a web window and the launch of each resource
            // (its JSON, which the app resolves in its own store).
            String window = "'" + root + "WebUI/?window'";
            StringBuilder launches = new StringBuilder();
            for (String id : list("store." + store + ".resources")) {
                String json = "{\"resource\":{\"id\":\"" + id + "\",\"name\":\"" + get("resource." + id + ".title", id)
                        + "\",\"type\":\"" + get("resource." + id + ".type", "application") + "\"}}";
                launches.append(button("launchResource('" + escape(json) + "', 'launch-" + id + "')", "Launch " + escape(get("resource." + id + ".title", id))));
            }
            reply(ex, 200, "text/html", "<html><body>" + escape(get("store." + store + ".title", store)) + launches
                    + button("settingsMenu(0, 0, 0, 0)", "Settings") + button("aboutBox(0, 0, 0, 0)", "About") + button("showAccounts()", "Accounts")
                    + button("storeMenu(0, 0, 0, 0)", "Store menu") + button("errorDialog('Store error', 'The store is busy', '', '', 'error1')", "Error")
                    + button("openWindow(" + window + ", '', 'window1')", "Open window") + button("isWindowClosed(" + window + ", 'window2')", "Window closed?")
                    + button("focusWindow(" + window + ")", "Focus window") + button("closeWindow(" + window + ")", "Close window") + "</body></html>");
            return;
        }
        Matcher image = Pattern.compile("/resources/v2/([^/]+)/image(/\\d+)?").matcher(rest);
        if (image.matches()) {
            String size = image.group(2) == null ? "32" : image.group(2).substring(1);
            reply(ex, 200, "image/png", icon(resourceKey(store, image.group(1)), Integer.parseInt(size)));
            return;
        }
        if (!SIGNED_IN_PATH.matcher(rest).matches()) {
            reply(ex, 404, "text/plain", "not found");
            return;
        }
        if (isPnaOnly(store) && !String.valueOf(tag(body, "Password")).equals(data.getProperty("user." + tag(body, "UserName") + ".password"))) {
            // The PNAgent site's log-on (its config's prompt) names a user of the data, else it answers its bad-credentials error.
            ex.getResponseHeaders().add("DPErrorId", "CharlotteErrorBadCredentials");
            reply(ex, 500, "text/plain", "");
            return;
        }
        String user = signedInUser(ex, store);
        if (user == null) {
            ex.getResponseHeaders().add("WWW-Authenticate", "CitrixAuth realm=\"" + store + "\", reqtokentemplate=\"\", reason=\"notoken\", "
                    + "locations=\"" + origin() + AUTH + "/auth/v1/token\", serviceroot-hint=\"" + origin() + "/Citrix/" + store + "/\"");
            reply(ex, 401, "text/plain", "");
            return;
        }
        String key = store + "|" + user;
        Set<String> subscribed = subscriptions.computeIfAbsent(key, k -> new LinkedHashSet<>());
        Set<String> running = sessions.computeIfAbsent(key, k -> new LinkedHashSet<>());
        Matcher action = Pattern.compile("/resources/v2/([^/]+)/(launch/ica|subscription)").matcher(rest);
        if (rest.equals("/resources/v2")) {
            reply(ex, 200, "application/vnd.citrix.resources+xml", resources(store, root, subscribed));
        } else if (action.matches() && resourceKey(store, action.group(1)) != null) {
            String id = resourceKey(store, action.group(1));
            if (action.group(2).equals("subscription")) {
                boolean unsubscribe = body.contains("<action>unsubscribe</action>");
                if (unsubscribe) {
                    subscribed.remove(id);
                } else {
                    subscribed.add(id);
                }
                reply(ex, 200, "application/vnd.citrix.subscriptionresult+xml", "<subscriptionresult><status>"
                        + (unsubscribe ? "notsubscribed" : "subscribed") + "</status></subscriptionresult>");
            } else {
                running.add(id);
                reply(ex, 200, "application/vnd.citrix.launchdata+xml",
                        "<launch status=\"success\"><result type=\"ica\"><ica>" + escape(ica(id, user)) + "</ica></result></launch>");
            }
        } else if (rest.equals("/sessions/v1/available")) {
            StringBuilder doc = new StringBuilder("<sessionState><sessions>");
            for (String id : running) {
                doc.append("<session><initialappresourceid>").append(escape(id)).append("</initialappresourceid></session>");
            }
            reply(ex, 200, "application/vnd.citrix.sessionstate+xml", doc.append("</sessions></sessionState>").toString());
        } else if (rest.equals("/sessions/v1/logoff") || rest.equals("/sessions/v1/disconnect")) {
            running.clear();
            reply(ex, 200, "application/vnd.citrix.sessionstate+xml", "<sessionState><sessions/></sessionState>");
        } else if (rest.equals("/webui/authenticate")) {
            // The web interface's sign-in of a signed-in user (or at a store without sign-in): its session may begin.
            reply(ex, 200, "text/plain", "");
        } else if (rest.equals("/pnagent/enum.aspx")) {
            reply(ex, 200, "text/xml", pnaAppData(store));
        } else if (rest.equals("/pnagent/launch.aspx") && resourceKey(store, tag(body, "AppName")) != null) {
            reply(ex, 200, "application/x-ica", ica(resourceKey(store, tag(body, "AppName")), tag(body, "UserName")));
        } else {
            reply(ex, 404, "text/plain", "not found");
        }
    }

    /** The user a request speaks for: "" at a store without sign-in, else the owner of its service token, else null. */
    private String signedInUser(HttpExchange ex, String store) {
        if (!needsSignIn(store)) {
            return "";
        }
        String token = citrixAuthToken(ex);
        String primary = token == null ? null : serviceTokens.get(token);
        String owner = primary == null ? null : primaryTokens.get(primary);
        return owner != null && owner.startsWith(store + "|") ? owner.substring(store.length() + 1) : null;
    }

    private static String citrixAuthToken(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("CitrixAuth ") ? auth.substring("CitrixAuth ".length()).trim() : null;
    }

    /** The authentication service: token service, sign-in choices, the forms protocol, token destruction. */
    private void handleAuth(HttpExchange ex, String rest, String body) throws IOException {
        String type = String.valueOf(ex.getRequestHeaders().getFirst("Content-Type"));
        String token = citrixAuthToken(ex);
        if (rest.equals("/endpoints/v1")) {
            reply(ex, 200, "application/vnd.citrix.endpoints+xml", "<endpoints>"
                    + endpoint("TokenService", baseUrl() + "Citrix/Authentication/auth/v1/token") + "</endpoints>");
        } else if (type.contains("destroytoken")) {
            // Log off, at the service that issued the token: the token named in the body (and the one the
            // request carries) no longer holds, nor the service tokens issued for it.
            for (String value : new String[]{tag(body, "Token"), token}) {
                if (value != null) {
                    primaryTokens.remove(value);
                    serviceTokens.remove(value);
                }
            }
            reply(ex, 200, "application/vnd.citrix.destroytokenresponse+xml", "<destroytokenresponse/>");
        } else if (rest.equals("/auth/v1/token")) {
            String store = findStore(String.valueOf(tag(body, "ForService")));
            String user = token == null ? null : primaryTokens.get(token);
            if (store != null && user != null && user.startsWith(store + "|")) {
                String service = UUID.randomUUID().toString();
                serviceTokens.put(service, token);
                reply(ex, 200, "application/vnd.citrix.requesttokenresponse+xml", tokenResponse(service));
            } else {
                ex.getResponseHeaders().add("WWW-Authenticate", "CitrixAuth realm=\"Authentication\", reqtokentemplate=\"\", "
                        + "reason=\"notoken\", locations=\"" + origin() + AUTH + "/auth/v1/logon?store=" + (store == null ? "" : store)
                        + "\", serviceroot-hint=\"" + origin() + AUTH + "/\"");
                reply(ex, 401, "text/plain", "");
            }
        } else if (rest.startsWith("/oidc/")) {
            handleOidc(ex, rest, body);
        } else if (rest.isEmpty() && oidcGrants.get("access:" + bearerToken(ex)) != null) {
            // The authentication service's root takes the OIDC access token (Bearer) for a sign-in token of oidc.store.
            String primary = UUID.randomUUID().toString();
            primaryTokens.put(primary, get("oidc.store", "") + "|" + oidcGrants.get("access:" + bearerToken(ex)));
            reply(ex, 200, "application/vnd.citrix.requesttokenresponse+xml", tokenResponse(primary));
        } else if (rest.equals("/auth/v1/logon")) {
            String query = String.valueOf(ex.getRequestURI().getQuery());
            reply(ex, 300, "application/vnd.citrix.requesttokenchoices+xml", "<requesttokenchoices><choices><Choice><Id>1</Id>"
                    + "<Name>Domain</Name><Protocol>ExplicitForms</Protocol><Location>" + baseUrl()
                    + "Citrix/Authentication/ExplicitForms/Start?" + escape(query) + "</Location></Choice></choices></requesttokenchoices>");
        } else if (rest.equals("/explicitforms/start")) {
            String query = String.valueOf(ex.getRequestURI().getQuery());
            String state = UUID.randomUUID().toString();
            formStates.put(state, query.startsWith("store=") ? query.substring(6) : "");
            reply(ex, 200, "application/vnd.citrix.authenticateresponse-1+xml", form(state, null));
        } else if (rest.equals("/explicitforms/login")) {
            Map<String, String> fields = formFields(body);
            String store = formStates.remove(String.valueOf(fields.get("StateContext")));
            String user = fieldOfType("username", fields);
            String password = fieldOfType("password", fields);
            if (store != null && user != null && password != null && password.equals(data.getProperty("user." + user + ".password"))) {
                String primary = UUID.randomUUID().toString();
                primaryTokens.put(primary, store + "|" + user);
                reply(ex, 200, "application/vnd.citrix.requesttokenresponse+xml", tokenResponse(primary));
            } else if (store != null) {
                // A wrong user name or password: the same form again (a new state), with an error label on the password field.
                String state = UUID.randomUUID().toString();
                formStates.put(state, store);
                reply(ex, 200, "application/vnd.citrix.authenticateresponse-1+xml", form(state, "Incorrect user name or password"));
            } else {
                reply(ex, 200, "application/vnd.citrix.authenticateresponse-1+xml", "<AuthenticateResponse xmlns=\"" + FORM_NS
                        + "\"><Status>success</Status><Result>fail</Result><LogMessage>The sign-in has expired</LogMessage>"
                        + "</AuthenticateResponse>");
            }
        } else {
            reply(ex, 404, "text/plain", "not found");
        }
    }

    /**
     * The OIDC provider of oidc.store: its discovery document, the authorization endpoint (a user of the data
     * signs in with HTTP basic authentication, as a browser asks for it; the redirect carries a code), and
     * the token endpoint (a code with its PKCE verifier, or a refresh token, for new tokens).
     */
    private void handleOidc(HttpExchange ex, String rest, String body) throws IOException {
        String base = origin() + AUTH + "/oidc/";
        Map<String, String> query = formFields(String.valueOf(ex.getRequestURI().getRawQuery()));
        Map<String, String> form = formFields(body);
        String auth = String.valueOf(ex.getRequestHeaders().getFirst("Authorization"));
        String[] basic = auth.startsWith("Basic ") ? new String(java.util.Base64.getDecoder().decode(auth.substring(6).trim()),
                StandardCharsets.UTF_8).split(":", 2) : new String[]{"", null};
        if (rest.equals("/oidc/.well-known/openid-configuration")) {
            reply(ex, 200, "application/json", "{\"authorization_endpoint\":\"" + base + "authorize\",\"token_endpoint\":\"" + base
                    + "token\",\"revocation_endpoint\":\"" + base + "revoke\",\"scopes_supported\":[\"openid\",\"offline_access\"],"
                    + "\"response_types_supported\":[\"code\"],\"grant_types_supported\":[\"authorization_code\",\"refresh_token\"],"
                    + "\"code_challenge_methods_supported\":[\"S256\"]}");
        } else if (rest.equals("/oidc/authorize") && basic.length == 2 && basic[1] != null && basic[1].equals(data.getProperty("user." + basic[0] + ".password"))) {
            String code = UUID.randomUUID().toString();
            oidcGrants.put("code:" + code, basic[0]);
            codeChallenges.put(code, String.valueOf(query.get("code_challenge")));
            ex.getResponseHeaders().add("Location", query.get("redirect_uri") + "?code=" + code);
            reply(ex, 302, "text/html", "");
        } else if (rest.equals("/oidc/authorize")) {
            ex.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"" + get("oidc.store", "") + "\"");
            reply(ex, 401, "text/html", "");
        } else if (rest.equals("/oidc/token")) {
            String code = String.valueOf(form.get("code"));
            String user = "refresh_token".equals(form.get("grant_type")) ? oidcGrants.remove("refresh:" + form.get("refresh_token"))
                    : codeChallenges.containsKey(code) && sha256(String.valueOf(form.get("code_verifier"))).equals(codeChallenges.remove(code))
                    ? oidcGrants.remove("code:" + code) : null;
            if (user == null) {
                reply(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}");
                return;
            }
            String access = UUID.randomUUID().toString();
            String refresh = UUID.randomUUID().toString();
            oidcGrants.put("access:" + access, user);
            oidcGrants.put("refresh:" + refresh, user);
            reply(ex, 200, "application/json", "{\"access_token\":\"" + access + "\",\"refresh_token\":\"" + refresh
                    + "\",\"expires_in\":3600,\"token_type\":\"Bearer\"}");
        } else {
            reply(ex, 404, "text/plain", "not found");
        }
    }

    /** PKCE S256: the base64url (unpadded) SHA-256 of the verifier. */
    private static String sha256(String verifier) {
        try {
            return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(
                    java.security.MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII)));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String bearerToken(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        return auth != null && auth.startsWith("Bearer ") ? auth.substring("Bearer ".length()).trim() : null;
    }

    /**
     * The gateway in front of the store gateway.store, in SG mode: without a session (NSC_AAAC cookie) a
     * request is refused as a gateway does (403, X-Citrix-Session-Expired), which is also the app's
     * gateway probe; the log-on is the legacy one (gateway.signin: domain, a user of this data at
     * /cgi/login, or none, a session at once), then /cgi/setclient; with a session, /AGServices/discover
     * names the store's address and the store's paths are served as by the store host.
     */
    private void handleGateway(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String session = null;
        for (String cookie : String.valueOf(ex.getRequestHeaders().getFirst("Cookie")).split(";\\s*")) {
            if (cookie.startsWith("NSC_AAAC=")) {
                session = cookie.substring("NSC_AAAC=".length());
            }
        }
        boolean signedIn = session != null && gatewaySessions.contains(session);
        boolean anonymous = "none".equalsIgnoreCase(get("gateway.signin", "domain"));
        if (path.equals("/")) {
            ex.getResponseHeaders().add("Location", "/vpn/index.html");
            reply(ex, 302, "text/html", "");
        } else if (path.equals("/vpn/index.html") && !anonymous) {
            reply(ex, 200, "text/html", "<html><body>Log on</body></html>");
        } else if (path.equals("/vpn/index.html") || path.equals("/cgi/login") && "POST".equals(ex.getRequestMethod())) {
            Map<String, String> fields = formFields(read(ex.getRequestBody()));
            String password = data.getProperty("user." + fields.get("login") + ".password");
            if (anonymous || password != null && password.equals(fields.get("passwd"))) {
                String id = UUID.randomUUID().toString().replace("-", "");
                gatewaySessions.add(id);
                ex.getResponseHeaders().add("Set-Cookie", "NSC_AAAC=" + id + "; Path=/");
                ex.getResponseHeaders().add("Location", "/cgi/setclient?wica");
            } else {
                ex.getResponseHeaders().add("Set-Cookie", "NSC_VPNERR=4001; Path=/");
                ex.getResponseHeaders().add("Location", "/vpn/index.html");
            }
            reply(ex, 302, "text/html", "");
        } else if (path.equals("/cgi/logout")) {
            gatewaySessions.remove(String.valueOf(session));
            reply(ex, 200, "text/html", "<html><body>Logged off</body></html>");
        } else if (!signedIn) {
            ex.getResponseHeaders().add("X-Citrix-Session-Expired", "true");
            reply(ex, 403, "text/html", "");
        } else if (path.equals("/cgi/setclient")) {
            reply(ex, 200, "text/html", "<html><body>Client set</body></html>");
        } else if (path.equals("/AGServices/discover")) {
            reply(ex, 200, "text/plain", baseUrl() + "Citrix/" + get("gateway.store", "") + "/");
        } else {
            handle(ex);
        }
    }

    /** The posted value of the form field whose data type is the given one (form.fields: id:type:label,...). */
    private String fieldOfType(String type, Map<String, String> posted) {
        for (String field : list("form.fields")) {
            String[] parts = field.split(":");
            if (parts[1].equals(type)) {
                return posted.get(parts[0]);
            }
        }
        return null;
    }

    /** The sign-in form; an error (a refused sign-in) comes as a label of type error that highlights the password field. */
    private String form(String state, String error) {
        StringBuilder doc = new StringBuilder("<AuthenticateResponse xmlns=\"" + FORM_NS + "\"><Status>success</Status>"
                + "<Result>more-info</Result><StateContext>" + state + "</StateContext><AuthenticationRequirements>"
                + "<PostBack>" + AUTH + "/ExplicitForms/Login</PostBack><Requirements>");
        for (String field : list("form.fields")) {
            String[] parts = field.split(":");
            if (error != null && parts[1].equals("password")) {
                doc.append("<Requirement><Credential><Type>none</Type></Credential><Label><Text>").append(escape(error))
                        .append("</Text><Type>error</Type><HighlightFields><CredentialID>").append(escape(parts[0]))
                        .append("</CredentialID></HighlightFields></Label></Requirement>");
            }
        }
        for (String field : list("form.fields")) {
            String[] parts = field.split(":");
            doc.append("<Requirement><Credential><ID>").append(escape(parts[0])).append("</ID><Type>").append(escape(parts[1]))
                    .append("</Type></Credential><Label><Text>").append(escape(parts[2])).append("</Text><Type>plain</Type></Label>")
                    .append("<Input><Text><Secret>").append(parts[1].equals("password")).append("</Secret></Text></Input></Requirement>");
        }
        // The submit button, without which the app's sign-in screen has nothing to post the form with.
        doc.append("<Requirement><Credential><ID>loginBtn</ID><Type>none</Type></Credential><Label><Type>none</Type></Label>")
                .append("<Input><Button>Log On</Button></Input></Requirement>");
        return doc.append("</Requirements></AuthenticationRequirements></AuthenticateResponse>").toString();
    }

    private static String tokenResponse(String token) {
        return "<requesttokenresponse><for-service>store</for-service><issued>2026-01-01T00:00:00Z</issued><Token>" + token
                + "</Token><Expiry>2099-01-01T00:00:00Z</Expiry><Lifetime>1.00:00:00</Lifetime></requesttokenresponse>";
    }

    private String accounts() {
        StringBuilder doc = new StringBuilder("<accounts>");
        for (String store : list("stores")) {
            if (isPnaOnly(store)) {
                continue;
            }
            doc.append("<account><id>").append(escape(store)).append("</id><name>").append(escape(get("store." + store + ".title", store)))
                    .append("</name><description></description><published>true</published><details><updaterType>None</updaterType>")
                    .append("<annotatedServices><annotatedService><Service type=\"store\"><Address>").append(baseUrl()).append("Citrix/")
                    .append(escape(store)).append("/discovery</Address><Name>").append(escape(get("store." + store + ".title", store)))
                    .append("</Name><SRID>").append(escape(store)).append("</SRID></Service>")
                    // A store managed by a device-management server (store.<name>.xms) names that server's host.
                    .append(get("store." + store + ".xms", "").isEmpty() ? "" : "<metadata><properties><property name=\"XenMobileServiceHost\" value=\""
                            + escape(get("store." + store + ".xms", "")) + "\"/></properties></metadata>")
                    // The store that offers OIDC (oidc.store) names its provider's discovery document and the app's client.
                    .append(!store.equals(get("oidc.store", "")) ? "" : "<metadata><properties><property name=\"oidcConfiguration\" value=\""
                            + escape("{\"oidc_discovery_endpoint\":\"" + origin() + AUTH + "/oidc/.well-known/openid-configuration\","
                            + "\"oidc_clients\":{\"android\":[{\"name\":\"android-apps-athena-client\",\"id\":\"receiver\"}]}}") + "\"/></properties></metadata>")
                    .append("</annotatedService></annotatedServices>")
                    .append("</details></account>");
        }
        return doc.append("</accounts>").toString();
    }

    private static String endpoint(String id, String url) {
        return "<endpoint id=\"" + id + "\"><url>" + url + "</url></endpoint>";
    }

    /** The resource named by an id of a request, if the store lists it. */
    private String resourceKey(String store, String id) {
        for (String key : list("store." + store + ".resources")) {
            if (key.equalsIgnoreCase(id)) {
                return key;
            }
        }
        return null;
    }

    private String resources(String store, String root, Set<String> subscribed) {
        StringBuilder doc = new StringBuilder("<resources>");
        for (String id : list("store." + store + ".resources")) {
            String url = root + "resources/v2/" + id;
            doc.append("<resource><id>").append(escape(id)).append("</id><title>").append(escape(get("resource." + id + ".title", id)))
                    .append("</title><resourcetype>").append(escape(get("resource." + id + ".type", "application")))
                    .append("</resourcetype><summary>").append(escape(get("resource." + id + ".summary", "")))
                    .append("</summary><image><url>").append(url).append("/image</url></image><launchica><url>").append(url)
                    .append("/launch/ica</url></launchica><subscriptionactions><url>").append(url)
                    .append("/subscription</url></subscriptionactions><subscriptionstatus>")
                    .append(subscribed.contains(id) ? "subscribed" : "notsubscribed").append("</subscriptionstatus></resource>");
        }
        return doc.append("</resources>").toString();
    }

    private String pnaConfig(String store) {
        String root = baseUrl() + "Citrix/" + store + "/PNAgent/";
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><PNAgent_Configuration>"
                + "<ConfigurationFile><Location>" + root + "config.xml</Location></ConfigurationFile><Request>"
                + "<Enumeration><Location>" + root + "enum.aspx</Location></Enumeration>"
                + "<Resource><Location>" + root + "launch.aspx</Location></Resource>"
                + "</Request><Logon><LogonMethod>prompt</LogonMethod></Logon></PNAgent_Configuration>";
    }

    /** The PNAgent app list: every resource enabled (PNAgent favourites are kept by the app, not here). */
    private String pnaAppData(String store) {
        StringBuilder doc = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><NFuseProtocol><ResponseAppData><AppDataSet>");
        for (String id : list("store." + store + ".resources")) {
            boolean desktop = get("resource." + id + ".type", "application").contains("desktop");
            doc.append("<AppData type=\"").append(desktop ? "desktop" : "application").append("\"><InName>").append(escape(id))
                    .append("</InName><FName>").append(escape(get("resource." + id + ".title", id))).append("</FName>")
                    .append("<ClientType>ica30</ClientType><Details><Settings appisdesktop=\"").append(desktop)
                    .append("\" appdisabled=\"false\"><Description>")
                    .append(escape(get("resource." + id + ".summary", ""))).append("</Description></Settings></Details></AppData>");
        }
        return doc.append("</AppDataSet></ResponseAppData></NFuseProtocol>").toString();
    }

    /**
     * The ICA file of a launch: it points at the stand-in session host of the settings. Its sharing key is
     * the same for one user's apps on one farm (that session host), so an app launched while another runs
     * starts in the running session.
     */
    private String ica(String id, String user) {
        String title = get("resource." + id + ".title", id);
        String address = get("session.host", "127.0.0.1") + ":" + get("session.port", "1494");
        return "[WFClient]\r\nVersion=2\r\n[ApplicationServers]\r\n" + title + "=\r\n[" + title + "]\r\nAddress=" + address
                + "\r\nInitialProgram=#" + id + "\r\nTitle=" + title + "\r\nTransportDriver=TCP/IP\r\nWinStationDriver=ICA 3.0\r\n"
                + "LaunchReference=" + UUID.randomUUID() + "\r\nSessionSharingKey=" + sha256(user + "@" + address) + "\r\n";
    }

    /** A resource's icon: its PNG file from the data folder, or a square in its colour, at the asked size. */
    private byte[] icon(String id, int size) throws IOException {
        if (id != null && data.getProperty("resource." + id + ".icon") != null) {
            return Files.readAllBytes(new File(dataDir, get("resource." + id + ".icon", "")).toPath());
        }
        int side = Math.max(1, Math.min(size, 256));
        BufferedImage image = new BufferedImage(side, side, BufferedImage.TYPE_INT_RGB);
        int rgb = Color.decode("#" + get("resource." + id + ".color", "808080")).getRGB();
        for (int x = 0; x < side; x++) {
            for (int y = 0; y < side; y++) {
                image.setRGB(x, y, rgb);
            }
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    private static Map<String, String> formFields(String body) throws IOException {
        Map<String, String> fields = new ConcurrentHashMap<>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return fields;
    }

    /** The text of the first element of that local name, any namespace prefix, or null. */
    private static String tag(String xml, String name) {
        Matcher m = Pattern.compile("<(?:\\w+:)?" + name + "(?:\\s[^>]*)?>([^<]*)<").matcher(xml);
        return m.find() ? m.group(1).trim() : null;
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static String read(InputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void reply(HttpExchange ex, int status, String type, String body) throws IOException {
        reply(ex, status, type, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }
}

/*
 * Feeds each store document parser a small XML string through parse, which encodes it as UTF-8,
 * runs the parser over the stream and returns what generate builds. Each parser gets a fresh
 * namespace-aware pull parser from xml(). The tests cover endpoint lists, launch results, session
 * state, client settings, claims, agent configuration, and documents of the wrong shape. A last
 * test checks the request bodies that XmlBodyBuilder produces.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.repository.stores.documents.EndPointDocument;
import com.pelvaro.client.Receiver.repository.stores.documents.SFICADocument;
import com.pelvaro.client.Receiver.util.XmlBodyBuilder;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

import java.io.ByteArrayInputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;

// Each parser reads a document of the shape that a store returns for it.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class StoreDocumentParsersTest {

    /**
     * A literal loopback address, so URL equality checks below need no host-name lookup.
     */
    private static final String BASE = "http://127.0.0.1:8080/Citrix/Store";

    private static XmlPullParser xml() throws Exception {
        XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
        // Set before newPullParser, because factory settings apply only to parsers created
        // afterwards.
        factory.setNamespaceAware(true);
        return factory.newPullParser();
    }

    private static <T> T parse(DocumentParser<T> parser, String document) throws ParserException {
        // parse fills the parser's state and generate builds the result from it, so the calls must
        // run in this order.
        parser.parse(new ByteArrayInputStream(document.getBytes(StandardCharsets.UTF_8)));
        return parser.generate();
    }

    @Test
    public void endpointsDocumentGivesResourceAndCasTicketUrls() throws Exception {
        // The capability list on the first endpoint and the ListSessions endpoint with no url are
        // parts that the parser must step over.
        EndPointDocument doc = parse(new EndPointDocumentParser(xml()),
                "<endpoints><endpoint id=\"ListResources\"><url>" + BASE + "/resources/v2</url>"
                        + "<capabilities><capability>x</capability></capabilities></endpoint>"
                        + "<endpoint id=\"CasTicket\"><url>" + BASE + "/cas</url></endpoint>"
                        + "<endpoint id=\"ListSessions\"/></endpoints>");
        assertEquals(new URL(BASE + "/resources/v2"), doc.getResourceListUrl(false));
        assertEquals(new URL(BASE + "/cas"), doc.getCasTicketUrl());
        // With the true flag, no URL is found in this document.
        assertNull(doc.getResourceListUrl(true));
    }

    @Test
    public void launchDataGivesIcaFileOrError() throws Exception {
        SFICADocument ok = parse(new SfIcaLaunchParser(xml()),
                "<launch status=\"success\"><result type=\"ica\"><ica>[Encoding]\nInputEncoding=UTF8</ica></result></launch>");
        assertEquals(SFICADocument.StatusType.SUCCESS, ok.getStatusType());
        assertEquals("[Encoding]\nInputEncoding=UTF8", ok.getIca());

        SFICADocument failed = parse(new SfIcaLaunchParser(xml()),
                "<launch status=\"failure\"><result type=\"error\"><error><id>NoResource</id></error></result></launch>");
        assertEquals(SFICADocument.StatusType.FAILURE, failed.getStatusType());
        // A failure result has no ica element, so getIca gives null while the status still reads
        // FAILURE.
        assertNull(failed.getIca());
    }

    @Test
    public void sessionStateGivesInitialAppResourceId() throws Exception {
        assertEquals("Farm.Notepad", parse(new SessionStateParser(xml()),
                "<sessionState><sessions><session><initialappresourceid>Farm.Notepad</initialappresourceid>"
                        + "</session></sessions></sessionState>").reconnect());
    }

    @Test
    public void webConfigGivesUsernameUrl() throws Exception {
        // The value is taken from the getUsernameURL attribute of authManager.
        assertEquals("/Citrix/StoreWeb/user", parse(new ClientSettingsParser(xml()),
                "<clientSettings><authManager getUsernameURL=\"/Citrix/StoreWeb/user\"/></clientSettings>").getValue());
    }

    @Test
    public void tokenValidationGivesDisplayName() throws Exception {
        // The claim is picked by its name attribute. The upn claim comes first and must not be
        // returned.
        assertEquals("Ann Lee", parse(new ClaimsPrincipalParser(xml()),
                "<claimsPrincipal><claim name=\"upn\" value=\"ann\"/>"
                        + "<claim name=\"displayName\" value=\"Ann Lee\"/></claimsPrincipal>"));
    }

    @Test
    public void pnaConfigGivesEnumerationUrl() throws Exception {
        String enumUrl = "http://127.0.0.1:8080/Citrix/PNAgent/enum.aspx";
        // The location is given in full, and the enumeration URL must equal it exactly as written.
        assertEquals(new URL(enumUrl), parse(new PnAgentConfigParser(xml()),
                "<PNAgent_Configuration><Request><Enumeration><Location replaceServerLocation=\"false\">"
                        + enumUrl + "</Location></Enumeration></Request></PNAgent_Configuration>")
                .getEnumerationUrl(new URL("http://127.0.0.1:8080/"), false));
    }

    @Test
    public void documentOfAnotherShapeIsRefused() {
        // The first document is well-formed but has the wrong root, and the second is never
        // closed. Both must surface as ParserException.
        assertThrows(ParserException.class, () -> parse(new EndPointDocumentParser(xml()), "<accounts/>"));
        assertThrows(ParserException.class, () -> parse(new SfIcaLaunchParser(xml()), "<launch>"));
    }

    @Test
    public void requestBodiesCarryDeviceAndActionEscaped() throws Exception {
        // The device ID contains angle brackets, which must appear in the body as &lt; and &gt;.
        String launch = XmlBodyBuilder.buildSfIcaBody("10.0.0.5", "dev<1>");
        // The whole body is the assertion message, so a failure shows what was built.
        assertTrue(launch, launch.contains("<deviceId>dev&lt;1&gt;</deviceId>") && launch.contains("10.0.0.5"));
        String subscribe = XmlBodyBuilder.buildSubscriptionBody("unsubscribe", "merge", "dev1");
        // Action and mode are both checked, so swapping the first two arguments would fail.
        assertTrue(subscribe, subscribe.contains("mode=\"merge\"") && subscribe.contains("<action>unsubscribe</action>"));
    }
}

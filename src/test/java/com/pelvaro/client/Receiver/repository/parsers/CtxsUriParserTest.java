/*
 * Parses a token link and reads the ctfData query value back unchanged. A link with no query, or
 * with ctfData but no value, must make the constructor throw URISyntaxException.
 */
package com.pelvaro.client.Receiver.repository.parsers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.URISyntaxException;

// A soft-token link (ctxs://...?ctfData=...) hands its token string on through getCtfData().
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CtxsUriParserTest {

    @Test
    public void tokenLinkGivesItsCtfData() throws Exception {
        // The name parameter is present too, but only ctfData is checked, so parameter order must
        // not matter for finding it.
        CtxsUriParser parser = new CtxsUriParser("ctxs://import?name=t&ctfData=2000123456789");
        assertEquals("2000123456789", parser.getCtfData());
    }

    @Test
    public void linkWithoutQueryOrValueIsRefused() {
        assertThrows(URISyntaxException.class, () -> new CtxsUriParser("ctxs://import"));
        assertThrows(URISyntaxException.class, () -> new CtxsUriParser("ctxs://import?ctfData"));
    }
}

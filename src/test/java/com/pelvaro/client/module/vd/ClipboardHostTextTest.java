/*
 * Feeds one render-reply packet into the clipboard driver's stream and runs processCommand once.
 * It then reads Robolectric's ClipboardManager to check that parsing the packet, decoding the
 * UTF-16LE text and writing the primary clip all happened.
 */
package com.pelvaro.client.module.vd;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.ClipboardManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.pelvaro.client.module.vd.clipboard.ClipboardVirtualDriver;
import com.pelvaro.client.module.wd.VirtualStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.nio.charset.StandardCharsets;

/** The clipboard job: text the host renders for us lands on the Android clipboard, with CRLF line ends made LF. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ClipboardHostTextTest {

    @Test
    public void renderReplyWithUnicodeTextSetsTheDeviceClipboard() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ClipboardVirtualDriver driver = new ClipboardVirtualDriver();
        driver.initialize(context);
        VirtualDriver channel = driver;
        // The stream is set directly through the VirtualDriver type, so no winstation driver is
        // involved; bytes given to consumeData are what processCommand reads.
        channel.vStream = new VirtualStream(1, null, 256, false, false);

        // Twelve characters in UTF-16LE give 24 bytes, so the packet is 10 + 24 = 34 bytes.
        byte[] text = "Hello\r\nhost\0".getBytes(StandardCharsets.UTF_16LE);
        // Render reply (command 5): flags 0, format 13 (Unicode text), 4-byte length, the text.
        byte[] packet = new byte[10 + text.length];
        packet[0] = 5;
        packet[4] = 13;
        // Only the low length byte is set: 24 fits in it, and the three higher bytes of the 4-byte
        // length stay zero.
        packet[6] = (byte) text.length;
        System.arraycopy(text, 0, packet, 10, text.length);
        channel.vStream.consumeData(packet, 0, packet.length);

        channel.processCommand();

        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        // The expected text has LF in place of CRLF and no trailing NUL.
        assertEquals("Hello\nhost", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }
}

package com.pelvaro.client.module.vd;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import com.pelvaro.client.module.vd.scard.SCardFsmEvent;
import com.pelvaro.client.module.vd.scard.SCardFsmPcscBaiWired;
import com.pelvaro.client.module.vd.scard.SCardVdHeader;
import com.pelvaro.client.module.vd.scard.SCardVirtualDriver;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdBindRequest;
import com.pelvaro.client.module.vd.scard.commands.SCardCmdReadersStatus;
import com.pelvaro.client.module.vd.scard.commands.SCardReaderState;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.Vector;

/**
 * The smart-card job's bind: the host's bind request waits until the PC/SC service is bound, then
 * the channel's state machine answers it with the client's capabilities. Binding the PC/SC client
 * itself is native (the galrinex libraries are not on this machine), so the test leaves that step
 * out and reports the service bound as the client's status callback does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SCardBindTest {

    @Test
    public void bindRequestIsHeldUntilPcscIsBoundThenAnswered() throws Exception {
        SCardVirtualDriver driver = new SCardVirtualDriver();
        driver.initialize(RuntimeEnvironment.getApplication());
        VirtualDriver channel = driver;
        AudioFormatNegotiationTest.CapturedStream stream = new AudioFormatNegotiationTest.CapturedStream();
        channel.vStream = stream;
        SCardFsmPcscBaiWired fsm = new SCardFsmPcscBaiWired(driver) {
            @Override
            protected void bindPcscService() {
            }
        };
        fsm.start();

        // Bind request: 8 bytes, command 0, no flags; caps offset 8, no caps.
        byte[] bind = {8, 0, 0, 0, 8, 0, 0, 0};
        stream.consumeData(bind, 0, bind.length);
        SCardVdHeader header = SCardVdHeader.createFromStream(stream);
        fsm.processEvent(new SCardFsmEvent(new SCardCmdBindRequest(header, stream)));
        assertEquals(0, stream.written.size());

        fsm.onPcscBound(null);
        for (int i = 0; i < 3000 && stream.written.size() == 0; i++) {
            Thread.sleep(20);
        }
        byte[] reply = stream.take();
        // Bind response (0x80) whose size field is its length, with three capabilities.
        assertEquals(reply.length, (reply[0] & 0xff) | (reply[1] & 0xff) << 8);
        assertEquals(0x80, reply[2] & 0xff);
        assertEquals(3, reply[6]);
    }

    @Test
    public void readersStatusPutsNameAndAtrAtTheirOffsets() throws Exception {
        Vector<SCardReaderState> states = new Vector<>();
        states.add(new SCardReaderState(0x20, "R", new byte[] {0x3b}));
        AudioFormatNegotiationTest.CapturedStream stream = new AudioFormatNegotiationTest.CapturedStream();
        new SCardCmdReadersStatus(states).send(stream);
        byte[] sent = stream.take();
        // the state follows the 8-byte fixed part: dwCurrentState at 12, name at 16, ATR after the name
        assertEquals(8 + 16 + 4 + 1, sent.length);
        assertEquals(0x20, sent[8 + 12]);
        assertEquals('R', sent[8 + 16]);
        assertEquals(0x3b, sent[8 + 16 + 4]);
    }
}

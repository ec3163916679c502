package com.pelvaro.client.Receiver.util;

import static org.junit.Assert.assertEquals;

import com.pelvaro.client.Receiver.injection.ReceiverModule;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xbill.DNS.DClass;
import org.xbill.DNS.Flags;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.ResolverConfig;
import org.xbill.DNS.SRVRecord;
import org.xbill.DNS.Section;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/** A store given by an e-mail address is found through its domain's SRV records (a loopback DNS server here). */
@RunWith(RobolectricTestRunner.class)
public class DnsSrvLookupTest {
    private final DatagramSocket dns;

    public DnsSrvLookupTest() throws Exception {
        dns = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread thread = new Thread(() -> {
            try {
                byte[] buffer = new byte[512];
                while (true) {
                    DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                    dns.receive(packet);
                    Message query = new Message(Arrays.copyOf(packet.getData(), packet.getLength()));
                    Message answer = new Message(query.getHeader().getID());
                    answer.getHeader().setFlag(Flags.QR);
                    answer.addRecord(query.getQuestion(), Section.QUESTION);
                    Name name = query.getQuestion().getName();
                    // Lowest priority wins, whatever the order and weights.
                    answer.addRecord(new SRVRecord(name, DClass.IN, 60, 10, 90, 443, Name.fromString("far.corp.test.")), Section.ANSWER);
                    answer.addRecord(new SRVRecord(name, DClass.IN, 60, 0, 5, 443, Name.fromString("store.corp.test.")), Section.ANSWER);
                    byte[] out = answer.toWire();
                    dns.send(new DatagramPacket(out, out.length, packet.getSocketAddress()));
                }
            } catch (Exception closed) {
            }
        });
        thread.setDaemon(true);
        thread.start();
    }

    @After
    public void stop() {
        dns.close();
        System.clearProperty("dns.server");
        ResolverConfig.refresh();
        koin.context.KoinTestReset.stop();
    }

    @Test
    public void aMailAddressResolvesToTheStoreItsDomainNames() throws Exception {
        System.setProperty("dns.server", "127.0.0.1:" + dns.getLocalPort());
        ResolverConfig.refresh();
        assertEquals("store.corp.test", ReceiverModule.createSwitchStoreUseCase().resolveUrl("jane@corp.test").getHost());
    }

    @Test
    public void amongTheLowestPriorityTheHeaviestRecordWins() throws Exception {
        Name name = Name.fromString("_citrixreceiver._tcp.corp.test.");
        SRVRecord heavy = new SRVRecord(name, DClass.IN, 60, 0, 20, 443, Name.fromString("store.corp.test."));
        SRVRecord light = new SRVRecord(name, DClass.IN, 60, 0, 5, 443, Name.fromString("spare.corp.test."));
        assertEquals(heavy, DnsSrvUtils.selectBestSrv(new Record[]{heavy, light}));
    }
}

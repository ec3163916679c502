package com.pelvaro.client.module.wd.ica30;

import static org.junit.Assert.assertEquals;

import com.pelvaro.client.module.wd.WinstationDriver;
import com.pelvaro.hdx.client.capability.CapabilityList;
import com.pelvaro.hdx.client.session.SessionComponents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ICA30WinstationDriverTest {

    private static Object field(Class<?> c, Object o, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    private static void set(Class<?> c, Object o, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(o, value);
    }

    /** The host's channel monitoring capability sets the monitor's lower and upper latency thresholds. */
    @Test
    public void initConnectChannelMonitoringTakesBothThresholds() throws Exception {
        ICA30WinstationDriver driver = new ICA30WinstationDriver();
        driver.setCapabilityList(new CapabilityList());
        set(ICA30WinstationDriver.class, driver, "gCapabilityEnabled", true);
        set(WinstationDriver.class, driver, "display", new SessionComponents(null, null, null));

        byte[] p = new byte[56];
        p[2] = 1;                    // result: not success, so only the capabilities are read
        p[3] = 2;                    // protocol type
        p[32] = 20;                  // capability list length
        p[34] = 36;                  // and offset
        p[36] = 1;                   // list version, one capability, records at +4
        p[37] = 1;
        p[38] = 4;
        byte[] cap = {16, 0, 6, 0, 1, 0, 10, 0, 2, 0, 0, 0, 100, 0, 44, 1}; // channel monitoring, lower 100, upper 300
        System.arraycopy(cap, 0, p, 40, cap.length);
        Method init = ICA30WinstationDriver.class.getDeclaredMethod("handlePacketInitConnect", byte[].class);
        init.setAccessible(true);
        init.invoke(driver, (Object) p);

        Object monitor = field(ICA30WinstationDriver.class, driver, "channelMonitor");
        assertEquals(100, field(ChannelMonitor.class, monitor, "lowThreshold"));
        assertEquals(300, field(ChannelMonitor.class, monitor, "highThreshold"));
    }
}

package com.pelvaro.sdk.mamservices.api;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The accounts document as the enrollment reads it. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AccountsDocTest {

    @Test
    public void storeWithoutMetadataGivesNoClientProperties() {
        String xml = "<accounts><account><id>1</id><name>Store</name><details><updaterType>Citrix</updaterType>"
                + "<annotatedServices><annotatedService><Service type=\"store\"><SRID>1</SRID><Name>Store</Name>"
                + "<Address>https://server.test/Citrix/Store/discovery</Address></Service></annotatedService></annotatedServices>"
                + "</details></account></accounts>";
        AccountsDoc doc = MAMServices.getAccountsDoc(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));

        Map<String, String> properties = new HashMap<>();
        doc.copyClientProperties(properties);
        assertTrue(properties.isEmpty());
    }

    @Test
    public void noAccountsOrAnAccountWithoutDetailsGivesNoClientProperties() {
        Map<String, String> properties = new HashMap<>();
        new AccountsDoc().copyClientProperties(properties);
        String xml = "<accounts><account><id>1</id><name>Store</name></account></accounts>";
        MAMServices.getAccountsDoc(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)))
                .copyClientProperties(properties);
        assertTrue(properties.isEmpty());
    }
}

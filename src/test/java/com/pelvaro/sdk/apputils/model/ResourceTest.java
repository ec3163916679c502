package com.pelvaro.sdk.apputils.model;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;

/** A resource as the MAM SDK stores it: read back from its JSON, every field it had comes back. */
@RunWith(RobolectricTestRunner.class)
public class ResourceTest {

    @Test
    public void aSubscriptionActionWithoutUrlKeepsTheFieldsAfterIt() throws Exception {
        Resource resource = new Resource();
        resource.subscriptionActions.add(null);
        resource.link = new URL("https://store.test/resources/notepad");

        Resource read = new Resource(resource.toJSONObject().toString());

        assertEquals(1, read.subscriptionActions.size());
        assertEquals(resource.link, read.link);
    }
}

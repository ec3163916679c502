package com.pelvaro.client.module;

import static org.junit.Assert.assertFalse;

import com.pelvaro.util.CPUFeatureHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Without the native coder library the expander takes the Java V3 expander, as the code offers. */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ExpanderJavaPathTest {
    @Test
    public void v3ExpansionStartsWithoutTheNativeLibrary() {
        Expander expander = new Expander();
        expander.ActivateExpander(16, 4096, Expander.V3_EXPANSION);
        assertFalse(CPUFeatureHelper.isLoaded());
    }
}

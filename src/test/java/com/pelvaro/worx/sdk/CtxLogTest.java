package com.pelvaro.worx.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.robolectric.RuntimeEnvironment;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CtxLogTest {

    // Messages up to the set level go to the log file, finer ones are dropped, and the support
    // bundle zips the file with the attributes.
    @Test
    public void fileTargetKeepsMessagesUpToTheLevelAndZipsThem() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        CtxLog.initialize(app, true);
        CtxLog.setTargets(CtxLog.TARGET_FILE);
        CtxLog.setLevel(3);
        CtxLog.setAttribute("PackageName", "p");
        CtxLog.Info("Sdk", "too fine");
        CtxLog.Error("Sdk", "kept");

        String text = new String(Files.readAllBytes(new File(app.getFilesDir(), "logs/ctxlog.0.txt").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(text.contains("ERROR Sdk: kept"));
        assertFalse(text.contains("too fine"));

        List<String> names = new ArrayList<>();
        try (ZipFile zip = new ZipFile(CtxLog.zipLogFiles())) {
            zip.stream().forEach(entry -> names.add(entry.getName()));
        }
        Collections.sort(names);
        assertEquals("[attributes.txt, ctxlog.0.txt]", names.toString());

        CtxLog.enable(false);
        CtxLog.Critical("Sdk", "off");
        assertFalse(new String(Files.readAllBytes(new File(app.getFilesDir(), "logs/ctxlog.0.txt").toPath()),
                StandardCharsets.UTF_8).contains("off"));
    }
}

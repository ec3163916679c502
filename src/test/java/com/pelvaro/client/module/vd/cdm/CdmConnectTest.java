package com.pelvaro.client.module.vd.cdm;

import static org.junit.Assert.assertTrue;

import androidx.documentfile.provider.DocumentFile;

import com.pelvaro.client.module.vd.HostWire;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ProtocolException;
import java.nio.file.Files;

/**
 * Client drive mapping: a connect request too short to hold the host's version and flags is refused;
 * a file in a subfolder of an external (document tree) drive is found.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CdmConnectTest {
    @Test(expected = ProtocolException.class)
    public void connectRequestWithoutVersionAndFlagsIsRefused() throws Exception {
        CDMVirtualDriver driver = new CDMVirtualDriver();
        HostWire wire = HostWire.attach(driver);
        // connect (0x17), major version 1, length 8: only 4 bytes after the header
        wire.consumeData(new byte[] {0x17, 1, 8, 0, 1, 0, 4, 0}, 0, 8);
        driver.processCommand();
    }

    @Test
    public void fileInASubfolderOfAnExternalDriveIsFound() throws Exception {
        File root = Files.createTempDirectory("usb").toFile();
        new File(root, "dir").mkdir();
        new File(root, "dir/a.txt").createNewFile();
        CDMUtils.getRootDocFiles().put("USB1", DocumentFile.fromFile(root));
        try {
            assertTrue(new CDMUtils().canRead("/storage/USB1/dir/a.txt"));
        } finally {
            CDMUtils.getRootDocFiles().remove("USB1");
        }
    }
}

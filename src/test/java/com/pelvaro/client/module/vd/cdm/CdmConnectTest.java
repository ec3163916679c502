package com.pelvaro.client.module.vd.cdm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import androidx.documentfile.provider.DocumentFile;

import com.pelvaro.client.module.vd.HostWire;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.net.ProtocolException;
import java.nio.file.Files;

/**
 * Client drive mapping: a connect request too short to hold the host's version and flags is refused;
 * files on an external (document tree) drive are found and opened; a long name gets an 8.3 short name.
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

    @Test
    public void externalFileIsReadAndWrittenInPlace() throws Exception {
        File file = File.createTempFile("cdm", ".txt");
        Files.write(file.toPath(), new byte[] {7, 8, 9});
        FileChannelWrapper wrapper = new FileChannelWrapper(file, true, new CDMUtils());
        wrapper.initializeIOStreams(Uri.fromFile(file), RuntimeEnvironment.getApplication());
        byte[] read = new byte[3];
        assertEquals(3, wrapper.readBytesFromFile(read, 0, 0, 3));
        assertArrayEquals(new byte[] {7, 8, 9}, read);
        assertEquals(0, wrapper.write(new byte[] {5}, 1, file.getPath()));
        wrapper.close();
        assertArrayEquals(new byte[] {7, 5, 9}, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void shortNameOfALongNameKeepsOneExtension() {
        String shortName = new FileManipulator(null).getShortName(null, "photo.jpeg", "UTF-8");
        assertEquals("photo.jpe", shortName.replace("\u0000", ""));
    }
}

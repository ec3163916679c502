/*
 * Checks that FileUtils, rooted at a fresh temporary files folder, writes and reads back a lease
 * file in its temp subfolder. It also checks that a path climbing out of that folder with ".." is
 * refused for both writing and reading. TemporaryFolder gives each run its own root, so the escape
 * check can look for escape.json one level above files.
 */
package com.pelvaro.clmsdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class FileUtilsTest {
    /**
     * JUnit creates this folder before each test and deletes it afterwards.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    /** Lease data is written into the temp folder and read back; paths leaving the app's files are refused. */
    @Test
    public void leaseFilesStayInsideAppFiles() throws Exception {
        File filesDir = tmp.newFolder("files");
        FileUtils utils = new FileUtils(filesDir);
        // createDir returns the path it made, which becomes the parent of the lease file.
        String dir = utils.createDir(utils.getTempFolderPath());
        String lease = dir + File.separator + "lease.json";

        assertTrue(utils.writeContent("{\"lease\":1}", lease));
        assertArrayEquals("{\"lease\":1}".getBytes(StandardCharsets.UTF_8), utils.getFileContent(lease));

        // files/../escape.json resolves to the temporary root, outside the folder given to
        // FileUtils.
        String outside = filesDir.getPath() + File.separator + ".." + File.separator + "escape.json";
        assertFalse(utils.writeContent("x", outside));
        assertNull(utils.getFileContent(outside));
        // The refused write left no file at the resolved location.
        assertFalse(new File(tmp.getRoot(), "escape.json").exists());
    }
}

package icafile;

import com.pelvaro.hdx.client.MimeHandler.asynctasks.FileType;

/**
 * The kind of file read, and its text (the launcher takes it as the "IntentKeyIcaFile" extra).
 */
public class IcaLoadResult {
    private final FileType fileType;
    private final String fileName;

    public IcaLoadResult(FileType fileType, String fileName) {
        this.fileType = fileType;
        this.fileName = fileName;
    }

    public FileType getFileType() {
        return fileType;
    }

    public String getFileName() {
        return fileName;
    }
}

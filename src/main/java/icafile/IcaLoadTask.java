package icafile;

import android.os.AsyncTask;

import com.pelvaro.hdx.client.MimeHandler.asynctasks.FileType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.Consumer;

/**
 * Reads the file an intent hands to IcaFileHandler off the main thread and tells what kind it is;
 * the callback gets the result on the main thread.
 */
public class IcaLoadTask extends AsyncTask<IcaLoadParams, Void, IcaLoadResult> {
    private final Consumer<IcaLoadResult> callback;

    public IcaLoadTask(Consumer<IcaLoadResult> callback) {
        this.callback = callback;
    }

    @Override
    protected IcaLoadResult doInBackground(IcaLoadParams... params) {
        IcaLoadParams p = params[0];
        if (p.getUri() == null) {
            return classify(p.getFileName());
        }
        try (InputStream in = p.getContentResolver().openInputStream(p.getUri())) {
            if (in == null) {
                return new IcaLoadResult(FileType.FILE_TYPE_INVALID, null);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return classify(new String(out.toByteArray(), StandardCharsets.UTF_8));
        } catch (SecurityException e) {
            return new IcaLoadResult(FileType.FILE_ACCESS_SECURITY_EXCEPTION, null);
        } catch (IllegalStateException e) {
            // a media file that is still pending can't be opened yet
            return new IcaLoadResult(FileType.FILE_ACCESS_PENDING_MEDIA_EXCEPTION, null);
        } catch (IOException e) {
            return new IcaLoadResult(FileType.FILE_TYPE_INVALID, null);
        }
    }

    /**
     * An ICA file is an INI text with an [ApplicationServers] section; a service record and an RSA
     * token file are XML.
     */
    static IcaLoadResult classify(String content) {
        if (content == null || content.trim().isEmpty()) {
            return new IcaLoadResult(FileType.FILE_TYPE_INVALID, content);
        }
        String text = content.trim();
        if (text.startsWith("<")) {
            if (text.contains("<TKNBatch")) {
                return new IcaLoadResult(FileType.FILE_TYPE_RSA, content);
            }
            if (text.contains("<Services")) {
                return new IcaLoadResult(FileType.FILE_TYPE_SERVICE_RECORD, content);
            }
            return new IcaLoadResult(FileType.FILE_TYPE_INVALID_XML, content);
        }
        if (text.toLowerCase().contains("[applicationservers]")) {
            return new IcaLoadResult(FileType.FILE_TYPE_ICA, content);
        }
        return new IcaLoadResult(FileType.FILE_TYPE_UNKNOWN, content);
    }

    @Override
    protected void onPostExecute(IcaLoadResult result) {
        callback.accept(result);
    }
}

/*
 * Keeps an in-memory map from key to CachedFile and converts it to and from a tab-separated text
 * form, one entry per line. parseCachedFile reads a single line and adds it to the map. saveIndex
 * writes every entry back out through CachedFileStore under the fixed index file name. Only
 * putCachedFile is synchronized.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.storage.CachedFileStore;
import com.pelvaro.client.Receiver.util.AppLog;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class CachedFileIndex {

    private final static String INDEX_FILE_NAME = "_index.txt";

    /**
     * The 256 only sets the starting size; the map grows past it. Keys are unique, so a later put
     * for the same key replaces the earlier entry.
     */
    private final Map<String, CachedFile> cacheFiles = new HashMap<String, CachedFile>(256);

    /**
     * Parsing a cache index line and add to index
     */
    public CachedFile parseCachedFile(String cacheProp) {
        // split drops trailing empty strings, so a line whose date field is empty yields four
        // tokens and is rejected here. An empty field in the middle still yields five tokens and
        // is caught by the check below.
        String[] tokens = cacheProp.split("\\t"); // key tab serverPath tab cachedPath tab etag tab date
        if (tokens.length != 5) {
            AppLog.warn("SFWebUiCache", "invalid cacheFile in String:" + cacheProp);
            return null;
        }
        String key = tokens[0];
        String serverPath = tokens[1];
        String cachedPath = tokens[2];
        String etag = tokens[3];
        String date = tokens[4];
        // A line reaches the index only if all five fields are non-empty; this rejection returns
        // null without logging, unlike the token count check above.
        if (key == null
                || serverPath == null
                || cachedPath == null
                || etag == null
                || date == null
                || key.isEmpty()
                || serverPath.isEmpty()
                || cachedPath.isEmpty()
                || etag.isEmpty()
                || date.isEmpty()
        ) {
            return null;
        }

        // The constructor takes etag before date, while the line stores etag as token 3 and date
        // as token 4, and the server path comes last.
        CachedFile cachedFile = new CachedFile(etag, date, serverPath);
        cachedFile.setCachedPath(cachedPath);

        putCachedFile(key, cachedFile);

        return cachedFile;
    }

    /**
     * Put a cache file to index.
     */
    public synchronized void putCachedFile(String key, CachedFile cachedFile) {
        cacheFiles.put(key, cachedFile);
    }

    /**
     * Get a cached file info according to given key
     */
    public CachedFile getCachedFile(String key) {
        return cacheFiles.get(key);
    }

    /**
     * Saving cached file index from memory
     */
    public void saveIndex(StoreFrontStore store, CachedFileStore cachedFileStore) {
        final StringBuilder indexString = new StringBuilder();

        // HashMap iteration order is unspecified, so line order in the saved file need not match
        // insertion order; parseCachedFile handles one line at a time and does not depend on
        // order.
        Set<String> keys = cacheFiles.keySet();
        for (String key : keys) {
            CachedFile cachedFile = cacheFiles.get(key);
            if (cachedFile != null) {
                indexString
                        .append(key)
                        .append("\t")
                        .append(cachedFile.getServerPath())
                        .append("\t")
                        .append(cachedFile.getCachedPath())
                        .append("\t")
                        .append(cachedFile.getEtag())
                        .append("\t")
                        .append(cachedFile.getDate())
                        .append("\n");
            }
        }

        // The index is saved as a CachedFile with an empty etag and date and the index file name
        // as its server path.
        cachedFileStore.saveFileFromString(
                store,
                new CachedFile("", "", INDEX_FILE_NAME),
                indexString.toString()
        );
    }

    /**
     * Get index file name
     */
    public String getIndexFileName() {
        return INDEX_FILE_NAME;
    }
}

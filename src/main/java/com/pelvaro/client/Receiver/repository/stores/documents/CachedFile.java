/*
 * Describes one cached file by its etag, date and server path, which are fixed at construction,
 * plus a local cached path that can be set later. Two entries count as the same file when both
 * etag and server path match.
 */
package com.pelvaro.client.Receiver.repository.stores.documents;

public class CachedFile {

    private final String mEtag;

    private final String mDate;

    private final String mServerPath;

    private String mCachedPath;

    public CachedFile(String etag, String date, String serverPath) {
        mEtag = etag;
        mDate = date;
        mServerPath = serverPath;
    }

    /**
     * Needs a non-null etag and server path on this side; date and cached path play no part, so
     * two entries with different dates but the same etag and server path still match.
     */
    public boolean isSameFile(CachedFile cf) {
        return mEtag != null
                && mServerPath != null
                && mEtag.equals(cf.getEtag())
                && mServerPath.equals(cf.getServerPath());
    }

    public String getCachedPath() {
        return mCachedPath;
    }

    public String getDate() {
        return mDate;
    }

    public String getEtag() {
        return mEtag;
    }

    public String getServerPath() {
        return mServerPath;
    }

    public void setCachedPath(String cachedPath) {
        mCachedPath = cachedPath;
    }

    @Override
    public String toString() {
        final StringBuffer sb = new StringBuffer("CachedFile{");
        sb.append("mEtag='").append(mEtag).append('\'');
        sb.append(", mDate='").append(mDate).append('\'');
        sb.append(", mServerPath='").append(mServerPath).append('\'');
        sb.append(", mCachedPath='").append(mCachedPath).append('\'');
        sb.append('}');
        return sb.toString();
    }
}

package com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi;

import com.pelvaro.client.Receiver.config.ErrorType;
import com.pelvaro.client.Receiver.exceptions.AMException;
import com.pelvaro.client.Receiver.exceptions.ParserException;
import com.pelvaro.client.Receiver.injection.DependencyFactory;
import com.pelvaro.client.Receiver.injection.ServiceLocator;
import com.pelvaro.client.Receiver.params.AMParams;
import com.pelvaro.client.Receiver.params.ResponseType;
import com.pelvaro.client.Receiver.repository.authMan.AuthManService;
import com.pelvaro.client.Receiver.repository.authMan.AuthManUtils;
import com.pelvaro.client.Receiver.repository.authMan.SFWebCacheResponse;
import com.pelvaro.client.Receiver.repository.parsers.DocumentParser;
import com.pelvaro.client.Receiver.repository.stores.Store;
import com.pelvaro.client.Receiver.repository.stores.StoreFrontStore;
import com.pelvaro.client.Receiver.repository.stores.api.ApiService;
import com.pelvaro.client.Receiver.repository.stores.api.IApiService;
import com.pelvaro.client.Receiver.repository.stores.documents.CachedFile;
import com.pelvaro.client.Receiver.repository.stores.documents.CachedFileIndex;
import com.pelvaro.client.Receiver.repository.storage.CachedFileStore;
import com.pelvaro.client.Receiver.util.AppLog;
import com.pelvaro.client.Receiver.util.HttpUtil;
import com.pelvaro.client.Receiver.util.TraceTimer;
import com.pelvaro.client.Receiver.util.UrlUtils;
import com.pelvaro.client.Receiver.util.WebUiUrlUtils;

import app.auth.ResponseBase;
import app.cookie.ClonedHeader;
import app.cookie.HttpGetRequest;
import app.storeflow.ErrorResponseWithDetails;
import app.storeflow.ResolvedStoreRequest;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.http.message.BasicHeader;

/**
 * Web Cache request services (file cache fetching)
 */
public class WebCacheService extends ApiService implements IApiService.ResourceApi {
    /**
     * Tag used for every log line written by this service.
     */
    private static final String TAG = "WebCacheService";

    /**
     * Flags used to abort remaining downloads
     */
    private final AtomicReference<Boolean> aborted = new AtomicReference<Boolean>(false);

    /**
     * Executor service that runs file download tasks
     */
    private ExecutorService executor;

    /**
     * Add cached headers
     *
     * @param request    current request
     * @param cachedFile current cached file (can be null)
     */
    private void addCacheHeaders(HttpGetRequest request, CachedFile cachedFile) {

        if(cachedFile != null) {
            AppLog.info(TAG, "Adding file headers for ETAG and Date:" + cachedFile.toString());

            String date = cachedFile.getDate();

            //add if-modified-since header
            if(date!= null && !date.isEmpty()){
                request.setHeader(new ClonedHeader("If-Modified-Since", date));
            }

            //add etag header
            String etag = cachedFile.getEtag();

            if(etag != null && !etag.isEmpty())
             request.setHeader(new ClonedHeader("ETag", etag));

        }
    }

    /**
     * Download all files (from manifest).
     *
     * @param store             current store (setup services, XM services, etc)
     * @param cachedFileStore      cached files store (implementation depends on config)
     * @param cachedFileIndex      cached files info
     * @param authManService    current auth service (holds credentials, cookies, etc)
     * @param currentParams     current login params
     * @param manifest          manifest content
     *
     */
    private int downloadManifestFiles(StoreFrontStore store, CachedFileStore cachedFileStore,
                                      CachedFileIndex cachedFileIndex, AuthManService authManService,
                                      AMParams.AMLoginOptions currentParams, String manifest) {

        // Returns 0 when every task finished without failing, and -1 on a bad file URI, a manifest
        // that cannot be parsed, a failed task (the aborted flag), or a wait that was interrupted
        // or timed out.
        AppLog.info(TAG, "Downloading all files from manifest");

        DocumentParser<List<String>> parser = DependencyFactory.createManifestParser();
        InputStream is = null;

        try {
            //prepare parser
            is = new ByteArrayInputStream(manifest.getBytes("UTF-8"));
            parser.parse(is);

            //parse list of referenced files
            List<String> fileList = parser.generate();

            //init executor
            executor = Executors.newFixedThreadPool(
                    Math.min(Runtime.getRuntime().availableProcessors(), 4));

            // Times the whole batch, from submitting the tasks until the pool terminates or the
            // wait ends.
            TraceTimer timer=new TraceTimer("Executor");

            //submit download tasks
            aborted.set(false);
            // The flag is cleared before any task starts, so a failure left over from an earlier
            // run cannot skip this batch.
            for (String fileUri : fileList) {
                URI nativeUri = WebUiUrlUtils.resolveUri(store.getSiteUrl(), fileUri);
                // One unresolvable entry stops the loop. Tasks already submitted keep running on
                // the pool, which is then never shut down.
                if (nativeUri == null) {
                    setResult(false, ErrorType.ERROR_SF_WEB_CACHE_FILE_URI_NULL);
                    return -1;
                }

                // Cache entries are keyed by URI path only, so two manifest entries with the same
                // path share one entry.
                CachedFile cachedFile = cachedFileIndex.getCachedFile(nativeUri.getPath());
                FileDownloadTask task = new FileDownloadTask(store,authManService, currentParams, cachedFileStore, cachedFileIndex, nativeUri,
                        cachedFile);

                // Pool size is the smaller of the CPU count and 4. For example, 8 cores give 4
                // threads and 2 cores give 2 threads.
                executor.submit(task);
            }

            //shutdown executor and wait for completion
            executor.shutdown();
            // Waits at most 300 seconds. A timeout returns -1 while tasks may keep running.
            boolean finished = executor.awaitTermination(300L,TimeUnit.SECONDS);

            timer.stop();

            if (!finished) {
                setResult(false, ErrorType.ERROR_SF_WEB_CACHE_EXECUTOR_INTERRUPTED);
                return -1;
            }
            // The task that failed has already recorded its error.
            if (aborted.get()) {
                return -1;
            }

        } catch (UnsupportedEncodingException | ParserException ex) {
            AppLog.error(TAG, AppLog.getStackTrace(ex));
            // Only parse and encoding failures pass the stream to handleException. The interrupted
            // case below passes null.
            handleException(ex, ErrorType.ERROR_SF_WEB_CACHE_MANIFEST_PARSER_EXCEPTION, is);
            return -1;
        } catch (InterruptedException ex) {
            AppLog.error(TAG, AppLog.getStackTrace(ex));
            handleException(ex, ErrorType.ERROR_SF_WEB_CACHE_EXECUTOR_INTERRUPTED, null);
            return -1;
        }

        return 0;
    }

    /**
     * Task that downloads file and updates current file cache
     */
    private class FileDownloadTask implements Runnable {

        private final URI fileUri;

        private final CachedFile cachedFile;

        private final AuthManService authManService;

        private final AMParams.AMLoginOptions currentParams;

        private final CachedFileStore fileStore;

        private final CachedFileIndex fileIndex;

        private final Store store;

        public FileDownloadTask(Store store, AuthManService authManService,
                                AMParams.AMLoginOptions currentParams, CachedFileStore fileStore,
                                CachedFileIndex fileIndex, URI fileUri, CachedFile cachedFile) {
            this.fileUri = fileUri;
            this.cachedFile = cachedFile;
            this.authManService = authManService;
            this.currentParams = currentParams;
            this.fileStore = fileStore;
            this.fileIndex = fileIndex;
            this.store = store;
        }

        @Override
        public void run() {

            //skip if another download task has already failed
            if( aborted.get().equals(true)){
                return;
            }

            SFWebCacheResponse fileResponse = downloadFile(authManService, currentParams, cachedFile, fileUri);
            // A null response means downloadFile already recorded the error. Setting the flag
            // makes the remaining queued tasks return early.
            if (fileResponse == null) {
                aborted.set(true);
                return;
            }

            // Checked again because another task may have failed while this one was downloading.
            // In that case nothing is written to the index.
            if( aborted.get().equals(true)){
                return;
            }

            //if file was not changed then do nothing
            if (fileResponse.getResultType() == SFWebCacheResponse.ResultType.NEW_DATA) {

                // A NOT_MODIFIED style result skips the save, and the existing index entry and
                // stored file are kept.
                CachedFile resultCachedFile = buildCacheEntry(fileResponse, fileUri.getPath());

                //save image files as binary files, other files as text
                String serverPath = resultCachedFile.getServerPath().toLowerCase();
                // Binary types are matched by extension on the lowercased path, so ".PNG" also
                // counts. A query string after the extension stops the match.
                if (serverPath.endsWith(".gif")
                        || serverPath.endsWith(".png")
                        || serverPath.endsWith(".jpg")
                        || serverPath.endsWith(".ico")) {
                    // The index entry is updated before the save is attempted, so it changes even
                    // if the save later fails.
                    fileIndex.putCachedFile(fileUri.getPath(), resultCachedFile);
                    fileStore.saveFile(store,resultCachedFile, fileResponse.getStream());
                } else {
                    //convert input stream to string and then store string
                    String content = AuthManUtils.readUtf8String(fileResponse.getStream());
                    // Reading the stream failed, so this task records the error and stops the
                    // other tasks. The stream is not closed on this path.
                    if (content == null) {
                        setResult(false, ErrorType.ERROR_SF_WEB_CACHE_FILE_RESPONSE_COPY_TO_STRING_EXCEPTION);
                        aborted.set(true);
                        return;
                    }
                    //save file
                    fileIndex.putCachedFile(fileUri.getPath(), resultCachedFile);
                    fileStore.saveFileFromString(store,resultCachedFile, content);
                }
            }

            // The stream is closed on both the new-data and unchanged paths, but not on any early
            // return above.
            if (fileResponse.getStream() != null) {
                AuthManUtils.closeQuietly(fileResponse.getStream());
            }
        }
    }

    /**
     * Download index.html, manifest and files listed in manifest
     *
     * @param store          current store (setup services, XM services, etc)
     * @param cachedFileStore   cached files store (implementation depends on config)
     */
    private int fetchWebCache(StoreFrontStore store, CachedFileStore cachedFileStore) {

        // Order matters here: index.html is saved only after the manifest and its files succeed,
        // so a failed run leaves the old index.html in the index.
        AMParams.AMLoginOptions currentParams;
        AuthManService authManService = ServiceLocator.getAuthRepository();

        try {
            currentParams = createParams(store.getStoreId());
        } catch (AMException ex) {
            AppLog.error(TAG, AppLog.getStackTrace(ex));
            handleException(ex, ex.getType(), null);
            return -1;
        }

        //fetch current cached files (index.html and root files)
        CachedFileIndex cachedFileIndex = store.getSessionInfo();
        // There is no index for the cache, so there is nothing to compare against or update.
        if (cachedFileIndex == null) {
            setResult(false, ErrorType.ERROR_SF_WEB_CACHE_NULL);
            return -1;
        }

        //download index.html file and read manifest filename
        URI webuiUri = UrlUtils.nativeUrl(store.getSiteUrl());
        if (webuiUri == null) {
            setResult(false, ErrorType.ERROR_SF_WEB_CACHE_WEBUI_URI_NULL);
            return -1;
        }

        //fetch index.html
        ResponseBase htmlResponse = fetchResponse(authManService, currentParams, null, webuiUri, true);
        if (htmlResponse == null) {
            // fetchResponse has already set the error result.
            return -1;
        }

        //create cached file for index.html
        CachedFile htmlCachedFile = buildCacheEntry(htmlResponse, webuiUri.getPath());

        //copy index.html content to string
        String htmlResponseString = AuthManUtils.readUtf8String(htmlResponse.getStream());
        if (htmlResponseString == null) {
            setResult(false, ErrorType.ERROR_SF_WEB_HTML_RESPONSE_COPY_TO_STRING_EXCEPTION);
            return -1;
        }

        //reading manifest filename from html
        String manifestFilename = WebUiUrlUtils.findManifestFilename(htmlResponseString);
        if (manifestFilename == null || manifestFilename.isEmpty()) {
            setResult(false, ErrorType.ERROR_SF_WEB_CACHE_WEBUI_MANIFEST_FILENAME_NULL);
            return -1;
        }

        //fetch manifest file (cached file or new data)
        URI manifestUri = WebUiUrlUtils.resolveUri(store.getSiteUrl(), manifestFilename);
        if (manifestUri == null) {
            setResult(false, ErrorType.ERROR_SF_WEB_CACHE_WEBUI_URI_NULL);
            return -1;
        }
        // A null result here means no earlier copy exists, so the request carries no conditional
        // headers.
        CachedFile manifestCachedFile = cachedFileIndex.getCachedFile(manifestUri.getPath());
        SFWebCacheResponse manifestResponse = fetchResponse(authManService, currentParams, manifestCachedFile, manifestUri, false);
        if (manifestResponse == null) {
            return -1;
        }
        // The conditional headers on the manifest request decide whether new data arrives.
        // Comparing this entry with the cached one is a second check.
        CachedFile manifestResultCachedFile = buildCacheEntry(manifestResponse, manifestUri.getPath());

        //process new files
        if (manifestCachedFile == null || !manifestResultCachedFile.isSameFile(manifestCachedFile)) {
            if (manifestResponse.getResultType() == SFWebCacheResponse.ResultType.NEW_DATA) {

                String manifestString = AuthManUtils.readUtf8String(manifestResponse.getStream());
                if (manifestString == null) {
                    setResult(false, ErrorType.ERROR_SF_WEB_MANIFEST_RESPONSE_COPY_TO_STRING_EXCEPTION);
                    return -1;
                }

                int manifestDownloadResult = downloadManifestFiles(store, cachedFileStore, cachedFileIndex,
                        authManService, currentParams, manifestString);

                // The manifest is recorded only after its files finish, so an interrupted run
                // downloads the same files again next time.
                if(manifestDownloadResult != 0) {
                    return manifestDownloadResult;
                }

                cachedFileIndex.putCachedFile(manifestUri.getPath(), manifestResultCachedFile);
                cachedFileStore.saveFileFromString(store, manifestResultCachedFile, manifestString);
            }
        }

        //save index.html
        cachedFileIndex.putCachedFile(webuiUri.getPath(), htmlCachedFile);
        cachedFileStore.saveFileFromString(store, htmlCachedFile, htmlResponseString);

        //close streams
        AuthManUtils.closeQuietly(manifestResponse.getStream());
        AuthManUtils.closeQuietly(htmlResponse.getStream());

        //save index updates
        cachedFileIndex.saveIndex(store, cachedFileStore);
        store.setSessionInfo(cachedFileIndex);

        return 0;
    }

    @Override
    public ErrorResponseWithDetails addResource(final ResolvedStoreRequest request) {
        // The request must be set first, because createResourceResponse uses it on every return
        // path.
        setRequest(request);

        ErrorType serviceError = validateRequest(request);
        if (serviceError != null) {
            setResult(false, serviceError);
            return createResourceResponse(request);
        }

        CachedFileStore fileStore = ServiceLocator.getStorage();

        StoreFrontStore store = (request.getStore() instanceof StoreFrontStore) ? (StoreFrontStore) request.getStore() : null;
        if (store == null) {
            setResult(false, ErrorType.ERROR_SF_WEB_CACHE_INVALID_STORE);
            return createResourceResponse(request);
        }

        //restore session info if needed (index.html,manifest, etc)
        fileStore.restoreCache(store);

        // On failure, the result has already been set by whichever step failed.
        if (fetchWebCache(store, fileStore) != 0) {
            return createResourceResponse(request);
        }

        //return store
        setResult(true, null);
        return createResourceResponse(request);
    }


    @Override
    protected ResponseType createResponseType(boolean result) {
        // Maps the boolean result to the web-cache response types.
        return (result ? ResponseType.WEB_CACHE_FOUND : ResponseType.WEB_CACHE_NOT_FOUND);
    }

    @Override
    protected ErrorType createError(ServiceErrorType type){
        // Translates the shared request-check failures into error types specific to the web cache.
        switch (type) {
            case STORE_NULL:
                return  ErrorType.ERROR_SF_WEB_CACHE_STORE_NULL;
            case STORE_URL_NULL:
                return  ErrorType.ERROR_SF_WEB_CACHE_NO_STORE_URL;
            default:
                return ErrorType.ERROR_SF_WEB_CACHE_INVALID_REQUEST;
        }
    }

    /**
     * Send GET requests to server.
     *
     * @param authManService AuthMan instance which we use to access network layers
     * @param currentParams current creds (username, password, domain, account alias)
     * @param cachedFile    resource cached file
     * @param resourceUri   resource uri
     * @param htmlRequest   flags to indicate if this is HTML /manifest
     */
    SFWebCacheResponse fetchResponse(AuthManService authManService,
                                     AMParams.AMLoginOptions currentParams,
                                     CachedFile cachedFile,
                                     URI resourceUri,
                                     boolean htmlRequest) {
        HttpGetRequest getRequest = new HttpGetRequest(resourceUri);
        HttpUtil.setCommonGetHeaders(getRequest);

        if(htmlRequest) {
            HttpUtil.setAcceptHeader(getRequest, HttpUtil.AcceptHeaderType.ACCEPT_SF_WEB_HTML_CONTENT_TYPE);
        } else {
            HttpUtil.setAcceptHeader(getRequest, HttpUtil.AcceptHeaderType.ACCEPT_SF_WEB_MANIFEST_CONTENT_TYPE);
        }

        //add etag/if-modified-since headers
        addCacheHeaders(getRequest, cachedFile);

        // Up to 3 attempts. The post-decrement means the last failure happens when the counter
        // reaches 0, and only then is the error reported.
        int numberOfTries=3;

        /* Retry on failure. */
        SFWebCacheResponse sfWebCacheResponse = null;
        while(numberOfTries-->0) {
            try {
                sfWebCacheResponse = authManService.fetchWebCacheResponseWithRefresh(currentParams, getRequest, htmlRequest);
                break;
            } catch (AMException ex) {
                if (numberOfTries<=0) {
                    handleException(ex, ex.getType(), null);
                    return null;
                }
            }
        }

        // A response without a stream is an error for index.html, whose body is always read, and
        // for new manifest data. An unchanged manifest has no body: the cached copy stays current.
        if(sfWebCacheResponse != null && sfWebCacheResponse.getStream() == null
                && (htmlRequest || sfWebCacheResponse.getResultType() == SFWebCacheResponse.ResultType.NEW_DATA)) {
            if(htmlRequest) {
                setResult(false, ErrorType.ERROR_SF_WEB_HTML_INPUT_STREAM_NULL);

            } else {
                setResult(false, ErrorType.ERROR_SF_WEB_MANIFEST_INPUT_STREAM_NULL);
            }
            return null;
        }

        // Headers are required because buildCacheEntry reads ETag and Last-Modified from them.
        if(sfWebCacheResponse != null && (sfWebCacheResponse.getHeaders() == null || sfWebCacheResponse.getHeaders().isEmpty())) {
            if(htmlRequest) {
                setResult(false, ErrorType.ERROR_SF_WEB_HTML_HEADERS_NULL);

            } else {
                setResult(false, ErrorType.ERROR_SF_WEB_MANIFEST_HEADERS_NULL);
            }
            return null;
        }
        return sfWebCacheResponse;
    }

    /**
     * Send GET requests to server.
     *
     * @param authManService AuthMan instance which we use to access network layers
     * @param currentParams current creds (username, password, domain, account alias)
     * @param cachedFile    resource cached file
     * @param resourceUri   resource uri
     */
    SFWebCacheResponse downloadFile(AuthManService authManService,
                                     AMParams.AMLoginOptions currentParams,
                                     CachedFile cachedFile,
                                     URI resourceUri) {
        HttpGetRequest getRequest = new HttpGetRequest(resourceUri);
        HttpUtil.setCommonGetHeaders(getRequest);
        HttpUtil.setAcceptHeader(getRequest, HttpUtil.AcceptHeaderType.ACCEPT_ALL);

        //add etag/if-modified-since headers
        addCacheHeaders(getRequest, cachedFile);

        int numberOfTries = 3;
        /* Retry on failure. */
        SFWebCacheResponse sfWebCacheResponse = null;
        // Up to 3 attempts. The post-decrement means the last failure happens when the counter
        // reaches 0, and only then is the error reported.
        while (numberOfTries-- > 0) {
            try {
                TraceTimer timer=new TraceTimer("Download File"+currentParams);
                sfWebCacheResponse = authManService.fetchWebCacheResponse(currentParams, getRequest);
                timer.stop();
                break;
            } catch (AMException ex) {
                if(numberOfTries<=0) {
                    handleException(ex, ex.getType(), null);
                    return null;
                }
            }
        }

        // The stream and headers are checked only for new data. Unchanged responses pass through
        // without them.
        if (sfWebCacheResponse != null && sfWebCacheResponse.getResultType() == SFWebCacheResponse.ResultType.NEW_DATA) {
            if (sfWebCacheResponse.getStream() == null) {
                setResult(false, ErrorType.ERROR_SF_WEB_CACHE_FILE_INPUT_STREAM_NULL);
                return null;
            }

            if (sfWebCacheResponse.getHeaders() == null || sfWebCacheResponse.getHeaders().isEmpty()) {
                setResult(false, ErrorType.ERROR_SF_WEB_CACHE_FILE_HEADERS_NULL);
                return null;
            }
        }

        return sfWebCacheResponse;
    }


    /**
     * Read server headers and build cached file for file on the server.
     *
     * @param cachedFileResponse    current response
     * @param serverPath path on server (absolute uri, without base url)
     * @return cached file
     */
    CachedFile buildCacheEntry(ResponseBase cachedFileResponse, String serverPath) {

        //extract headers
        BasicHeader etagHeaderReadOnly = AuthManUtils.findHeader(cachedFileResponse.getHeaders(), "ETag");
        BasicHeader dateHeaderReadOnly = AuthManUtils.findHeader(cachedFileResponse.getHeaders(), "Last-Modified");

        // A missing header becomes null in the entry, and addCacheHeaders later skips null values.
        String etag = (etagHeaderReadOnly != null ? etagHeaderReadOnly.getValue() : null);
        String date = (dateHeaderReadOnly != null ? dateHeaderReadOnly.getValue() : null);

        //create cached file entry (containing all headers from the server file)
        return new CachedFile(etag, date, serverPath);
    }
}

/*
 * Runs a web sign-in page inside a WebView added to a caller-supplied container, and blocks the
 * calling thread until the page produces a result. setParent must be called first to supply the
 * container and the handler whose thread builds the view; authenticate then posts view creation,
 * waits on a latch and removes the view when done. Each outcome goes through setResultOnce, so
 * only the first one counts: the cancel button, cancel(), the script bridge, a closed window, a
 * load error, an SSL trust failure or a setup exception. Client certificates come from the Android
 * KeyChain, and SSL errors are referred to the caller's trust callback on a background thread.
 */
package com.pelvaro.auth.ui;

import android.content.Context;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.security.KeyChain;
import android.security.KeyChainAliasCallback;
import android.security.KeyChainException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ClientCertRequest;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;

import com.pelvaro.auth.AMUrl;
import app.logging2.Logger2;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import com.pelvaro.Receiver.droid.ADDVALUEPART.R;

public class WebViewRequirementFulfiller
{
    /**
     * Set by setParent on one thread and read inside runnables posted to the handler, hence
     * volatile.
     */
    private volatile Handler handler;
    private volatile CountDownLatch latch;
    private volatile ViewGroup container;
    /**
     * Assigned only inside the runnable posted by showWebView, and read again by removeWebView's
     * runnable on the same handler.
     */
    private WebView webView;
    private ViewGroup inflatedView;
    private AuthWebViewManager.SslTrustCallback sslCallback;
    private AuthWebViewActivity activity;

    /**
     * Stays null until the first outcome arrives; later outcomes are ignored.
     */
    private volatile AuthWebViewManager.WebViewResult result;

    public WebViewRequirementFulfiller(final AuthWebViewActivity activity)
    {
        super();
        this.activity = activity;
    }

    /**
     * On API 22 and above, session cookies are removed and the store is flushed; on older versions
     * the same removal goes through CookieSyncManager, whose sync writes it out. Persistent
     * cookies are kept in both branches.
     */
    public static void clearSessionCookies(final Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1)
        {
            Logger2.logInfo("clearSessionCookies cookies API " + Build.VERSION.SDK_INT + " >= " + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieManager.getInstance().removeSessionCookies(null);
            CookieManager.getInstance().flush();
        }
        else
        {
            Logger2.logInfo("clearSessionCookies cookies API " + Build.VERSION.SDK_INT + " < " + Build.VERSION_CODES.LOLLIPOP_MR1);
            CookieSyncManager cookieSyncMngr = CookieSyncManager.createInstance(context);
            cookieSyncMngr.startSync();
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.removeSessionCookie();
            cookieSyncMngr.stopSync();
            cookieSyncMngr.sync();
        }
    }

    private AuthWebViewManager.WebViewResult getResult()
    {
        return this.result;
    }

    /**
     * Serializes the platform SslCertificate into a Bundle and parses its stored bytes again as
     * X.509. Returns null when the bundle holds no bytes or parsing fails, so callers must accept
     * a null certificate.
     */
    public static X509Certificate getX509CertFromSslError(final SslError pError)
    {
        final Bundle bundle = SslCertificate.saveState(pError.getCertificate());
        final byte[] bytes = bundle.getByteArray("x509-certificate");
        X509Certificate x509Certificate = null;
        if (bytes != null)
        {
            try
            {
                x509Certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(bytes));
            }
            catch (CertificateException e)
            {
                Logger2.logFormattedInfo("getX509CertFromSslError Failed to get certificate from SslError: %s", e);
            }
        }
        return x509Certificate;
    }

    /**
     * Synchronized so that outcomes racing from the UI thread, the JavaScript bridge thread and
     * the SSL thread cannot both be stored; only the first one counts the latch down. If no latch
     * exists yet, the result is kept without a countdown.
     */
    private synchronized void setResultOnce(final AuthWebViewManager.WebViewResult result)
    {
        if (this.result == null)
        {
            this.result = result;
            if (latch != null)
            {
                this.latch.countDown();
            }
        }
    }

    /**
     * Runs entirely on the handler's thread; any exception while inflating or configuring the view
     * becomes the result, which releases authenticate.
     */
    private void showWebView(final AMUrl url, final String postData, final String cancelError)
    {
        handler.post(new Runnable()
        {
            public void run()
            {
                try
                {
                    Context context = container.getContext();
                    // Inflated with attachToRoot false and then added explicitly, so inflatedView
                    // is the layout's own root and removeView can later take it out.
                    inflatedView = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.auth_web_view, container, false);
                    container.addView(inflatedView);
                    Button cancelButton = (Button) inflatedView.findViewById(R.id.cancelButton);
                    if (cancelButton != null)
                    {
                        // The caller's text becomes the cancel button's label; the layout may lack
                        // the button, in which case no cancel control is wired.
                        cancelButton.setText(cancelError);
                        cancelButton.setOnClickListener(new View.OnClickListener()
                        {
                            @Override
                            public void onClick(View v)
                            {
                                setResultOnce(new AuthWebViewManager.WebViewResult(AuthWebViewManager.WebViewResponseType.CANCELLED));
                            }
                        });
                    }

                    webView = (WebView) inflatedView.findViewById(R.id.webView);
                    final WebSettings webSettings = webView.getSettings();
                    webSettings.setJavaScriptEnabled(true);
                    webSettings.setAllowFileAccess(false);
                    webSettings.setDomStorageEnabled(true);
                    webSettings.setAppCacheEnabled(true);
                    webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
                    webSettings.setAppCachePath(context.getCacheDir().getAbsolutePath());
                    webSettings.setSaveFormData(false);

                    ExitBridge exitBridge = new ExitBridge();
                    // Pages reach ExitBridge through the JavaScript object named external, and the
                    // string its method receives becomes the result.
                    webView.addJavascriptInterface(exitBridge, "external");

                    WebClient webClient = new WebClient();
                    webView.setWebViewClient(webClient);

                    ChromeClient webChromeClient = new ChromeClient();
                    webView.setWebChromeClient(webChromeClient);

                    // With post data, the URL is requested by POST with the data encoded as UTF-8;
                    // without it, a plain load is used.
                    if (postData != null)
                    {
                        final byte[] postBytes = postData.getBytes(Charset.forName("UTF-8"));
                        webView.postUrl(url.getCanonicalUrlStr(), postBytes);
                    }
                    else
                    {
                        webView.loadUrl(url.getCanonicalUrlStr());
                    }
                }
                catch (Exception ex)
                {
                    setResultOnce(new AuthWebViewManager.WebViewResult(ex));
                }
            }
        });
    }

    /**
     * Blocks until a result is set, so it must not run on the handler's thread, which has to stay
     * free to run showWebView's posted runnable.
     */
    public AuthWebViewManager.WebViewResult authenticate(AuthWebViewManager.SslTrustCallback pSslCallback, AMUrl pUrl, String pPostData, String cancelError)
    {
        Logger2.logInfo("WebViewRequirementFulfillerImpl.authenticate starts.");
        try
        {
            // These checks throw inside the try, so they come back as an exception result rather
            // than propagating to the caller.
            if (pUrl == null)
            {
                throw new IllegalArgumentException("startUrl");
            }
            if (container == null)
            {
                throw new IllegalStateException("m_parent is not set");
            }
            if (pSslCallback == null)
            {
                throw new IllegalArgumentException("sslFailureCallback");
            }
            this.sslCallback = pSslCallback;

            // A fresh latch for each call, created before the view is shown, so an outcome from
            // the page always finds a latch to release.
            this.latch = new CountDownLatch(1);
            showWebView(pUrl, pPostData, cancelError);

            try
            {
                // An interrupt ends the wait early, and whatever result is present at that moment
                // is read below.
                this.latch.await();
            }
            catch (InterruptedException pE)
            {
                Logger2.logInfo("WebViewRequirementFulfillerImpl interrupted exception on latch: " + pE.getMessage());
            }

            AuthWebViewManager.WebViewResult result = getResult();
            Logger2.logFormattedInfo("WebViewRequirementFulfillerImpl returning result %s", result.responseType);
            return result;
        }
        catch (Exception e)
        {
            Logger2.logInfo("WebViewRequirementFulfillerImpl failed with an exception: " + e.getMessage());
            return new AuthWebViewManager.WebViewResult(e);
        }
        finally
        {
            // Runs on every exit path, including early argument failures, but only posts the
            // removal when setParent supplied both a container and a handler.
            removeWebView();
            Logger2.logInfo("WebViewRequirementFulfillerImpl finishes.");
        }
    }

    /**
     * Can be called from any thread; it sets CANCELLED only if no result exists yet, and releases
     * the waiting authenticate call.
     */
    public void cancel()
    {
        setResultOnce(new AuthWebViewManager.WebViewResult(AuthWebViewManager.WebViewResponseType.CANCELLED));
    }

    protected void removeWebView()
    {
        // Removal and destroy are posted to the same handler that created the view, so they run
        // after any pending setup on that thread.
        if (container != null && handler != null)
        {
            handler.post(new Runnable()
            {
                public void run()
                {
                    if (container != null)
                    {
                        container.removeView(inflatedView);
                        if (webView != null)
                        {
                            webView.destroy();
                        }
                    }
                }
            });
        }
    }

    /**
     * Must be called before authenticate; all view work is posted to this handler, so it needs to
     * run on the container's UI thread.
     */
    public void setParent(final ViewGroup pContainer, final Handler handler)
    {
        this.handler = handler;
        this.container = pContainer;
    }

    private class ChromeClient extends WebChromeClient
    {
        /**
         * A page closing its own window ends the flow with JAVA_SCRIPT_CLOSED_WINDOW.
         */
        @Override
        public void onCloseWindow(WebView pWindow)
        {
            WebViewRequirementFulfiller.this.setResultOnce(new AuthWebViewManager.WebViewResult(AuthWebViewManager.WebViewResponseType.JAVA_SCRIPT_CLOSED_WINDOW));
        }

        @Override
        public boolean onCreateWindow(WebView view, boolean dialog, boolean userGesture, Message resultMsg)
        {
            return false;
        }
    }

    /** Exposed to JavaScript in the WebView as "external". */
    private class ExitBridge
    {
        /**
         * Invoked by the WebView on a background thread, not the UI thread; the synchronized
         * setResultOnce keeps this race-free with the other outcomes.
         */
        @JavascriptInterface
        public void citrixExitWebview(String pValue)
        {
            WebViewRequirementFulfiller.this.setResultOnce(new AuthWebViewManager.WebViewResult(pValue));
        }
    }

    private class WebClient extends WebViewClient
    {
        @Override
        public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse)
        {
            // HTTP errors are ignored here
        }

        @Override
        public void onReceivedClientCertRequest(final WebView view, final ClientCertRequest pRequest)
        {
            Logger2.logFormattedInfo("Received cert request for host %s", pRequest.getHost());

            // Opens the system certificate picker filtered to the requesting host and port; the
            // chosen alias arrives later in the callback.
            KeyChain.choosePrivateKeyAlias(activity, new KeyChainAliasCallback()
                    {
                        public void alias(String chosenAlias)
                        {
                            if (chosenAlias == null)
                            {
                                Logger2.logInfo("Cert Not Selected");
                                // No alias chosen: the request proceeds without a key or chain, so
                                // the connection continues without a client certificate.
                                pRequest.proceed(null, null);
                                return;
                            }
                            else
                            {
                                Logger2.logFormattedInfo("Cert Selected with Alias %s", chosenAlias);
                                // KeyChain key lookups block and are not allowed on the main
                                // thread, so the lookup runs on a one-off single-thread executor,
                                // which shuts down once its task ends.
                                ExecutorService executor = Executors.newSingleThreadExecutor();
                                executor.execute(new ClientCertProceedTask(activity, pRequest, chosenAlias));
                                executor.shutdown();
                            }
                        }
                    },
                    null, null, pRequest.getHost(), pRequest.getPort(), null);
        }


        @Override
        public void onReceivedError(final WebView pView, final WebResourceRequest pRequest, final WebResourceError pError)
        {
            // "net::ERR_FAILED" is ignored; any other error ends the page with a failure
            if ( ! pError.getDescription().equals("net::ERR_FAILED") )
            {
                WebViewRequirementFulfiller.this.setResultOnce(new AuthWebViewManager.WebViewResult(AuthWebViewManager.WebViewResponseType.HTTP_REQUEST_FAILURE));
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final String url)
        {
            // Ensure new pages load into the current WebView
            view.loadUrl(url);
            return true;
        }

        /**
         * The trust decision may block, so it runs on a new thread, and the SslErrorHandler is
         * answered from there. Without a trust callback, the load is cancelled at once and
         * reported as an SSL trust failure.
         */
        public void onReceivedSslError(final WebView view, final SslErrorHandler handler, final SslError error)
        {
            Logger2.logFormattedInfo("WebView onReceivedSslError (%s) for certificate (%s) ", error.getPrimaryError(), error.getCertificate().toString());

            if (WebViewRequirementFulfiller.this.sslCallback != null)
            {
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        X509Certificate certificate;
                        // Stays false if reading the certificate or asking the callback throws,
                        // and a false value ends the flow with SSL_TRUST_FAILURE.
                        boolean certificateTrusted = false;
                        try
                        {
                            certificate = getX509CertFromSslError(error);
                            certificateTrusted = WebViewRequirementFulfiller.this.sslCallback.shouldTrustCertificate(view, error, certificate);
                        }
                        catch (final Exception ex)
                        {
                            Logger2.logFormattedInfo("Failed to read X509Certificate from SSLError in onReceivedSslError due to: %s", ex);
                        }

                        if (certificateTrusted)
                        {
                            handler.proceed();
                        }
                        else
                        {
                            WebViewRequirementFulfiller.this.setResultOnce(new AuthWebViewManager.WebViewResult(AuthWebViewManager.WebViewResponseType.SSL_TRUST_FAILURE));
                            handler.cancel();
                        }
                    }
                }).start();
            }
            else
            {
                handler.cancel();
                WebViewRequirementFulfiller.this.setResultOnce(new AuthWebViewManager.WebViewResult(AuthWebViewManager.WebViewResponseType.SSL_TRUST_FAILURE));
            }

        }
    }

    /**
     * Looks up the private key and certificate chain for the chosen alias off the main thread. If
     * the lookup is interrupted or the keychain fails, the request is ignored instead of being
     * answered with a key.
     */
    private class ClientCertProceedTask implements Runnable
    {
        private final Context context;
        private final ClientCertRequest request;
        private final String alias;

        public ClientCertProceedTask(Context pContext, ClientCertRequest pRequest, String pAlias)
        {
            this.context = pContext;
            this.request = pRequest;
            this.alias = pAlias;
        }

        @Override
        public void run()
        {
            try
            {
                PrivateKey privateKey = KeyChain.getPrivateKey(this.context, this.alias);
                X509Certificate[] certChain = KeyChain.getCertificateChain(this.context, this.alias);

                request.proceed(privateKey, certChain);
            }
            catch (InterruptedException pE)
            {
                this.request.ignore();
            }
            catch (KeyChainException pE)
            {
                this.request.ignore();
            }
        }
    }

}

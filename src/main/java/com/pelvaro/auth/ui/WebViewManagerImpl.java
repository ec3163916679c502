/*
 * Shows an authentication web page through the AuthWebViewActivity instance for the stored context
 * and returns that activity's result; dispose clears WebView session cookies.
 */
package com.pelvaro.auth.ui;

import android.content.Context;

import com.pelvaro.auth.AMUrl;

public class WebViewManagerImpl implements AuthWebViewManager
{
    private Context context;
    private AuthWebViewActivity activity;

    public WebViewManagerImpl(final Context context)
    {
        // Rejected at construction because both showPage and dispose rely on the context.
        if (context == null)
        {
            throw new IllegalArgumentException("Context parameter is null");
        }
        this.context = context;
    }

    @Override
    public void dispose()
    {
        // Clear session cookies for this webView
        WebViewRequirementFulfiller.clearSessionCookies(context);
    }

    @Override
    public WebViewResult showPage(final SslTrustCallback sslCallback,
                                  final AMUrl url,
                                  final String postData,
                                  final String cancelError)
    {
        try
        {
            activity = AuthWebViewActivity.getInstance(context);
            return activity.authenticate(sslCallback, url, postData, cancelError);
        }
        catch (final Exception e)
        {
            // Failures from getting the activity or from authenticating come back as an error
            // result, so showPage does not throw.
            return new WebViewResult(e);
        }
    }

}

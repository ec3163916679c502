package com.pelvaro.client.Receiver.contracts;

import android.net.Uri;
import android.net.http.SslCertificate;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.webkit.ValueCallback;

/**
 * The screen that hosts an in-app web view, as its presenter (IwsPresenter) uses it: file
 * choosing, menus, handing links to other apps, sign-in details and certificate decisions.
 */
public interface WebAppHost
{
    boolean onShowFileChooser(ValueCallback<Uri[]> filePathCallback);

    void onCreateContextMenu(ContextMenu menu, String url);

    void onActionModeStarted(ActionMode actionMode);

    /** Opens the link in the given app. */
    void launchApp(String action, Uri uri, String packageName);

    /** Opens the link in whichever app takes it. */
    void launchApp(String action, Uri uri);

    boolean isAppInstalled(String action, Uri uri);

    boolean hasPendingRequest();

    void reset();

    NtlmLoginDetails getCredentials(String url);

    boolean acceptSslCertificate(String url, SslCertificate certificate);
}

/*
 * Declares the storefront-side operations for credentials, server URL and domain, tokens, cookies,
 * sign-in and session lifecycle, and account and store data. It also covers locale, device id,
 * client registration, logoff completion and the login prompt. Several of its signatures mirror
 * StoreBrowserView2, such as the install result type, the store data Triple and the logoff reason.
 */
package com.pelvaro.client.Receiver.contracts;

import com.pelvaro.client.Receiver.XMHelper.XMAdapter;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.JavaScriptService;
import com.pelvaro.client.Receiver.repository.stores.api.storefront.webapi.StorefrontWebApi;

import java.util.ArrayList;

import kotlin.Triple;

public interface StorefrontView {
    void setUserCredentials(String username, String password);

    void resetSession();

    void showSetup();

    void setServerUrl(String first, String second);

    void startSignIn();

    void finishSignIn();

    /**
     * Both storeToken and updateToken take a key and a token string.
     */
    void storeToken(String key, String token);

    void saveAccount(String first, String second, String third);

    String getServerUrl();

    boolean isAuthenticated();

    void configureStore(String first, String second, String third, String fourth);

    void updateToken(String key, String token);

    void setDomain(String first, String second);

    String getCookieValue(String name);

    /**
     * The boolean is the third argument after the cookie name and value.
     */
    void setSessionCookie(String name, String value, boolean flag);

    /**
     * Returns the same XMAdapter.InstallAppResult type as StoreBrowserView2.installApp.
     */
    XMAdapter.InstallAppResult installResource(String first, String second);

    void refreshSession();

    String getUsername();

    void setUsername(String username);

    void setDeviceId(String deviceId);

    String resolveServer(String server);

    String buildRequestUrl(String path);

    void configureEnvironment(String first, String second, String third, String fourth, String fifth, String sixth);

    boolean isConfigured();

    void setStoreName(String storeName);

    /**
     * The Triple has the same shape as the one passed to StoreBrowserView2.showStoreContent.
     */
    void applyStoreData(Triple<ArrayList<StorefrontWebApi.StoreAppInfo>, ArrayList<StorefrontWebApi.StoreResourceInfo>, ArrayList<Object>> storeData);

    void setLocale(String locale);

    void loadStores();

    String getAccountId();

    void onSessionExpired();

    void registerClient(String first, String second);

    /**
     * Takes a message and a JavaScriptService.LogoffReason.
     */
    void onLogoffComplete(String message, JavaScriptService.LogoffReason reason);

    void showLoginPrompt(String message);

    /** The store's menu, asked for by the page (storeMenu). */
    void showStoreMenu();
}

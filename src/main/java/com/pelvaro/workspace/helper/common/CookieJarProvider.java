/*
 * Abstraction for anything that can hand out an OkHttp CookieJar.
 */
package com.pelvaro.workspace.helper.common;

import okhttp3.CookieJar;

public interface CookieJarProvider {
    CookieJar getCookieJar();
}

package com.pelvaro.workspace.helper.model;

import kotlin.Metadata;

import okhttp3.CookieJar;
import okhttp3.OkHttpClient;

@Metadata(bv = {1, 0, 3}, d1 = {"\0\u001c\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000e\n\u0002\b\u0002\bf\u0018\u00002\u00020\u0001J\n\u0010\u0003\u001a\u0004\u0018\u00010\u0002H&J\n\u0010\u0005\u001a\u0004\u0018\u00010\u0004H&J\n\u0010\u0007\u001a\u0004\u0018\u00010\u0006H&\u00a8\u0006\b"}, d2 = {"Lcom/pelvaro/workspace/helper/model/IWHClientDependency;", "", "Lokhttp3/OkHttpClient$b;", "getOkHttpClientBuilder", "Lokhttp3/m;", "getCookieJar", "", "getUserAgent", "workspacehelperlib_release"}, k = 1, mv = {1, 4, 0})
public interface IWHClientDependency {
    CookieJar getCookieJar();

    OkHttpClient.Builder getOkHttpClientBuilder();

    String getUserAgent();
}

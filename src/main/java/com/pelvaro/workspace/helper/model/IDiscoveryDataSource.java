package com.pelvaro.workspace.helper.model;

import io.reactivex.Observable;

import kotlin.Metadata;

@Metadata(bv = {1, 0, 3}, d1 = {"\0 \n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000e\n\u0002\b\u0003\b`\u0018\u00002\u00020\u0001J\u0016\u0010\u0006\u001a\b\u0012\u0004\u0012\u00020\u00050\u00042\u0006\u0010\u0003\u001a\u00020\u0002H&J\u0016\u0010\t\u001a\b\u0012\u0004\u0012\u00020\u00070\u00042\u0006\u0010\b\u001a\u00020\u0007H&\u00a8\u0006\n"}, d2 = {"Lcom/pelvaro/workspace/helper/model/IDiscoveryDataSource;", "", "Lcom/pelvaro/workspace/helper/model/DiscoveryDocumentParams;", "discoveryDocumentParams", "Lcf/h;", "Lcom/pelvaro/workspace/helper/model/DiscoveryDocumentResult;", "getUrl", "", "url", "getUrlHeader", "workspacehelperlib_release"}, k = 1, mv = {1, 4, 0})
public interface IDiscoveryDataSource {
    Observable<DiscoveryDocumentResult> getUrl(DiscoveryDocumentParams discoveryDocumentParams);

    Observable<String> getUrlHeader(String url);
}

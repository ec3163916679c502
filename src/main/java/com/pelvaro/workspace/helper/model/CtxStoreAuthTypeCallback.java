package com.pelvaro.workspace.helper.model;

import kotlin.Metadata;

@Metadata(bv = {1, 0, 3}, d1 = {"\0\u001a\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\bf\u0018\u00002\u00020\u0001J\u0016\u0010\u0006\u001a\u00020\u00052\f\u0010\u0004\u001a\b\u0012\u0004\u0012\u00020\u00030\u0002H&\u00a8\u0006\u0007"}, d2 = {"Lcom/pelvaro/workspace/helper/model/CtxStoreAuthTypeCallback;", "", "Lcom/pelvaro/workspace/helper/model/Result;", "Lcom/pelvaro/workspace/helper/model/CtxStoreAuthType;", "ctxStoreAuthType", "Lkotlin/o;", "onAuthTypeFetched", "workspacehelperlib_release"}, k = 1, mv = {1, 4, 0})
public interface CtxStoreAuthTypeCallback {
    void onAuthTypeFetched(Result<CtxStoreAuthType> result);
}

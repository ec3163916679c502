package com.pelvaro.mdm.api;

import com.pelvaro.mdm.api.enums.DeviceEnrollmentStatus;
import com.pelvaro.mdm.api.models.EnrollmentProfile;
import com.pelvaro.mdm.api.models.EnrollmentTokens;

import kotlin.Metadata;
import kotlin.coroutines.Continuation;

@Metadata(bv = {1, 0, 3}, d1 = {"\0.\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\u0010\u000e\n\0\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\b\u0004\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\bf\u0018\u00002\u00020\u0001J!\u0010\u0006\u001a\b\u0012\u0004\u0012\u00020\u00050\u00042\u0006\u0010\u0003\u001a\u00020\u0002H\u00a6@\u00f8\u0001\0\u00a2\u0006\u0004\b\u0006\u0010\u0007J\u0019\u0010\b\u001a\b\u0012\u0004\u0012\u00020\u00020\u0004H\u00a6@\u00f8\u0001\0\u00a2\u0006\u0004\b\b\u0010\tJ\u0013\u0010\u000b\u001a\u00020\nH\u00a6@\u00f8\u0001\0\u00a2\u0006\u0004\b\u000b\u0010\tJ\u0013\u0010\r\u001a\u00020\fH\u00a6@\u00f8\u0001\0\u00a2\u0006\u0004\b\r\u0010\tJ\u0019\u0010\u000f\u001a\b\u0012\u0004\u0012\u00020\u000e0\u0004H\u00a6@\u00f8\u0001\0\u00a2\u0006\u0004\b\u000f\u0010\t\u0082\u0002\u0004\n\u0002\b\u0019\u00a8\u0006\u0010"}, d2 = {"Lcom/pelvaro/mdm/api/MdmSdk;", "", "", "ssoSecret", "Lcom/pelvaro/mdm/api/ApiResultFor;", "Lcom/pelvaro/mdm/api/models/EnrollmentTokens;", "getEnrollmentTokens", "(Ljava/lang/String;Lkotlin/coroutines/c;)Ljava/lang/Object;", "retrieveSsoSecret", "(Lkotlin/coroutines/c;)Ljava/lang/Object;", "Lcom/pelvaro/mdm/api/DeviceCheckInResult;", "deviceCheckIn", "Lcom/pelvaro/mdm/api/enums/DeviceEnrollmentStatus;", "getDeviceEnrollmentStatus", "Lcom/pelvaro/mdm/api/models/EnrollmentProfile;", "getEnrollmentProfileForUser", "mdm_release"}, k = 1, mv = {1, 4, 0})
public interface MdmSdk {
    Object deviceCheckIn(Continuation<? super DeviceCheckInResult> continuation);

    Object getDeviceEnrollmentStatus(Continuation<? super DeviceEnrollmentStatus> continuation);

    Object getEnrollmentProfileForUser(Continuation<? super ApiResultFor<EnrollmentProfile>> continuation);

    Object getEnrollmentTokens(String ssoSecret, Continuation<? super ApiResultFor<EnrollmentTokens>> continuation);

    Object retrieveSsoSecret(Continuation<? super ApiResultFor<String>> continuation);
}

package security;

import android.content.Context;
import android.net.Uri;

import com.pelvaro.sdk.apputils.api.SignatureUtils;

/**
 * Trusts a sibling app only when it is signed with one of the signatures the SDK knows
 * (SignatureUtils.knownSignatureHashes): the workspace SSO provider checks its callers with it, and
 * the report-an-issue screen lists only trusted apps.
 */
public class CertificateValidator {

    /** The calling package of a provider request; a request without a URI or caller is refused. */
    public boolean validateClient(Context context, Uri uri, String callingPackage) {
        return uri != null && isCertificateTrusted(context, callingPackage);
    }

    public static boolean isCertificateTrusted(Context context, String packageName) {
        return SignatureUtils.verifyCallingPackageSignature(context, packageName);
    }
}

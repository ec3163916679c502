package com.pelvaro.sdk.apputils.api;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Build;

import com.pelvaro.sdk.apputils.model.Resource;
import com.pelvaro.sdk.logging.api.Logger;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper library for signatures.
 */
public class SignatureUtils {

    /**
     * Hash codes of known signatures.
     * Used in {@link #verifySignatureMatches(Context, String, int)} when 0 is passed in as the hash.
     */
    public static int[] knownSignatureHashes =
            {-165073, 6409724, 6432821, 2344333, 3149260, 1187513, 749826};

    private static final Logger log = Logger.getLogger("SigUtils");

    /**
     * Constructor.
     * This is private, as all methods are static.
     */
    private SignatureUtils() {
        // Do nothing.
    }

    /**
     * Iterates through the signatures provided and returns the list of their certificate hashcodes.
     *
     * @param signatures an array of {@link Signature} objects to process.
     * @return a {@link List} with the certificate hashcodes, empty on failure.
     */
    private static List<Integer> getCertificateHashes(Signature[] signatures) {
        List<Integer> returnSignatureMap = new ArrayList<>();

        try {
            CertificateFactory certFactory = CertificateFactory.getInstance("X509");
            if (certFactory == null) {
                log.warning("Failed to get CertFactory for x509");
            } else {

                log.detail("Found " + signatures.length + " signature(s).");
                for (Signature sig : signatures) {
                    byte[] byteArraySignature = sig.toByteArray();
                    InputStream inputArraySignature = new ByteArrayInputStream(byteArraySignature);

                    addCertificateHash(certFactory, inputArraySignature, returnSignatureMap);
                }
            }
        } catch (Exception e) {
            // We need to catch any exception here, as generation
            // of the x509 cert can throw an exception.
            log.warning("Exception thrown in getSignatures", e);
        }
        return returnSignatureMap;
    }

    /**
     * Examines the signature and adds the hashcode of it to the map.
     *
     * @param certFactory {@link CertificateFactory} to generate instance of the {@link X509Certificate} using the signature.
     * @param signature   the byte[] of the application's actual signature.
     * @param map         {@link List} of all of the generated hashcodes.
     */
    private static void addCertificateHash(CertificateFactory certFactory, InputStream signature, List<Integer> map) {
        int signatureHashCode;
        try {
            X509Certificate x509 = (X509Certificate) certFactory.generateCertificate(signature);
            byte[] sig = x509.getEncoded();

            // hashcode is the sum of each byte of the encoded certificate times its index.
            signatureHashCode = 0;
            for (int ix = 0; ix < sig.length; ix++) {
                signatureHashCode += sig[ix] * ix;
            }

            // Log the possible received hash...
            log.detail("Calculated certificate hashcode = " + signatureHashCode);

            map.add(signatureHashCode);
        } catch (CertificateException ce) {
            // We need to catch any exception here, as generation
            // of the x509 cert can throw an exception.
            log.warning("Exception thrown in getSignatures", ce);
        }
    }

    /**
     * Fetches the signatures for the specified package name using {@link PackageManager#GET_SIGNATURES}.
     *
     * @param packageName {@link String} with the package name to interrogate.
     * @return the signatures, or <code>null</code> if there are none or the package was not found.
     */
    @SuppressWarnings("deprecation")
    @SuppressLint("PackageManagerGetSignatures")
    @TargetApi(Build.VERSION_CODES.O_MR1)
    private static Signature[] getSignaturesApi27(Context context, String packageName) {

        Signature[] signatureArray = null;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                if (info != null) {
                    signatureArray = info.signatures;
                    if ((signatureArray == null) || (signatureArray.length == 0)) {
                        log.critical("There are no package signatures at all from PackageManager for " + packageName);
                        signatureArray = null;
                    }
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                log.error("NameNotFoundException for package " + packageName, nnfe);
            }
        }
        return signatureArray;
    }

    /**
     * Gets the signatures of the package and compares their hashcodes with the given hash,
     * or with the known signatures if the hash is 0.
     *
     * @param packageName {@link String} with the package name to interrogate.
     * @return <code>TRUE</code> iff the signatures exist and match.
     */
    @SuppressLint("PackageManagerGetSignatures")
    @TargetApi(Build.VERSION_CODES.O_MR1)
    private static boolean verifySignatureApi27(Context context, String packageName, int hashCode) {
        Signature[] signatureArray = getSignaturesApi27(context, packageName);
        return matchSignatures(signatureArray, packageName, hashCode);
    }

    /**
     * Determines if the passed in signature is on the list of known signature hashcodes.
     * See: {@link #knownSignatureHashes}.
     *
     * @param packageName   The name of the package to verify (only used for originating log.)
     * @param signatureHash The signature hash to search for.
     * @return TRUE if package is found
     */
    private static boolean isKnownSignature(String packageName, int signatureHash) {
        boolean foundPackage = false;
        for (int knownSignature : knownSignatureHashes) {
            if (signatureHash == knownSignature) {
                log.debug1("Found known signature for " + packageName);
                foundPackage = true;
                break;
            }
        }
        return foundPackage;
    }


    private static boolean matchSignatures(Signature[] signatureArray, String packageName, int hashCode) {
        boolean foundPackage = false;

        // With no specific hash requested, only the first certificate is checked against the known list.
        boolean importantSignature = (hashCode != 0);

        List<Integer> certHashes = getCertificateHashes(signatureArray);
        for (int certHash : certHashes) {
            if (!importantSignature) {
                foundPackage = isKnownSignature(packageName, certHash);
                break;
            } else if (certHash == hashCode) {
                foundPackage = true;
                break;
            }
        }

        if (foundPackage) {
            log.debug1("Found known signature for " + packageName);
        }
        return foundPackage;
    }

    /**
     * Fetches the signatures for the specified package name using
     * {@link PackageManager#GET_SIGNING_CERTIFICATES}.
     *
     * @param packageName {@link String} with the package name to interrogate.
     * @return the signatures, or <code>null</code> if there is no signing info or the package was not found.
     */
    @SuppressLint("PackageManagerGetSignatures")
    @TargetApi(Build.VERSION_CODES.P)
    private static Signature[] getSignaturesApi28(Context context, String packageName) {

        Signature[] signatureArray = null;
        PackageManager pm = context.getPackageManager();
        if (pm != null) {
            try {
                PackageInfo info = pm.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES);
                if (info != null) {
                    SigningInfo signingInfo = info.signingInfo;
                    if (signingInfo != null) {
                        signatureArray = signingInfo.getApkContentsSigners();
                    } else {
                        log.critical("There are no package signatures at all from PackageManager for " + packageName);
                    }
                }
            } catch (PackageManager.NameNotFoundException nnfe) {
                log.error("NameNotFoundException for package " + packageName, nnfe);
            }
        }
        return signatureArray;
    }

    /**
     * Gets the signatures of the package and compares their hashcodes with the given hash,
     * or with the known signatures if the hash is 0.
     *
     * @param packageName {@link String} with the package name to interrogate.
     * @return <code>TRUE</code> iff the signatures exist and match.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private static boolean verifySignatureApi28(Context context, String packageName, int hashCode) {
        Signature[] signatureArray = getSignaturesApi28(context, packageName);
        return matchSignatures(signatureArray, packageName, hashCode);
    }

    /**
     * Fetches the signatures for the specified package name and checks them against the known signatures.
     *
     * @param context     {@link Context} from which to get the {@link PackageManager}.
     * @param packageName {@link String} with the package name to interrogate.
     * @return <code>TRUE</code> iff the signatures exist and match those supported by the SDK.
     */
    @SuppressLint("PackageManagerGetSignatures")
    @TargetApi(Build.VERSION_CODES.O_MR1)
    private static boolean verifyCallingApi27(Context context, String packageName) {
        Signature[] signatureArray = getSignaturesApi27(context, packageName);
        return matchSignatures(signatureArray, packageName, 0);
    }

    /**
     * Fetches the signatures for the specified package name and checks them against the known signatures.
     *
     * @param context     {@link Context} from which to get the {@link PackageManager}.
     * @param packageName {@link String} with the package name to interrogate.
     * @return <code>TRUE</code> iff the signatures exist and match those supported by the SDK.
     */
    @TargetApi(Build.VERSION_CODES.P)
    private static boolean verifyCallingApi28(Context context, String packageName) {
        Signature[] signatureArray = getSignaturesApi28(context, packageName);
        return matchSignatures(signatureArray, packageName, 0);
    }


    /**
     * Get the signature hash for the package. Since multiple signatures can be found, make sure
     * only the signature of the certificate at the index 0 is returned.
     *
     * @param context     {@link Context} with which to fetch the {@link PackageManager}.
     * @param packageName The name of the package to get the signature hash for.
     * @return the hashcode of the provided package, or -1 if it could not be found.
     */
    public static int getSignatureHashForPackage(Context context, String packageName) {
        Signature[] signatures = getSignaturesForPackage(context, packageName);
        List<Integer> signatureHashes = getCertificateHashes(signatures);
        return signatureHashes.size() > 0 ? signatureHashes.get(0) : -1;
    }

    /**
     * Get the int value associated with the key ("MamPublicKeyHash") of the resource.
     *
     * @param r Resource for which public key hash should be fetched
     * @return key associated with property, or -1 if unsuccessful.
     */
    public static int getSignatureHashFromResource(Resource r) {
        String hashString = r.properties.get("MamPublicKeyHash");
        if ((hashString == null) || (hashString.length() == 0)) {
            log.error("Resource " + r.properties.get("MamBundleID") +
                    " does not have property key = MamPublicKeyHash");
            return -1;
        } else {
            try {
                return Integer.parseInt(hashString);
            } catch (NumberFormatException nfe) {
                log.error("Resource " + r.properties.get("MamBundleID") +
                        " had invalid public key hash = " + hashString);
                return -1;
            }
        }
    }

    /**
     * Fetches the signatures for the specified package name, depending upon sdk level.
     *
     * @param context     {@link Context} with which to access the package manager for the signatures.
     * @param packageName {@link String} with the package name to interrogate.
     * @return an array of {@link Signature} objects for the package, or an empty array for invalid parameters.
     */
    public static Signature[] getSignaturesForPackage(Context context, String packageName) {
        if ((context == null) || (packageName == null) || (packageName.length() == 0)) {
            log.warning("Invalid parameters passed to getSignaturesForPackage " + packageName);
            return new Signature[0];
        }
        return Build.VERSION.SDK_INT < 28 ? SignatureUtils.getSignaturesApi27(context, packageName) :
                SignatureUtils.getSignaturesApi28(context, packageName);
    }

    /**
     * Fetches the calling signatures and checks it against SecureHub and other supported applications.
     * <p>
     * Throws annotations to allow calls from old and new implementations, depending upon sdk level.
     *
     * @param context     {@link Context} from which to get the {@link PackageManager}.
     * @param packageName {@link String} with the package name to interrogate.
     * @return <code>TRUE</code> iff the signatures exist and match those supported by the SDK.
     */
    public static boolean verifyCallingPackageSignature(Context context, String packageName) {
        if ((context == null) || (packageName == null) || (packageName.length() == 0)) {
            log.warning("Invalid parameters passed to verifyCallingPackageSignature " + packageName);
            return false;
        }
        //noinspection SimplifiableConditionalExpression
        return Build.VERSION.SDK_INT < 28 ?
                SignatureUtils.verifyCallingApi27(context, packageName) :
                SignatureUtils.verifyCallingApi28(context, packageName);
    }

    /**
     * Attempts to verify the signature of a package and then compares it with an int.
     *
     * @param packageName Name of the package to be checked.
     * @param hashToCheck Integer that should match the signature hash, or 0 to check against the known signatures.
     * @return <code>TRUE</code> if and only if package is found and the hashcode match.
     */
    public static boolean verifySignatureMatches(Context context, String packageName, int hashToCheck) {
        return Build.VERSION.SDK_INT < 28 ?
                SignatureUtils.verifySignatureApi27(context, packageName, hashToCheck) :
                SignatureUtils.verifySignatureApi28(context, packageName, hashToCheck);
    }
}

/*
 * Turns the signing certificates of an installed package into a list of integer hashes.
 * getSignatureListHash looks the package up with the signature flag that fits the OS level and
 * hands the result to getSignatureHashes. getSignatureHashes decodes each signature as an X.509
 * certificate and folds its encoded bytes into one Int. getSignatureListForPackageInfo picks the
 * signer array that matches that same OS check.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.BuildUtils
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.security.cert.Certificate
import java.security.cert.CertificateException
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import org.koin.core.inject

internal class AppCertHashGenerator : AMLKoinComponent {
    private val TAG: String = "AppCertHashGenerator"
    /**
     * This check sets both the lookup flag and the field read later, and the two must agree so
     * that the array read is the one the lookup filled.
     */
    private val buildUtils: BuildUtils by inject()
    private val logger: ILogger by inject()

    /**
     * A NameNotFoundException from the lookup reaches the caller. The hashes are keyed by the name
     * the package manager reports.
     */
    fun getSignatureListHash(context: Context, packageName: String?): List<Int> {
        val packageManager = context.packageManager
        val pkgInfo = if (buildUtils.isAndroidPOrLater()) {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        }
        return getSignatureHashes(pkgInfo.packageName, pkgInfo)
    }

    /**
     * Gives an empty list when there are no signatures. A CertificateException skips only that
     * signature, while any other exception, such as a failed cast, ends the loop and returns the
     * hashes gathered so far.
     */
    fun getSignatureHashes(packageName: String?, packageInfo: PackageInfo): List<Int> {
        val sigList: MutableList<Int> = ArrayList()
        try {
            val sigs = getSignatureListForPackageInfo(packageInfo)
            if (sigs == null || sigs.isEmpty()) {
                logger.error(TAG, "Got no signatures for $packageName")
            } else {
                val cf = CertificateFactory.getInstance("X509")
                logger.debug(TAG, "Found ${sigs.size} signature(s).")
                for (i in sigs) {
                    val signatureBytes = i.toByteArray()
                    val input: InputStream = ByteArrayInputStream(signatureBytes)
                    try {
                        val c: Certificate? = cf.generateCertificate(input)

                        /* Set the certificate fingerprint */
                        val certificate = c as X509Certificate
                        val eCert = certificate.encoded
                        // Each signed byte is weighted by its index and Int overflow wraps
                        // silently, so bytes 30 82 01 (hex) give 0*48 + 1*(-126) + 2*1 = -124. The
                        // first byte never counts.
                        var signature = 0
                        run {
                            var i = 0
                            while (i < eCert.size) {
                                signature += i * eCert[i]
                                i++
                            }
                        }
                        sigList.add(signature)
                    } catch (e: CertificateException) {
                        logger.error(TAG, "Exception thrown in getSignatures $e")
                    }
                }
            }
        }
        catch (e: PackageManager.NameNotFoundException) {
            logger.error(TAG, "Received NameNotFoundException for package: " + packageName + "  " + e)
        }
        catch (e: Exception) {
            logger.error(TAG, "Exception thrown in getSignatures $e")
        }
        return sigList
    }

    @Suppress("DEPRECATION")
    fun getSignatureListForPackageInfo(packageInfo: PackageInfo): Array<Signature>? {
        // Before P only the signatures field is read; from P on, the signers of the current APK
        // contents are returned.
        return if (buildUtils.isAndroidPOrLater()) {
            val signingInfo = packageInfo.signingInfo
            signingInfo.apkContentsSigners
        } else {
            packageInfo.signatures
        }
    }
}

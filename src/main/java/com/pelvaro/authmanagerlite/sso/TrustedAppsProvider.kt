/*
 * Decides which installed apps and content providers count as trusted, by comparing the hashes of
 * their signing certificates. The rule depends on the build: the external flavor trusts packages
 * that share a certificate hash with this app, a debug build takes its list from
 * DebugTrustedAppsProvider and accepts every caller, and any other build requires a hash from
 * TrustedAppCertHashProvider's fixed set. Package queries ask for signing certificates on Android
 * P and later, and for legacy signatures before that. The caller checks log any exception and
 * treat it as untrusted.
 */
package com.pelvaro.authmanagerlite.sso

import android.content.Context
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.ProviderInfo
import android.net.Uri
import com.pelvaro.authmanagerlite.AMLKoinComponent
import com.pelvaro.authmanagerlite.common.BuildUtils
import com.pelvaro.authmanagerlite.common.contracts.ILogger
import org.koin.core.inject

class TrustedAppsProvider : AMLKoinComponent {

    private val TAG = "CertHashUtils"

    private val buildUtils: BuildUtils by inject()

    private val logger: ILogger by inject()

    private val debugTrustedAppsProvider: DebugTrustedAppsProvider by inject()

    private val trustedAppCertHashProvider: TrustedAppCertHashProvider by inject()

    private val appCertHashGenerator: AppCertHashGenerator by inject()

    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed; the caller
     * checks catch it, and isProviderTrusted only reaches here for a package that resolved.
     */
    private fun getPackageInfo(packageManager: PackageManager, packageName: String): PackageInfo {
        return if (buildUtils.isAndroidPOrLater()) {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES)
        }
    }

    /**
     * Trusts the other package if any of its hashes also appears among this app's hashes. For
     * example, self [5, 9] and other [3, 9] match on 9.
     */
    private fun verifyExternalPackageSignature(selfPackageInfo: PackageInfo, packageInfo: PackageInfo): Boolean {
        val selfSignatureHashList = appCertHashGenerator.getSignatureHashes(selfPackageInfo.packageName, selfPackageInfo)
        val signatureHashList = appCertHashGenerator.getSignatureHashes(packageInfo.packageName, packageInfo)
        return verifySignatureLists(selfSignatureHashList, signatureHashList, packageInfo.packageName)
    }

    /**
     * Release-build check on package info that is already loaded, so no further lookup by name is
     * needed.
     */
    private fun verifyPackageSignature(packageName: String, packageInfo: PackageInfo): Boolean {
        val list = appCertHashGenerator.getSignatureHashes(packageName, packageInfo)
        val certHashes = trustedAppCertHashProvider.getCertHashes()
        return verifySignature(list, certHashes, packageName)
    }

    /**
     * Stops at the first shared hash. If either list is empty, the result is false.
     */
    private fun verifySignatureLists(selfSignatureHashList: List<Int>, signatureHashList: List<Int>, packageName: String): Boolean {
        signatureHashList.forEach {
            if (selfSignatureHashList.contains(it)) {
                logger.debug(TAG, "Got matching signature for $packageName")
                return true
            }
        }
        return false
    }

    /**
     * Same first-match rule as verifySignatureLists, but tested against the set of trusted
     * certificate hashes.
     */
    private fun verifySignature(signatureHashList: List<Int>, certHashSet: Set<Int>, packageName: String): Boolean {
        signatureHashList.forEach {
            if (certHashSet.contains(it)) {
                logger.debug(TAG, "Got matching signature for $packageName")
                return true
            }
        }
        return false
    }

    /**
     * Scans every installed package and keeps the names whose hashes appear in the trusted set.
     */
    private fun getReleaseTrustedApps(context: Context): HashSet<String> {
        val trustedApps = HashSet<String>()
        getPackageInfoList(context).forEach {
            if (verifyPackageSignature(it.packageName, it)) {
                trustedApps.add(it.packageName)
            }
        }
        return trustedApps
    }

    /**
     * Lets the generator look up the package by name through the context. Used for calling
     * packages and provider owners that are known only by name.
     */
    private fun verifyPackageSignature(context: Context, packageName: String): Boolean {
        val hashList = appCertHashGenerator.getSignatureListHash(context, packageName)
        val certHashes = trustedAppCertHashProvider.getCertHashes()
        return verifySignature(hashList, certHashes, packageName)
    }


    /**
     * A null for any argument rejects the caller, even though the uri is not otherwise used.
     */
    private fun isValidClient(context: Context?, uri: Uri?, callingPackage: String?): Boolean {
        if (uri == null || context == null || callingPackage == null) {
            return false
        }
        try {
            return verifyPackageSignature(context, callingPackage)
        } catch (error: Exception) {
            logger.error(TAG, error.message + "  error? " + error)
            return false
        }
    }

    /**
     * Every installed package is compared with this app's own hashes. That includes this app, so
     * its name is always collected and has to be removed later.
     */
    private fun getExternalTrustedApps(context: Context): HashSet<String> {
        val packageInfoList = getPackageInfoList(context)
        val trustedApps = HashSet<String>()

        packageInfoList.forEach {
            if (verifyExternalPackageSignature(getSelfPackageInfo(context), it)) {
                trustedApps.add(it.packageName)
            }
        }

        return trustedApps
    }

    /**
     * External-flavor caller check: the caller must share at least one certificate hash with this
     * app.
     */
    private fun callerHasSameSignature(context: Context?, uri: Uri?, callingPackage: String?): Boolean {
        if (uri == null || context == null || callingPackage == null) {
            return false
        }
        try {
            val selfInfo = getSelfPackageInfo(context)
            val packageManager = context.getPackageManager()
            val callerInfo: PackageInfo = getPackageInfo(packageManager, callingPackage)
            return verifyExternalPackageSignature(selfInfo, callerInfo)
        } catch (error: Exception) {
            logger.error(TAG, error.message + "  error? " + error)
            return false
        }
    }

    /**
     * Converting to a set drops duplicate entries before the signatures are checked.
     */
    private fun getPackageInfoList(context: Context): Set<PackageInfo> {
        val packageManager = context.getPackageManager()
        return (if (buildUtils.isAndroidPOrLater()) {
            packageManager.getInstalledPackages(PackageManager.GET_SIGNING_CERTIFICATES)
        } else {
            packageManager.getInstalledPackages(PackageManager.GET_SIGNATURES)
        }).toSet()
    }

    private fun getSelfPackageInfo(context: Context): PackageInfo {
        val packageManager = context.getPackageManager()
        val packageName = context.getPackageName()
        return getPackageInfo(packageManager, packageName)
    }

    /**
     * The flavor is tested before the build type, so an external debug build still matches by
     * signature instead of using the debug list.
     */
    fun getTrustedAppsList(context: Context): Set<String> {
        val ownPackageName = context.getPackageName()

        val trustedApps = when {
            buildUtils.isFlavorExternal() -> getExternalTrustedApps(context)
            buildUtils.isBuildTypeDebug() -> debugTrustedAppsProvider.getTrustedAppsList()
            else -> getReleaseTrustedApps(context)
        }

        // Removes this app's own package so it never appears among its trusted peers.
        trustedApps.remove(ownPackageName)

        return trustedApps
    }

    /**
     * The authority is resolved to the package that owns the provider. Providers are never trusted
     * in the external flavor, always trusted in a debug build once they resolve, and otherwise
     * must pass the certificate-hash check.
     */
    fun isProviderTrusted(context: Context, uri: Uri): Boolean {
        val trimmedAuthority = uri.authority
        val packageManager = context.packageManager
        val flags = if (buildUtils.isMarshmallowOrLater()) PackageManager.MATCH_ALL else PackageManager.MATCH_DEFAULT_ONLY
        val providerInfo: ProviderInfo? = packageManager.resolveContentProvider(trimmedAuthority, flags)
        logger.debug(TAG, "!@ provider package?  " + providerInfo?.packageName)
        return providerInfo != null &&
                !buildUtils.isFlavorExternal() &&
                (buildUtils.isBuildTypeDebug() || verifyPackageSignature(context, providerInfo.packageName!!))
    }

    /**
     * Checked in order: a debug build accepts everything, then the app itself, then the check that
     * matches the flavor. Exactly one of the two flavor checks can run.
     */
    fun isTrustedCaller(context: Context?, uri: Uri?, callingPackage: String?): Boolean {
        return buildUtils.isBuildTypeDebug() ||
                isCallerSelf(context, callingPackage) ||
                (buildUtils.isFlavorExternal() && callerHasSameSignature(context, uri, callingPackage)) ||
                (!buildUtils.isFlavorExternal() && isValidClient(context, uri, callingPackage))
    }

    /**
     * Returns false when callingPackage is null. A null context also gives false, because a
     * non-null name is then compared with null.
     */
    fun isCallerSelf(context: Context?, callingPackage: String?) = callingPackage?.let { it == context?.packageName } == true

}

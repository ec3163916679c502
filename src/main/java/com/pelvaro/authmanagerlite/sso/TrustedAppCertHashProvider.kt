package com.pelvaro.authmanagerlite.sso

/**
 * The signing-certificate hashes of the apps a release build trusts (as AppCertHashGenerator
 * computes them). The tree holds none, so no other app's signature is trusted by hash.
 */
class TrustedAppCertHashProvider {
    fun getCertHashes(): Set<Int> = emptySet()
}

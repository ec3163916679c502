/*
 * Implements StoreEncoder by handing the address to the encodePath method inherited from
 * UrlPathEncoder.
 */
package app.url

class StoreEncoderImpl : UrlPathEncoder(), StoreEncoder {
    override fun encode(storeAddress: String): String {
        return encodePath(storeAddress)
    }
}

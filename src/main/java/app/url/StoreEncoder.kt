/*
 * Contract for turning a store address into an encoded string.
 */
package app.url

interface StoreEncoder {
    fun encode(storeAddress: String): String
}

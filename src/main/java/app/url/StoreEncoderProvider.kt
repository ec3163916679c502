/*
 * Holds one shared StoreEncoderImpl, created once with the companion object.
 */
package app.url

class StoreEncoderProvider {
    companion object {
        val encoder: StoreEncoder = StoreEncoderImpl()
    }
}

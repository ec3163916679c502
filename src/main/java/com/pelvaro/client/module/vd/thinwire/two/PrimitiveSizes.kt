/*
 * Returns fixed byte widths for Byte, Short and Int, picked by overload, whatever the value.
 */
package com.pelvaro.client.module.vd.thinwire.two

object PrimitiveSizes
{
    fun sizeof(b: Byte): Int
    {
        return 1
    }

    fun sizeof(s: Short): Int
    {
        return 2
    }

    fun sizeof(s: Int): Int
    {
        return 4
    }
}

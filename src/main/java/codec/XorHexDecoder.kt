/*
 * Decodes letter pairs into text, chaining each value's XOR with the previous encoded value and
 * 0xA5.
 */
package codec

class XorHexDecoder {
    fun decode(input: String): String {
        val bytes = input.toByteArray(Charsets.UTF_8)
        // 每两个字母（'A' 记为 0）拼成一个值：高 4 位 + 低 4 位
        val encoded = IntArray(input.length / 2) {
            val high = (bytes[2 * it] - 'A'.code) shl 4
            val low = bytes[2 * it + 1] - 'A'.code
            high + low
        }

        // 首个值只与 0xA5 异或，其余值还要与前一个值异或
        var decoded = (encoded[0] xor 0xA5).toChar().toString()
        for (i in 1..encoded.lastIndex) {
            decoded += (encoded[i] xor encoded[i - 1] xor 0xA5).toChar()
        }
        return decoded
    }
}

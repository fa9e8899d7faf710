/*
 * Turns a hex string into bytes, two characters per byte.
 */
package app.download.utils

object HexUtils {
    fun hexToBytes(source: String): ByteArray {
        val result = ByteArray(source.length / 2)
        var i = 0
        while (i < source.length) {
            val high = HEX_CHARS.indexOf(source[i])
            val low = HEX_CHARS.indexOf(source[i + 1])
            // For example, "1F" gives high 1 and low 15, and (1 shl 4) or 15 = 31.
            val octet = high shl 4 or low
            result[i shr 1] = octet.toByte()

            i += 2
        }
        return result
    }

    private val HEX_CHARS = "0123456789ABCDEF".toCharArray()
}

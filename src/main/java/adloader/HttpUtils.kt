/*
 * Decodes response bytes as UTF-8, whatever charset the server declared.
 */
package adloader

object HttpUtils {
    fun bytesToString(bytes: ByteArray): String = String(bytes, Charsets.UTF_8)
}

/*
 * Holds one finished HTTP response (body bytes, status code, message and headers) and compares by
 * value. getBodyText turns the bytes into a String through HttpUtils.
 */
package adloader

import java.util.TreeMap

class HttpResponse(val data: ByteArray, val status: Int, val message: String, respHeaders: TreeMap<*, *>) {
    /**
     * The sorted header map from the constructor is exposed through the read-only Map type.
     */
    val headers: Map<*, *> = respHeaders

    fun getBodyText(): String {
        return HttpUtils.bytesToString(data)
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as HttpResponse

        // ByteArray equals compares references, so the bytes are compared by content, and hashCode
        // uses contentHashCode to stay consistent.
        if (!data.contentEquals(other.data)) return false
        if (status != other.status) return false
        if (message != other.message) return false
        return headers == other.headers
    }

    override fun hashCode(): Int {
        var result = data.contentHashCode()
        result = 31 * result + status
        result = 31 * result + message.hashCode()
        result = 31 * result + headers.hashCode()
        return result
    }

    override fun toString(): String {
        return "Response(data=${data.contentToString()}, status=$status, message=$message, respHeaders=$headers)"
    }

}

/*
 * Builds the URL from the request's url plus its query string and copies the request's headers. It
 * then POSTs the body, gzipped when the request declares that encoding, or sends a GET when there
 * is no body. Response headers are collected into a case-insensitive map and the body is read from
 * the right stream. The result, or the IOException, always goes back through
 * request.deliverResponse.
 */
package adloader

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.TreeMap
import java.util.zip.GZIPOutputStream

/**
 * Makes the request's HTTP call on the thread it is posted to, then hands the answer or the
 * failure to the request.
 */
class RequestRunnable(private val request: HttpRequest) : Runnable {

    override fun run() {
        var connection: HttpURLConnection? = null
        try {
            connection = URL(request.url + request.buildQueryString()).openConnection() as HttpURLConnection
            for ((name, value) in request.headers) {
                connection.setRequestProperty(name, value)
            }
            val body = request.body
            if (body != null) {
                connection.requestMethod = "POST"
                connection.doOutput = true
                // The body is compressed only when the request's own header says gzip, so the
                // header and the bytes always agree.
                val bytes = if (request.headers["Content-Encoding"] == "gzip") gzip(body) else body
                // The declared length is the size actually sent, which is the compressed size when
                // gzip applies.
                connection.setFixedLengthStreamingMode(bytes.size)
                connection.outputStream.use { it.write(bytes) }
            } else {
                connection.requestMethod = "GET"
            }
            val status = connection.responseCode
            // Case-insensitive order lets a lookup such as "content-type" find "Content-Type".
            val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            for ((name, values) in connection.headerFields) {
                // The status line comes under a null name and is skipped. Repeated headers are
                // joined with commas.
                if (name != null) headers[name] = values.joinToString(",")
            }
            // For a status of 400 or more, inputStream throws, so the error stream is read
            // instead. A null stream gives an empty body.
            val stream = if (status >= 400) connection.errorStream else connection.inputStream
            val data = stream?.use { it.readBytes() } ?: ByteArray(0)
            request.deliverResponse(HttpResponse(data, status, connection.responseMessage ?: "", headers), null)
        } catch (e: IOException) {
            // Only IOExceptions are delivered as failures. Other exceptions leave run() without a
            // delivery.
            request.deliverResponse(null, e)
        } finally {
            connection?.disconnect()
        }
    }

    private fun gzip(bytes: ByteArray): ByteArray {
        val out = ByteArrayOutputStream()
        // use closes the gzip stream before the bytes are read, which writes the gzip trailer.
        // Reading any earlier would give a truncated body.
        GZIPOutputStream(out).use { it.write(bytes) }
        return out.toByteArray()
    }
}

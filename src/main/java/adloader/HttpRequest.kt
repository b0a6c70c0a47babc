/*
 * Builds an HTTP request from a URL, query parameters, headers and an optional body, then posts a
 * RequestRunnable onto a handler thread picked by priority. The answer comes back through
 * deliverResponse, which passes it to the AdProviderCallback stored by send. Call send before
 * deliverResponse, because send stores both the callback and the start time that the timing log
 * reads.
 */
package adloader

import android.os.Handler
import android.os.HandlerThread
import com.pelririx.android.stats.logging.logd
import com.pelririx.android.stats.logging.loge
import java.io.IOException
import java.io.UnsupportedEncodingException
import java.net.URLEncoder

class HttpRequest {
    /**
     * Query parameters are encoded only in buildQueryString, and HashMap iteration means their
     * order in the string is not fixed.
     */
    private val params = HashMap<String, String>()
    val headers = HashMap<String, String>()
    var body: ByteArray? = null
    private var callback: AdProviderCallback? = null

    var url = "https://stats.analytics.example/stats"

    private val threadHolder = PriorityHandlerThreads()

    init {
        // Priority 0 makes send pick normalThread, while -2 and -1 pick the higher-priority
        // threads.
        threadHolder.priority = 0
    }

    fun buildQueryString(): String {
        return if (this.params.isEmpty()) {
            ""
        } else {
            // The builder starts at length 1 with "?", so the first pair gets no "&". Parameters
            // a=1 and b="x y" give "?a=1&b=x+y", in map order.
            val stringBuilder = StringBuilder("?")
            for ((param, value) in this.params) {
                try {
                    // separate every parameter after the first one
                    if (stringBuilder.length > 1) stringBuilder.append("&")
                    stringBuilder.append(URLEncoder.encode(param, "UTF-8")).append("=").append(
                        URLEncoder.encode(value, "UTF-8")
                    )
                } catch (e: Exception) {
                    // A pair that fails to encode is logged, and the loop goes on to the next
                    // pair.
                    loge(e) { queryStringErrorMessage(e) }

                }
            }
            stringBuilder.toString()
        }
    }

    fun setTextBody(str: String?) {
        // A null string clears the body but leaves any Content-Type header that was already set.
        if (str == null) {
            this.body = null
            return
        }

        headers["Content-Type"] = "text/plain"
        try {
            this.body = str.toByteArray(charset("UTF-8"))
        } catch (e: UnsupportedEncodingException) {
            // If encoding fails, the earlier body stays in place.
            loge(e) { bodyErrorMessage(e) }
        }
    }

    fun send(callback: AdProviderCallback) {
        // This start time is one shared value read by timeTakenMessage, so a later send overwrites
        // it.
        ConfigManager.requestStartTime = System.currentTimeMillis()

        this.callback = callback

        val runnable = RequestRunnable(this)
        // pick the handler thread matching the request priority
        val thread: HandlerThread? = when (threadHolder.priority) {
            -2 -> threadHolder.highestThread
            -1 -> threadHolder.highThread
            0 -> threadHolder.normalThread
            else -> null
        }
        // A priority other than -2, -1 or 0 leaves thread null, so the runnable is not posted.
        if (thread != null) {
            Handler(thread.looper).post(runnable)
        }
        // Each request has its own threads: quitSafely lets the posted call run, then ends them.
        listOf(threadHolder.normalThread, threadHolder.highThread, threadHolder.highestThread).forEach { it.quitSafely() }
    }

    fun deliverResponse(response: HttpResponse?, error: IOException?) {
        logd {
            timeTakenMessage()
        }
        try {
            // Because run is inline, the return inside it leaves deliverResponse. The error log at
            // the end therefore runs only when there is no callback or the callback threw.
            this.callback?.run {
                if (error != null) {
                    onError(error)
                } else {
                    onSuccess(response)
                }
                return
            }
        } catch (e: Exception) {
            loge(e) { sendResponseFailureMessage(e) }
        }
        loge(error) { sendResponseErrorMessage(error) }
    }

    companion object {
        private fun timeTakenMessage() =
            "TIME TAKEN FOR API CALL(MILLIS) : ${System.currentTimeMillis() - ConfigManager.requestStartTime}"

        private fun queryStringErrorMessage(e: Exception): String =
            e.message ?: "getQueryString: exception"

        private fun bodyErrorMessage(e: UnsupportedEncodingException): String =
            e.message ?: "body: UnsupportedEncodingException"

        private fun sendResponseFailureMessage(e: Exception): String =
            e.message ?: "sendResponse: exception"

        private fun sendResponseErrorMessage(e: Exception?): String =
            e?.message ?: "sendResponse: exception"
    }


}

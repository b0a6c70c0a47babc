/*
 * Checks two kinds of request against StatsServer: uploads of the stored events, and the config
 * request. receivedEvents flattens the events arrays of every payload the server got, so a test
 * can ask whether an event name was uploaded at all. Failure cases set an error status or stop the
 * server, then check that the events stay in the store and the matching Firebase event reaches
 * Dart. The last tests feed the response handlers a body that is not JSON, and check that request
 * threads end.
 */
package app

import adloader.ConfigManager
import adloader.HttpResponse
import androidx.lifecycle.ProcessLifecycleOwner
import app.stats.request.ConfigResponseCallback
import app.stats.request.StatsResponseHandler
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import stats.ApplicationObserver
import statsserver.StatsServer
import java.util.TreeMap

/**
 * Uploads of the stored events and the config request, against the stats server stand-in.
 */
@RunWith(RobolectricTestRunner::class)
class UploadConfigTest : AppTest() {

    /**
     * Each received payload is a JSON body whose events array holds one object per uploaded event.
     */
    private fun receivedEvents(): List<JSONObject> = StatsServer.received().flatMap { payload ->
        val events = JSONObject(payload).getJSONArray("events")
        (0 until events.length()).map { events.getJSONObject(it) }
    }

    private fun uploadedEventNames() = receivedEvents().map { it.getString("event") }

    @Test
    fun storedEventsAreUploadedWithTheIdsAndLeaveTheStore() {
        call("setAccountID", mapOf("acId" to "account-1"))
        call("setAppID", mapOf("apId" to "app-1"))
        // Dispatched before initialize, so the event waits in the store and goes out with the
        // first upload, carrying the ids set above.
        call("dispatchEvent", mapOf("eventName" to "AD_VIEWED", "optionalParams" to mapOf("n" to 1)))
        initialize()
        waitFor("uploaded view") { "AD_VIEWED" in uploadedEventNames() }
        val payload = JSONObject(StatsServer.received().first { "AD_VIEWED" in it })
        assertEquals("account-1", payload.getString("account_id"))
        assertEquals("app-1", payload.getString("app_id"))
        // The client_id in the payload must equal the one kept in the SDK's preferences.
        assertEquals(StatsUtils.prefs(context).clientId, payload.getString("client_id"))
        waitFor("store emptied") { StatsUtils.getEvents(context).isEmpty() }
    }

    @Test
    fun anErrorStatusStreamsHttpFailureAndKeepsTheEvents() {
        StatsServer.setUploadStatus(500)
        initialize()
        call("dispatchAdClickedEvent", mapOf("adUnitId" to "b1"))
        // A 500 from the upload streams EVENT_HTTP_FAILURE to Dart with the status under code.
        waitFor("refused upload") { dartEvents(FirebaseStatBroadcast.EVENT_HTTP_FAILURE).isNotEmpty() }
        idleFor(300)
        waitFor("send finished") { !ConfigManager.isSending }
        assertEquals(500, dartEvents(FirebaseStatBroadcast.EVENT_HTTP_FAILURE).first()["code"])
        assertTrue("AD_CLICKED" in StatsUtils.getEvents(context).map { it.name })
        // Nothing is recorded as received when the server answers 500.
        assertTrue(StatsServer.received().isEmpty())
    }

    @Test
    fun withTheServerDownTheEventsStayAndALaterSendDeliversThem() {
        StatsServer.stop()
        try {
            initialize()
            call("dispatchAdViewedEvent", mapOf("adUnitId" to "b1"))
            idleFor(500)
            waitFor("failed send") { !ConfigManager.isSending }
            assertTrue("AD_VIEWED" in StatsUtils.getEvents(context).map { it.name })
        } finally {
            // Restarted in finally so a failed assertion does not leave the server down for the
            // following steps and tests.
            StatsServer.start()
        }
        // the next foreground uploads what stayed
        val observer = ApplicationObserver(context)
        // Two foregrounds in a row. The kept events are uploaded after them, and the store
        // empties.
        observer.onStart(ProcessLifecycleOwner.get())
        observer.onStart(ProcessLifecycleOwner.get())
        waitFor("all uploaded") { StatsUtils.getEvents(context).isEmpty() }
        assertTrue("AD_VIEWED" in uploadedEventNames())
    }

    @Test
    fun theConfigIsSavedAndTheFirstConfigEventSentOnce() {
        StatsServer.setConfig("""{"billig_poll_interval": 5, "send_ad_impressions": false}""")
        initialize()
        val prefs = StatsUtils.prefs(context).preferences
        // The defaults 8 and true differ from the configured 5 and false, so these asserts show
        // the config was saved.
        assertEquals(5, prefs.getInt("billig_poll_interval", 8))
        assertEquals(false, prefs.getBoolean("send_ad_impressions", true))
        // A second config request must not send the first-config event again; the count stays at
        // one.
        StatsUtils.initRequests(context)
        waitFor("second config") { !ConfigManager.isRequesting }
        assertEquals(1, dartEvents(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_RECEIVED).size)
    }

    @Test
    fun aBadConfigStatusIsReportedAndNothingSaved() {
        StatsServer.setConfigStatus(503)
        initialize()
        // The bad status reaches Dart with its code 503, and no config key is saved.
        assertEquals(503, dartEvents(FirebaseStatBroadcast.EVENT_CONFIG_BAD_RESPONSE).single()["code"])
        assertTrue(!StatsUtils.prefs(context).preferences.contains("billig_poll_interval"))
    }

    @Test
    fun aFailedConfigRequestIsReportedAndClearsTheRequestingFlag() {
        StatsServer.stop()
        try {
            initialize()
        } finally {
            StatsServer.start()
        }
        // A failed request reports EVENT_CONFIG_FAILURE once and never the first-config event. The
        // @After wait shows the requesting flag was cleared.
        assertEquals(1, dartEvents(FirebaseStatBroadcast.EVENT_CONFIG_FAILURE).size)
        assertTrue(dartEvents(FirebaseStatBroadcast.EVENT_FIRST_CONFIG_RECEIVED).isEmpty())
    }

    @Test
    fun anAnswerThatIsNotJsonStillEndsTheConfigRequestAndTheSend() {
        // A 200 answer whose body is HTML rather than JSON.
        val page = HttpResponse("<html>Bad gateway</html>".toByteArray(), 200, "OK", TreeMap<String, String>())
        // Each flag is set first, so the assert shows the handler clears it even when the body
        // cannot be parsed.
        ConfigManager.isRequesting = true
        ConfigResponseCallback(context).onSuccess(page)
        assertFalse(ConfigManager.isRequesting)
        ConfigManager.isSending = true
        StatsResponseHandler(context, ConfigManager.createPayload(context, emptyList())).onSuccess(page)
        assertFalse(ConfigManager.isSending)
    }

    @Test
    fun finishedRequestsLeaveNoHandlerThreadsRunning() {
        initialize()
        waitFor("request threads ended") {
            // Polls until no thread whose name starts with PriorityHandlerThread is alive, failing
            // at waitFor's 15-second cap.
            Thread.getAllStackTraces().keys.none { it.name.startsWith("PriorityHandlerThread") }
        }
    }
}

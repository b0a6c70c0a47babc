/*
 * Checks the daily active use record written when the app comes to the foreground. It also covers
 * each path of InstallReferrerFetcher and InstallReferrerListener: a saved referrer, no Play
 * Store, a referrer from Play, a disconnect and a setup error. Answers given to the callbacks
 * collect in answers, and Firebase event names in firebaseEvents. Both lists are
 * CopyOnWriteArrayList so callbacks can add from other threads while the test reads.
 */
package app

import adloader.ConfigManager
import androidx.lifecycle.ProcessLifecycleOwner
import com.android.installreferrer.api.InstallReferrerClient
import com.android.installreferrer.api.InstallReferrerClient.InstallReferrerResponse
import com.android.installreferrer.api.ReferrerDetails
import com.pelririx.android.stats.PelririxStats
import com.pelririx.android.stats.StatsUtils
import com.pelririx.android.stats.events.FirebaseStatBroadcast
import com.pelririx.android.stats.events.InternalEventKey
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.mockito.Mockito
import org.mockito.Mockito.mock
import org.robolectric.RobolectricTestRunner
import referrer.InstallReferrerFetcher
import referrer.InstallReferrerListener
import stats.ApplicationObserver
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList

/**
 * The daily active use record and the install referrer.
 */
@RunWith(RobolectricTestRunner::class)
class ReferrerDauTest : AppTest() {

    private val firebaseEvents = CopyOnWriteArrayList<String>().also { names ->
        PelririxStats.listenToFirebaseEvents { name, _ -> names.add(name) }
    }

    private val answers = CopyOnWriteArrayList<String?>()
    /**
     * Reads the referrer straight from the SDK's preferences under install_referer as the code
     * spells it; it is null when none was saved.
     */
    private val savedReferrer get() = StatsUtils.prefs(context).preferences.getString("install_referer", null)

    @Test
    fun eachForegroundAddsTheDaysDauOnce() {
        val observer = ApplicationObserver(context)
        observer.onStart(ProcessLifecycleOwner.get())
        // A second foreground on the same day must not add a second DAU record.
        observer.onStart(ProcessLifecycleOwner.get())
        waitFor("dau") { stored(InternalEventKey.DAU).isNotEmpty() }
        // The extra idle gives a duplicate write time to appear before the days are read.
        idleFor(200)
        val today = SimpleDateFormat("yyyy-MM-dd", Locale.US).format(Date())
        assertEquals(listOf(today), stored(InternalEventKey.DAU).map { it.params.getString("day") })
    }

    @Test
    fun aSavedReferrerIsAnsweredWithoutConnecting() {
        StatsUtils.prefs(context).saveInstallReferrer("utm_source=saved")
        InstallReferrerFetcher().fetchReferrer(context) { answers.add(it) }
        // There is no wait here: a saved referrer is answered before fetchReferrer returns.
        assertEquals(listOf("utm_source=saved"), answers)
    }

    @Test
    fun withoutThePlayStoreTheReferrerIsNullAndReported() {
        // Under Robolectric there is no Play Store to connect to. The answer is null, the lack of
        // support is reported once, and nothing is saved.
        InstallReferrerFetcher().fetchReferrer(context) { answers.add(it) }
        waitFor("answer") { answers.isNotEmpty() }
        assertEquals(listOf(null), answers)
        assertEquals(1, firebaseEvents.count { it == FirebaseStatBroadcast.EVENT_REFERRAL_FEATURE_NOT_SUPPORTED })
        assertNull(savedReferrer)
    }

    @Test
    fun aReferrerFromPlayIsSavedAnsweredAndUploaded() {
        val details = mock(ReferrerDetails::class.java)
        Mockito.`when`(details.installReferrer).thenReturn("utm_source=play")
        val client = mock(InstallReferrerClient::class.java)
        Mockito.`when`(client.installReferrer).thenReturn(details)
        // With setup OK, the mocked referrer is read, answered, saved and put into the next upload
        // payload as install_referrer.
        InstallReferrerListener(client, context, { answers.add(it) }, InstallReferrerFetcher())
            .onInstallReferrerSetupFinished(InstallReferrerResponse.OK)
        assertEquals(listOf("utm_source=play"), answers)
        assertEquals("utm_source=play", savedReferrer)
        val payload = JSONObject(ConfigManager.createPayload(context, emptyList()).toString())
        assertEquals("utm_source=play", payload.getString("install_referrer"))
    }

    @Test
    fun aDisconnectRetriesOnceThenReportsAndAnswersNull() {
        val listener = InstallReferrerListener(mock(InstallReferrerClient::class.java), context, { answers.add(it) },
            InstallReferrerFetcher())
        StatsUtils.prefs(context).saveInstallReferrer("utm_source=retry")
        // The first disconnect retries and is answered with the saved referrer. The second gives
        // up, reports once and answers null.
        listener.onInstallReferrerServiceDisconnected()
        listener.onInstallReferrerServiceDisconnected()
        assertEquals(listOf("utm_source=retry", null), answers)
        assertEquals(1, firebaseEvents.count { it == FirebaseStatBroadcast.EVENT_REFERRAL_DISCONNECTED })
    }

    @Test
    fun aDeveloperErrorAtSetupAnswersNull() {
        InstallReferrerListener(mock(InstallReferrerClient::class.java), context, { answers.add(it) },
            InstallReferrerFetcher()).onInstallReferrerSetupFinished(InstallReferrerResponse.DEVELOPER_ERROR)
        assertEquals(listOf(null), answers)
    }
}

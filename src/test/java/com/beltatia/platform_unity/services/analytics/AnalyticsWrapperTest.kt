/*
 * Robolectric tests drive AnalyticsWrapper's static entry points against a StandInServer and check
 * what arrives at its /analytics path. setUp starts the server and points settings at it. It also
 * clears the AnalyticsManager singleton, header and extra data, builds an activity, and blocks
 * until PlayerConsent reports a status. Tests then call init, which starts the wrapper and records
 * session callbacks in the shared sessions list. After acting, they call upload to force a send
 * and parse the received body. Activity pause and resume mark session boundaries, so the waits
 * poll until the expected callback count appears.
 */
package com.beltatia.platform_unity.services.analytics

import android.app.Activity
import android.os.Looper
import com.beltatia.platform.services.analytics.AnalyticsListener
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform.services.playerconsent.OnConsentUpdatedListener
import com.beltatia.platform.services.playerconsent.PlayerConsent
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class AnalyticsWrapperTest {
    private lateinit var server: StandInServer
    private lateinit var controller: ActivityController<Activity>
    /**
     * Session callbacks recorded as "start" or "end". Every access locks the list itself, so the
     * listener's appends and the waits' size checks never see it half-updated.
     */
    private val sessions = mutableListOf<String>()

    @Before
    fun setUp() {
        server = StandInServer.start()
        server.pointSettingsHere()
        // Cleared here and again in tearDown so no manager state carries over from one test to the
        // next.
        AnalyticsManager.instance = null
        // Reset by the test class because a test such as extraDataAndHeadersShapeTheUpload leaves
        // both set.
        AnalyticsWrapper.SetHeader(emptyMap())
        AnalyticsWrapper.SetExtraData(emptyMap())
        controller = Robolectric.buildActivity(Activity::class.java).setup()
        // The consent listener flips this. waitFor keeps idling the main looper until it does, so
        // PlayerConsent has reported a status before any test body runs.
        var consentChecked = false
        PlayerConsent.Builder(controller.get()).apply {
            addListener(object : OnConsentUpdatedListener {
                override fun consentStatusUpdated(status: PlayerConsent.ConsentStatus?) { consentChecked = true }
                override fun shouldAskForConsentUpdated(newShouldAskForConsent: Boolean) {}
            })
        }.build()
        waitFor { idle(); consentChecked }
    }

    @After
    fun tearDown() {
        server.stop()
        AnalyticsManager.instance = null
    }

    /**
     * Runs every task currently queued on the Robolectric main looper, which is where posted
     * callbacks wait until the test idles it.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls condition every 10 ms and fails with "timed out" once 5000 ms have passed. The
     * condition may do work itself, as setUp's does by idling the looper on each check.
     */
    private fun waitFor(condition: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    /**
     * Passing null picks the Init overload without a sid, which trackScreenIsUploadedWithoutSid
     * expects to upload an empty app_id. The final idle lets work posted during Init run before
     * the test continues.
     */
    private fun init(sid: String? = "game-sid") {
        if (sid == null) AnalyticsWrapper.Init(controller.get(), false) else AnalyticsWrapper.Init(controller.get(), false, sid)
        AnalyticsWrapper.instance.addListener(object : AnalyticsListener {
            override fun onSessionStarted() { synchronized(sessions) { sessions += "start" } }
            override fun onSessionEnded() { synchronized(sessions) { sessions += "end" } }
            override fun onEventPosted(name: String, params: Map<String, String>, unique: Boolean) {}
        })
        idle()
    }

    /**
     * Forces an upload and blocks up to 5000 ms for a request on /analytics. If none arrives, the
     * !! turns that into a test failure.
     */
    private fun upload(): JSONObject {
        AnalyticsWrapper.TriggerAllEventsUpload()
        return JSONObject(server.await("/analytics", 5000)!!.body)
    }

    /**
     * Turns the body's records array into a list of objects in upload order.
     */
    private fun JSONObject.records() = getJSONArray("records").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    /**
     * Keeps only records of type event with the given name and returns their params objects.
     */
    private fun JSONObject.events(name: String) =
        records().filter { it.getString("type") == "event" && it.getString("name") == name }.map { it.getJSONObject("params") }

    /**
     * Pause ends the first session and resume opens a second, so sessions reads start, end, start.
     * The upload must list each session's foreground and background events in that order.
     */
    @Test
    fun initOpensSessionAndActivityPauseAndResumeCloseAndReopenIt() {
        init()
        controller.pause()
        waitFor { synchronized(sessions) { sessions.size == 2 } }
        controller.resume()
        waitFor { synchronized(sessions) { sessions.size == 3 } }

        val body = upload()
        assertEquals("game-sid", body.getString("app_id"))
        val records = body.records()
        assertEquals(
            listOf("session_start:", "event:AppEnteredForeground", "event:AppEnteredBackground", "session_end:",
                "session_start:", "event:AppEnteredForeground"),
            records.map { it.getString("type") + ":" + it.getString("name") })
        // Record 0 opens and record 3 closes the same session. Record 4 opens the next one, so its
        // id must differ.
        assertEquals(records[0].getString("session_id"), records[3].getString("session_id"))
        assertNotEquals(records[0].getString("session_id"), records[4].getString("session_id"))
    }

    /**
     * Checks that empty values are dropped, that the array form honours its count and that a
     * once-only event is sent just once.
     */
    @Test
    fun logEventSendsMapAndArrayParamsAndOnceOnlyOnce() {
        init()
        // The empty-valued param is expected to be dropped, leaving only level=3.
        AnalyticsWrapper.LogEvent("Level", mapOf("level" to "3", "empty" to ""), false)
        // With a count of 2 only the first two pairs, b=2 and a=1, are used, so c=3 is left out.
        // The map comparison ignores key order.
        AnalyticsWrapper.LogEvent("Tutorial", arrayOf("b", "a", "c"), arrayOf("2", "1", "3"), 2, true)
        // A second once-only Tutorial must not upload, so a=9 never appears.
        AnalyticsWrapper.LogEvent("Tutorial", arrayOf("a"), arrayOf("9"), 1, true)

        val body = upload()
        assertEquals(listOf(mapOf("level" to "3")), body.events("Level").map { it.toMap() })
        assertEquals(listOf(mapOf("a" to "1", "b" to "2")), body.events("Tutorial").map { it.toMap() })
    }

    /**
     * Extra data is merged into the event's params. The header modifier then overrides the tier
     * set by SetHeader, so free becomes gold.
     */
    @Test
    fun extraDataAndHeadersShapeTheUpload() {
        init()
        AnalyticsWrapper.SetExtraData(mapOf("build" to "qa"))
        AnalyticsWrapper.SetHeader(mapOf("player" to "p1", "tier" to "free"))
        AnalyticsWrapper.AddHeaderModifier("tier", "gold")
        AnalyticsWrapper.LogEvent("Level", mapOf("level" to "3"), false)

        val body = upload()
        assertEquals(mapOf("level" to "3", "build" to "qa"), body.events("Level").single().toMap())
        assertEquals(mapOf("player" to "p1", "tier" to "gold"), body.getJSONObject("header").toMap())
    }

    /**
     * Without a sid the app_id field is still present, but empty.
     */
    @Test
    fun trackScreenIsUploadedWithoutSid() {
        init(null)
        AnalyticsWrapper.TrackScreen("Shop")

        val body = upload()
        assertEquals("", body.getString("app_id"))
        // last picks the screen record whatever session records precede it in the same upload.
        assertEquals("Shop", body.records().last { it.getString("type") == "screen" }.getString("name"))
    }

    /**
     * An event logged before an upload that goes astray must still be in the next successful one.
     */
    @Test
    fun failedUploadKeepsRecordsForTheNextOne() {
        init()
        AnalyticsWrapper.LogEvent("Level", mapOf("level" to "3"), false)
        // Points the next upload at /config instead of /analytics. The await below just confirms
        // that request happened before settings are restored.
        System.setProperty("beltatia.analytics.url", server.url("/config"))
        AnalyticsWrapper.TriggerAllEventsUpload()
        server.await("/config", 5000)
        // The loop triggers an upload on every pass until one reaches /analytics.
        server.pointSettingsHere()
        waitFor { AnalyticsWrapper.TriggerAllEventsUpload(); server.received("/analytics").isNotEmpty() }

        // A single request holding a single Level event shows the record was kept after the first
        // attempt and not duplicated.
        assertEquals(1, JSONObject(server.received("/analytics").single().body).events("Level").size)
    }

    /**
     * Checks install and session figures on first run, after a second session, and after the
     * install time moves.
     */
    @Test
    fun installAndSessionFigures() {
        val context = RuntimeEnvironment.getApplication()
        // Set before init so the recorded first-install version is 4.2.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "4.2"
        init()
        assertEquals(1, AnalyticsWrapper.GetSessionCount())
        assertTrue(AnalyticsWrapper.IsFirstRun())
        assertFalse(AnalyticsWrapper.IsReinstall())
        assertEquals("4.2", AnalyticsWrapper.GetFirstInstallAppVersion())
        val id = AnalyticsWrapper.GetFirstInstallId()
        // 36 is the length of a hyphenated UUID string.
        assertEquals(36, id.length)
        // The activation date is parsed as UTC yyyy-MM-dd HH:mm:ss and compared at minute
        // precision, so it must fall in the same minute as the check.
        assertEquals(System.currentTimeMillis() / 60000, java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").apply {
            timeZone = java.util.TimeZone.getTimeZone("UTC") }.parse(AnalyticsWrapper.GetActivationDate())!!.time / 60000)

        // One pause and resume makes a second session. That raises the count to 2 and ends first
        // run, while the install id stays the same.
        controller.pause()
        controller.resume()
        waitFor { synchronized(sessions) { sessions.size == 3 } }
        assertEquals(2, AnalyticsWrapper.GetSessionCount())
        assertFalse(AnalyticsWrapper.IsFirstRun())
        assertEquals(id, AnalyticsWrapper.GetFirstInstallId())
        // Moving the package's firstInstallTime a minute past now is what turns IsReinstall true.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).firstInstallTime =
            System.currentTimeMillis() + 60000
        assertTrue(AnalyticsWrapper.IsReinstall())
    }

    /**
     * Granting consent after init must reach the upload as a PlayerConsentUpdated event with
     * status Granted.
     */
    @Test
    fun consentChangeIsSentAsEvent() {
        init()
        PlayerConsent.getInstance()!!.grantConsent()

        val body = upload()
        assertEquals(listOf(mapOf("consent_status" to "Granted")), body.events("PlayerConsentUpdated").map { it.toMap() })
    }

    /**
     * Reads every key of the object as a string into a map, so comparisons ignore key order.
     */
    private fun JSONObject.toMap() = keys().asSequence().associateWith { getString(it) }
}

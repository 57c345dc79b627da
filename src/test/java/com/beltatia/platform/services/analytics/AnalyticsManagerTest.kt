/*
 * Drives AnalyticsManager under Robolectric against a local HTTP server that receives event
 * uploads at /analytics. Each test starts the server, points settings at it and clears the
 * AnalyticsManager singleton, so manager() builds a fresh instance with uploads enabled through
 * withTopaz(true). uploadedEvents triggers an upload, waits for one request and turns its event
 * records into pairs of name and params.
 */
package com.beltatia.platform.services.analytics

import android.app.Activity
import android.os.Looper
import android.preference.PreferenceManager
import com.beltatia.platform.services.playerconsent.PlayerConsent
import com.google.protobuf.Timestamp
import com.topfreegames.eventscatalog.catalog.libs.iap.InAppPurchaseMetadata
import com.topfreegames.eventscatalog.catalog.libs.iap.InAppTransactionFinishedOK
import com.topfreegames.eventscatalog.catalog.libs.iap.InAppTransactionMetadata
import com.topfreegames.eventscatalog.catalog.libs.iap.SubscriptionMetadata
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class AnalyticsManagerTest {
    private lateinit var server: StandInServer
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @Before
    fun setUp() {
        server = StandInServer.start()
        server.pointSettingsHere()
        // Cleared before and after each test so that no manager carries over between tests.
        AnalyticsManager.instance = null
    }

    @After
    fun tearDown() {
        server.stop()
        AnalyticsManager.instance = null
    }

    private fun manager() = AnalyticsManager.init(activity, PlayerConsent.Builder(activity).build()).withTopaz(true).finishInit()

    /**
     * Runs the tasks posted to the main looper, which Robolectric otherwise leaves pending.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun uploadedEvents(manager: AnalyticsManager): List<Pair<String, Map<String, String>>> {
        manager.triggerAllEventsUpload()
        // Waits up to 5000 ms for an upload request, and the non-null assertion fails if none
        // arrives.
        val records = JSONObject(server.await("/analytics", 5000)!!.body).getJSONArray("records")
        // Keeps only records of type event and drops consent-updated events, so the assertions see
        // just the test's own events.
        return (0 until records.length()).map { records.getJSONObject(it) }.filter { it.getString("type") == "event" }
            .map { r -> r.getString("name") to r.getJSONObject("params").let { p -> p.keys().asSequence().associateWith { p.getString(it) } } }
            .filter { it.first != AnalyticsPlayerConsentSubscriber.CONSENT_UPDATED_EVENT }
    }

    @Test
    fun eventsSentWhileNoSessionIsOpenAreSentOnceWhenOneOpens() {
        val manager = manager()
        // The entry with an empty key is expected to be missing from the uploaded params.
        manager.sendEvent("Early", mapOf("a" to "1", "" to "x"))
        assertTrue(manager.sendEventOnce("Once"))
        // Before a session opens, sendEventOnce still returns true on a repeat call, yet only one
        // Once event is uploaded.
        assertTrue(manager.sendEventOnce("Once"))
        idle()

        val closed = mapOf("event_sent_on_closed_session" to "true")
        // Events sent before the session opened arrive flagged with event_sent_on_closed_session,
        // ahead of AppEnteredForeground.
        assertEquals(
            listOf("Early" to mapOf("a" to "1") + closed, "Once" to closed, "AppEnteredForeground" to emptyMap()),
            uploadedEvents(manager))
        assertFalse(manager.sendEventOnce("Once"))

        // A manager from a new init call also refuses Once and uploads only its foreground event.
        val next = manager()
        idle()
        assertFalse(next.sendEventOnce("Once"))
        assertEquals(listOf("AppEnteredForeground" to emptyMap<String, String>()), uploadedEvents(next))
    }

    @Test
    fun uploadTriggerWithoutTopazDoesNothing() {
        AnalyticsManager.init(activity, PlayerConsent.Builder(activity).build()).finishInit().triggerAllEventsUpload()
        idle()
        // Without withTopaz(true), the upload trigger sends no request.
        assertTrue(server.received("/analytics").isEmpty())
    }

    @Test
    fun protobufEventsAreFlattenedIntoParams() {
        val manager = manager()
        idle()
        manager.sendProtobufEvent(InAppTransactionFinishedOK.newBuilder()
            .setPurchase(InAppPurchaseMetadata.newBuilder().setProductId("gems").putCustomParams("level", "3")
                .setPurchaseType(InAppPurchaseMetadata.PurchaseType.SUBS)
                .setSubsInformation(SubscriptionMetadata.newBuilder().setIsFreeTrial(true)))
            .setTransaction(InAppTransactionMetadata.newBuilder().setPrice(1.5)
                .setTransactionDateTime(Timestamp.newBuilder().setSeconds(7)))
            .build())

        // Nested fields become dot-joined param names, and a map entry adds its key as the last
        // segment. Enums and numbers are uploaded as text, e.g. "SUBS" and "7".
        assertEquals("InAppTransactionFinishedOK" to mapOf(
            "purchase.product_id" to "gems", "purchase.custom_params.level" to "3", "purchase.purchase_type" to "SUBS",
            "purchase.subs_information.is_free_trial" to "true", "transaction.transaction_date_time.seconds" to "7",
            "transaction.price" to "1.5"), uploadedEvents(manager).last())
    }

    @Test
    fun firstInstallIdKeepsTheLegacyDeviceId() {
        val context = RuntimeEnvironment.getApplication()
        // A legacy id stored under the "fiu" preference is returned as the first install id.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString("fiu", "legacy-7").commit()
        assertEquals("legacy-7", AnalyticsInfoRetriever.getFirstInstallId(context))
    }
}

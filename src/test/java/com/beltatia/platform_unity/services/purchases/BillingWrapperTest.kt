/*
 * Robolectric tests drive BillingWrapper against PlayStoreStandIn, which holds products and owned
 * purchases, and a StandInServer that answers receipt verification. The wrapper's Unity messages
 * are read from System.out, which setUp redirects into out, and await polls those lines while
 * idling the main looper. setUp resets the store, adds gems as an in-app product and vip as a
 * subscription, and clears the wrapper singleton. It also starts PlayerConsent and
 * AnalyticsWrapper so analytics events posted during purchases land in events by name. tearDown
 * restores stdout and clears the singleton, custom payload and store.
 */
package com.beltatia.platform_unity.services.purchases

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.android.billingclient.api.BillingClient.ProductType.INAPP
import com.android.billingclient.api.BillingClient.ProductType.SUBS
import com.android.billingclient.api.PlayStoreStandIn
import com.beltatia.platform.services.analytics.AnalyticsListener
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform.services.playerconsent.PlayerConsent
import com.beltatia.platform.services.purchases.PurchaseInfo
import com.beltatia.platform.services.purchases.google.FreeTrialHandler
import com.beltatia.platform.services.purchases.google.SubscriptionCache
import com.beltatia.platform_unity.services.analytics.AnalyticsWrapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer
import java.io.ByteArrayOutputStream
import java.io.PrintStream
import java.util.Collections

@RunWith(RobolectricTestRunner::class)
class BillingWrapperTest {
    /**
     * Collects everything printed during the test; lines and await search it line by line.
     */
    private val out = ByteArrayOutputStream()
    /**
     * Saved so tearDown can put the original stdout back.
     */
    private val stdout = System.out
    /**
     * Latest params per event name, so a repeated event keeps only its last params.
     */
    private val events = Collections.synchronizedMap(mutableMapOf<String, Map<String, String>>())
    private lateinit var server: StandInServer
    private lateinit var activity: Activity

    @Before
    fun setUp() {
        // Autoflush makes each println land in out at once, so await can see it.
        System.setOut(PrintStream(out, true))
        server = StandInServer.start().apply { pointSettingsHere() }
        PlayStoreStandIn.reset()
        // Prices are also given in micros, so $1.99 is 1_990_000; this reaches Unity as the third
        // field of the product string.
        PlayStoreStandIn.addProduct("gems", INAPP, "Gems", "$1.99", 1_990_000, "USD")
        PlayStoreStandIn.addProduct("vip", SUBS, "VIP", "$4.99", 4_990_000, "USD")
        // Cleared so Init builds a new manager; initStartsBillingAndRestoresOwnedPurchases then
        // checks that a second Init reuses it.
        BillingWrapper.instance = null
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        PlayerConsent.Builder(activity).build()
        AnalyticsWrapper.Init(activity, false)
        AnalyticsManager.getInstance().addListener(object : AnalyticsListener {
            override fun onSessionStarted() {}
            override fun onSessionEnded() {}
            override fun onEventPosted(name: String, params: Map<String, String>, unique: Boolean) {
                events[name.removePrefix("[TFG_STORE_KIT] ")] = params
            }
        })
    }

    @After
    fun tearDown() {
        System.setOut(stdout)
        server.stop()
        BillingWrapper.instance = null
        BillingWrapper.SetCustomPayload(null)
        PlayStoreStandIn.reset()
    }

    /**
     * whiteList names skus whose purchases go through verification on the server, as the verify
     * tests show. init returns only after the first product update succeeds.
     */
    private fun init(vararg whiteList: String) {
        BillingWrapper.Init(activity, "key", arrayOf("gems", "vip"), arrayOf(*whiteList), false)
        await("onProductsUpdateFinished(true)")
    }

    /**
     * Scans everything printed so far, so earlier matches stay counted; callers pass times to wait
     * for a later occurrence.
     */
    private fun lines(message: String) = out.toString().lines().filter { it.contains(message) }

    /**
     * Returns the last matching line once at least times lines match, polling every 20 ms for up
     * to 5000 ms. For example, times 2 waits for a second onProductsUpdateFinished(true) after
     * UpdateProducts.
     */
    private fun await(message: String, times: Int = 1): String {
        val deadline = System.currentTimeMillis() + 5000
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle()
            val found = lines(message)
            if (found.size >= times) return found.last()
            Thread.sleep(20)
        }
        throw AssertionError("no $message in:\n$out")
    }

    /**
     * Polls GetPurchase until it is non-null or 5000 ms pass. The result reads
     * sku;orderId;purchaseToken.
     */
    private fun awaitPurchase(sku: String): String {
        val deadline = System.currentTimeMillis() + 5000
        while (BillingWrapper.GetPurchase(sku) == null && System.currentTimeMillis() < deadline) Thread.sleep(20)
        return BillingWrapper.GetPurchase(sku)
    }

    /**
     * The is_paying_user value as it would go into the analytics header.
     */
    private fun header() = AnalyticsManager.getInstance().createHeader()["is_paying_user"]

    /**
     * A purchase owned before Init must be restored as sku;orderId;purchaseToken, and a second
     * Init must keep the same manager instance.
     */
    @Test
    fun initStartsBillingAndRestoresOwnedPurchases() {
        val owned = PlayStoreStandIn.own("gems", INAPP, 0)
        init()

        await("onBillingStarted(true)")
        val manager = BillingWrapper.instance
        init()
        assertTrue(manager === BillingWrapper.instance)
        assertTrue(BillingWrapper.IsAvailable())
        assertEquals("gems;${orderId(owned.originalJson)};${token(owned.originalJson)}", awaitPurchase("gems"))
    }

    /**
     * The product list joins entries with |, each as sku;price;micros;title;currency;type.
     * Re-adding gems at $2.99 and calling UpdateProducts replaces the cached values.
     */
    @Test
    fun productsReachUnityAsStringsAndUpdate() {
        init()
        assertEquals("gems;$1.99;1990000;Gems;USD;IN_APP|vip;$4.99;4990000;VIP;USD;SUBSCRIPTION",
            BillingWrapper.GetProductsList())
        assertNull(BillingWrapper.GetProduct("nope"))

        PlayStoreStandIn.addProduct("gems", INAPP, "Gems", "$2.99", 2_990_000, "USD")
        BillingWrapper.UpdateProducts()
        await("onProductsUpdateFinished(true)", 2)
        assertEquals("gems;$2.99;2990000;Gems;USD;IN_APP", BillingWrapper.GetProduct("gems"))
    }

    /**
     * With setPaying true the purchase succeeds and is acknowledged in the store. It is broadcast
     * locally with its productId and marks the user as paying in both the getter and the header.
     * It also logs the IAP_ events, the buy event carrying source, custom params and currency.
     */
    @Test
    fun paidPurchaseIsAcknowledgedBroadcastAndMakesAPayingUser() {
        val broadcasts = mutableListOf<String?>()
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                broadcasts.add(intent.getStringExtra("productId"))
            }
        }, IntentFilter("com.beltatia.platform.services.purchases.ACTION_PURCHASED"))
        PlayStoreStandIn.setPaying(true)
        init()
        assertFalse(BillingWrapper.IsPayingUser())

        BillingWrapper.BuyProduct(activity, "gems", "shop", mapOf("k" to "v"))

        // substringAfter drops everything up to the first dot of the printed line, leaving the
        // onPurchaseFinished call text.
        val message = await("SUCCESS").substringAfter('.')
        // Runs any work still queued on the main looper before the acknowledgement and broadcast
        // are checked.
        shadowOf(Looper.getMainLooper()).idle()
        val json = PlayStoreStandIn.owned().single().originalJson
        assertEquals("onPurchaseFinished(gems;${orderId(json)};${token(json)};false;0;SUCCESS)", message)
        assertTrue(PlayStoreStandIn.owned().single().originalJson.contains("\"acknowledged\":true"))
        assertEquals(listOf("gems"), broadcasts)
        assertTrue(BillingWrapper.IsPayingUser())
        assertEquals("true", header())
        assertEquals(mapOf("productId" to "gems", "source" to "shop", "k" to "v", "currency" to "USD"),
            events["IAP_01_BuyProduct"])
        assertEquals(orderId(json), events["IAP_02_PaymentOK"]!!["transaction_id"])
        assertTrue(events.keys.containsAll(listOf("IAP_04_PurchaseAcknowledged", "IAP_04_TransactionFinishedOK_gems")))
    }

    /**
     * USER_CANCELED comes back when setPaying was not called, and an unknown sku gives FAILED.
     * Buying an owned gems gives PRODUCT_ALREADY_OWNED, and vip gives SKU_INVALID once reset has
     * removed it.
     */
    @Test
    fun failedPurchasesReachUnityWithTheirResult() {
        init()
        BillingWrapper.BuyProduct(activity, "gems", "shop", null)
        await("onPurchaseFinished(gems;;;false;0;USER_CANCELED)")
        BillingWrapper.BuyProduct(activity, "nope", "shop", null)
        await("onPurchaseFinished(nope;;;false;0;FAILED)")
        PlayStoreStandIn.own("gems", INAPP, 0)
        BillingWrapper.BuyProduct(activity, "gems", "shop", null)
        await("onPurchaseFinished(gems;;;false;0;PRODUCT_ALREADY_OWNED)")
        PlayStoreStandIn.reset()
        BillingWrapper.BuyProduct(activity, "vip", "shop", null)
        await("onPurchaseFinished(vip;;;false;0;SKU_INVALID)")
        assertFalse(BillingWrapper.IsPayingUser())
    }

    /**
     * The verify answer is not accepted, so the purchase is reported with an order id but
     * RECEIPT_INVALID, is not stored and does not make a paying user. The verify request must
     * carry the custom payload and player id.
     */
    @Test
    fun whiteListedPurchaseWithUnverifiedSignatureIsInvalidAndCarriesPayloadAndPlayerId() {
        server.answer("/verify", """{"code":"SUCCESS","timestamp":5,"signature":"AAAA"}""")
        PlayStoreStandIn.setPaying(true)
        init("gems")
        BillingWrapper.SetCustomPayload(mapOf("k" to "v"))
        BillingWrapper.SetCustomPlayerId("player-1")

        BillingWrapper.BuyProduct(activity, "gems", "shop", null)

        await("onPurchaseFinished(gems;GPA.")
        // single also checks that exactly one onPurchaseFinished line was printed for gems.
        assertTrue(lines("onPurchaseFinished(gems;").single().endsWith(";RECEIPT_INVALID)"))
        val body = server.await("/verify", 5000).body
        assertTrue(body, body.contains("\"customPayload\":{\"k\":\"v\"}") && body.contains("\"customPlayerId\":\"player-1\""))
        assertNull(BillingWrapper.GetPurchase("gems"))
        assertFalse(BillingWrapper.IsPayingUser())
    }

    /**
     * Buying vip while naming vip as the one to replace must leave one owned purchase with new
     * JSON, reported with true as the fourth field.
     */
    @Test
    fun subscriptionReplacesTheOwnedOne() {
        val old = PlayStoreStandIn.own("vip", SUBS, 0)
        PlayStoreStandIn.setPaying(true)
        init()
        awaitPurchase("vip")

        BillingWrapper.BuySubscription(activity, "vip", "shop", null, arrayOf("vip"))

        val message = await("SUCCESS").substringAfter('.')
        val json = PlayStoreStandIn.owned().single().originalJson
        assertFalse(json == old.originalJson)
        assertEquals("onPurchaseFinished(vip;${orderId(json)};${token(json)};true;0;SUCCESS)", message)
    }

    /**
     * With a cached expiry three days ahead, the purchase reports that expiry as the fifth field
     * and makes no /verify request. After ResetSubscriptionExpirations, the next purchase goes to
     * /verify with isSubscription true and ends RECEIPT_INVALID with expiry 0.
     */
    @Test
    fun whiteListedSubscriptionIsVerifiedOnlyNearItsCachedExpiry() {
        PlayStoreStandIn.setPaying(true)
        init("vip")
        // 3 * 86_400_000 ms is three days.
        val expiry = System.currentTimeMillis() + 3 * 86_400_000L
        SubscriptionCache.getInstance().cacheSubscriptionExpirationTime("vip", expiry)

        BillingWrapper.BuySubscription(activity, "vip", "shop", null)
        assertTrue(await("onPurchaseFinished(vip;GPA.").endsWith(";true;$expiry;SUCCESS)"))
        assertTrue(server.received("/verify").isEmpty())

        BillingWrapper.ResetSubscriptionExpirations()
        BillingWrapper.BuySubscription(activity, "vip", "shop", null)
        assertTrue(await("onPurchaseFinished(vip;GPA.", 2).endsWith(";true;0;RECEIPT_INVALID)"))
        assertTrue(server.received("/verify").single().body.contains("\"isSubscription\":true"))
    }

    /**
     * A saved trial that ended 1000 ms ago does not count; saving one that ends a minute from now
     * makes IsOnFreeTrial true.
     */
    @Test
    fun freeTrialSavedForASubscriptionCountsUntilItEnds() {
        init()
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("com.topfreegames.billing", Context.MODE_PRIVATE)
        val trials = FreeTrialHandler(prefs)
        trials.saveFreeTrial(PurchaseInfo("vip", "o1", "t1", true, System.currentTimeMillis() - 1000, true))
        assertFalse(BillingWrapper.IsOnFreeTrial())
        trials.saveFreeTrial(PurchaseInfo("vip", "o2", "t2", true, System.currentTimeMillis() + 60_000, true))
        assertTrue(BillingWrapper.IsOnFreeTrial())
    }

    /**
     * Two Consume calls give two onConsumeFinished lines but only one ending in true, carrying the
     * owned order id. The store and GetPurchase are empty afterwards.
     */
    @Test
    fun ownedProductIsConsumedOnce() {
        val owned = PlayStoreStandIn.own("gems", INAPP, 0)
        init()
        awaitPurchase("gems")

        BillingWrapper.Consume("gems")
        BillingWrapper.Consume("gems")

        await("onConsumeFinished(gems;", 2)
        // Leaves time for any late second success before the lines are counted.
        Thread.sleep(200)
        assertEquals(listOf("onConsumeFinished(gems;${orderId(owned.originalJson)};true)"),
            lines(";true)").map { it.substringAfter('.') })
        assertTrue(PlayStoreStandIn.owned().isEmpty())
        assertNull(BillingWrapper.GetPurchase("gems"))
    }

    /**
     * Re-owning gems with 1 and vip with 2 must give onCancelProduct(gems) and
     * onRefundProduct(vip) once each across two updates, and the user stops paying. A newly owned
     * gems is then restored as a SUCCESS purchase that marks the user paying again.
     */
    @Test
    fun restoreReportsCancelAndRefundOnceAndMarksPayingOnlyWhenNotEmpty() {
        PlayStoreStandIn.own("gems", INAPP, 0)
        PlayStoreStandIn.own("vip", SUBS, 0)
        init()
        awaitPurchase("vip")
        PlayStoreStandIn.reset()
        PlayStoreStandIn.own("gems", INAPP, 1)
        PlayStoreStandIn.own("vip", SUBS, 2)

        BillingWrapper.UpdatePurchases()
        await("onPurchasesUpdateFinished(true)")
        BillingWrapper.UpdatePurchases()
        await("onPurchasesUpdateFinished(true)", 2)
        Thread.sleep(200)

        assertEquals(1, lines("onCancelProduct(gems)").size)
        assertEquals(1, lines("onRefundProduct(vip)").size)
        assertNull(BillingWrapper.GetPurchase("gems"))
        assertFalse(BillingWrapper.IsPayingUser())

        PlayStoreStandIn.own("gems", INAPP, 0)
        BillingWrapper.UpdatePurchases()
        await("onPurchasesUpdateFinished(true)", 3)
        assertTrue(await("onPurchaseFinished(gems;GPA.").endsWith(";SUCCESS)"))
        assertTrue(BillingWrapper.IsPayingUser())
    }

    /**
     * MarkPayingUser must outlive the instance: after clearing it and running Init again, both the
     * getter and the header read true.
     */
    @Test
    fun payingUserIsPersistedAndSentInTheHeader() {
        init()
        assertEquals("false", header())
        BillingWrapper.MarkPayingUser()

        BillingWrapper.instance = null
        init()
        assertTrue(BillingWrapper.IsPayingUser())
        assertEquals("true", header())
    }

    /**
     * Pull orderId and purchaseToken out of a purchase's JSON by text search, taking the value up
     * to the next quote.
     */
    private fun orderId(json: String) = json.substringAfter("\"orderId\":\"").substringBefore('"')
    private fun token(json: String) = json.substringAfter("\"purchaseToken\":\"").substringBefore('"')
}

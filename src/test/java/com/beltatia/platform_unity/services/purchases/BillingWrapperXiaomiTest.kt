/*
 * Tests the Xiaomi store path of BillingWrapper under Robolectric: the product list, purchase and
 * consume messages sent to Unity, purchase queries, Mi Center login, and which init call takes
 * effect. setUp and tearDown reset MiCommplatform and create or release a UnityMessages, which
 * captures printed output and clears BillingWrapper.instance, so no test sees another test's
 * wrapper. Most tests call init, set the next pay or login code on MiCommplatform, call the
 * wrapper, run the main looper, and await the expected message.
 */
package com.beltatia.platform_unity.services.purchases

import com.beltatia.platform.services.purchases.BillingManager
import com.beltatia.platform.services.purchases.xiaomi.MiPlatformIntegration
import com.xiaomi.gamecenter.sdk.MiCommplatform
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BillingWrapperXiaomiTest {
    private lateinit var unity: UnityMessages
    /**
     * A random UUID's text form is 36 lowercase hex digits and hyphens; regex awaits use this
     * where the order id cannot be known in advance.
     */
    private val uuid = "[0-9a-f-]{36}"

    @Before
    fun setUp() {
        MiCommplatform.reset()
        unity = UnityMessages()
    }

    @After
    fun tearDown() {
        MiCommplatform.reset()
        unity.release()
    }

    /**
     * The assertions below treat coins, from the first array, as consumed (GetPurchase returns
     * null and Consume succeeds), while noads, from the second array, stays owned.
     */
    private fun init(debug: Boolean = false) = BillingWrapper.InitWithXiaomi(unity.activity, "app-id", "app-key",
        arrayOf("Coins;coins;1.99"), arrayOf("No Ads;noads;4.99;extra"), debug)

    /**
     * With no code, no pay code is set and a non-debug purchase ends USER_CANCELED; idle runs any
     * tasks waiting on the main looper before the result is awaited.
     */
    private fun buy(sku: String, code: Int? = null) {
        code?.let { MiCommplatform.setNextPayCode(it) }
        BillingWrapper.BuyProduct(unity.activity, sku, "shop", null)
        unity.idle()
    }

    @Test
    fun productsPurchasesAndConsumeReachUnity() {
        init()
        unity.await("onBillingStarted", "true")
        assertEquals("app-key", MiCommplatform.getLastAppInfo().appKey)
        // Each entry "Title;sku;price" is listed as "sku;price;0;Title;;IN_APP", so
        // "Coins;coins;1.99" becomes "coins;1.99;0;Coins;;IN_APP", and a fourth field such as
        // extra is not listed.
        assertEquals("coins;1.99;0;Coins;;IN_APP|noads;4.99;0;No Ads;;IN_APP", BillingWrapper.GetProductsList())

        buy("noads", 0)
        // The order id is field 1 of the message "noads;<order>;;false;0;SUCCESS".
        val order = unity.await("onPurchaseFinished", "noads;$uuid;;false;0;SUCCESS", regex = true).split(";")[1]
        assertEquals("noads;$order;", BillingWrapper.GetPurchase("noads"))
        buy("coins", 0)
        unity.await("onPurchaseFinished", "coins;$uuid;;false;0;SUCCESS", regex = true)
        assertNull(BillingWrapper.GetPurchase("coins"))
        assertTrue(BillingWrapper.IsPayingUser())

        BillingWrapper.Consume("coins")
        unity.idle()
        unity.await("onConsumeFinished", "coins;order_id_not_supported_xiaomi;true")
    }

    @Test
    fun unpaidFailedAndUnknownPurchasesAreReported() {
        init()
        buy("noads")
        unity.await("onPurchaseFinished", "noads;$uuid;;false;0;USER_CANCELED", regex = true)
        buy("noads", -18006)
        unity.await("onPurchaseFinished", "noads;$uuid;;false;0;PRODUCT_ALREADY_OWNED", regex = true)
        buy("coins", -1)
        unity.await("onPurchaseFinished", "coins;$uuid;;false;0;FAILED", regex = true)
        buy("gems", 0)
        // gems is in neither array, so no order id is made and the message is matched literally,
        // with an empty second field.
        unity.await("onPurchaseFinished", "gems;;;false;0;SKU_INVALID")
        assertNull(BillingWrapper.GetPurchase("noads"))
        assertFalse(BillingWrapper.IsPayingUser())
    }

    @Test
    fun debugPurchaseSucceedsWithoutPaying() {
        init(debug = true)
        buy("noads")
        unity.await("onPurchaseFinished", "noads;$uuid;;false;0;SUCCESS", regex = true)
    }

    @Test
    fun logOnMiCenterSignsInOnlyOnSuccess() {
        init()
        // This reflection depends on the private field names billing and miPlatformIntegration, so
        // renaming either field breaks the test.
        val billing = BillingManager::class.java.getDeclaredField("billing").apply { isAccessible = true }.get(BillingWrapper.instance)
        val mi = billing.javaClass.getDeclaredField("miPlatformIntegration").apply { isAccessible = true }.get(billing) as MiPlatformIntegration
        BillingWrapper.logOnMiCenter()
        assertFalse(mi.loggedOnMiCenter())
        // Only after a login code of 0 is set does logOnMiCenter mark the user as logged on.
        MiCommplatform.setNextLoginCode(0, 7)
        BillingWrapper.logOnMiCenter()
        assertTrue(mi.loggedOnMiCenter())
    }

    @Test
    fun badProductStringIsRefusedAndOnlyTheFirstInitTakesEffect() {
        // "Coins;coins" lacks the price field that the other entries carry, so init fails and
        // instance stays null.
        assertThrows(ExceptionInInitializerError::class.java) {
            BillingWrapper.InitWithXiaomi(unity.activity, "a", "k", arrayOf("Coins;coins"), null, false)
        }
        assertNull(BillingWrapper.instance)
        init()
        val first = BillingWrapper.instance
        // Later init calls for any store keep the first wrapper.
        BillingWrapper.InitAmazon(unity.activity, arrayOf("gems"), arrayOf(), false)
        BillingWrapper.Init(unity.activity, "key", arrayOf("gems"), arrayOf(), false)
        assertSame(first, BillingWrapper.instance)
    }
}

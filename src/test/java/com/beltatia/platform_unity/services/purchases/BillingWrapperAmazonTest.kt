/*
 * Robolectric tests drive BillingWrapper in its Amazon mode and check the messages it sends to
 * Unity, as recorded by UnityMessages. setUp initialises with the skus gems and noads. Requests go
 * out through PurchasingService, and the tests answer them by calling the store listener with
 * responses made by the IAP SDK's builders. Each helper issues a request, idles so it is
 * dispatched, then delivers a matching response.
 */
package com.beltatia.platform_unity.services.purchases

import com.amazon.device.iap.PurchasingListener
import com.amazon.device.iap.PurchasingService
import com.amazon.device.iap.internal.model.ProductBuilder
import com.amazon.device.iap.internal.model.ProductDataResponseBuilder
import com.amazon.device.iap.internal.model.PurchaseResponseBuilder
import com.amazon.device.iap.internal.model.PurchaseUpdatesResponseBuilder
import com.amazon.device.iap.internal.model.ReceiptBuilder
import com.amazon.device.iap.internal.model.UserDataBuilder
import com.amazon.device.iap.model.ProductDataResponse
import com.amazon.device.iap.model.ProductType
import com.amazon.device.iap.model.PurchaseResponse
import com.amazon.device.iap.model.PurchaseUpdatesResponse
import com.amazon.device.iap.model.RequestId
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.lang.reflect.Proxy
import java.util.Date
import com.amazon.device.iap.internal.d as AmazonPurchasing

@RunWith(RobolectricTestRunner::class)
class BillingWrapperAmazonTest {
    private lateinit var unity: UnityMessages

    @Before
    fun setUp() {
        unity = UnityMessages()
        BillingWrapper.InitAmazon(unity.activity, arrayOf("gems", "noads"), arrayOf(), false)
    }

    @After
    fun tearDown() {
        // The absent Appstore answers each request later: let that go nowhere.
        PurchasingService.registerListener(RuntimeEnvironment.getApplication(),
            Proxy.newProxyInstance(javaClass.classLoader, arrayOf(PurchasingListener::class.java)) { _, _, _ -> null } as PurchasingListener)
        unity.release()
    }

    /**
     * A getter, so each use calls through again rather than keeping one listener for the whole
     * test.
     */
    private val store: PurchasingListener get() = AmazonPurchasing.e().a()

    /**
     * One user record shared by every response built here.
     */
    private val user = UserDataBuilder().setUserId("u").setMarketplace("US").build()

    /**
     * Receipt ids are r- plus the sku. A cancelled receipt carries a cancel date of now; otherwise
     * the cancel date is null.
     */
    private fun receipt(sku: String, cancelled: Boolean = false) = ReceiptBuilder().setReceiptId("r-$sku").setSku(sku)
        .setProductType(ProductType.ENTITLED).setPurchaseDate(Date()).setCancelDate(if (cancelled) Date() else null).build()

    /**
     * Starts a purchase from the "shop" source, idles so the request goes out, then answers it
     * with the given status and a receipt for the same sku.
     */
    private fun buy(sku: String, status: PurchaseResponse.RequestStatus) {
        BillingWrapper.BuyProduct(unity.activity, sku, "shop", mapOf())
        unity.idle()
        store.onPurchaseResponse(PurchaseResponseBuilder().setRequestId(RequestId()).setRequestStatus(status)
            .setUserData(user).setReceipt(receipt(sku)).build())
    }

    /**
     * Asks for owned purchases and answers with the given receipts as one complete page, with
     * hasMore false.
     */
    private fun updates(status: PurchaseUpdatesResponse.RequestStatus, vararg receipts: com.amazon.device.iap.model.Receipt) {
        BillingWrapper.UpdatePurchases()
        unity.idle()
        store.onPurchaseUpdatesResponse(PurchaseUpdatesResponseBuilder().setRequestId(RequestId())
            .setRequestStatus(status).setUserData(user).setReceipts(receipts.toList()).setHasMore(false).build())
    }

    /**
     * Product data for gems, with noads unavailable, yields one product string whose third field
     * is 0 and fifth is empty. A purchase succeeds and makes a paying user, and consume reports
     * order_id_not_supported_amazon in the order-id place.
     */
    @Test
    fun productsPurchaseAndConsumeReachUnity() {
        unity.await("onBillingStarted", "true")
        BillingWrapper.UpdateProducts()
        unity.idle()
        val gems = ProductBuilder().setSku("gems").setTitle("Gems").setPrice("$0.99")
            .setProductType(ProductType.CONSUMABLE).setDescription("d").setSmallIconUrl("u").build()
        store.onProductDataResponse(ProductDataResponseBuilder().setRequestId(RequestId())
            .setRequestStatus(ProductDataResponse.RequestStatus.SUCCESSFUL)
            .setProductData(mapOf("gems" to gems)).setUnavailableSkus(setOf("noads")).build())
        unity.await("onProductsUpdateFinished", "true")
        assertEquals("gems;$0.99;0;Gems;;IN_APP", BillingWrapper.GetProductsList())

        buy("gems", PurchaseResponse.RequestStatus.SUCCESSFUL)
        unity.await("onPurchaseFinished", "gems;;;false;0;SUCCESS")
        assertTrue(BillingWrapper.IsPayingUser())

        BillingWrapper.Consume("gems")
        unity.idle()
        unity.await("onConsumeFinished", "gems;order_id_not_supported_amazon;true")
    }

    /**
     * Before billing reports ready, IsAvailable is false and the noads purchase and both updates
     * fail at once, while gems waits for a response. Once that FAILED response arrives, billing
     * counts as available.
     */
    @Test
    fun failedPurchasesAndRefusalsAreReported() {
        BillingWrapper.BuyProduct(unity.activity, "gems", "shop", mapOf())
        BillingWrapper.BuyProduct(unity.activity, "noads", "shop", mapOf())
        BillingWrapper.UpdateProducts()
        BillingWrapper.UpdatePurchases()
        unity.idle()
        assertFalse(BillingWrapper.IsAvailable())
        unity.await("onPurchaseFinished", "noads;;;false;0;FAILED")
        unity.await("onProductsUpdateFinished", "false")
        unity.await("onPurchasesUpdateFinished", "false")
        store.onPurchaseResponse(PurchaseResponseBuilder().setRequestId(RequestId())
            .setRequestStatus(PurchaseResponse.RequestStatus.FAILED).setUserData(user).build())
        unity.await("onPurchaseFinished", "gems;;;false;0;FAILED")
        assertTrue(BillingWrapper.IsAvailable())

        // INVALID_SKU is reported as SKU_INVALID, and ALREADY_PURCHASED as PRODUCT_ALREADY_OWNED.
        buy("gems", PurchaseResponse.RequestStatus.INVALID_SKU)
        unity.await("onPurchaseFinished", "gems;;;false;0;SKU_INVALID")
        buy("noads", PurchaseResponse.RequestStatus.ALREADY_PURCHASED)
        unity.await("onPurchaseFinished", "noads;;;false;0;PRODUCT_ALREADY_OWNED")
        updates(PurchaseUpdatesResponse.RequestStatus.FAILED)
        // Waits for the second failed update, the first having come from the early request.
        unity.await("onPurchasesUpdateFinished", "false", 2)
        assertFalse(BillingWrapper.IsPayingUser())
        // No step in this test may report a gems success.
        assertEquals(0, unity.count("onPurchaseFinished", "gems;;;false;0;SUCCESS"))
    }

    /**
     * Across three identical updates the cancelled gems receipt is never listed as owned, and
     * onCancelProduct is sent only once.
     */
    @Test
    fun cancelledReceiptIsReportedOnceAndNotOwned() {
        buy("gems", PurchaseResponse.RequestStatus.SUCCESSFUL)
        unity.await("onPurchaseFinished", "gems;;;false;0;SUCCESS")
        for (i in 1..3) {
            updates(PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipt("gems", true), receipt("noads"))
            unity.await("onPurchasesUpdateFinished", "true", i)
            assertEquals(listOf("noads"), BillingWrapper.instance.getPurchases().map { it.sku })
        }
        // Gives any late duplicate message time to arrive before counting.
        Thread.sleep(100)
        assertEquals(1, unity.count("onCancelProduct", "gems"))
    }
}

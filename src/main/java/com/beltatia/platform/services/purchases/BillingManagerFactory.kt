/*
 * Builds the store-specific IBilling implementation picked by the settings' type, and returns null
 * for NONE. The Google path wires one shared set of collaborators. A single ReceiptVerifier,
 * PurchasedProductsManager, PurchaseAcknowledger and wrapped listener are passed into both
 * verifiers, the update handler and GoogleBilling, so they all work on the same state.
 * Construction order matters because each object takes ones built before it. The BillingClient
 * needs the PurchaseUpdatedListener, and it must exist before the acknowledger and consumer can
 * use it. The Amazon and Xiaomi paths only read settings and hand them to their store classes.
 */
package com.beltatia.platform.services.purchases

import android.content.Context
import android.content.SharedPreferences

import com.android.billingclient.api.BillingClient
import com.tfg.libs.core.DeviceInfoRetriever
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever
import com.beltatia.platform.services.purchases.amazon.AmazonBilling
import com.beltatia.platform.services.purchases.google.FreeTrialHandler
import com.beltatia.platform.services.purchases.google.GoogleBilling
import com.beltatia.platform.services.purchases.google.InternalGoogleBillingListener
import com.beltatia.platform.services.purchases.google.PurchaseAcknowledger
import com.beltatia.platform.services.purchases.google.PurchaseConsumer
import com.beltatia.platform.services.purchases.google.PurchaseUpdatedListener
import com.beltatia.platform.services.purchases.google.PurchasedProductsManager
import com.beltatia.platform.services.purchases.google.RetryHandler
import com.beltatia.platform.services.purchases.google.UpdatePurchaseHandler
import com.beltatia.platform.services.purchases.google.products.ProductDetailsManager
import com.beltatia.platform.services.purchases.google.products.ProductsManager
import com.beltatia.platform.services.purchases.google.products.SkuDetailsManager
import com.beltatia.platform.services.purchases.google.verifier.PurchaseVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifier
import com.beltatia.platform.services.purchases.google.verifier.ReceiptVerifierServer
import com.beltatia.platform.services.purchases.google.verifier.SubscriptionVerifier
import com.beltatia.platform.services.purchases.google.verifier.VerifierEventsSender
import com.beltatia.platform.services.purchases.utils.BroadcastBillingListener
import com.beltatia.platform.services.purchases.xiaomi.MiPlatformIntegration
import com.beltatia.platform.services.purchases.xiaomi.XiaomiBilling

import java.util.concurrent.Executors

object BillingManagerFactory {
    @JvmStatic
    fun createBillingManager(settings: BillingManagerSettings): IBilling? {
        // The when covers all four enum values, so it needs no else branch; callers must handle a
        // null result for NONE.
        return when (settings.type) {
            BillingManagerType.GOOGLE -> createGoogleBillingManager(settings)
            BillingManagerType.AMAZON -> createAmazonBillingManager(settings)
            BillingManagerType.XIAOMI -> createXiaomiBillingManager(settings)
            BillingManagerType.NONE -> null
        }
    }

    private fun createGoogleBillingManager(settings: BillingManagerSettings): IBilling {
        val billingListener = settings.billingListener
        val billingAnalytics = settings.billingAnalytics
        val productsList = settings.products
        // The receipt verifier server property must be set, because this non-safe cast throws if
        // the key is missing or holds another type.
        val receiptVerifierServer = settings.getProperty(BillingManagerSettings.RECEIPT_VERIFIER) as ReceiptVerifierServer
        val listWhiteList = settings.getProperty(BillingManagerSettings.SKU_VALIDATOR_WHITE_LIST)
        // Any List stored under the whitelist key is used as is; anything else, including an unset
        // key, gives an empty whitelist.
        val skuValidatorWhitelist = if (listWhiteList is List<*>) {
            listWhiteList as List<String>
        } else {
            emptyList()
        }
        // This is a safe cast, so an absent or wrongly typed provider becomes null instead of an
        // error.
        val playerIdProvider = settings.getProperty(BillingManagerSettings.CUSTOM_PLAYER_ID_PROVIDER) as? CustomPlayerIdProvider
        val deviceModel = DeviceInfoRetriever.getDeviceModel()
        // The caller's listener is wrapped once, and that single wrapper is handed to every Google
        // component below.
        val internalBillingListener: BillingListener = InternalGoogleBillingListener(billingListener)
        val context = settings.context
        val isDebug = settings.isDebug
        // This preferences file is shared by FreeTrialHandler and UpdatePurchaseHandler.
        val sharedPreferences: SharedPreferences = context.getSharedPreferences("com.topfreegames.billing", Context.MODE_PRIVATE)
        val firstInstallId = AnalyticsInfoRetriever.getFirstInstallId(context)
        val receiptVerifier: ReceiptVerifier = ReceiptVerifier(context, receiptVerifierServer, firstInstallId, deviceModel, isDebug, null, playerIdProvider)
        val purchasedProductsManager: PurchasedProductsManager = PurchasedProductsManager()
        // Each RetryHandler (acknowledge, consume, billing) gets its own single-thread scheduled
        // pool, so tasks of one kind run one after another and never queue behind the other kinds.
        val acknowledgeRetryHandler: RetryHandler = RetryHandler(Executors.newScheduledThreadPool(1))
        val purchaseAcknowledger: PurchaseAcknowledger = PurchaseAcknowledger(billingAnalytics, acknowledgeRetryHandler)
        val freeTrialHandler: FreeTrialHandler = FreeTrialHandler(sharedPreferences)
        val verifierEventSender: VerifierEventsSender = VerifierEventsSender(billingAnalytics)
        val subscriptionVerifier: SubscriptionVerifier = SubscriptionVerifier(
            receiptVerifier,
            internalBillingListener, verifierEventSender, purchasedProductsManager, purchaseAcknowledger,
            freeTrialHandler
        )
        val purchaseVerifier: PurchaseVerifier = PurchaseVerifier(
            receiptVerifier,
            internalBillingListener, verifierEventSender, purchasedProductsManager, purchaseAcknowledger
        )
        val updatePurchaseHandler: UpdatePurchaseHandler = UpdatePurchaseHandler(
            sharedPreferences,
            billingAnalytics,
            internalBillingListener,
            subscriptionVerifier,
            purchaseVerifier,
            skuValidatorWhitelist, receiptVerifier, purchasedProductsManager, purchaseAcknowledger
        )
        val purchaseUpdatedListener: PurchaseUpdatedListener = PurchaseUpdatedListener(
            billingAnalytics,
            internalBillingListener, updatePurchaseHandler
        )
        // The client is given the PurchaseUpdatedListener, so purchase updates it reports flow
        // into the update handler and verifiers built above.
        val billingClient = BillingClient.newBuilder(context)
            .enablePendingPurchases()
            .setListener(purchaseUpdatedListener)

            .build()
        // The acknowledger was created before the client existed, so its client is assigned here.
        // This must happen before any acknowledgement runs.
        purchaseAcknowledger.billingClient = billingClient
        val consumeRetryHandler: RetryHandler = RetryHandler(Executors.newScheduledThreadPool(1))
        val purchaseConsumer: PurchaseConsumer = PurchaseConsumer(
            billingClient,
            billingAnalytics,
            internalBillingListener, purchasedProductsManager, consumeRetryHandler
        )
        val productsManager: ProductsManager
        // Support is checked on the freshly built client. Any response code other than OK selects
        // the SkuDetailsManager fallback instead of ProductDetailsManager.
        val hasProductDetailsCapability =
            billingClient.isFeatureSupported(BillingClient.FeatureType.PRODUCT_DETAILS).responseCode == BillingClient.BillingResponseCode.OK
        productsManager = if (hasProductDetailsCapability) {
            ProductDetailsManager()
        } else {
            SkuDetailsManager()
        }
        // This third handler is separate from the acknowledge and consume retry handlers and is
        // used only by GoogleBilling.
        val billingRetryHandler: RetryHandler = RetryHandler(Executors.newScheduledThreadPool(1))
        val googleBilling: GoogleBilling = GoogleBilling(
            billingClient, productsList, billingAnalytics, internalBillingListener,
            purchaseUpdatedListener, updatePurchaseHandler, receiptVerifier, purchaseConsumer,
            purchasedProductsManager, billingRetryHandler,
            isDebug, productsManager, context
        )
        // The advertising id is fetched on a separate thread and may be set after this method
        // returns, so the returned GoogleBilling can briefly have no ad id.
        val advertisingIdThread = Thread {
            googleBilling.setAdId(AnalyticsInfoRetriever.getAdvertisingId(context))
        }
        advertisingIdThread.start()
        return googleBilling
    }

    private fun createAmazonBillingManager(settings: BillingManagerSettings): IBilling {
        val billingListener = settings.billingListener
            ?: throw IllegalStateException("BillingListener required.")
        val billingAnalyticsManager = settings.billingAnalytics
            ?: throw IllegalStateException("AnalyticsManager required.")
        return AmazonBilling(
            settings.context,
            settings.products,
            billingAnalyticsManager,
            billingListener
        )
    }

    private fun createXiaomiBillingManager(settings: BillingManagerSettings): IBilling {
        // Consumables and non-consumables follow the same rule as the whitelist: a List value is
        // used, and anything else becomes an empty list.
        val consumables = settings.getProperty(BillingManagerSettings.XIAOMI_CONSUMABLES).let {
            if (it is List<*>) it as List<ProductInfo> else emptyList()
        }
        val nonConsumables = settings.getProperty(BillingManagerSettings.XIAOMI_NON_CONSUMABLES).let {
            if (it is List<*>) it as List<ProductInfo> else emptyList()
        }

        // APP_ID must be stored as a String, and the settings listener must be a
        // BroadcastBillingListener, or these casts throw.
        val appId = settings.getProperty(BillingManagerSettings.APP_ID) as String

        val billingAnalyticsManager = settings.billingAnalytics

        val billingListener = settings.billingListener as BroadcastBillingListener

        val miPlatformIntegration = MiPlatformIntegration()

        // A missing public key is passed on as an empty string rather than null.
        return XiaomiBilling(
                miPlatformIntegration,
                consumables,
                nonConsumables,
                billingAnalyticsManager,
                billingListener,
                settings.isDebug,
                settings.context,
                settings.publicKey ?: "",
                appId
        )
    }
}

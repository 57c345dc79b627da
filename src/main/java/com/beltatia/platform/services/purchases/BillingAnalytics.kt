/*
 * Turns in-app billing lifecycle steps into analytics events sent through AnalyticsManager. Most
 * methods build a string map and send it under a fixed name made of PREFIX and a step-numbered
 * label (00 setup, 01 purchase start, 02 payment and restore, 03 receipt validation, 04
 * acknowledge and finish, 05 consume). Two methods instead send protobuf events built by
 * BillingCatalogedEvents. The source passed to onPurchaseInitiated is remembered and attached to
 * later acknowledge, finish, restore and consume events, so it reflects the most recent purchase
 * start.
 */
package com.beltatia.platform.services.purchases

import android.content.Context
import com.tfg.libs.core.Logger
import com.beltatia.platform.services.analytics.AnalyticsInfoRetriever
import com.beltatia.platform.services.analytics.AnalyticsManager
import com.beltatia.platform.services.purchases.google.PurchaseCompat

class BillingAnalytics(
  private val analyticsManager: AnalyticsManager,
  private val context: Context) {

  /**
   * Null until setCurrency runs. An empty value counts as unset, so createParams omits it.
   */
  private var currency: String? = null
  /**
   * The last source given to onPurchaseInitiated. It is never cleared, so later events carry
   * whichever purchase start was reported most recently.
   */
  private var source : String? = null

  fun isCurrencySet(): Boolean {
    // Both null and empty give false.
    return currency?.isNotEmpty() ?: false
  }

  fun setCurrency(currency: String) {
    Logger.log(this , "Setting currency code to: $currency")
    this.currency = currency
  }

  fun onInitializationFailed(errorCode: String, errorMessage: String) {
    analyticsManager.sendEvent(
      "${PREFIX}IAP_00_InitializationFailed",
      mapOf("errorCode" to errorCode, "errorMessage" to errorMessage)
    )
  }

  fun onProductQueryFailed(errorCode : String, errorMessage : String) {
    analyticsManager.sendEvent(
      "${PREFIX}IAP_00_ProductQueryFailed",
      mapOf("errorCode" to errorCode, "errorMessage" to errorMessage)
    )
  }

  fun onPurchaseInitiated(productId : String?, source : String?, customParams : Map<String, String>?) {
      // Overwrites the remembered source, even with null.
      this.source = source

      val params = mapOf("productId" to productId, "source" to source)
      // Custom params are merged last, so a custom key such as source overrides the value built
      // above.
      analyticsManager.sendEvent(
        "${PREFIX}IAP_01_BuyProduct",
        createParams(params, customParams ?: emptyMap())
      )
  }

  fun onPurchaseSucceeded(
    productId : String?,
    transactionId : String?,
    transactionTimestamp: Long,
    transactionState : String?) {

    // transactionTimestamp is divided by 1000 with integer division, e.g. 12345 becomes "12".
    val params = mapOf(
      "productId" to productId,
      "transaction_id" to transactionId,
      "transaction_date" to (transactionTimestamp / 1000).toString(),
      "transaction_state" to transactionState
    )

    analyticsManager.sendEvent(
      "${PREFIX}IAP_02_PaymentOK",
      createParams(params)
    )
  }

  fun onPurchaseFailed_AlreadyProcessing(productId : String?, source : String?) {
      // Uses the given source rather than the remembered one, and leaves the field unchanged.
      val params = mapOf("productId" to productId, "source" to source)
        analyticsManager.sendEvent(
          "${PREFIX}IAP_01_AlreadyProcessing",
          createParams(params)
        )
  }

  fun onPurchaseFailed_ProductNotFound(productId : String?, source : String?) {
      val params = mapOf("productId" to productId, "source" to source)
      analyticsManager.sendEvent(
        "${PREFIX}IAP_01_ProductNotLoaded",
        createParams(params)
      )
  }

  fun onPurchaseFailed_UserCanceled(productId : String?) {
    val params = mapOf("productId" to productId)
    analyticsManager.sendEvent(
      "${PREFIX}IAP_01_CancelProduct",
      createParams(params)
    )
  }

  fun onPurchaseFailedItemUnavailable(productId : String){

    val params = mapOf("productId" to productId)
    analyticsManager.sendEvent(
      "${PREFIX}IAP_01_ItemUnavailable",
      createParams(params)
    )
  }

  fun onPurchaseFailedItemOwned(productId: String){
    val params = mapOf("productId" to productId)
    analyticsManager.sendEvent(
      "${PREFIX}IAP_01_ItemAlreadyOwned",
      createParams(params)
    )
  }

  /**
   * errorCode is sent as its decimal string, e.g. -1 becomes "-1".
   */
  fun onPurchaseFailed_GeneralIssue(productId : String?, errorCode : Int, errorMessage : String?) {
    val params = mapOf(
      "productId" to productId,
      "errorCode" to errorCode.toString(),
      "error" to errorMessage
    )
    analyticsManager.sendEvent(
      "${PREFIX}IAP_02_PaymentFailed",
      createParams(params)
    )
  }

  /**
   * createParams on an empty map still adds the currency when one is set.
   */
  fun onRestorePurchasesRequested() {
      analyticsManager.sendEvent(
        "${PREFIX}IAP_02_RestoreRequested",
        createParams(emptyMap())
      )
  }

  fun onRestorePurchasesSucceeded() {
    analyticsManager.sendEvent(
      "${PREFIX}IAP_02_RestoreCompleted",
      createParams(emptyMap())
    )
  }

  fun onRestorePurchasesFailed(errorCode : Int, errorMessage: String?) {
      val params = mapOf("errorCode" to errorCode.toString(), "error" to errorMessage)
      analyticsManager.sendEvent(
        "${PREFIX}IAP_02_RestoreFailed",
        createParams(params)
      )
  }

  fun onReceiptValidationSucceeded(
    productId : String,
    transactionId: String?
  ) {
    val params = mapOf("productId" to productId, "transaction_id" to transactionId)
    // The product id is part of the event name, so each product yields its own name. For example,
    // productId "p1" gives "[TFG_STORE_KIT] IAP_03_ReceiptValidated_p1".
    analyticsManager.sendEvent(
      "${PREFIX}IAP_03_ReceiptValidated_$productId",
      createParams(params)
    )
  }

  fun onReceiptValidationDenied(productId : String?, transactionId: String?) {
    val params = mapOf("productId" to productId, "transaction_id" to transactionId)
    analyticsManager.sendEvent(
      "${PREFIX}IAP_03_ReceiptNotValidated",
      createParams(params)
    )
  }

  fun onReceiptValidationFailed(errorMessage: String?) {
    val params = mapOf("error" to errorMessage)
    analyticsManager.sendEvent(
      "${PREFIX}IAP_03_FailedToValidate",
      createParams(params)
    )
  }

  fun onPurchaseAcknowledged(productId : String?) {
    val params = mapOf("productId" to productId, "source" to source)
    analyticsManager.sendEvent(
      "${PREFIX}IAP_04_PurchaseAcknowledged",
      createParams(params)
    )
  }

  fun onPurchaseAcknowledgedFailed(productId : String, errorCode : Int, errorMessage : String) {
    val params = mapOf("productId" to productId,
      "errorCode" to errorCode.toString(),
      "error" to errorMessage)
    analyticsManager.sendEvent(
      "${PREFIX}IAP_04_FailedToAcknowledge",
      createParams(params)
    )
  }

  fun onPurchaseFlowCompleted(purchase : PurchaseCompat,
                              customParams : Map<String, String>,) {
      // createParams is not used here, so this class merges no currency into the event. A missing
      // advertising id or remembered source becomes an empty string.
      val transactionFinishedOK = BillingCatalogedEvents.getTransactionFinishedEvent(
        purchase,
        AnalyticsInfoRetriever.getAdvertisingId(context) ?: "",
        source ?: "",
        customParams
      )

      analyticsManager.sendProtobufEvent(transactionFinishedOK)
  }

  fun onPurchaseFlowCompleted(productId : String,
                              transactionId: String?, customParams :
                              Map<String, String>?) {
      val params = mapOf("productId" to productId,
        "transaction_id" to transactionId,
        "source" to source)
      // As in onReceiptValidationSucceeded, the product id is appended to the event name. Unlike
      // the protobuf overload, this one goes through createParams.
      analyticsManager.sendEvent(
        "${PREFIX}IAP_04_TransactionFinishedOK_$productId",
        createParams(params, customParams ?: emptyMap())
      )
  }

  fun onPurchaseRestore(purchase : PurchaseCompat,
                        customParams : Map<String, String>) {
    // Built and sent the same way as the protobuf overload of onPurchaseFlowCompleted, including
    // the remembered source.
    val transactionRestored = BillingCatalogedEvents.getTransactionRestoredEvent(
      purchase,
      AnalyticsInfoRetriever.getAdvertisingId(context) ?: "",
      source ?: "",
      customParams
    )

    analyticsManager.sendProtobufEvent(transactionRestored)
  }

  fun onConsumeRequested(productId : String?) {
    val params = mapOf("productId" to productId, "source" to source)
    analyticsManager.sendEvent(
      "${PREFIX}IAP_05_ConsumeRequested",
      createParams(params)
    )
  }

  fun onConsumeSucceeded(productId : String?) {
    val params = mapOf("productId" to productId, "source" to source)
    analyticsManager.sendEvent(
      "${PREFIX}IAP_05_ConsumeSucceeded",
      createParams(params)
    )
  }

  fun onConsumeFailed(productId : String?, error : String?) {
    val params = mapOf("productId" to productId,
    "source" to source,
    "error" to error)
    analyticsManager.sendEvent(
      "${PREFIX}IAP_05_ConsumeFailed",
      createParams(params)
    )
  }

  // Merges the currency (if set), event and custom params; null values become empty strings.
  private fun createParams(eventParams: Map<String, String?>,
                           customEventParams : Map<String, String?> = emptyMap()
  ): Map<String, String> {
    // Later maps win on duplicate keys: custom params override event params, which override
    // currency. Example: currency "USD", event {productId: null} and custom {productId: "x"} give
    // {currency: "USD", productId: "x"}.
    val params = (mapOf("currency" to currency).takeIf { isCurrencySet() } ?: emptyMap())
      .plus(eventParams)
      .plus(customEventParams)
    return params.mapValues { it.value ?: "" }
  }

  companion object {
    /**
     * Prepended to every string event name; the protobuf events sent here do not use it.
     */
    private const val PREFIX = "[TFG_STORE_KIT] "
  }

}

/*
 * A PurchaseInfo that also carries the MiBuyInfoOffline request sent to the SDK for this order.
 */
package com.beltatia.platform.services.purchases.xiaomi

import com.beltatia.platform.services.purchases.PurchaseInfo
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfoOffline

class MiPurchaseInfo(sku: String,
                     orderId: String,
                     token: String,
                     val miBuyOfflineInfo: MiBuyInfoOffline) : PurchaseInfo(sku, orderId, token)

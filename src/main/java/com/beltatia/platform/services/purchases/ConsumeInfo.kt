package com.beltatia.platform.services.purchases

/** The product and order of a finished consume request. */
class ConsumeInfo(val productId: String, val orderId: String)

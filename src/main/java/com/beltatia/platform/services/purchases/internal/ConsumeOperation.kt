package com.beltatia.platform.services.purchases.internal

/** A request to consume the owned purchase of a product. */
class ConsumeOperation(val productId: String)

package com.beltatia.platform.services.purchases

/** A store product as the game shows it. */
class ProductInfo(
    val sku: String,
    val price: String,
    val microsPrice: Long,
    val title: String,
    val currencyCode: String,
    val type: ProductType
) {
    /** The string Unity parses: sku;price;microsPrice;title;currencyCode;type. */
    fun toBuilderString(): String = listOf(sku, price, microsPrice, title, currencyCode, type).joinToString(";")
}

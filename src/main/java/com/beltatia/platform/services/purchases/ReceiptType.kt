/*
 * Maps an integer receipt type: zero is sandbox, any other value is production.
 */
package com.beltatia.platform.services.purchases

enum class ReceiptType {
    PRODUCTION, SANDBOX;

    companion object {
        fun mapType(type: Int): ReceiptType {
            return if (type == 0) SANDBOX else PRODUCTION
        }
    }
}

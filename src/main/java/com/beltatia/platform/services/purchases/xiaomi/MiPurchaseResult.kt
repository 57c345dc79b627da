/*
 * Holds a raw SDK response code; toString gives Success only for 0, otherwise Failed.
 */
package com.beltatia.platform.services.purchases.xiaomi

class MiPurchaseResult(val response: Int) {

    override fun toString(): String {
        return if (response == 0) {
            "Success"
        } else {
            "Failed"
        }
    }
}

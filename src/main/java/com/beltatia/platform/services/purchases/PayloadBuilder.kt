package com.beltatia.platform.services.purchases

/** Gives the custom payload sent with each receipt verification request. */
interface PayloadBuilder {
    fun onPayloadRequested(): Map<String, String>?
}

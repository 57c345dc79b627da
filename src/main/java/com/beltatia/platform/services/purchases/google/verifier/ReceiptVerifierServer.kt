package com.beltatia.platform.services.purchases.google.verifier

import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import java.io.IOException

/** Posts receipts to the receipt verifier server at the address each call gives. */
class ReceiptVerifierServer {
    private val service: ReceiptVerifierService = Retrofit.Builder()
        // Every call passes its full address, so this base is never used.
        .baseUrl("http://localhost/")
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(ReceiptVerifierService::class.java)

    internal suspend fun verify(address: String, body: ReceiptVerifierBody): ReceiptVerifierResult {
        val response = service.validateReceipt(address, body)
        return response.body() ?: throw IOException("Receipt verifier answered ${response.code()}")
    }
}

/*
 * Retrofit endpoint posting a receipt body to a per-call URL and returning the raw verifier
 * response.
 */
package com.beltatia.platform.services.purchases.google.verifier

import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Url

internal interface ReceiptVerifierService {

    @POST
    suspend fun validateReceipt(@Url url: String, @Body receipt: ReceiptVerifierBody):
            Response<ReceiptVerifierResult>

}

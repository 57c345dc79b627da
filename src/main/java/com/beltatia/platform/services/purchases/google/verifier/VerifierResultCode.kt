package com.beltatia.platform.services.purchases.google.verifier

/** The receipt verifier server's verdict. */
enum class VerifierResultCode {
    SUCCESS, KEEP_TRYING, FAILURE
}

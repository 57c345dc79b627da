package com.beltatia.platform.services.purchases.google.verifier

import android.util.Base64
import java.security.KeyFactory
import java.security.PublicKey
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/** Checks the receipt verifier server's RSA signatures. */
internal object Security {
    private const val KEY_ALGORITHM = "RSA"
    private const val SIGNATURE_ALGORITHM = "SHA256withRSA"

    /** [encodedPublicKey] is a Base64 X.509 RSA public key. */
    fun generatePublicKey(encodedPublicKey: String): PublicKey =
        KeyFactory.getInstance(KEY_ALGORITHM)
            .generatePublic(X509EncodedKeySpec(Base64.decode(encodedPublicKey, Base64.DEFAULT)))

    /** False for a signature that is not Base64 or does not sign [signedData]. */
    fun verify(publicKey: PublicKey, signedData: String, signature: String): Boolean {
        val signatureBytes = try {
            Base64.decode(signature, Base64.DEFAULT)
        } catch (e: IllegalArgumentException) {
            return false
        }
        val verifier = Signature.getInstance(SIGNATURE_ALGORITHM)
        verifier.initVerify(publicKey)
        verifier.update(signedData.toByteArray())
        return verifier.verify(signatureBytes)
    }
}

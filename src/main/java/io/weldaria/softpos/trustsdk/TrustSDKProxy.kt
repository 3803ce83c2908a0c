package io.weldaria.softpos.trustsdk

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.security.spec.ECGenParameterSpec

/** Makes the trust layer's keys in the Android keystore. */
open class TrustSDKProxy {

    /** Makes an RSA key pair for OAEP encryption under [keyAlias]; the private key never leaves the keystore. */
    open fun createKey(keyAlias: String): KeyResult {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE)
        generator.initialize(
            KeyGenParameterSpec.Builder(keyAlias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setKeySize(2048)
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                .build()
        )
        val pair = generator.generateKeyPair()
        return KeyResult(keyAlias, Base64.encodeToString(pair.public.encoded, Base64.NO_WRAP))
    }

    /** Makes an attested EC key under [alias] for [challenge] and returns its certificate chain, leaf first. */
    open fun attest(alias: String, challenge: ByteArray): List<X509Certificate> {
        val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        generator.initialize(
            KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
                .setDigests(KeyProperties.DIGEST_SHA256)
                .setAttestationChallenge(challenge)
                .build()
        )
        generator.generateKeyPair()
        val keyStore = KeyStore.getInstance(KEYSTORE).apply { load(null) }
        return keyStore.getCertificateChain(alias).map { it as X509Certificate }
    }

    private companion object {
        const val KEYSTORE = "AndroidKeyStore"
    }
}

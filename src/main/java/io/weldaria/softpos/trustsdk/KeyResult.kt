package io.weldaria.softpos.trustsdk

/** A key made in the device keystore: its [alias] and its public key ([publicKey], X.509 DER, Base64). */
data class KeyResult(val alias: String, val publicKey: String)

package io.weldaria.softpos.trustsdk

/** One key the reader asks the trust layer for: the key's [name] at the trust service and its keystore [alias]. */
data class KeyRequest(val name: String, val alias: String)

package io.weldaria.softpos.trustsdk

/** A failed trust call: the service's HTTP [code] (null when no answer came) and what it said. */
class TrustError(val code: Int?, message: String?) : Exception(message)

package io.weldaria.softpos.library

/** A scheme the reader's profile accepts, by its code (e.g. "VC"). */
data class SchemeConfig(val code: String)

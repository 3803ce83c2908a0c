@file:JvmName("VasKt")

package io.weldaria.softpos.kernelsdk

import org.json.JSONObject

// Loads the native library when this file's class is initialized.
private val nativeLibrary: Unit = System.loadLibrary("")

internal fun JSONObject.getOptionalString(key: String): String? {
    return if (has(key) && !isNull(key)) {
        getString(key)
    }else{
        null
    }
}

external fun h(year: Int, month: Int): Int
external fun i(nom: Any?, transactionId: Any?)

// The decoders call the native step i under these names.
fun advance(first: Any?, second: Any?) = i(first, second)
fun advanceSeed(first: Any?, second: Any?) = i(first, second)

package io.weldaria.softpos.kernelsdk

// The hidden-string decoders call the native steps of VasKt.kt (h, i) by these names.

fun advanceIndex(first: Any?, second: Any?) = i(first, second)

fun advanceDecodeIndex(first: Any?, second: Any?) = i(first, second)

fun stepXorState(first: Any?, second: Any?) = i(first, second)

fun combineKeys(first: Int, second: Int): Int = h(first, second)

fun hashValue(first: Int, second: Int): Int = h(first, second)

fun mapIndex(first: Int, second: Int): Int = h(first, second)

fun vasIndex(first: Int, second: Int): Int = h(first, second)

fun mixSeed(first: Int, second: Int): Int = h(first, second)

fun combineWithSeed(first: Int, second: Int): Int = h(first, second)

package io.weldaria.softpos.library

/** The countries the reader is set up for. */
enum class Country {
    SA,
    USA,
    TR,
    KEN,
}

/*
 * Plain value holder pairing a pattern string with a pins string.
 */
package io.weldaria.terminalsdk.utils

data class Pin(val pattern: String, val pins: String)

/*
 * Holds a validation result: either a typed value or an error message.
 */
package io.weldaria.terminalsdk.utils

sealed class Validation<out T> {
    data class Success<out T>(val value: T) : Validation<T>()
    data class Error(val message: String) : Validation<Nothing>()
}

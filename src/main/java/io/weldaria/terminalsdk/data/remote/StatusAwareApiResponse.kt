/*
 * Models an API call's outcome as one of three cases: a successfully parsed item, a parse failure
 * that keeps the raw status text, or a plain request error.
 */
package io.weldaria.terminalsdk.data.remote

import io.weldaria.terminalsdk.utils.WeldariaException

sealed class StatusAwareApiResponse<out T> {
    data class Success<out T : Any>(
        val item: T
    ) : StatusAwareApiResponse<T>()

    data class ParseFailure(
        val rawStatus: String?,
        val requestException: WeldariaException
    ) : StatusAwareApiResponse<Nothing>()

    data class Error(
        val requestException: WeldariaException
    ) : StatusAwareApiResponse<Nothing>()
}

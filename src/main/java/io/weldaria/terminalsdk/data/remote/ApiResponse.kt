package io.weldaria.terminalsdk.data.remote

import io.weldaria.terminalsdk.utils.WeldariaException

/** Result of one backend call: the decoded body, or the SDK exception it failed with. */
sealed class ApiResponse<out T> {
    data class Success<out T>(val items: T) : ApiResponse<T>()

    data class Error(val requestException: WeldariaException) : ApiResponse<Nothing>()
}

/*
 * Wraps an IOException as a WeldariaException carrying the network-error MessageError.
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.NiceErrors
import java.io.IOException

data class NetworkException(val exception: IOException) :
    WeldariaException(exception.message ?: "IOException", NiceErrors.NETWORK_ERROR.messageError)

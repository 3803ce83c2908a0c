/*
 * Signals an unsupported app version, carrying a MessageError and a fixed message.
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.MessageError

data class UnsupportedAppVersionException(override val messageError: MessageError) :
    WeldariaException(message = "UnsupportedAppVersionException" , messageError)

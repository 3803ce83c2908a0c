package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.MessageError

/** Thrown when a routing operation is requested on a platform that does not support it. */
data class RoutingUnsupportedPlatformException(
    override val messageError: MessageError = SdkLocalMessageErrors.routingUnsupportedPlatform(),
) : WeldariaException("RoutingUnsupportedPlatformException", messageError)

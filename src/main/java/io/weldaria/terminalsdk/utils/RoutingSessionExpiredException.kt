package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.MessageError

/** Thrown when a routing session is used after it has expired. */
data class RoutingSessionExpiredException(
    override val messageError: MessageError = SdkLocalMessageErrors.routingSessionExpired(),
) : WeldariaException("RoutingSessionExpiredException", messageError)

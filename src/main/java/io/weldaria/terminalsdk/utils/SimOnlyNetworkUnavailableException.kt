package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.MessageError

/**
 * Each instance without an argument builds a fresh 7014 SIM-only error. The exception message text
 * is always the class name.
 */
data class SimOnlyNetworkUnavailableException(
    override val messageError: MessageError = SdkLocalMessageErrors.simOnlyNetworkUnavailable(),
) : WeldariaException("SimOnlyNetworkUnavailableException",messageError)

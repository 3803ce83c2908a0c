package io.weldaria.terminalsdk.utils

/** Provisioning failure; [message] carries the detail. */
class ProvisioningException(override val message: String) : Exception(message)

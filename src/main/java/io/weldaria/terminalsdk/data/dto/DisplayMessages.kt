package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

/** The profile's display_messages object; no entry is read by the code, so none is kept. */
@Serializable
class DisplayMessages

package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

/** Body of GET terminals/v2/intents/{id}. */
@Serializable
data class GetIntentDetails(
    val details: IntentDetails,
)

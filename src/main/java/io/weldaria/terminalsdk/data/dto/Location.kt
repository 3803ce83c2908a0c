package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Where a transaction took place; sent with every payment request. Longitude comes first. */
@Serializable
data class Location(
    val longitude: Double,
    val latitude: Double,
    @SerialName("is_mock")
    val isLocationFromMock: Boolean? = false,
)

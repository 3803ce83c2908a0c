package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

/** One entry of the profile's bins list; no field is read by the code, so none is kept. */
@Serializable
class Bin

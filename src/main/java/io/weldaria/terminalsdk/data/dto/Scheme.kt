/*
 * Serializable scheme record holding a labelled name, POS and host details of one shared type, and
 * a balance flag.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * isBalanced is read and written under the serialized key is_balanced rather than its property
 * name.
 */
@Serializable
data class Scheme(
    val name: LabelValue<String>,
    val pos: PosHostDetails,
    val host: PosHostDetails,
    @SerialName("is_balanced") val isBalanced: Boolean
)

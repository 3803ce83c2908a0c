/*
 * Serializable merchant record whose hash, URL and id all default to null.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class VasMerchant(
    val merchant_hash: String? = null,
    val merchant_url: String? = null,
    val merchant_id: String? = null
)

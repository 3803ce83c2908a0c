/*
 * Holds one VAS merchant's settings and converts them to the kernel SDK type.
 */
package io.weldaria.softpos.reader_ui

import io.weldaria.softpos.kernelsdk.VasMerchant

data class VasMerchantConfig(
    val merchant_hash: String,
    val merchant_id: String,
    val merchant_url: String? = null,
)

/**
 * The fields are passed by position in hash, url, id order, which differs from the declaration
 * order here.
 */
fun VasMerchantConfig.toKernelMerchant(): VasMerchant = VasMerchant(
    merchant_hash,
    merchant_url,
    merchant_id,
)

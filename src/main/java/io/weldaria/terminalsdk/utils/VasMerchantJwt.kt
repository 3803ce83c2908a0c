/*
 * Reads VAS merchant claims from the second dot-separated segment of a reader token, and returns
 * null instead of throwing on any malformed input.
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.VasMerchant
import org.json.JSONObject
import java.util.Base64

/**
 * Decodes VAS merchant claims from a reader token payload (`vas_merchant`).
 */
internal object VasMerchantJwt {
    fun decode(readerToken: String): VasMerchant? {
        // A token without a dot has no payload segment, so decode returns null.
        val payload = readerToken.split('.').getOrNull(1) ?: return null
        return runCatching {
            val json = String(Base64.getUrlDecoder().decode(payload))
            val claims = runCatching { JSONObject(json).optJSONObject("vas_merchant") }.getOrNull()
                ?: return null
            val hash = claims.optString("merchant_hash").trim().takeIf { it.isNotEmpty() }
            val merchantUrl = claims.optString("merchant_url").trim().takeIf { it.isNotEmpty() }
            val merchantId = claims.optString("merchant_id").trim().takeIf { it.isNotEmpty() }
            // The hash must be exactly 64 characters after trimming, while a blank URL or ID just
            // becomes null.
            if (hash.isNullOrBlank() || hash.length != 64) return@runCatching null
            VasMerchant(hash, merchantUrl, merchantId)
        }.getOrNull()
    }
}

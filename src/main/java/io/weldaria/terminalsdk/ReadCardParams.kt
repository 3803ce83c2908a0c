/*
 * Describes the inputs for one card read as a sealed hierarchy with two variants: UI, which adds a
 * paymentText, and Core, for headless reads, which carries only the shared fields. Because the
 * base class is sealed, callers can branch on the variant with an exhaustive when and still read
 * every common field through the abstract properties.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.library.PaymentCardScheme
import io.weldaria.softpos.library.PaymentText
import io.weldaria.softpos.library.TransactionType
import io.weldaria.terminalsdk.data.dto.VasMerchant

sealed class ReadCardParams {
    abstract val amount: Long
    abstract val transactionType: TransactionType
    abstract val currencyDefaultFractionDigits: Int
    abstract val currencyNumericCode: Int
    abstract val pinPosition: Int
    abstract val profileId: String
    abstract val scheme: PaymentCardScheme
    /**
     * Nullable, and both variants default it to null, so callers may omit it entirely.
     */
    abstract val vasMerchant: VasMerchant?
    
    /**
     * Parameters for UI-based card reading.
     */
    data class UI(
        override val amount: Long,
        override val transactionType: TransactionType,
        override val currencyDefaultFractionDigits: Int,
        val paymentText: PaymentText,
        override val currencyNumericCode: Int,
        override val pinPosition: Int,
        override val profileId: String,
        override val scheme: PaymentCardScheme,
        override val vasMerchant: VasMerchant? = null
    ) : ReadCardParams()
    
    /**
     * Parameters for core (headless) card reading.
     */
    data class Core(
        override val amount: Long,
        override val transactionType: TransactionType,
        override val currencyDefaultFractionDigits: Int,
        override val currencyNumericCode: Int,
        override val pinPosition: Int,
        override val profileId: String,
        override val scheme: PaymentCardScheme,
        override val vasMerchant: VasMerchant? = null
    ) : ReadCardParams()
}

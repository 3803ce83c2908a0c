/*
 * Picks a UI language from a country and returns display strings from that language's table. The
 * table covers fixed labels and transaction type names, keyed by their enum name. setLanguage
 * stores the language code in one process-wide field, and every later getLocalizedName call reads
 * it, so the country must be set before text is built. A missing entry falls back to the lookup
 * key itself, not to another language.
 */
package io.weldaria.softpos.reader_ui.utils

import io.weldaria.softpos.library.Country
import io.weldaria.softpos.library.TransactionType

object Localizer {

    /**
     * Several countries can share a language, as USA and KEN both map to "en"; setLanguage treats
     * any Country not listed here as English.
     */
    private val countryToLanguage: Map<Country, String> = mapOf(
        Country.SA to "ar",
        Country.TR to "tr",
        Country.USA to "en",
        Country.KEN to "en"
    )

    /**
     * The outer key is a language code matching the values of countryToLanguage, and the inner key
     * is a label name or TransactionType.name, so callers pass type.name to get a transaction
     * label; all three tables carry the same eighteen keys.
     */
    private val translations: Map<String, Map<String, String>> = mapOf(
        "en" to mapOf(
            "DEFAULT_PAYMENT_TEXT" to "",
            "DEFAULT_PAYMENT_TEXT_EN" to "Tap Card / Device On Back",
            "POWERED_BY" to "Powered by",
            "CANCEL" to "Cancel",
            "DONE" to "Done",
            "INSERT_SWIPE_OR_TRY_ANOTHER_CARD" to "",
            TransactionType.PURCHASE.name to "PURCHASE",
            TransactionType.REFUND.name to "REFUND",
            TransactionType.MANUAL_CASH.name to "MANUAL CASH",
            TransactionType.PURCHASE_WITH_CASHBACK.name to "PURCHASE WITH CASHBACK",
            TransactionType.QUASI_CASH.name to "QUASI CASH",
            TransactionType.BALANCE_INQUIRY.name to "BALANCE INQUIRY",
            TransactionType.CAPTURE.name to "CAPTURE",
            TransactionType.AUTHORIZATION.name to "AUTHORIZATION",
            TransactionType.EXTENSION_AUTHORIZATION.name to "EXTENSION AUTHORIZATION",
            TransactionType.AUTHORIZATION_VOID.name to "AUTHORIZATION VOID",
            TransactionType.PURCHASE_VOID.name to "PURCHASE VOID",
            TransactionType.REFUND_VOID.name to "REFUND VOID"
        ),
        "ar" to mapOf(
            "DEFAULT_PAYMENT_TEXT" to "مرر البطاقة / الجهاز من الخلف",
            "DEFAULT_PAYMENT_TEXT_EN" to "Tap Card / Device On Back",
            "POWERED_BY" to "Powered by",
            "CANCEL" to "Cancel",
            "DONE" to "Done",
            "INSERT_SWIPE_OR_TRY_ANOTHER_CARD" to "حاول ببطاقة أخرى",
            TransactionType.PURCHASE.name to "PURCHASE",
            TransactionType.REFUND.name to "REFUND",
            TransactionType.MANUAL_CASH.name to "MANUAL CASH",
            TransactionType.PURCHASE_WITH_CASHBACK.name to "PURCHASE WITH CASHBACK",
            TransactionType.QUASI_CASH.name to "QUASI CASH",
            TransactionType.BALANCE_INQUIRY.name to "BALANCE INQUIRY",
            TransactionType.CAPTURE.name to "CAPTURE",
            TransactionType.AUTHORIZATION.name to "AUTHORIZATION",
            TransactionType.EXTENSION_AUTHORIZATION.name to "EXTENSION AUTHORIZATION",
            TransactionType.AUTHORIZATION_VOID.name to "AUTHORIZATION VOID",
            TransactionType.PURCHASE_VOID.name to "PURCHASE VOID",
            TransactionType.REFUND_VOID.name to "REFUND VOID"
        ),
        "tr" to mapOf(
            "DEFAULT_PAYMENT_TEXT" to "Ödemek için cihaza yaklaştırın",
            "DEFAULT_PAYMENT_TEXT_EN" to "Ödemek için cihaza yaklaştırın",
            "POWERED_BY" to "Powered by",
            "CANCEL" to "Vazgeç",
            "DONE" to "Tamam",
            "INSERT_SWIPE_OR_TRY_ANOTHER_CARD" to "Başka Bir Kart Deneyin",
            TransactionType.PURCHASE.name to "Satış",
            TransactionType.REFUND.name to "İade",
            TransactionType.MANUAL_CASH.name to "Manuel Nakit",
            TransactionType.PURCHASE_WITH_CASHBACK.name to "Nakit geri ödemeli satın alma",
            TransactionType.QUASI_CASH.name to "Nakit Benzeri",
            TransactionType.BALANCE_INQUIRY.name to "Bakiye Sorgulama",
            TransactionType.CAPTURE.name to "Yakalama",
            TransactionType.AUTHORIZATION.name to "Yetkilendirme",
            TransactionType.EXTENSION_AUTHORIZATION.name to "Uzatma Yetkilendirmesi",
            TransactionType.AUTHORIZATION_VOID.name to "Yetkilendirme İptali",
            TransactionType.PURCHASE_VOID.name to "Satış iptali",
            TransactionType.REFUND_VOID.name to "İade İptali"
        )
    )

    /**
     * Starts as "en", so lookups made before any setLanguage call use the English table.
     */
    private var currentLanguage: String = "en"

    fun setLanguage(country: Country) {
        // For example, Country.TR gives "tr", and a country missing from countryToLanguage gives
        // "en".
        currentLanguage = countryToLanguage[country] ?: "en"
    }

    fun getLocalizedName(key: String): String {
        // currentLanguage only ever holds a code present in translations, so the outer lookup
        // always succeeds; an unknown key such as "FOO" comes back unchanged as "FOO".
        return translations[currentLanguage]?.get(key) ?: key
    }
}

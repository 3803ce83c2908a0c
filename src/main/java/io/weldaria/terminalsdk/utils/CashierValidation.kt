/*
 * Checks cashier request parameters. Each function returns Validation.Error with the message of
 * the first rule that fails, or Validation.Success carrying a normalized copy. Checks run in a
 * fixed order and stop at the first failure, so only one message comes back even when several
 * fields are wrong. Normalization trims text and fixes the case of enumerated strings: invoice
 * type becomes upper-case and share method becomes lower-case. Callers should therefore pass on
 * the returned value, not their input.
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.CreateInvoiceParams
import io.weldaria.terminalsdk.data.dto.CreateProductParams
import io.weldaria.terminalsdk.data.dto.ShareInvoiceParams
import io.weldaria.terminalsdk.data.dto.ShareReceiptParams
import java.util.Locale

internal object CashierValidation {
    /**
     * Blank means empty or whitespace only. A valid id comes back trimmed, e.g. " abc " becomes
     * "abc".
     */
    fun validateRequiredId(value: String, fieldName: String): Validation<String> {
        return if (value.isBlank()) {
            Validation.Error("$fieldName cannot be blank")
        } else {
            Validation.Success(value.trim())
        }
    }

    /**
     * page is checked before limit, so page 0 with limit 0 reports only the page error.
     */
    fun validatePageLimit(page: Int, limit: Int): Validation<Unit> {
        if (page < 1) return Validation.Error("page must be greater than or equal to 1")
        if (limit < 1) return Validation.Error("limit must be greater than or equal to 1")
        return Validation.Success(Unit)
    }

    fun validateCreateInvoiceParams(params: CreateInvoiceParams): Validation<CreateInvoiceParams> {
        if (params.items.isEmpty()) {
            return Validation.Error("items cannot be empty")
        }
        if (params.vatPercentage < 0) {
            return Validation.Error("vatPercentage cannot be negative")
        }
        // Null paidAmount, discountPercentage and discount are skipped, and only values that are
        // present are range-checked.
        if (params.paidAmount != null && params.paidAmount < 0) {
            return Validation.Error("paidAmount cannot be negative")
        }
        // Both ends are inclusive, so 0 and 100 pass while 100.5 fails.
        if (params.discountPercentage != null &&
            (params.discountPercentage < 0 || params.discountPercentage > 100)
        ) {
            return Validation.Error("discountPercentage must be between 0 and 100")
        }
        if (params.discount != null && params.discount < 0) {
            return Validation.Error("discount cannot be negative")
        }
        // The return inside forEachIndexed leaves the whole function, so only the first bad item
        // is reported, by its index, e.g. items[2].
        params.items.forEachIndexed { index, item ->
            if (item.itemName.isBlank()) {
                return Validation.Error("items[$index].itemName cannot be blank")
            }
            if (item.quantity <= 0) {
                return Validation.Error("items[$index].quantity must be greater than 0")
            }
            if (item.unitPrice < 0) {
                return Validation.Error("items[$index].unitPrice cannot be negative")
            }
        }

        // Locale.ROOT keeps case mapping independent of the device locale, e.g. " card " becomes
        // "CARD"; any other value fails.
        val normalizedType = params.type.trim().uppercase(Locale.ROOT)
        if (normalizedType != "CASH" && normalizedType != "CARD") {
            return Validation.Error("type must be either CASH or CARD")
        }

        return Validation.Success(params.copy(type = normalizedType))
    }

    fun validateShareReceiptParams(params: ShareReceiptParams): Validation<ShareReceiptParams> {
        if (params.transactionUuid.isBlank()) {
            return Validation.Error("transactionUuid cannot be blank")
        }

        val normalizedMethod = params.method.trim().lowercase(Locale.ROOT)
        if (normalizedMethod != "sms" && normalizedMethod != "email") {
            return Validation.Error("method must be either sms or email")
        }

        // Only the contact that matches the method is required. The other may be null, or blank,
        // in which case it is trimmed to an empty string.
        if (normalizedMethod == "sms" && params.mobile.isNullOrBlank()) {
            return Validation.Error("mobile is required when method is sms")
        }
        if (normalizedMethod == "email" && params.email.isNullOrBlank()) {
            return Validation.Error("email is required when method is email")
        }

        val normalized = params.copy(
            transactionUuid = params.transactionUuid.trim(),
            method = normalizedMethod,
            mobile = params.mobile?.trim(),
            email = params.email?.trim()
        )
        return Validation.Success(normalized)
    }

    /**
     * Applies the same rules as the receipt check, but keyed on invoiceId instead of
     * transactionUuid.
     */
    fun validateShareInvoiceParams(params: ShareInvoiceParams): Validation<ShareInvoiceParams> {
        if (params.invoiceId.isBlank()) {
            return Validation.Error("invoiceId cannot be blank")
        }

        val normalizedMethod = params.method.trim().lowercase(Locale.ROOT)
        if (normalizedMethod != "sms" && normalizedMethod != "email") {
            return Validation.Error("method must be either sms or email")
        }

        if (normalizedMethod == "sms" && params.mobile.isNullOrBlank()) {
            return Validation.Error("mobile is required when method is sms")
        }
        if (normalizedMethod == "email" && params.email.isNullOrBlank()) {
            return Validation.Error("email is required when method is email")
        }

        val normalized = params.copy(
            invoiceId = params.invoiceId.trim(),
            method = normalizedMethod,
            mobile = params.mobile?.trim(),
            email = params.email?.trim()
        )
        return Validation.Success(normalized)
    }

    fun validateCreateProductParams(params: CreateProductParams): Validation<CreateProductParams> {
        // A whitespace-only name fails here. The trimmed name and description are only stored in
        // the copy built at the end.
        params.name.trim().let {
            if (it.isBlank()) {
                return Validation.Error("name cannot be blank")
            }
        }
        params.description.trim().let {
            if (it.isBlank()) {
                return Validation.Error("description cannot be blank")
            }
        }
        // A negative price fails and zero is allowed.
        params.price.toDouble().let {
            if (it < 0) {
                return Validation.Error("price cannot be negative")
            }
        }
        return Validation.Success(
            params.copy(
                name = params.name.trim(),
                description = params.description.trim()
            )
        )
    }
}

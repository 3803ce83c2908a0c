// Stand-in of the payment backend for the tests and the examples: what its in-memory store keeps
// (users, terminals, intents and their transactions, reconciliations, QR codes, products,
// invoices, proxy rooms) and how each record is written as JSON with the SDK's wire names.
package io.weldaria.stub.backend

import java.time.Instant
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class User(val uuid: String, val name: String, val email: String, val mobile: String) {
    fun json() = buildJsonObject {
        put("name", name)
        put("email", email)
        put("mobile", mobile)
        put("userUUID", uuid)
    }
}

internal class Terminal(
    val uuid: String,
    val tid: String,
    val name: String,
    val userUuid: String,
    val merchantId: String,
    val merchantName: String,
    val serialNumber: String,
    val createdAt: Instant,
    val country: String,
) {
    var connected = false

    fun json() = buildJsonObject {
        put("name", name)
        put("tid", tid)
        put("uuid", uuid)
        put("busy", connected)
        put("mode", "softpos")
        put("is_locked", false)
        put("has_profile", true)
        put("merchant", merchantJson())
        put("client", "stand-in")
    }

    fun merchantJson() = buildJsonObject {
        put("id", merchantId)
        put("name", Errors.text(merchantName))
        put("created_at", createdAt.toString())
    }
}

/** The card data the stand-in reads from a card envelope (see [BackendStub.cardEnvelope]). */
internal class Card(
    val pan: String,
    val expiry: String,
    val scheme: String,
    val amount: Long,
    val pinRequired: Boolean,
    val pin: String?,
    val balance: Long?,
) {
    val masked: String get() = pan.take(6) + "*".repeat((pan.length - 10).coerceAtLeast(0)) + pan.takeLast(4)
}

internal class Txn(
    val id: String,
    val type: String,
    val amount: Long,
    val status: String,
    val actionCode: String,
    val card: Card?,
    val rrn: String,
    val stan: String,
    val authCode: String?,
    val tid: String,
    val createdAt: Instant,
    val tokenizationId: String? = null,
    val installments: Int? = null,
) {
    var reversed = false
    var confirmed = false
    val approved: Boolean get() = status == "approved" && !reversed
}

internal class Intent(
    val id: String,
    val type: String,
    val tid: String,
    var amount: Long,
    val originalId: String?,
    val customerRef: String?,
    val createdAt: Instant,
) {
    var status = "pending"
    var completedAt: Instant? = null
    var canceledAt: Instant? = null
    var reconciliationId: String? = null
    var pinRequired = false
    val txns = mutableListOf<Txn>()

    /** Tips added after the sale, refunds and captures already taken against this intent. */
    var tips = 0L
    var refunded = 0L
    var captured = 0L

    /** QR payments: the code shown and the moment it stops being payable. */
    var qrCode: String? = null
    var qrExpiresAt: Instant? = null

    val reconciled: Boolean get() = reconciliationId != null
    val paid: Long get() = amount + tips

    fun complete(status: String) {
        this.status = status
        completedAt = Instant.now()
    }
}

/** Debits (sales) and credits (refunds) of one card scheme, counted once from the intents (POS) and once from their transactions (host). */
internal class SchemeTotals(
    val scheme: String,
    val pos: Totals,
    val host: Totals,
) {
    class Totals(val debitCount: Int, val debit: Long, val creditCount: Int, val credit: Long)

    val balanced: Boolean get() = pos.debit == host.debit && pos.credit == host.credit && pos.debitCount == host.debitCount && pos.creditCount == host.creditCount

    fun json() = buildJsonObject {
        put("name", buildJsonObject { put("label", Errors.text("Scheme")); put("value", scheme) })
        put("pos", side(pos))
        put("host", side(host))
        put("is_balanced", balanced)
    }

    private fun side(t: Totals) = buildJsonObject {
        put("credit", item("Credit", t.credit, t.creditCount))
        put("debit", item("Debit", t.debit, t.debitCount))
        put("total", item("Total", t.debit - t.credit, t.debitCount + t.creditCount))
    }

    private fun item(label: String, total: Long, count: Int) = buildJsonObject {
        put("label", Errors.text(label))
        put("total", Money.format(total))
        put("count", count)
    }
}

internal class Reconciliation(
    val id: String,
    val tid: String,
    val createdAt: Instant,
    val schemes: List<SchemeTotals>,
    val authorizationsCount: Int,
    val intentIds: List<String>,
    val currency: JsonObject,
) {
    val salesTotal: Long get() = schemes.sumOf { it.pos.debit }
    val refundsTotal: Long get() = schemes.sumOf { it.pos.credit }

    fun json() = buildJsonObject {
        put("id", id)
        put("terminal_id", tid)
        put("created_at", createdAt.toString())
        put("is_balanced", schemes.all { it.balanced })
        put("schemes", JsonArray(schemes.map { it.json() }))
        put("currency", currency)
        put("sales", totals(schemes.sumOf { it.pos.debitCount }, salesTotal))
        put("refunds", totals(schemes.sumOf { it.pos.creditCount }, refundsTotal))
        put("authorizations", buildJsonObject { put("count", authorizationsCount) })
        put("net_total", Money.format(salesTotal - refundsTotal))
        put("intents_count", intentIds.size)
        put("intent_ids", JsonArray(intentIds.map { JsonPrimitive(it) }))
    }

    private fun totals(count: Int, total: Long) = buildJsonObject {
        put("count", count)
        put("total", Money.format(total))
    }
}

internal class Product(
    val id: String,
    val name: String,
    val description: String,
    val price: Double,
    val isVatExcluded: Boolean,
) {
    fun json() = buildJsonObject {
        put("id", id)
        put("name", name)
        put("description", description)
        put("image_link", null as String?)
        put("price", price)
        put("type", "product")
        put("is_vat_excluded", isVatExcluded)
    }
}

internal class InvoiceItem(val name: String, val quantity: Double, val unitPrice: Double, val vatPercentage: Double) {
    val totalPrice: Double get() = Store.round(quantity * unitPrice)
    val vat: Double get() = Store.round(totalPrice * vatPercentage / 100)
}

internal class Invoice(
    val id: String,
    val number: Int,
    val tid: String,
    val merchantId: String,
    val type: String,
    val items: List<InvoiceItem>,
    val vatPercentage: Double,
    val discount: Double,
    val discountPercentage: Double,
    val paid: Double,
    val createdAt: Instant,
) {
    val subTotal: Double get() = Store.round(items.sumOf { it.totalPrice })
    val vat: Double get() = Store.round((subTotal - discount) * vatPercentage / 100)
    val netTotal: Double get() = Store.round(subTotal - discount + vat)
}

/** A currency: its code, ISO number, English and Arabic names. */
internal class Currency(val code: String, val number: String, val name: String, val arabic: String)

internal class ProxyRoom(val id: String, val tid: String, val token: String, val pairingCode: String) {
    var pairingCodeUsed = false
}

// Stand-in of the payment backend for the tests and the examples: the in-memory store and the
// rules every endpoint applies to it. Each reply is computed from what the store holds.
package io.weldaria.stub.backend

import java.time.Instant
import java.time.LocalDate
import java.time.YearMonth
import java.time.ZoneOffset
import java.util.Base64
import java.util.UUID
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

internal class Store(private val baseUrl: () -> String) {
    val users = LinkedHashMap<String, User>()
    val terminals = LinkedHashMap<String, Terminal>()
    val intents = LinkedHashMap<String, Intent>()
    val reconciliations = LinkedHashMap<String, Reconciliation>()
    val products = LinkedHashMap<String, Product>()
    val invoices = LinkedHashMap<String, Invoice>()
    val rooms = LinkedHashMap<String, ProxyRoom>()
    val otps = HashMap<String, String>()
    val tokenizations = HashMap<String, Card>()
    val sharedReceipts = mutableListOf<String>()
    val logs = mutableListOf<JsonObject>()

    /** Key ids whose card envelopes the stand-in opens: its test key and keys made by the trust service. */
    val readerKeys = mutableSetOf(BackendStub.TEST_KEY_ID)

    private val stan = AtomicInteger(0)
    private val invoiceNumber = AtomicInteger(0)

    fun nextInvoiceNumber() = invoiceNumber.incrementAndGet()
    var qrLifetimeSeconds = 120L

    // ---------------------------------------------------------------- users and terminals

    fun userByLogin(email: String?, mobile: String?): User? =
        users.values.firstOrNull { (email != null && it.email.equals(email, true)) || (mobile != null && it.mobile == mobile) }

    fun terminalByTid(tid: String): Terminal = terminals.values.firstOrNull { it.tid == tid } ?: throw Errors.notFound("Terminal $tid")

    // ---------------------------------------------------------------- cards

    /**
     * Reads the card from a reader envelope. The stand-in opens envelopes under its keys
     * ([BackendStub.TEST_KEY_ID] and those the trust service made): the data envelope carries the
     * card as base64 JSON. Envelopes under any other key can't be
     * opened here and are refused, as a backend refuses a key it never issued.
     */
    fun readCard(envelope: JsonObject?): Pair<Card, String?> {
        val cardEnvelope = envelope?.obj("card_envelope") ?: throw Errors.validation("envelope", "envelope.card_envelope is required")
        if (cardEnvelope.str("key_id") !in readerKeys) {
            throw Errors.rule("UNKNOWN_KEY", 2001, "The card envelope uses an unknown key.", "Provision the reader again.")
        }
        val card = decode(cardEnvelope, "card_envelope")
        val pinEnvelope = envelope.obj("pin_envelope")
        val pin = pinEnvelope?.let { decode(it, "pin_envelope").str("pin") }
        return Card(
            pan = card.need("pan"),
            expiry = card.need("expiry"),
            scheme = card.str("scheme") ?: schemeOf(card.need("pan")),
            amount = Money.positive("amount", card.long("amount")),
            pinRequired = card.bool("pin_required") ?: false,
            pin = card.str("pin"),
            balance = card.long("balance"),
        ) to pin
    }

    private fun decode(envelope: JsonObject, field: String): JsonObject = try {
        Body.parse(String(Base64.getDecoder().decode(envelope.obj("data_envelope")!!.need("encrypted"))))
    } catch (e: BackendError) {
        throw e
    } catch (e: Exception) {
        throw Errors.validation(field, "$field.data_envelope could not be opened")
    }

    private fun schemeOf(pan: String) = when {
        pan.startsWith("4") -> "VISA"
        pan.startsWith("5") || pan.startsWith("2") -> "MASTERCARD"
        pan.startsWith("34") || pan.startsWith("37") -> "AMEX"
        else -> "MADA"
    }

    /** The issuer's answer for [card]: "000" approves; anything else declines. */
    private fun authorise(card: Card, pin: String?, amount: Long): String {
        val expiry = try {
            YearMonth.of(2000 + card.expiry.takeLast(2).toInt(), card.expiry.take(2).toInt())
        } catch (e: Exception) {
            throw Errors.validation("expiry", "the card expiry must be MM/YY")
        }
        return when {
            expiry.isBefore(YearMonth.now(ZoneOffset.UTC)) -> "101"
            card.pin != null && pin != null && pin != card.pin -> "117"
            card.balance != null && amount > card.balance -> "116"
            else -> "000"
        }
    }

    // ---------------------------------------------------------------- intents

    fun intent(id: String?, tid: String, what: String = "Intent"): Intent {
        val intent = id?.let { intents[it] }
        if (intent == null || intent.tid != tid) throw Errors.notFound("$what ${id ?: ""}".trim())
        return intent
    }

    private fun newIntent(id: String, type: String, tid: String, amount: Long, original: String?, customerRef: String?): Intent {
        val existing = intents[id]
        if (existing != null) {
            // A PIN retry sends the same intent again with the PIN; any other repeat is refused.
            if (existing.status == "pin_required" && existing.type == type) return existing
            throw Errors.conflict("DUPLICATE_INTENT", 2409, "Intent $id already exists.")
        }
        return Intent(id, type, tid, amount, original, customerRef, Instant.now()).also { intents[id] = it }
    }

    private fun txn(intent: Intent, txnId: String?, type: String, amount: Long, actionCode: String, card: Card?, tokenizationId: String? = null, installments: Int? = null): Txn {
        val s = stan.incrementAndGet()
        val approved = actionCode == "000"
        val now = Instant.now()
        val t = Txn(
            id = txnId ?: UUID.randomUUID().toString(),
            type = type,
            amount = amount,
            status = if (approved) "approved" else "declined",
            actionCode = actionCode,
            card = card,
            rrn = "%s%06d".format(java.time.format.DateTimeFormatter.ofPattern("yyDDDHH").withZone(ZoneOffset.UTC).format(now), s % 1_000_000).takeLast(12),
            stan = "%06d".format(s % 1_000_000),
            authCode = if (approved) "%06d".format((s * 7919L + 104729L) % 1_000_000) else null,
            tid = intent.tid,
            createdAt = now,
            tokenizationId = tokenizationId,
            installments = installments,
        )
        intent.txns += t
        return t
    }

    /** Purchase, installments, authorization, open refund and routing: a card read for a new intent. */
    fun cardIntent(tid: String, type: String, body: JsonObject, installments: Int? = null): Intent {
        val intentId = body.need("intent_id")
        val (card, pin) = readCard(body.obj("envelope"))
        val intent = newIntent(intentId, type, tid, card.amount, null, body.str("customer_reference_number"))
        intent.amount = card.amount
        if (card.pinRequired && pin == null) {
            intent.pinRequired = true
            intent.status = "pin_required"
            txn(intent, body.str("transaction_id"), type, card.amount, "055", card)
            return intent
        }
        intent.pinRequired = false
        val tokenization = if (body.bool("with_tokenization") == true) UUID.randomUUID().toString() else null
        // Money going back to the card needs no funds on it: only sales check the balance.
        val code = authorise(card, pin, if (type == "open_refund") 0 else card.amount)
        val t = txn(intent, body.str("transaction_id"), type, card.amount, code, card, tokenization, installments)
        if (t.approved && tokenization != null) tokenizations[tokenization] = card
        intent.complete(t.status)
        return intent
    }

    fun purchaseWithToken(tid: String, body: JsonObject): Intent {
        val card = tokenizations[body.need("tokenization_id")] ?: throw Errors.notFound("Tokenization ${body.str("tokenization_id")}")
        val amount = Money.parse("amount", body.str("amount"))
        val intent = newIntent(body.need("intent_id"), "purchase", tid, amount, null, body.str("customer_reference_number"))
        val t = txn(intent, body.need("transaction_id"), "purchase", amount, authorise(card, null, amount), card, body.str("tokenization_id"))
        intent.complete(t.status)
        return intent
    }

    private val saleTypes = setOf("purchase", "installments", "capture", "qr_purchase")

    private fun refundable(original: Intent): Long {
        if (original.type !in saleTypes || original.status != "approved") {
            throw Errors.conflict("INTENT_NOT_REFUNDABLE", 2410, "Intent ${original.id} is ${original.status} ${original.type} and can't be refunded.")
        }
        return original.paid - original.refunded
    }

    private fun checkRefund(original: Intent, amount: Long) {
        val left = refundable(original)
        if (amount > left) {
            throw Errors.rule(
                "REFUND_AMOUNT_EXCEEDED", 2422,
                "The refund of ${Money.format(amount)} exceeds the ${Money.format(left)} left to refund.",
                "Refund at most ${Money.format(left)}."
            )
        }
    }

    /** Refund with a card read: the same card as the sale, at most what is left of what was paid. */
    fun cardRefund(tid: String, body: JsonObject): Intent {
        val original = intent(body.need("original_intent_id"), tid, "Original intent")
        val (card, pin) = readCard(body.obj("envelope"))
        val saleCard = original.txns.lastOrNull { it.approved }?.card
        if (saleCard != null && saleCard.pan != card.pan) {
            throw Errors.rule("CARD_MISMATCH", 2423, "The card is not the card of the original sale.", "Tap the card used for the sale.")
        }
        checkRefund(original, card.amount)
        val intent = newIntent(body.need("intent_id"), "refund", tid, card.amount, original.id, body.str("customer_reference_number"))
        if (card.pinRequired && pin == null) {
            intent.pinRequired = true
            intent.status = "pin_required"
            txn(intent, body.str("transaction_id"), "refund", card.amount, "055", card)
            return intent
        }
        intent.pinRequired = false
        val t = txn(intent, body.str("transaction_id"), "refund", card.amount, if (card.pin != null && pin != null && pin != card.pin) "117" else "000", card)
        if (t.approved) original.refunded += card.amount
        intent.complete(t.status)
        return intent
    }

    fun refundWithoutTap(tid: String, body: JsonObject): Intent {
        val original = intent(body.need("original_intent_id"), tid, "Original intent")
        val amount = body.long("amount")?.let { Money.positive("amount", it) } ?: refundable(original)
        checkRefund(original, amount)
        val intent = newIntent(body.need("intent_id"), "refund", tid, amount, original.id, body.str("customer_reference_number"))
        txn(intent, body.str("transaction_id"), "refund", amount, "000", original.txns.lastOrNull { it.approved }?.card)
        original.refunded += amount
        intent.complete("approved")
        return intent
    }

    private fun openAuthorization(tid: String, id: String): Intent {
        val auth = intent(id, tid, "Authorization")
        if (auth.type != "authorization" || auth.status != "approved") {
            throw Errors.conflict("AUTHORIZATION_NOT_OPEN", 2411, "Intent $id is not an open authorization.")
        }
        return auth
    }

    fun increment(tid: String, body: JsonObject): Intent {
        val auth = openAuthorization(tid, body.need("original_intent_id"))
        val amount = Money.positive("amount", body.long("amount"))
        val intent = newIntent(body.need("intent_id"), "increment", tid, amount, auth.id, body.str("customer_reference_number"))
        txn(intent, body.str("transaction_id"), "increment", amount, "000", auth.txns.lastOrNull { it.approved }?.card)
        auth.amount += amount
        intent.complete("approved")
        return intent
    }

    fun capture(tid: String, body: JsonObject): Intent {
        val auth = openAuthorization(tid, body.need("original_intent_id"))
        val amount = Money.positive("amount", body.long("amount"))
        val left = auth.amount - auth.captured
        if (amount > left) {
            throw Errors.rule(
                "CAPTURE_AMOUNT_EXCEEDED", 2424,
                "The capture of ${Money.format(amount)} exceeds the ${Money.format(left)} still authorized.",
                "Capture at most ${Money.format(left)} or increment the authorization."
            )
        }
        val card = body.obj("envelope")?.let { readCard(it).first } ?: auth.txns.lastOrNull { it.approved }?.card
        val intent = newIntent(body.need("intent_id"), "capture", tid, amount, auth.id, body.str("customer_reference_number"))
        txn(intent, body.str("transaction_id"), "capture", amount, "000", card)
        auth.captured += amount
        intent.complete("approved")
        return intent
    }

    /** Captures what is still authorized on every open authorization of the terminal. */
    fun batchCapture(tid: String): Boolean {
        val open = intents.values.filter { it.tid == tid && it.type == "authorization" && it.status == "approved" && it.amount > it.captured }
        for (auth in open) {
            val amount = auth.amount - auth.captured
            val intent = newIntent(UUID.randomUUID().toString(), "capture", tid, amount, auth.id, auth.customerRef)
            txn(intent, null, "capture", amount, "000", auth.txns.lastOrNull { it.approved }?.card)
            auth.captured += amount
            intent.complete("approved")
        }
        return open.isNotEmpty()
    }

    /** Voids an approved intent that is not reconciled yet: its amount no longer counts. */
    fun void(tid: String, body: JsonObject, type: String = "void"): Intent {
        val originalId = body.need("original_intent_id")
        val original = intents[originalId]?.takeIf { it.tid == tid }
            ?: throw Errors.message(404, "INTENT_NOT_FOUND", 2404, "There is no intent $originalId to void.", "Check the original intent id.")
        if (original.status != "approved") {
            throw Errors.conflict("INTENT_NOT_VOIDABLE", 2412, "Intent $originalId is ${original.status} and can't be voided.")
        }
        if (original.reconciled) {
            throw Errors.conflict("INTENT_RECONCILED", 2413, "Intent $originalId is already reconciled; refund it instead.")
        }
        if (original.type == "authorization" && original.captured > 0) {
            throw Errors.conflict("AUTHORIZATION_CAPTURED", 2414, "Authorization $originalId is already captured.")
        }
        val card = body.obj("envelope")?.let { readCard(it).first }
        val saleCard = original.txns.lastOrNull { it.approved }?.card
        if (card != null && saleCard != null && card.pan != saleCard.pan) {
            throw Errors.rule("CARD_MISMATCH", 2423, "The card is not the card of the original operation.", "Tap the card used for it.")
        }
        val intent = newIntent(body.need("intent_id"), type, tid, original.paid, original.id, body.str("customer_reference_number"))
        txn(intent, body.str("transaction_id"), type, original.paid, "000", card ?: saleCard)
        original.status = "voided"
        original.originalId?.let { intents[it] }?.let { parent ->
            when (original.type) {
                "refund", "qr_refund" -> parent.refunded -= original.amount
                "capture" -> parent.captured -= original.amount
                "increment" -> parent.amount -= original.amount
                "tip" -> parent.tips -= original.amount
            }
        }
        intent.complete("approved")
        return intent
    }

    /** Reverses the last approved transaction of an intent (a technical undo before reconciliation). */
    fun reverse(tid: String, body: JsonObject): Intent {
        val byTransaction = body.str("transaction_id")?.let { t -> intents.values.firstOrNull { i -> i.id == t || i.txns.any { it.id == t } }?.id }
        val id = body.str("intent_id") ?: body.str("original_intent_id") ?: byTransaction
            ?: throw Errors.validation("intent_id", "intent_id or a known transaction_id is required")
        val intent = intent(id, tid)
        if (intent.reconciled) throw Errors.conflict("INTENT_RECONCILED", 2413, "Intent $id is already reconciled.")
        val t = body.str("transaction_id")?.let { tx -> intent.txns.firstOrNull { it.id == tx } ?: throw Errors.notFound("Transaction $tx") }
            ?: intent.txns.lastOrNull { it.approved }
            ?: throw Errors.conflict("NOTHING_TO_REVERSE", 2415, "Intent $id has no approved transaction to reverse.")
        if (!t.approved) throw Errors.conflict("NOTHING_TO_REVERSE", 2415, "Transaction ${t.id} is not approved.")
        t.reversed = true
        intent.status = "reversed"
        intent.originalId?.let { intents[it] }?.let { parent ->
            when (intent.type) {
                "refund" -> parent.refunded -= intent.amount
                "capture" -> parent.captured -= intent.amount
                "increment" -> parent.amount -= intent.amount
                "tip" -> parent.tips -= intent.amount
            }
        }
        return intent
    }

    /** Cancels an intent that has not completed (a pending PIN retry or an unpaid QR). */
    fun cancel(tid: String, body: JsonObject): Intent {
        val byTransaction = body.str("transaction_id")?.let { t -> intents.values.firstOrNull { i -> i.id == t || i.txns.any { it.id == t } || pendingTxn[i.id] == t }?.id }
        val id = body.str("intent_id") ?: body.str("original_intent_id") ?: byTransaction
            ?: throw Errors.validation("intent_id", "intent_id or a known transaction_id is required")
        val intent = intent(id, tid)
        if (intent.status != "pending" && intent.status != "pin_required") {
            throw Errors.conflict("INTENT_COMPLETED", 2416, "Intent $id is ${intent.status} and can't be canceled.")
        }
        intent.status = "canceled"
        intent.canceledAt = Instant.now()
        return intent
    }

    fun tip(tid: String, body: JsonObject): Intent {
        val original = intent(body.need("original_intent_id"), tid, "Original intent")
        if (original.type !in saleTypes || original.status != "approved" || original.reconciled) {
            throw Errors.conflict("TIP_NOT_ALLOWED", 2417, "A tip can't be added to intent ${original.id}.")
        }
        val amount = Money.positive("amount", body.long("amount"))
        val intent = newIntent(body.need("intent_id"), "tip", tid, amount, original.id, original.customerRef)
        txn(intent, body.need("transaction_id"), "tip", amount, "000", original.txns.lastOrNull { it.approved }?.card)
        original.tips += amount
        intent.complete("approved")
        return intent
    }

    // ---------------------------------------------------------------- QR

    fun generateQr(tid: String, body: JsonObject): Intent {
        val amount = Money.parse("amount", body.str("amount"))
        val intent = newIntent(body.need("intent_id"), "qr_purchase", tid, amount, null, body.str("customer_reference_number"))
        txnPending(intent, body.need("transaction_id"))
        intent.qrCode = "weldaria-stub://qr/${intent.id}?amount=${Money.format(amount)}&tid=$tid"
        intent.qrExpiresAt = Instant.now().plusSeconds(qrLifetimeSeconds)
        return intent
    }

    private val pendingTxn = HashMap<String, String>()

    private fun txnPending(intent: Intent, txnId: String) {
        pendingTxn[intent.id] = txnId
    }

    /** Moves a QR intent on: pending → approved when the payer paid, or → expired after its lifetime. */
    fun qrStep(intent: Intent) {
        if (intent.status == "pending" && intent.qrExpiresAt?.isBefore(Instant.now()) == true) intent.complete("expired")
    }

    fun markQrPaid(intentId: String, approved: Boolean) {
        val intent = intents[intentId]?.takeIf { it.qrCode != null } ?: throw IllegalArgumentException("no QR intent $intentId")
        qrStep(intent)
        check(intent.status == "pending") { "QR intent $intentId is ${intent.status}" }
        val t = txn(intent, pendingTxn.remove(intentId), "qr_purchase", intent.amount, if (approved) "000" else "051", null)
        intent.complete(t.status)
    }

    fun qrRefund(tid: String, body: JsonObject): Intent {
        val original = intent(body.need("original_intent_id"), tid, "Original intent")
        if (original.type != "qr_purchase") throw Errors.conflict("INTENT_NOT_REFUNDABLE", 2410, "Intent ${original.id} is not a QR payment.")
        val amount = body.str("amount")?.let { Money.parse("amount", it) } ?: refundable(original)
        checkRefund(original, amount)
        val intent = newIntent(body.need("intent_id"), "qr_refund", tid, amount, original.id, original.customerRef)
        txn(intent, body.str("transaction_id"), "qr_refund", amount, "000", null)
        intent.qrCode = original.qrCode
        original.refunded += amount
        intent.complete("approved")
        return intent
    }

    fun qrVoid(tid: String, body: JsonObject): Intent {
        val original = intents[body.need("original_intent_id")]?.takeIf { it.tid == tid && it.qrCode != null }
            ?: throw Errors.message(404, "INTENT_NOT_FOUND", 2404, "There is no QR intent ${body.str("original_intent_id")} to void.", "Check the original intent id.")
        qrStep(original)
        if (original.status == "pending") {
            original.status = "canceled"
            original.canceledAt = Instant.now()
            return original
        }
        return void(tid, body, "qr_void")
    }

    // ---------------------------------------------------------------- reconciliation

    private fun isRefund(i: Intent) = i.type == "refund" || i.type == "qr_refund" || i.type == "open_refund"

    private fun isSale(i: Intent) = i.type in saleTypes || i.type == "tip"

    private fun unreconciled(tid: String) = intents.values.filter { it.tid == tid && !it.reconciled && it.completedAt != null }

    /** Net of what was approved since the last reconciliation (sales and tips less refunds). */
    fun pendingTotal(tid: String): Long = unreconciled(tid).filter { it.status == "approved" }
        .sumOf { if (isSale(it)) it.amount else if (isRefund(it)) -it.amount else 0L }

    fun reconcile(tid: String): Reconciliation {
        val batch = unreconciled(tid)
        val approved = batch.filter { it.status == "approved" }
        val counted = approved.filter { isSale(it) || isRefund(it) }
        val schemes = counted.groupBy { schemeOfIntent(it) }.map { (scheme, list) ->
            val sales = list.filter { isSale(it) }
            val refunds = list.filter { isRefund(it) }
            val hostSales = sales.flatMap { i -> i.txns.filter { it.approved } }
            val hostRefunds = refunds.flatMap { i -> i.txns.filter { it.approved } }
            SchemeTotals(
                scheme,
                SchemeTotals.Totals(sales.size, sales.sumOf { it.amount }, refunds.size, refunds.sumOf { it.amount }),
                SchemeTotals.Totals(hostSales.size, hostSales.sumOf { it.amount }, hostRefunds.size, hostRefunds.sumOf { it.amount }),
            )
        }
        val r = Reconciliation(
            id = UUID.randomUUID().toString(),
            tid = tid,
            createdAt = Instant.now(),
            schemes = schemes,
            authorizationsCount = approved.count { it.type == "authorization" },
            intentIds = batch.map { it.id },
            currency = currencyName(tid),
        )
        batch.forEach { it.reconciliationId = r.id }
        reconciliations[r.id] = r
        return r
    }

    /** The card scheme an intent was paid with (a tip or refund takes its sale's card; QR has none). */
    private fun schemeOfIntent(intent: Intent): String =
        (intent.txns.lastOrNull { it.card != null } ?: intent.originalId?.let { intents[it] }?.txns?.lastOrNull { it.card != null })
            ?.card?.scheme ?: "QR"

    // ---------------------------------------------------------------- listing

    fun inRange(at: Instant, from: String?, to: String?): Boolean {
        val start = bound(from, false)
        val end = bound(to, true)
        return (start == null || !at.isBefore(start)) && (end == null || at.isBefore(end))
    }

    /** "2026-12-16" or an ISO instant; a date bound covers the whole day. "null" is no bound. */
    private fun bound(value: String?, end: Boolean): Instant? {
        if (value.isNullOrBlank() || value == "null") return null
        return try {
            Instant.parse(value)
        } catch (e: Exception) {
            try {
                LocalDate.parse(value.take(10)).let { if (end) it.plusDays(1) else it }.atStartOfDay().toInstant(ZoneOffset.UTC)
            } catch (e2: Exception) {
                throw Errors.validation(if (end) "to" else "from", "dates must be YYYY-MM-DD or ISO-8601")
            }
        }
    }

    fun <T> page(items: List<T>, page: String?, limit: String?): Pair<List<T>, JsonObject> {
        val p = page?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val l = limit?.toIntOrNull()?.coerceAtLeast(1) ?: 20
        val pages = (items.size + l - 1) / l
        return items.drop((p - 1) * l).take(l) to buildJsonObject {
            put("total_pages", pages)
            put("current_page", p)
            put("total_data", items.size)
        }
    }

    // ---------------------------------------------------------------- JSON of intents

    /** Intent details; [short] leaves out canceled_at and is_reconciled (reverse and card-void replies). */
    fun details(intent: Intent, short: Boolean = false) = buildJsonObject {
        put("intenet_id", intent.id)
        put("reference_id", intent.customerRef)
        put("type", intent.type)
        put("status", intent.status)
        put("amount", Money.format(intent.amount))
        put("pin_required", intent.pinRequired)
        put("created_at", intent.createdAt.toString())
        put("completed_at", intent.completedAt?.toString())
        if (!short) put("canceled_at", intent.canceledAt?.toString())
        put("group_receipts_url", "${baseUrl()}intent-receipt/${intent.id}")
        if (!short) put("is_reconciled", intent.reconciled)
        put("transactions", JsonArray(intent.txns.map { transaction(it) }))
    }

    /** {details, status}: the reply of every intent operation. */
    fun envelope(intent: Intent, short: Boolean = false) = buildJsonObject {
        put("details", details(intent, short))
        put("status", intent.status)
    }

    fun transaction(t: Txn) = buildJsonObject {
        put("id", t.id)
        put("status", if (t.reversed) "reversed" else t.status)
        put("amount", Money.format(t.amount))
        put("currency", currencyName(t.tid))
        put("created_at", t.createdAt.toString())
        put("completed_at", t.createdAt.toString())
        put("pin_required", t.actionCode == "055")
        if (t.card != null) put("emv_data", emvData(t))
        put("card", buildJsonObject {
            put("pan", t.card?.masked)
            put("exp", t.card?.expiry)
        })
        put("events", JsonArray(listOf(buildJsonObject {
            put("rrn", t.rrn)
            put("stan", t.stan)
            put("type", t.type)
            put("status", t.status)
            put("receipt", receipt(t))
        })))
        put("performance", JsonArray(emptyList()))
    }

    fun receipt(t: Txn) = buildJsonObject {
        put("standard", "mada")
        put("id", "receipt-${t.id}")
        // The receipt travels as JSON text of the scheme named by "standard".
        put("data", receiptData(t).toString())
    }

    /** The MADA receipt of a transaction, built from the stored transaction, card and terminal. */
    fun receiptData(t: Txn): JsonObject {
        val terminal = terminals.values.firstOrNull { it.tid == t.tid }
        val approved = t.status == "approved"
        val scheme = t.card?.scheme ?: "QR"
        val pinUsed = t.card?.pin != null
        val at = t.createdAt.atOffset(ZoneOffset.UTC)
        return buildJsonObject {
            put("transaction_uuid", t.id)
            put("start_date", at.toLocalDate().toString())
            put("start_time", at.toLocalTime().withNano(0).toString())
            put("end_date", at.toLocalDate().toString())
            put("end_time", at.toLocalTime().withNano(0).toString())
            put("card_scheme_sponsor", scheme)
            put("merchant", buildJsonObject {
                put("id", terminal?.merchantId ?: "")
                put("name", Errors.text(terminal?.merchantName ?: ""))
                put("address", Errors.text("Riyadh"))
                put("category_code", "5999")
            })
            put("terminal_id", t.tid)
            put("system_trace_audit_number", t.stan)
            put("pos_software_version", BackendStub.VERSION)
            put("retrieval_reference_number", t.rrn)
            put("card_scheme", buildJsonObject { put("name", Errors.text(scheme)); put("id", scheme) })
            put("transaction_type", buildJsonObject { put("name", Errors.text(t.type.replace('_', ' ').uppercase())); put("id", t.type) })
            put("pan", t.card?.masked ?: "")
            put("pan_suffix", t.card?.pan?.takeLast(4))
            put("card_expiration", t.card?.expiry ?: "")
            put("status_message", Errors.text(if (approved) "APPROVED" else "DECLINED"))
            put("verification_method", Errors.text(if (pinUsed) "CARDHOLDER PIN VERIFIED" else "NO VERIFICATION REQUIRED"))
            if (t.authCode != null) put("approval_code", buildJsonObject { put("value", t.authCode); put("label", Errors.text("Approval code")) })
            put("amount_authorized", buildJsonObject { put("label", Errors.text("Amount")); put("value", Money.format(t.amount)) })
            put("thanks_message", Errors.text("Thank you"))
            put("save_receipt_message", Errors.text("Please keep this receipt"))
            put("receipt_line_one", Errors.text(if (approved) "APPROVED" else "DECLINED - ${t.actionCode}"))
            put("receipt_line_two", Errors.text(terminal?.merchantName ?: ""))
            put("entry_mode", if (t.card != null) "CONTACTLESS" else "QR")
            put("action_code", t.actionCode)
            put("application_identifier", aid(scheme))
            put("terminal_verification_result", if (approved) "0000000000" else "0000008000")
            put("transaction_state_information", "0000")
            put("cardholder_verification_result", if (pinUsed) "420300" else "1F0302")
            put("cryptogram_information_data", if (approved) "40" else "00")
            // Under EMV the application cryptogram is generated by the card. Here it is the same
            // key-less transaction hash that emvData places in tag 91, so both fields carry the
            // same eight bytes.
            put("application_cryptogram", cryptogram(t))
            put("kernel_id", if (scheme == "MASTERCARD") "02" else if (scheme == "VISA") "03" else "04")
            put("currency", currencyName(t.tid))
            put("tokenization_id", t.tokenizationId)
            put("number_of_installments", t.installments)
        }
    }

    /**
     * The issuer's reply for the card, as BER-TLV hex: 91 issuer authentication data (eight bytes
     * derived from the transaction, then the response code) and 8A the response code, "00" when
     * approved and "05" when declined.
     */
    private fun emvData(t: Txn): String {
        // Under EMV the issuer authentication data in tag 91 holds the issuer's ARPC, computed
        // with the issuer's key, followed by the two-byte response code. This stub fills those
        // eight bytes with the key-less hash from cryptogram(t) instead. The response code is
        // written as its two ASCII characters, so "00" becomes 3030, which gives the ten bytes
        // that 0A announces and the two that 8A02 announces.
        val arc = (if (t.status == "approved") "00" else "05").toByteArray().joinToString("") { "%02X".format(it) }
        return "910A" + cryptogram(t) + arc + "8A02" + arc
    }

    private fun aid(scheme: String) = when (scheme) {
        "VISA" -> "A0000000031010"
        "MASTERCARD" -> "A0000000041010"
        "AMEX" -> "A00000002501"
        "MADA" -> "A0000002281010"
        else -> ""
    }

    /** Eight bytes derived from the transaction (its id, amount and STAN), in hex. */
    private fun cryptogram(t: Txn): String =
        java.security.MessageDigest.getInstance("SHA-256").digest("${t.id}|${t.amount}|${t.stan}".toByteArray())
            .take(8).joinToString("") { "%02X".format(it) }

    /** The list item shape of GET intents. */
    fun listItem(intent: Intent) = buildJsonObject {
        put("customer_reference_number", intent.customerRef)
        put("terminal_id", intent.tid)
        put("amount", Money.format(intent.amount))
        put("id", intent.id)
        put("original_intent_id", intent.originalId)
        put("status", intent.status)
        put("type", intent.type)
        put("created_at", intent.createdAt.toString())
        put("completed_at", intent.completedAt?.toString())
        put("cancelled_at", intent.canceledAt?.toString())
        put("transactions", JsonArray(intent.txns.map { t ->
            buildJsonObject {
                put("uuid", t.id)
                put("pan", t.card?.masked)
                put("scheme", t.card?.let { Errors.text(it.scheme) } ?: Errors.text("QR"))
                put("amount_authorized", Money.format(t.amount))
                val currency = currencyOf(intent.tid)
                put("currency", buildJsonObject { put("code", currency.code); put("decimals", 2); put("name", currency.name); put("number", currency.number) })
                put("is_approved", t.status == "approved")
                put("is_reversed", t.reversed)
                put("retrieval_reference_number", t.rrn)
                put("customer_reference_number", intent.customerRef)
            }
        }))
    }

    fun qrStatus(intent: Intent) = buildJsonObject {
        val t = intent.txns.lastOrNull()
        put("result", buildJsonObject {
            put("id", intent.id)
            // A QR canceled before it was paid has failed for the payer.
            put("status", if (intent.status == "canceled") "failed" else intent.status)
            put("message", "QR ${intent.type.replace('_', ' ')} ${intent.status}")
            put("auth_code", t?.authCode)
            put("action_code", t?.actionCode)
            put("rrn", t?.rrn)
            put("stan", t?.stan)
            put("amount", Money.format(intent.amount))
            put("qr_code", intent.qrCode)
            put("transaction_id", t?.id ?: pendingTxn[intent.id])
            if (t != null) put("receipt", buildJsonObject {
                put("id", "receipt-${t.id}")
                put("standard", "mada")
                put("data", receiptData(t).toString())
            })
        })
        put("performance", JsonArray(emptyList()))
    }

    private fun currencyOf(tid: String) = currencies.getValue(terminalByTid(tid).country)

    /** The currency of the terminal's country, as {arabic, english}. */
    fun currencyName(tid: String) = currencyOf(tid).let { c ->
        buildJsonObject {
            put("arabic", c.arabic)
            put("english", c.code)
        }
    }

    companion object {
        /** The currency of each country a terminal can be given (BackendStub.addTerminal). */
        private val currencies = mapOf(
            "SA" to Currency("SAR", "682", "Saudi Riyal", "ريال"),
            "USA" to Currency("USD", "840", "US Dollar", "دولار"),
            "TR" to Currency("TRY", "949", "Turkish Lira", "ليرة"),
            "JO" to Currency("JOD", "400", "Jordanian Dinar", "دينار"),
            "UAE" to Currency("AED", "784", "UAE Dirham", "درهم"),
        )

        fun round(value: Double): Double = Math.round(value * 100) / 100.0
    }
}

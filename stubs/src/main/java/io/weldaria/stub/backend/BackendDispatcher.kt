// Stand-in of the payment backend for the tests and the examples: the okhttp3 MockWebServer
// Dispatcher that routes each request of the SDK's Retrofit APIs to the store and writes the reply.
package io.weldaria.stub.backend

import java.util.UUID
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.HttpUrl
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.RecordedRequest

/**
 * Answers each request to the mock server from in-memory state. dispatch records "METHOD path" in
 * a log that seen() copies out, routes the call while holding the store's lock so requests change
 * the store one at a time, and turns a BackendError into a reply with its code and JSON body.
 * route matches method and path with trailing slashes dropped: the terminal, connect and log
 * routes check a POS bearer, proxy routes find their room by bearer, and reader and trust paths go
 * to ReaderTrust. Any other terminals/ path needs a TXN bearer whose subject, the tid, limits what
 * transactionRoute reads and changes.
 */
internal class BackendDispatcher(private val store: Store, private val tokens: Tokens) : Dispatcher() {
    private val log = mutableListOf<String>()
    private val reader = ReaderTrust(store, tokens)

    fun seen(): List<String> = synchronized(log) { log.toList() }

    /** One request: its method, path without the leading "/", query, body and bearer header. */
    private class Call(val method: String, val path: String, val url: HttpUrl, val raw: String, val authorization: String?) {
        val body: JsonObject by lazy { Body.parse(raw) }
        val segments: List<String> = path.split('/').filter { it.isNotEmpty() }
        fun query(name: String): String? = url.queryParameter(name)
    }

    override fun dispatch(request: RecordedRequest): MockResponse {
        val url = request.requestUrl!!
        val path = url.encodedPath.removePrefix("/")
        synchronized(log) { log += "${request.method} $path" }
        val reply = try {
            val call = Call(request.method ?: "GET", path, url, request.body.readUtf8(), request.getHeader("Authorization"))
            synchronized(store) { route(call) }
        } catch (e: BackendError) {
            Reply(e.code, e.body.toString())
        }
        return MockResponse().setResponseCode(reply.code).apply {
            if (reply.body != null) {
                setHeader("Content-Type", "application/json")
                setBody(reply.body)
            }
        }
    }

    private fun ok(json: JsonElement) = Reply(200, json.toString())

    private fun created(json: JsonElement) = Reply(201, json.toString())

    private fun done() = Reply(200, "{}")

    private fun route(c: Call): Reply {
        val m = c.method
        val p = c.path.trimEnd('/')
        return when {
            // Health probe of every service: GET "./" of the base URL.
            m == "GET" && p.isEmpty() -> ok(buildJsonObject { put("status", "ok") })

            // ---- POS service: OTP and JWT log-in, users' terminals, logs
            m == "POST" && p == "terminals/v1/auth/otp/email" -> sendOtp(c.body.need("email").lowercase(), null)
            m == "POST" && p == "terminals/v1/auth/otp/mobile" -> sendOtp(null, c.body.str("mobile"))
            m == "POST" && p == "terminals/v1/auth/verify" -> verifyOtp(c.body)
            m == "POST" && p == "terminals/v1/auth/jwt" -> jwtLogin(c.body)
            m == "GET" && p == "terminals/v1/terminals" -> listTerminals(c)
            m == "GET" && c.segments.size == 4 && p.startsWith("terminals/v1/terminals/") -> ok(userTerminal(c, c.segments[3]).json())
            m == "POST" && c.segments.size == 5 && p.startsWith("terminals/v1/terminals/") && c.segments[4] == "connect" -> connect(c)
            m == "POST" && p == "terminals/v1/logs" -> {
                tokens.check(c.authorization, Tokens.POS)
                store.logs += c.body
                done()
            }
            // Shared by the POS and the transaction refresh (one path in the SDK).
            m == "POST" && p == "terminals/v1/refresh" -> refresh(c)

            // ---- proxy service (ProxyServiceApi; the room token is the bearer)
            m == "GET" && p == "v2/proxy/terminal/get-pairing-code" -> pairing(c)
            m == "DELETE" && p == "v2/proxy/terminal/room" -> {
                val room = room(c)
                store.rooms.remove(room.id)
                done()
            }

            // ---- reader and trust services (their base URLs: BackendStub.readerUrl / trustUrl)
            p == "reader" || p.startsWith("reader/") -> reader.route(m, p.removePrefix("reader").trimStart('/'), c.raw, c.authorization)
            p == "trust" || p.startsWith("trust/") -> reader.trust(m, p.removePrefix("trust").trimStart('/'), c.raw, c.authorization)

            // An intent's group_receipts_url: its receipts, for whoever was given the link.
            m == "GET" && c.segments.size == 2 && c.segments[0] == "intent-receipt" ->
                receipts(store.intents[c.segments[1]]?.txns ?: throw Errors.notFound("Intent ${c.segments[1]}"))

            p.startsWith("terminals/") -> transactionRoute(c, tokens.check(c.authorization, Tokens.TXN).subject)

            else -> throw Errors.message(404, "ROUTE_NOT_FOUND", 1405, "No endpoint $m /${c.path}.", "Check the base URL and the path.")
        }
    }

    private fun transactionRoute(c: Call, tid: String): Reply {
        val m = c.method
        val p = c.path.trimEnd('/')
        val b = c.body
        return when {
            m == "POST" && p == "terminals/v2/intents/purchase" -> ok(store.envelope(store.cardIntent(tid, "purchase", b)))
            m == "POST" && p == "terminals/v2/intents/purchase-with-tokenization" -> ok(store.envelope(store.purchaseWithToken(tid, b)))
            m == "POST" && p == "terminals/v2/intents/installments" -> {
                val n = b.long("number_of_installments")?.toInt()
                if (n == null || n < 2) throw Errors.validation("number_of_installments", "number_of_installments must be 2 or more")
                ok(store.envelope(store.cardIntent(tid, "installments", b, n)))
            }
            m == "POST" && p == "terminals/v2/intents/authorization" -> ok(store.envelope(store.cardIntent(tid, "authorization", b)))
            m == "POST" && p == "terminals/v2/intents/increment" -> ok(store.envelope(store.increment(tid, b)))
            m == "POST" && p == "terminals/v2/intents/capture" -> ok(store.envelope(store.capture(tid, b)))
            m == "POST" && p == "terminals/v1/batch/capture" -> ok(buildJsonObject { put("value", store.batchCapture(tid)) })
            // An authorization void carries transaction_id; a card void of a purchase or refund does not
            // and is answered in the shorter details shape.
            m == "POST" && p == "terminals/v2/intents/void" -> ok(store.envelope(store.void(tid, b), short = b.str("transaction_id") == null))
            m == "POST" && p == "terminals/v2/intents/refund" -> ok(store.envelope(store.cardRefund(tid, b)))
            m == "POST" && p == "terminals/v2/intents/refund-without-tap" -> ok(store.envelope(store.refundWithoutTap(tid, b)))
            m == "POST" && p == "terminals/v2/intents/fast_refund" -> ok(store.envelope(store.cardIntent(tid, "open_refund", b)))
            m == "POST" && (p == "terminals/v2/intents/reverse" || p == "terminals/v2/transactions/reverse") ->
                ok(buildJsonObject {
                    val intent = store.reverse(tid, b)
                    put("details", store.details(intent, short = true))
                    put("status", intent.status)
                })
            m == "POST" && p == "terminals/v1/transactions/cencel" -> ok(store.envelope(store.cancel(tid, b)))
            m == "POST" && p == "terminals/v2/intents/edit" -> ok(store.envelope(store.tip(tid, b)))

            // routing
            m == "GET" && p == "terminals/v2/profile" -> ok(profile(tid))
            m == "POST" && p == "terminals/v2/intents/routing" -> {
                val card = store.readCard(b.obj("envelope")).first
                ok(buildJsonObject {
                    put("bin_information", buildJsonObject {
                        put("bin", card.pan.take(6))
                        put("issuer_id", "issuer-" + card.pan.take(6))
                        put("brand", card.scheme)
                        put("card_type", if (card.scheme == "MADA") "debit" else "credit")
                    })
                })
            }
            m == "POST" && (p == "terminals/v2/intents/routing/execute" || p == "terminals/v2/intents/routing/installments") -> {
                val acquirer = b.need("selected_acquirer_terminal_id")
                if (acquirers(tid).none { it.first == acquirer }) throw Errors.notFound("Acquirer terminal $acquirer")
                val n = b.long("number_of_installments")?.toInt()
                if (p.endsWith("installments") && (n == null || n < 2)) {
                    throw Errors.validation("number_of_installments", "number_of_installments must be 2 or more")
                }
                ok(store.envelope(store.cardIntent(tid, if (n != null) "installments" else "purchase", b, n)))
            }

            // queries
            m == "GET" && p == "terminals/v2/intents" -> listIntents(c, tid)
            m == "GET" && p == "terminals/v1/transactions" -> listIntents(c, tid)
            m == "GET" && c.segments.size == 4 && p.startsWith("terminals/v2/intents/") -> {
                val intent = store.intent(c.segments[3], tid)
                store.qrStep(intent)
                ok(store.envelope(intent))
            }
            m == "GET" && p.startsWith("terminals/v1/transactions/lookup/") -> {
                val rrn = c.query("rrn") ?: c.segments.last()
                val intent = store.intents.values.firstOrNull { i -> i.tid == tid && i.txns.any { it.rrn == rrn } }
                    ?: throw Errors.notFound("Transaction with RRN $rrn")
                ok(buildJsonObject { put("uuid", intent.id) })
            }
            m == "POST" && c.segments.size == 5 && p.startsWith("terminals/v1/transactions/") && c.segments[4] == "confirmation" -> {
                val t = findTxn(tid, c.segments[3])
                t.confirmed = true
                ok(buildJsonObject { put("confirmed", true) })
            }
            m == "GET" && c.segments.size == 4 && p.startsWith("terminals/v1/transactions/") -> {
                val id = c.segments[3]
                receipts(store.intents[id]?.takeIf { it.tid == tid }?.txns ?: listOf(findTxn(tid, id)))
            }
            m == "GET" && p == "terminals/v1/pendingTransactions/total" -> ok(buildJsonObject {
                put("total", Money.format(store.pendingTotal(tid)))
                put("currency", store.currencyName(tid))
            })

            // reconciliation
            m == "POST" && p == "terminals/v1/reconciliations" -> {
                val r = store.reconcile(tid)
                ok(buildJsonObject {
                    put("receipt", buildJsonObject {
                        put("id", "receipt-${r.id}")
                        put("standard", "mada")
                        put("operation_type", "reconciliation")
                        put("reconciliation", buildJsonObject { put("id", r.id) })
                        put("created_at", r.createdAt.toString())
                        put("updated_at", r.createdAt.toString())
                        put("data", r.json().toString())
                    })
                    put("reconciliation_id", r.id)
                })
            }
            m == "GET" && p == "terminals/v1/reconciliations" -> {
                val all = store.reconciliations.values.filter { it.tid == tid && store.inRange(it.createdAt, c.query("from"), c.query("to")) }.reversed()
                val (items, pagination) = store.page(all, c.query("page"), c.query("limit"))
                ok(buildJsonObject {
                    put("data", JsonArray(items.map { it.json() }))
                    put("pagination", pagination)
                })
            }
            m == "GET" && c.segments.size == 4 && p.startsWith("terminals/v1/reconciliations/") ->
                ok(store.reconciliations[c.segments[3]]?.takeIf { it.tid == tid }?.json() ?: throw Errors.notFound("Reconciliation ${c.segments[3]}"))

            // QR
            m == "POST" && p == "terminals/v2/generate-qrcode" -> {
                val intent = store.generateQr(tid, b)
                ok(buildJsonObject {
                    put("qr_code", intent.qrCode)
                    put("transaction_id", b.str("transaction_id"))
                    put("intent_id", intent.id)
                    put("amount", Money.format(intent.amount))
                })
            }
            m == "POST" && p == "terminals/v2/qr-status" -> {
                val intent = store.intent(b.need("intent_id"), tid)
                if (intent.qrCode == null) throw Errors.notFound("QR intent ${intent.id}")
                store.qrStep(intent)
                ok(store.qrStatus(intent))
            }
            m == "POST" && p == "terminals/v2/qr-refund" -> ok(store.qrStatus(store.qrRefund(tid, b)))
            m == "POST" && p == "terminals/v2/qr-void" -> ok(store.qrStatus(store.qrVoid(tid, b)))

            // receipts, products, invoices, proxy room, disconnect
            m == "POST" && p == "terminals/v1/share-receipt" -> {
                val id = b.need("transaction_uuid")
                if (store.intents[id]?.tid != tid) findTxn(tid, id)
                store.sharedReceipts += "${shareTarget(b)} $id"
                done()
            }
            m == "POST" && p == "terminals/v1/products" -> {
                val name = b.need("name")
                val price = b.double("price") ?: throw Errors.validation("price", "price is required")
                if (price < 0) throw Errors.validation("price", "price must not be negative")
                val product = Product(UUID.randomUUID().toString(), name, b.str("description") ?: "", price, b.bool("is_vat_excluded") ?: false)
                store.products[product.id] = product
                created(product.json())
            }
            m == "GET" && p == "terminals/v1/products" -> {
                val (items, pagination) = store.page(store.products.values.toList(), c.query("page"), c.query("limit"))
                ok(buildJsonObject {
                    put("pagination", pagination)
                    put("data", JsonArray(items.map { it.json() }))
                })
            }
            m == "DELETE" && c.segments.size == 4 && p.startsWith("terminals/v1/products/") -> {
                store.products.remove(c.segments[3]) ?: throw Errors.notFound("Product ${c.segments[3]}")
                done()
            }
            m == "POST" && p == "terminals/v1/invoices" -> created(invoiceCreated(createInvoice(tid, b)))
            m == "POST" && p == "terminals/v1/invoices/share-invoice" -> {
                val invoice = invoice(tid, b.need("invoice_id"))
                store.sharedReceipts += "${shareTarget(b)} invoice ${invoice.id}"
                done()
            }
            m == "GET" && p == "terminals/v1/invoices" -> {
                val (items, pagination) = store.page(store.invoices.values.filter { it.tid == tid }.reversed(), c.query("page"), c.query("limit"))
                ok(buildJsonObject {
                    put("pagination", pagination)
                    put("data", JsonArray(items.map { invoiceJson(it) }))
                })
            }
            m == "GET" && c.segments.size == 4 && p.startsWith("terminals/v1/invoices/") -> ok(invoiceJson(invoice(tid, c.segments[3])))
            m == "POST" && p == "terminals/v1/proxy/room" -> {
                store.rooms.values.removeIf { it.tid == tid }
                val room = ProxyRoom(UUID.randomUUID().toString(), tid, UUID.randomUUID().toString(), "%06d".format((Math.random() * 1_000_000).toInt()))
                store.rooms[room.id] = room
                ok(buildJsonObject {
                    put("room_id", room.id)
                    put("token", room.token)
                    put("paring_code_is_used", room.pairingCodeUsed)
                })
            }
            m == "POST" && p == "terminals/v1/disconnect" -> {
                store.terminalByTid(tid).connected = false
                tokens.revoke(Tokens.TXN, tid)
                done()
            }
            else -> throw Errors.message(404, "ROUTE_NOT_FOUND", 1405, "No endpoint $m /${c.path}.", "Check the base URL and the path.")
        }
    }

    // ------------------------------------------------------------------------ log-in

    private fun sendOtp(email: String?, mobile: String?): Reply {
        if (mobile != null && !Regex("^\\+?[0-9]{9,15}$").matches(mobile)) {
            throw Errors.validation("mobile", "mobile must be a valid phone number")
        }
        if (email == null && mobile == null) throw Errors.validation("mobile", "mobile is required")
        val user = store.userByLogin(email, mobile) ?: throw Errors.notFound("User ${email ?: mobile}")
        val code = "%06d".format((Math.random() * 1_000_000).toInt())
        store.otps[(email ?: mobile)!!.lowercase()] = code
        return ok(buildJsonObject { put("message", "A code was sent to ${email ?: mobile} for ${user.name}.") })
    }

    private fun verifyOtp(b: JsonObject): Reply {
        val key = (b.str("email") ?: b.str("mobile") ?: throw Errors.validation("email", "email or mobile is required")).lowercase()
        val code = b.need("code")
        if (store.otps[key] != code) {
            throw Errors.message(401, "INVALID_OTP", 1410, "The code is wrong or expired.", "Ask for a new code.", "HIGH")
        }
        store.otps.remove(key)
        val user = store.userByLogin(key, key) ?: throw Errors.notFound("User $key")
        val pair = tokens.issue(Tokens.POS, user.uuid)
        return ok(buildJsonObject {
            put("user", user.json())
            put("auth", auth(pair))
        })
    }

    private fun jwtLogin(b: JsonObject): Reply {
        val tid = tokens.useLoginJwt(b.need("jwt"))
        val terminal = store.terminalByTid(tid)
        terminal.connected = true
        tokens.revoke(Tokens.TXN, tid)
        val pair = tokens.issue(Tokens.TXN, tid)
        return ok(buildJsonObject {
            put("auth", auth(pair))
            put("transaction_auth", auth(pair))
            put("terminal", terminal.json())
            put("user", store.users[terminal.userUuid]!!.json())
        })
    }

    private fun userTerminal(c: Call, tid: String): Terminal {
        val user = tokens.check(c.authorization, Tokens.POS).subject
        val terminal = store.terminals.values.firstOrNull { it.tid == tid || it.uuid == tid }
        if (terminal == null || terminal.userUuid != user) throw Errors.notFound("Terminal $tid")
        return terminal
    }

    private fun listTerminals(c: Call): Reply {
        val user = tokens.check(c.authorization, Tokens.POS).subject
        val (items, pagination) = store.page(store.terminals.values.filter { it.userUuid == user }, c.query("page"), c.query("limit"))
        return ok(buildJsonObject {
            put("data", JsonArray(items.map { it.json() }))
            put("pagination", pagination)
        })
    }

    private fun connect(c: Call): Reply {
        val terminal = userTerminal(c, c.segments[3])
        terminal.connected = true
        tokens.revoke(Tokens.TXN, terminal.tid)
        return ok(buildJsonObject { put("auth", auth(tokens.issue(Tokens.TXN, terminal.tid))) })
    }

    private fun refresh(c: Call): Reply {
        val (holder, pair) = tokens.refresh(c.authorization)
        if (holder.kind != Tokens.TXN) return ok(buildJsonObject { put("auth", auth(pair)) })
        val terminal = store.terminalByTid(holder.subject)
        return ok(buildJsonObject {
            put("auth", auth(pair))
            put("reader", buildJsonObject { put("token", tokens.readerToken(terminal.tid, terminal.merchantId)) })
            put("terminal", buildJsonObject { put("tid", terminal.tid) })
            put("merchant", buildJsonObject {
                put("name", buildJsonObject { put("arabic", terminal.merchantName); put("english", terminal.merchantName) })
                put("address", buildJsonObject { put("arabic", "Riyadh"); put("english", "Riyadh") })
            })
        })
    }

    private fun auth(pair: Tokens.Pair) = buildJsonObject {
        put("access_token", pair.access)
        put("refresh_token", pair.refresh)
    }

    // ------------------------------------------------------------------------ helpers

    private fun findTxn(tid: String, id: String): Txn =
        store.intents.values.filter { it.tid == tid }.flatMap { it.txns }.firstOrNull { it.id == id } ?: throw Errors.notFound("Transaction $id")

    private fun receipts(txns: List<Txn>) = ok(buildJsonObject {
        put("receipts", JsonArray(txns.map { t ->
            buildJsonObject {
                put("id", "receipt-${t.id}")
                put("standard", "mada")
                put("operation_type", t.type)
                put("data", store.receiptData(t).toString())
                put("transaction_uuid", t.id)
            }
        }))
    })

    private fun listIntents(c: Call, tid: String): Reply {
        val status = c.query("status")
        val reconciled = c.query("is_reconciled")?.toBooleanStrictOrNull()
        val date = c.query("date")
        val crn = c.query("customer_reference_number")
        val all = store.intents.values.filter { i ->
            i.tid == tid &&
                (status == null || i.status.equals(status, true)) &&
                (reconciled == null || i.reconciled == reconciled) &&
                (crn == null || i.customerRef == crn) &&
                store.inRange(i.createdAt, date ?: c.query("from"), date ?: c.query("to"))
        }.onEach { store.qrStep(it) }.reversed()
        val (items, pagination) = store.page(all, c.query("page"), c.query("limit"))
        return ok(buildJsonObject {
            put("data", JsonArray(items.map { store.listItem(it) }))
            put("pagination", pagination)
        })
    }

    private fun acquirers(tid: String) = listOf("$tid-A1" to "Stand-in Bank A", "$tid-B1" to "Stand-in Bank B")

    private fun profile(tid: String): JsonObject {
        val terminal = store.terminalByTid(tid)
        return buildJsonObject {
            put("serial_number", terminal.serialNumber)
            put("terminals", JsonArray(acquirers(tid).mapIndexed { i, (id, bank) ->
                buildJsonObject {
                    put("terminal_info", buildJsonObject {
                        put("bank_name", bank)
                        put("acquirer_id", "acq-${i + 1}")
                        put("acquirer_terminal_id", id)
                        put("virtual_serial_number", "${terminal.serialNumber}-${i + 1}")
                    })
                    put("merchant_data", buildJsonObject {
                        put("business_name", terminal.merchantName)
                        put("merchant_category_code", "5999")
                    })
                }
            }))
        }
    }

    private fun shareTarget(b: JsonObject): String = when (b.need("method").lowercase()) {
        "email" -> b.str("email")?.takeIf { it.contains('@') } ?: throw Errors.validation("email", "a valid email is required")
        "sms", "mobile", "whatsapp" -> b.str("mobile")?.takeIf { Regex("^\\+?[0-9]{9,15}$").matches(it) }
            ?: throw Errors.validation("mobile", "mobile must be a valid phone number")
        else -> throw Errors.validation("method", "method must be email or sms")
    }

    private fun createInvoice(tid: String, b: JsonObject): Invoice {
        val vat = b.double("vat_percentage") ?: throw Errors.validation("vat_percentage", "vat_percentage is required")
        val raw = b["items"] as? JsonArray ?: throw Errors.validation("items", "items is required")
        if (raw.isEmpty()) throw Errors.validation("items", "items must not be empty")
        val items = raw.map { e ->
            val o = e as? JsonObject ?: throw Errors.validation("items", "items must be objects")
            val quantity = o.double("quantity") ?: 0.0
            val price = o.double("unit_price") ?: -1.0
            if (quantity <= 0) throw Errors.validation("quantity", "quantity must be greater than zero")
            if (price < 0) throw Errors.validation("unit_price", "unit_price must not be negative")
            InvoiceItem(o.need("item_name"), quantity, price, vat)
        }
        val subTotal = Store.round(items.sumOf { it.totalPrice })
        val percentage = b.double("discount_percentage") ?: 0.0
        val discount = b.double("discount") ?: Store.round(subTotal * percentage / 100)
        if (discount < 0 || discount > subTotal) throw Errors.validation("discount", "discount must be between 0 and the sub-total")
        val terminal = store.terminalByTid(tid)
        val invoice = Invoice(
            UUID.randomUUID().toString(), store.nextInvoiceNumber(), tid, terminal.merchantId, b.need("type"), items, vat,
            discount, if (subTotal > 0) Store.round(discount * 100 / subTotal) else 0.0, b.double("paid_amount") ?: 0.0,
            java.time.Instant.now(),
        )
        if (invoice.paid > invoice.netTotal) throw Errors.validation("paid_amount", "paid_amount must not exceed the net total")
        store.invoices[invoice.id] = invoice
        return invoice
    }

    private fun invoice(tid: String, id: String): Invoice =
        store.invoices[id]?.takeIf { it.tid == tid } ?: throw Errors.notFound("Invoice $id")

    private fun itemsJson(invoice: Invoice) = JsonArray(invoice.items.map {
        buildJsonObject {
            put("item_name", it.name)
            put("unit_price", it.unitPrice)
            put("quantity", it.quantity)
            put("total_price", it.totalPrice)
            put("vat", it.vat)
            put("net_total", Store.round(it.totalPrice + it.vat))
        }
    })

    private fun payments(invoice: Invoice) = if (invoice.paid > 0) listOf(invoice.paid) else emptyList()

    private fun invoiceCreated(invoice: Invoice): JsonObject {
        val terminal = store.terminalByTid(invoice.tid)
        return buildJsonObject {
            put("id", invoice.id)
            put("sub_total", invoice.subTotal)
            put("vat", invoice.vat)
            put("vat_percentage", invoice.vatPercentage)
            put("net_total", invoice.netTotal)
            put("discount", invoice.discount)
            put("discount_percentage", invoice.discountPercentage)
            put("total_paid", invoice.paid)
            put("invoice_number", invoice.number)
            put("merchant_name", terminal.merchantName)
            put("merchant_address", "Riyadh")
            put("mcc", "5999")
            put("merchant_phone_number", store.users[terminal.userUuid]?.mobile ?: "")
            put("tid", invoice.tid)
            put("items", itemsJson(invoice))
            put("payments", JsonArray(payments(invoice).map { buildJsonObject { put("amount", it); put("payment_type", invoice.type) } }))
            put("created_at", invoice.createdAt.toString())
            put("updated_at", invoice.createdAt.toString())
        }
    }

    private fun invoiceJson(invoice: Invoice) = buildJsonObject {
        put("id", invoice.id)
        put("merchant_id", invoice.merchantId)
        put("terminal_id", invoice.tid)
        put("sub_total", invoice.subTotal)
        put("vat", invoice.vatPercentage)
        put("vat_amount", invoice.vat)
        put("items_count", invoice.items.size)
        put("total", Store.round(invoice.subTotal - invoice.discount))
        put("net_total", invoice.netTotal)
        put("items", itemsJson(invoice))
        put("payments", JsonArray(payments(invoice).mapIndexed { i, amount ->
            buildJsonObject {
                put("id", "${invoice.id}-payment-${i + 1}")
                put("amount", amount)
                put("payment_type", invoice.type)
                put("created_at", invoice.createdAt.toString())
            }
        }))
    }

    private fun room(c: Call): ProxyRoom {
        val token = c.authorization?.removePrefix("Bearer ")?.trim()
        return store.rooms.values.firstOrNull { it.token == token } ?: throw Errors.unauthorized("No proxy room for this token.")
    }

    private fun pairing(c: Call): Reply {
        val room = room(c)
        if (room.pairingCodeUsed) throw Errors.conflict("PAIRING_CODE_USED", 2418, "The pairing code of room ${room.id} was already used.")
        room.pairingCodeUsed = true
        return ok(buildJsonObject {
            put("pairing_code", room.pairingCode)
            put("token", room.token)
            put("room_id", room.id)
        })
    }
}

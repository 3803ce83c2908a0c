// Stand-in of the payment backend for the tests and the examples. The real backend can't be had,
// so this small server (okhttp's MockWebServer with its own Dispatcher, loopback only, any free
// port) answers the SDK's Retrofit calls from an in-memory store: log-in tokens, users and
// terminals, card intents and their transactions, refunds, voids, reversals, tips, increments and
// captures, reconciliations, QR payments, receipts, products, invoices and proxy rooms.
//
//     val backend = BackendStub()
//     val baseUrl = backend.start()          // e.g. http://127.0.0.1:41234/
//     val user = backend.addUser("Sara", "sara@example.com", "+966500000001")
//     backend.addTerminal(user, "10000001", "Front desk")
//     ... point the SDK's base-URL setting at baseUrl ...
//     backend.shutdown()
package io.weldaria.stub.backend

import java.net.InetAddress
import java.time.Instant
import java.util.Base64
import java.util.UUID
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put
import okhttp3.mockwebserver.MockWebServer

class BackendStub {
    private val server = MockWebServer()
    internal val store = Store { baseUrl }
    internal val tokens = Tokens()
    private val dispatcher = BackendDispatcher(store, tokens)

    /** The base URL once started, ending with "/". */
    lateinit var baseUrl: String
        private set

    /** Starts the server on the loopback address at a free port and returns its base URL. */
    fun start(): String {
        server.dispatcher = dispatcher
        server.start(InetAddress.getByName("127.0.0.1"), 0)
        baseUrl = "http://127.0.0.1:${server.port}/"
        return baseUrl
    }

    /** Base URL of the reader service (link, jwt, test-translate) on this server. */
    val readerUrl: String get() = baseUrl + "reader/"

    /** Base URL of the trust service (nonce, provision, keys) on this server. */
    val trustUrl: String get() = baseUrl + "trust/"

    fun shutdown() = server.shutdown()

    /** Every request received so far, oldest first, as "METHOD path". */
    val requests: List<String> get() = dispatcher.seen()

    /** Adds a merchant user who can log in by e-mail or SMS OTP; returns the user's uuid. */
    fun addUser(name: String, email: String, mobile: String): String = synchronized(store) {
        val user = User(UUID.randomUUID().toString(), name, email, mobile)
        store.users[user.uuid] = user
        user.uuid
    }

    /** Adds a terminal owned by [userUuid] in [country] (SA, TR, USA, JO or UAE: its currency); returns the terminal's uuid. */
    @JvmOverloads
    fun addTerminal(userUuid: String, tid: String, name: String, merchantName: String = "Stand-in Merchant", country: String = "SA"): String = synchronized(store) {
        require(store.users.containsKey(userUuid)) { "unknown user $userUuid" }
        require(store.terminals.values.none { it.tid == tid }) { "terminal $tid exists" }
        val terminal = Terminal(
            UUID.randomUUID().toString(), tid, name, userUuid,
            "merchant-" + userUuid.take(8), merchantName, "SN$tid", Instant.now(), country
        )
        store.terminals[terminal.uuid] = terminal
        terminal.uuid
    }

    /** The last OTP sent to an e-mail address or mobile number (what the user would receive). */
    fun lastOtp(emailOrMobile: String): String? = synchronized(store) { store.otps[emailOrMobile.lowercase()] }

    /** A log-in JWT for terminal [tid], as a host's own server would hand it to the app. */
    fun loginJwt(tid: String): String = synchronized(store) {
        store.terminalByTid(tid)
        tokens.loginJwt(tid)
    }

    /** Transaction tokens for terminal [tid] as if it had logged in: (access token, refresh token). */
    fun terminalTokens(tid: String): Pair<String, String> = synchronized(store) {
        val terminal = store.terminalByTid(tid)
        terminal.connected = true
        tokens.issue(Tokens.TXN, terminal.tid).let { it.access to it.refresh }
    }

    /** Makes every access token issued so far expire now, so the next call gets 401 until refreshed. */
    fun expireAccessTokens() = tokens.expireAll()

    /** Access-token lifetime for tokens issued from now on. */
    var accessTokenSeconds: Long
        get() = tokens.accessSeconds
        set(value) {
            tokens.accessSeconds = value
        }

    /** How long a generated QR code stays payable. */
    var qrLifetimeSeconds: Long
        get() = store.qrLifetimeSeconds
        set(value) {
            store.qrLifetimeSeconds = value
        }

    /** The payer paid the QR of [intentId]: its status moves from pending to approved. */
    fun markQrPaid(intentId: String) = synchronized(store) { store.markQrPaid(intentId, true) }

    /** The payer's bank refused the QR payment of [intentId]: its status moves to declined. */
    fun markQrDeclined(intentId: String) = synchronized(store) { store.markQrPaid(intentId, false) }

    /** Status of an intent as the store holds it, or null if unknown. */
    fun intentStatus(intentId: String): String? = synchronized(store) { store.intents[intentId]?.status }

    companion object {
        /** The one reader key this stand-in can open (see [cardEnvelope]). */
        const val TEST_KEY_ID = "stand-in-test-key"

        /** The software version the stand-in writes on receipts. */
        const val VERSION = "stand-in-1"

        /**
         * A reader envelope for a card tapped for [amountMinor] (minor units), as JSON with the
         * SDK's wire names. The stand-in opens it under [TEST_KEY_ID]: the data envelope holds the
         * card as base64 JSON. [pinRequired] makes the backend ask for a PIN until the envelope
         * carries one ([pin]); [balance] declines amounts above it; an [expiry] in the past declines.
         */
        @JvmStatic
        @JvmOverloads
        fun cardEnvelope(
            amountMinor: Long,
            pan: String = "4111111111111111",
            expiry: String = "12/39",
            pinRequired: Boolean = false,
            pin: String? = null,
            cardPin: String? = null,
            balance: Long? = null,
        ): String {
            val card = buildJsonObject {
                put("pan", pan)
                put("expiry", expiry)
                put("amount", amountMinor)
                put("pin_required", pinRequired)
                put("pin", cardPin)
                put("balance", balance)
            }
            return buildJsonObject {
                put("card_envelope", sealed(card))
                put("pin_envelope", pin?.let { sealed(buildJsonObject { put("pin", it) }) } ?: kotlinx.serialization.json.JsonNull)
            }.toString()
        }

        private fun sealed(content: JsonObject) = buildJsonObject {
            put("type", "stand-in")
            put("key_id", TEST_KEY_ID)
            put("data_envelope", buildJsonObject {
                put("encrypted", Base64.getEncoder().encodeToString(content.toString().toByteArray()))
                put("iv", "")
                put("auth_tag", null as String?)
            })
            put("key_envelope", kotlinx.serialization.json.JsonNull)
        }
    }
}

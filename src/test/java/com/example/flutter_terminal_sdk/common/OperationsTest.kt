/*
 * Drives each bridge operation end to end. Each test sends a MethodCall through
 * TerminalSdkPlugin.onMethodCall and reads the map handed to MethodChannel.Result.success, while
 * the overridden channel captures the events the plugin pushes back to Dart. connect() must run
 * first: it starts BackendStub, logs the SDK in by JWT and marks the reader linked, and only then
 * wires the provider and plugin with that SDK and terminal. Answers and events arrive on other
 * threads, so until() polls for them while advancing Robolectric's main looper. Helpers such as
 * cardPurchase and qrPurchase build the paid intents that the refund, void, cancel and share tests
 * act on.
 */
package com.example.flutter_terminal_sdk.common

import android.app.Activity
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.weldaria.stub.backend.BackendStub
import io.weldaria.terminalsdk.SdkEnvironment
import io.weldaria.terminalsdk.Terminal
import io.weldaria.terminalsdk.TerminalLinkDeviceCallback
import io.weldaria.terminalsdk.TerminalSDK
import io.weldaria.terminalsdk.data.dto.Country
import io.weldaria.terminalsdk.listeners.JWTLoginListener
import io.weldaria.terminalsdk.listeners.failures.JWTLoginFailure
import io.weldaria.terminalsdk.utils.NetworkClientConfig
import io.weldaria.terminalsdk.utils.TransactionReceiptActivity
import io.weldaria.softpos.reader_ui.ReaderStateActivity
import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.data.dto.ReaderEnvelope
import io.weldaria.terminalsdk.data.local.TerminalSharedPreferences
import io.weldaria.terminalsdk.listeners.SendTransactionListener
import io.weldaria.terminalsdk.listeners.VerifyEmailListener
import io.weldaria.terminalsdk.listeners.failures.SendTransactionFailure
import io.weldaria.terminalsdk.sendTransactionAndHandlePin
import kotlinx.serialization.json.Json
import org.junit.Assert.assertNull
import java.time.Duration
import java.util.Collections
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.suspendCancellableCoroutine
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowNetworkCapabilities

/**
 * Each operation as the Flutter app calls it: a method call through the dispatcher, against the SDK
 * logged in (JWT) to a terminal of the backend stand-in; events come back through the channel.
 */
@RunWith(RobolectricTestRunner::class)
class OperationsTest {
    private val backend = BackendStub()
    /**
     * The plugin appends to this list from whatever thread it sends events on, and the test thread
     * reads it. event() iterates it inside synchronized(events), because a synchronized list
     * guards only single calls, not iteration.
     */
    private val events: MutableList<Pair<String, Map<*, *>>> = Collections.synchronizedList(mutableListOf())
    private val channel = object : MethodChannel("flutter_terminal_sdk") {
        override fun invokeMethod(method: String, arguments: Any?) {
            // Each event is recorded as (method, arguments) instead of going to Dart. The cast
            // means an event whose arguments are not a map fails here with ClassCastException.
            events += method to arguments as Map<*, *>
        }
    }
    private lateinit var activity: Activity
    private lateinit var plugin: TerminalSdkPlugin
    private lateinit var provider: TerminalSdkProvider
    private lateinit var terminal: Terminal
    private lateinit var uuid: String

    @Before
    fun connect() {
        // backend.start() returns the server's base URL, and the SDK's requests go there until
        // stop() resets it to null.
        NetworkClientConfig.apiBaseUrl = backend.start()
        // The terminal id 10000001 is the one loginJwt is asked for below, so the login lands on
        // this terminal.
        backend.addTerminal(backend.addUser("Sara", "sara@example.com", "+966500000001"), "10000001", "Front desk")
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Robolectric's active network is given the internet capability, so a ConnectivityManager
        // check on it finds that capability.
        val connectivity = activity.getSystemService(ConnectivityManager::class.java)
        val internet = ShadowNetworkCapabilities.newInstance()
        shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        shadowOf(connectivity).setNetworkCapabilities(connectivity.activeNetwork, internet)

        val sdk = TerminalSDK.Builder().activity(activity).environment(SdkEnvironment.SANDBOX)
            .country(Country.USA).googleCloudProjectNumber(1L).build()
        var loggedIn: Terminal? = null
        // Login completes asynchronously: the success callback only stores the terminal, and
        // until() below waits for it. A failure throws from the callback, so loggedIn stays null
        // and until() ends in its timeout error.
        sdk.jwtLogin(backend.loginJwt("10000001"), object : JWTLoginListener {
            override fun onJWTLoginSuccess(terminal: Terminal) { loggedIn = terminal }
            override fun onJWTLoginFailure(jwtLoginFailure: JWTLoginFailure) = throw AssertionError(jwtLoginFailure)
        })
        until { loggedIn }
        terminal = loggedIn!!
        uuid = terminal.terminalUUID
        // The reader link can't run on a JVM (device provisioning): marked linked as its callback does.
        runBlocking { suspendCancellableCoroutine<Unit> { TerminalLinkDeviceCallback(it, terminal).onSuccess("profile") } }

        // The SDK and terminal are assigned to the provider's fields directly rather than through
        // a method call. The plugin is built only after these fields are set.
        provider = TerminalSdkProvider(activity, channel)
        provider.terminalSdk = sdk
        provider.currentTerminal = terminal
        plugin = TerminalSdkPlugin(provider)
    }

    @After
    fun stop() {
        // Shutting the backend down and clearing the base URL keeps one test's server from
        // answering the next.
        backend.shutdown()
        NetworkClientConfig.apiBaseUrl = null
    }

    /**
     * Polls what() for up to 10 s of wall-clock time and returns its first non-null value. Each
     * round advances the main looper by 50 ms so posted and delayed tasks run, then sleeps 5 ms so
     * background threads can progress. On timeout, the thrown message lists every event seen so
     * far.
     */
    private fun <T> until(what: () -> T?): T {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            // The main looper's clock moves on too, so delayed work (QR polling) comes due.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            what()?.let { return it }
            Thread.sleep(5)
        }
        throw AssertionError("timed out; events: $events")
    }

    /** One method call from Dart; its answer. */
    private fun call(method: String, vararg args: Pair<String, Any?>): Map<*, *> {
        // Every answer comes through success as a map, error answers included (these carry a
        // code). until() waits because an operation may answer later, from another thread.
        var answer: Map<*, *>? = null
        plugin.onMethodCall(MethodCall(method, mapOf(*args)), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result as Map<*, *> }
            override fun notImplemented() = throw AssertionError(method)
        })
        return until { answer }
    }

    /**
     * Returns the data entry of an answer; the cast throws if the answer has no data map.
     */
    private fun data(answer: Map<*, *>) = answer["data"] as Map<*, *>

    /** The first event [name] of [type]. */
    private fun event(name: String, type: String): Map<*, *> =
        until { synchronized(events) { events.firstOrNull { it.first == name && it.second["type"] == type }?.second } }

    /**
     * Fresh random ids keep each intent, refund and session distinct within a run and across runs.
     */
    private fun newId() = UUID.randomUUID().toString()

    /**
     * A card purchase as the SDK sends it once the card was read (the card read itself needs the
     * reader, which a JVM lacks); its intent id.
     */
    private fun cardPurchase(amount: Long): String {
        val id = newId()
        var done: PurchaseResponse? = null
        // BackendStub.cardEnvelope(amount) gives JSON for that amount, decoded into the
        // ReaderEnvelope that the send call takes.
        val card = Json.decodeFromString(ReaderEnvelope.serializer(), BackendStub.cardEnvelope(amount))
        runBlocking {
            // runBlocking waits for the suspend call itself. Completion is still reported through
            // the listener, so until() waits for done as well. A send failure throws from the
            // listener instead of setting done.
            terminal.sendTransactionAndHandlePin(null, card, TerminalSharedPreferences(activity).getLocationOrDefault(), id,
                null, null, null, object : SendTransactionListener {
                    override fun onSendTransactionCompleted(transactionResponse: PurchaseResponse) { done = transactionResponse }
                    override fun onSendTransactionFailure(sendTransactionFailure: SendTransactionFailure) = throw AssertionError(sendTransactionFailure)
                }, null, false, null, false, 0)
        }
        until { done }
        return id
    }

    /** The QR screen the SDK started, opened as Android would; it asks the SDK to poll the payment. */
    private fun openQrScreen() {
        // nextStartedActivity removes and returns the next intent the activity started, or null,
        // so until() waits for the SDK to start its screen.
        val started = until { shadowOf(activity).nextStartedActivity }
        // setup() takes the screen through create, start and resume using the intent the SDK
        // itself started.
        Robolectric.buildActivity(ReaderStateActivity::class.java, started).setup()
    }

    @Test
    fun printMadaReceipt() {
        val id = newId()
        call("generateQrCode", "uuid" to uuid, "id" to id, "amount" to 2500)
        backend.markQrPaid(id)
        // The receipt data of the paid intent, as the app got it from the SDK.
        val receipt = data(call("qrStatus", "uuid" to uuid, "transactionUuid" to id))["receipt"] as Map<*, *>
        var answer: Map<*, *>? = null
        // onMethodCall is used directly instead of call(). The answer only arrives after the
        // receipt screen below has been opened, so waiting for it first would time out.
        plugin.onMethodCall(MethodCall("printMadaReceipt", mapOf("receiptData" to receipt["data"])), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result as Map<*, *> }
            override fun notImplemented() = throw AssertionError()
        })
        // The receipt is drawn by the screen the SDK starts for it, opened as Android would.
        val screen = until { shadowOf(activity).nextStartedActivity }
        Robolectric.buildActivity(TransactionReceiptActivity::class.java, screen).setup()
        // The image is Base64 text. Every PNG file begins with the byte 0x89 followed by the
        // letters PNG, which is what offset 1 with length 3 reads.
        val image = data(until { answer })["image"] as String
        val png = java.util.Base64.getDecoder().decode(image)
        assertEquals("PNG", String(png, 1, 3))
        // A receiptData that is not valid JSON, here a lone brace, is answered with the code
        // INVALID_RECEIPT.
        assertEquals("INVALID_RECEIPT", call("printMadaReceipt", "receiptData" to "{")["code"])
    }

    /** A QR purchase the payer pays; its intent id. */
    private fun qrPurchase(): String {
        val id = newId()
        // The amount goes as the string "2500" here, where generateQrCode is sent an Int.
        assertEquals("success", call("purchaseWithQR", "uuid" to uuid, "id" to id, "amount" to "2500")["status"])
        assertEquals(id, (event("purchaseWithQREvent", "qrUiPresented")["data"] as Map<*, *>)["intentId"])
        // Order matters here. The screen is opened before the backend marks the intent paid, and
        // qrPaymentApproved is awaited afterwards, so the approval has to be found by the polling
        // the screen asks for.
        openQrScreen()
        backend.markQrPaid(id)
        event("purchaseWithQREvent", "qrPaymentApproved")
        return id
    }

    @Test
    fun isTerminalReady() {
        // Looks the terminal up by terminalUUID; connect() has already marked its reader linked.
        assertEquals(true, data(call("isTerminalReady", "terminalUUID" to uuid))["isReady"])
    }

    @Test
    fun purchaseWithTokenization() {
        val id = newId()
        // The call itself answers success. The refusal arrives later as a purchaseEvent carrying
        // the intent id and a message that names the token.
        assertEquals("success", call("purchaseWithTokenization", "uuid" to uuid, "amount" to 1500,
            "intentUUID" to id, "tokenizationID" to "tok-unknown")["status"])
        // The backend knows no such card token and refuses.
        val failure = event("purchaseEvent", "sendTransactionFailure")
        assertEquals(id, failure["intentUUID"])
        assertEquals(true, (failure["message"] as String).contains("tok-unknown"))
    }

    @Test
    fun refundWithoutTap() {
        val sale = cardPurchase(1500)
        // Refunds 500 of the 1500 sale by its intent id, with no card tap. The answer isn't
        // checked, only the completion event, which carries the sale's intent id.
        call("refundWithoutTap", "terminalUUID" to uuid, "intentUUID" to sale, "refundUuid" to newId(), "amount" to 500)
        assertEquals(sale, event("refundEvent", "sendRefundTransactionCompleted")["intentUUID"])
    }

    @Test
    fun cancelTransaction() {
        // A pending QR intent is canceled by its transaction id alone; an approved purchase can't be.
        val pending = data(call("generateQrCode", "uuid" to uuid, "id" to newId(), "amount" to 900))["transactionId"]
        // transactionId is taken from generateQrCode's data and sent under the key
        // transactionUUID, with no terminal id.
        assertEquals(true, data(call("cancelTransaction", "transactionUUID" to pending))["canceled"])
        // cardPurchase(700) returns an approved card intent, and cancelling it is answered with
        // the code CANCEL_FAILED.
        assertEquals("CANCEL_FAILED", call("cancelTransaction", "transactionUUID" to cardPurchase(700))["code"])
    }

    @Test
    fun cancelReading() {
        // Answered even though no read is in progress.
        assertEquals("CancelReading", data(call("cancelReading"))["responseType"])
    }

    @Test
    fun productsInvoicesAndReceiptShare() {
        // The product parameters travel as one JSON string, paramsJson; the answer's data holds
        // the created product, and its id is used to delete it.
        val product = data(call("createProduct", "terminalUUID" to uuid,
            "paramsJson" to """{"name":"Tea","description":"Green","price":12.5,"isVatExcluded":false}"""))
        assertEquals("Tea", product["name"])
        assertEquals("success", call("deleteProduct", "terminalUUID" to uuid, "productId" to product["id"])["status"])
        val invoice = data(call("createInvoice", "terminalUUID" to uuid, "paramsJson" to
            """{"items":[{"itemName":"Tea","quantity":2,"unitPrice":12.5}],"vatPercentage":15.0,"type":"cash"}"""))
        // Traced: 2 × 12.5 = 25.0, and adding 15% VAT of 3.75 gives 28.75.
        assertEquals(28.75, invoice["netTotal"])
        // The created invoice's id is put into the share parameters' JSON.
        assertEquals("success", call("shareInvoice", "terminalUUID" to uuid,
            "paramsJson" to """{"email":"a@b.c","invoiceId":"${invoice["id"]}","method":"email"}""")["status"])
        assertEquals("success", call("shareReceipt", "terminalUUID" to uuid,
            "paramsJson" to """{"email":"a@b.c","transactionUuid":"${cardPurchase(300)}","method":"email"}""")["status"])
        // Parameters that don't decode into the SDK's type are refused.
        assertEquals("error", call("createProduct", "terminalUUID" to uuid, "paramsJson" to "not json")["status"])
    }

    @Test
    fun createProxyRoom() {
        // A newly created room reports pairingCodeIsUsed as false.
        assertEquals(false, data(call("createProxyRoom", "terminalUUID" to uuid))["pairingCodeIsUsed"])
    }

    @Test
    fun operationsWithoutAnAttachedActivityAnswerTerminalNotFound() {
        // With the provider's activity cleared, each listed operation answers TERMINAL_NOT_FOUND
        // even though the terminal is logged in. The method name is the assertion message, so a
        // failure names the operation.
        provider.activity = null
        for ((method, args) in listOf(
            "createProxyRoom" to arrayOf("terminalUUID" to uuid),
            "generateQrCode" to arrayOf("uuid" to uuid, "id" to newId(), "amount" to 900),
            "qrStatus" to arrayOf("uuid" to uuid, "transactionUuid" to newId()),
            "routingProfile" to arrayOf("terminalUUID" to uuid),
            "routingLookup" to arrayOf("uuid" to uuid, "amount" to 1000, "intentUUID" to newId()),
            "refundWithoutTap" to arrayOf("terminalUUID" to uuid, "intentUUID" to newId(), "refundUuid" to newId()),
            "purchaseWithTokenization" to arrayOf("uuid" to uuid, "amount" to 1500, "intentUUID" to newId(), "tokenizationID" to "tok-1"),
        )) {
            assertEquals(method, "TERMINAL_NOT_FOUND", call(method, *args)["code"])
        }
    }

    @Test
    fun generateQrCodeAndQrStatus() {
        val id = newId()
        // The answer's intentId echoes the id sent. qrStatus is then queried directly, with no
        // screen open, once BackendStub has marked the intent paid.
        assertEquals(id, data(call("generateQrCode", "uuid" to uuid, "id" to id, "amount" to 2500))["intentId"])
        backend.markQrPaid(id)
        assertEquals("approved", data(call("qrStatus", "uuid" to uuid, "transactionUuid" to id))["statusRaw"])
    }

    @Test
    fun purchaseWithQR() {
        // Approval is checked on the backend's own record of the intent, not on the app's events.
        assertEquals("approved", backend.intentStatus(qrPurchase()))
    }

    @Test
    fun qrRefund() {
        val id = qrPurchase()
        // Key spellings differ by method: qrRefund reads originalIntentID, while qrVoid below
        // reads originalIntentId. The amount goes as the text "1000" and comes back in the event
        // as "1000.00", and requestId is echoed in the answer.
        val answer = data(call("qrRefund", "intentId" to newId(), "originalIntentID" to id, "amount" to "1000", "requestId" to "r-1"))
        assertEquals("r-1", answer["requestId"])
        val refund = event("qrRefundEvent", "onQrRefundSuccess")
        assertEquals("1000.00", (refund["data"] as Map<*, *>)["amount"])
    }

    @Test
    fun qrVoid() {
        val id = qrPurchase()
        // The void answer only names its response type; the outcome arrives as the onQrVoidSuccess
        // event.
        assertEquals("QrVoid", data(call("qrVoid", "intentId" to newId(), "originalIntentId" to id, "requestId" to "v-1"))["responseType"])
        assertEquals("approved", (event("qrVoidEvent", "onQrVoidSuccess")["data"] as Map<*, *>)["statusRaw"])
    }

    @Test
    fun routingProfile() {
        // The count of two is what BackendStub's routing profile returns for this terminal.
        val terminals = data(call("routingProfile", "terminalUUID" to uuid))["terminals"] as List<*>
        assertEquals(2, terminals.size)
    }

    @Test
    fun routingExecute() {
        // The session a routing lookup leaves with the provider once the card was read.
        val id = newId()
        val card = Json.decodeFromString(ReaderEnvelope.serializer(), BackendStub.cardEnvelope(1200))
        // The session and the terminal are saved under the same id, as a lookup would leave them,
        // and sessionId in the call selects them.
        provider.saveRoutingSession(id, io.weldaria.terminalsdk.RoutingSession(card, id, false))
        provider.saveRoutingTerminal(id, terminal)
        val answer = call("routingExecute", "uuid" to uuid, "selectedAcquirerTerminalId" to "10000001-A1", "sessionId" to id)
        assertEquals("approved", (data(answer)["details"] as Map<*, *>)["status"])
        // Executing removes the session, so a second routingExecute with this id finds none.
        assertNull(provider.getRoutingSession(id))
    }

    @Test
    fun routingInstallments() {
        val id = newId()
        val card = Json.decodeFromString(ReaderEnvelope.serializer(), BackendStub.cardEnvelope(1200))
        // Only the session is saved here; the installment options are sent in the call as a list
        // of maps.
        provider.saveRoutingSession(id, io.weldaria.terminalsdk.RoutingSession(card, id, false))
        var answer: Map<*, *>? = null
        // onMethodCall is used directly because the answer waits for a plan to be picked, which
        // happens inside the polling loop below.
        plugin.onMethodCall(MethodCall("routingInstallments", mapOf("uuid" to uuid, "selectedAcquirerTerminalId" to "10000001-A1",
            "sessionId" to id, "installmentOptions" to listOf(mapOf("installmentCount" to 3, "installmentPercentage" to 0,
                "paymentPlan" to "3 months", "totalCalculatedAmount" to 12.0)))), object : MethodChannel.Result {
            override fun success(result: Any?) { answer = result as Map<*, *> }
            override fun notImplemented() = throw AssertionError()
        })
        // The cardholder picks the 3-month plan on the installment sheet.
        val details = data(until { UIStateManager.installmentSelection.tryEmit(UIStateManager.InstallmentSelectionEvent.Selected(3)); answer })["details"] as Map<*, *>
        assertEquals("installments", details["type"])
        assertEquals("approved", details["status"])
    }

    @Test
    fun routingExecuteAndInstallmentsNeedALookupSession() {
        // Without a saved session, routingExecute answers SESSION_NOT_FOUND. routingInstallments
        // sent without installmentOptions answers MISSING_INSTALLMENT_OPTIONS, so that argument is
        // checked before any session lookup.
        assertEquals("SESSION_NOT_FOUND", call("routingExecute", "uuid" to uuid, "selectedAcquirerTerminalId" to "a-1", "sessionId" to "none")["code"])
        assertEquals("MISSING_INSTALLMENT_OPTIONS", call("routingInstallments", "uuid" to uuid, "selectedAcquirerTerminalId" to "a-1", "sessionId" to "none")["code"])
    }

    @Test
    fun getUsers() {
        var verified = false
        // Before getUsers is called, the user is verified by email OTP through the SDK directly;
        // lastOtp reads the code BackendStub recorded for that address.
        val sdk = provider.terminalSdk
        sdk.sendEmailOTP("sara@example.com", object : io.weldaria.terminalsdk.listeners.SendOTPEmailListener {
            override fun onSendOTPEmailSuccess(otpResponse: io.weldaria.terminalsdk.data.dto.OtpResponse) {}
            override fun onSendOTPEmailFailure(otpEmailFailure: io.weldaria.terminalsdk.listeners.failures.OTPEmailFailure) = throw AssertionError(otpEmailFailure)
        })
        val otp = until { backend.lastOtp("sara@example.com") }
        sdk.verifyEmailOTP("sara@example.com", otp, object : VerifyEmailListener {
            override fun onVerifyEmailSuccess(user: io.weldaria.terminalsdk.User) { verified = true }
            override fun onVerifyEmailFailure(verifyEmailFailure: io.weldaria.terminalsdk.listeners.failures.VerifyEmailFailure) = throw AssertionError(verifyEmailFailure)
        })
        // takeIf turns false into null, so until() keeps polling until the verify callback fires.
        until { verified.takeIf { it } }
        val users = data(call("getUsers"))
        // The data map must hold exactly one entry; single() throws if it holds none or several.
        assertEquals("Sara", (users.values.single() as Map<*, *>)["name"])
    }

    @Test
    fun disconnectTerminal() {
        // The answer repeats the terminal's UUID, and afterwards the provider reports no connected
        // terminal.
        assertEquals(mapOf("disconnected" to true, "terminalUUID" to uuid), data(call("disconnectTerminal")))
        assertNull(provider.connectedTerminalUUID)
    }

    @Test
    fun receiptShareByNfc() {
        // Robolectric's device has no NFC: neither share starts, and each says why through the channel.
        assertEquals(false, data(call("shareReceiptViaNfc", "url" to "https://r.example/1", "sessionId" to "s-1"))["started"])
        assertEquals(false, data(call("startShareUrlService", "url" to "https://r.example/1", "sessionId" to "s-2"))["started"])
        assertEquals("StopReceiptViaNfcShare", data(call("stopReceiptViaNfcShare"))["responseType"])
        // The reason arrives as an nfcShareEvent onFailure whose data holds only the type
        // UnsupportedDevice.
        assertEquals(mapOf("type" to "UnsupportedDevice"), event("nfcShareEvent", "onFailure")["data"])
    }

    /**
     * Operations that read a card answer "started" and bring up the reader screen; on a JVM the
     * reader reports nothing after that (no card, no kernel), so no reader event follows.
     */
    @Test
    fun cardReadOperationsOpenTheReaderScreen() {
        for ((method, args) in listOf(
            "routingLookup" to arrayOf("uuid" to uuid, "amount" to 1000, "intentUUID" to newId()),
            "voidAuthorizationWithTap" to arrayOf("terminalUUID" to uuid, "uuid" to uuid, "amount" to 1000, "authorizationUuid" to newId()),
        )) {
            // Each call answers success, and the test then waits for the reader screen's intent.
            assertEquals("success", call(method, *args)["status"])
            assertEquals(ReaderStateActivity::class.java.name, until { shadowOf(activity).nextStartedActivity }.component!!.className)
            // cancelReading ends the read the operation opened before the next operation is tried.
            call("cancelReading")
        }
    }
}

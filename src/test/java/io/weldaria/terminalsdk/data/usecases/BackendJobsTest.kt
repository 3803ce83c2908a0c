/*
 * Runs the SDK's use cases over HTTP against BackendStub under Robolectric. setUp starts the
 * backend, points NetworkClientConfig.apiBaseUrl at it, registers one terminal, stores that
 * terminal's tokens in TerminalSharedPreferences and builds a terminal-scoped ServerSwitcher. Each
 * use case reports through a listener, and every callback appends its argument to got, so a test
 * asserts on the order and types of what arrived. tearDown shuts the backend down and clears the
 * shared base URL, so the next test starts from nothing.
 */
package io.weldaria.terminalsdk.data.usecases

import android.os.Looper
import io.weldaria.stub.backend.BackendStub
import io.weldaria.terminalsdk.data.dto.Auth
import io.weldaria.terminalsdk.data.dto.GeneratedQRCode
import io.weldaria.terminalsdk.data.dto.MobileLogin
import io.weldaria.terminalsdk.data.dto.OtpResponse
import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.data.dto.QrCodeVoidResponse
import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.data.dto.ReconciliationReceiptsResponse
import io.weldaria.terminalsdk.data.dto.TerminalSDKQRCode
import io.weldaria.terminalsdk.data.dto.TerminalSDKQRCodeVoid
import io.weldaria.terminalsdk.data.local.TerminalSharedPreferences
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.listeners.GenerateQrCodeListener
import io.weldaria.terminalsdk.listeners.PendingTotalListener
import io.weldaria.terminalsdk.listeners.QrVoidListener
import io.weldaria.terminalsdk.listeners.ReconcileListener
import io.weldaria.terminalsdk.listeners.SendOTPMobileListener
import io.weldaria.terminalsdk.listeners.TipTransactionListener
import io.weldaria.terminalsdk.listeners.failures.GenerateQrCodeFailure
import io.weldaria.terminalsdk.listeners.failures.OTPMobileFailure
import io.weldaria.terminalsdk.listeners.failures.PendingTotalFailure
import io.weldaria.terminalsdk.listeners.failures.QrVoidFailure
import io.weldaria.terminalsdk.listeners.failures.ReconcileFailure
import io.weldaria.terminalsdk.listeners.failures.TipTransactionFailure
import io.weldaria.terminalsdk.utils.InvalidNumberException
import io.weldaria.terminalsdk.utils.NetworkClientConfig
import io.weldaria.terminalsdk.utils.NotFoundException
import io.weldaria.terminalsdk.utils.ServerException
import io.weldaria.terminalsdk.utils.WeldariaException
import java.util.UUID
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.runTest
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The SDK's use cases against the payment backend's stand-in (stubs/…/stub/backend). */
@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {
    private val backend = BackendStub()
    /**
     * Terminal id used to register the terminal on the backend, to fetch its tokens and to scope
     * the stored credentials and the switcher.
     */
    private val tid = "10000001"
    private lateinit var prefs: TerminalSharedPreferences
    private lateinit var switcher: ServerSwitcher<TransactionServiceApi>

    /** Everything the listeners received, in order. */
    private val got = mutableListOf<Any>()

    @Before
    fun setUp() {
        // apiBaseUrl is shared static state, so it is set before any client is built here and
        // reset to null in tearDown.
        NetworkClientConfig.apiBaseUrl = backend.start()
        backend.addTerminal(backend.addUser("Sara", "sara@example.com", "+966500000001"), tid, "Front desk")
        prefs = TerminalSharedPreferences(RuntimeEnvironment.getApplication())
        // The access and refresh tokens issued by the backend for tid are stored before the
        // switcher is built from the same preferences.
        val (access, refresh) = backend.terminalTokens(tid)
        prefs.saveTerminalCredentials(Auth(access, refresh), tid)
        switcher = ServerSwitcher.forTerminal(NetworkClientConfig(), prefs, tid)
    }

    @After
    fun tearDown() {
        backend.shutdown()
        NetworkClientConfig.apiBaseUrl = null
    }

    /**
     * runBlocking waits for the suspend call to finish. Idling the main looper then runs anything
     * posted to it, so listener results are in got before the caller asserts.
     */
    private fun run(block: suspend () -> Unit) {
        runBlocking { block() }
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun newId() = UUID.randomUUID().toString()

    /**
     * Generates a QR for the given intent id and amount, with a fresh random second id. Success
     * adds the GeneratedQRCode to got, and failure adds the failure object.
     */
    private fun qr(intent: String, amount: String) = run {
        GenerateQrCodeUseCase(switcher)(TerminalSDKQRCode(intent, newId(), amount), object : GenerateQrCodeListener {
            override fun onGenerateQrCodeSuccess(qrCode: GeneratedQRCode) { got += qrCode }
            override fun onGenerateQrCodeFailure(generateQrCodeFailure: GenerateQrCodeFailure) { got += generateQrCodeFailure }
        })
    }

    /**
     * Polls the QR status until the use case returns an Outcome. runTest runs on virtual time, so
     * any delay between polls does not wait in real time. With payWhenPending, each StatusUpdated
     * event marks the QR paid on the backend while polling goes on.
     */
    private fun poll(intent: String, payWhenPending: Boolean): PollQrStatusUseCase.Outcome {
        lateinit var outcome: PollQrStatusUseCase.Outcome
        runTest {
            outcome = PollQrStatusUseCase(switcher)(intent) { event ->
                if (payWhenPending && event is PollQrStatusUseCase.Event.StatusUpdated) backend.markQrPaid(intent)
            }
        }
        return outcome
    }

    /**
     * Shared by both tests. On a refusal the test expects the failure first and the
     * WeldariaException second in got.
     */
    private val tipListener = object : TipTransactionListener {
        override fun onTipTransactionSuccess(tipResponse: PurchaseResponse) { got += tipResponse }
        override fun onTipTransactionFailure(tipTransactionFailure: TipTransactionFailure) { got += tipTransactionFailure }
        override fun onWeldariaException(weldaRiaException: WeldariaException) { got += weldaRiaException }
    }

    private val totalListener = object : PendingTotalListener {
        override fun onPendingTotalSuccess(total: String) { got += total }
        override fun onPendingTotalFailure(pendingTotalFailure: PendingTotalFailure) { got += pendingTotalFailure }
    }

    @Test
    fun qrPaymentTipAndReconciliationReachTheirListeners() {
        val paid = newId()
        qr(paid, "12.50")
        // got holds exactly one entry here, so single() also proves that no failure callback
        // fired.
        assertEquals(paid, (got.single() as GeneratedQRCode).intentId)
        assertEquals("12.50", (got.single() as GeneratedQRCode).amount)

        // Polling goes on while the QR is pending and stops at the first end state.
        val completed = poll(paid, payWhenPending = true)
        assertEquals(QrStatusResponse.Status.COMPLETED, (completed as PollQrStatusUseCase.Outcome.Completed).status.status)
        // A lifetime of zero makes the next QR expire at once, so its poll is expected to end in
        // Expired even with payWhenPending.
        backend.qrLifetimeSeconds = 0
        val late = newId()
        qr(late, "3.00")
        assertTrue(poll(late, payWhenPending = true) is PollQrStatusUseCase.Outcome.Expired)
        // The two polls together are expected to send exactly three status requests, which shows
        // that each poll stops at its end state.
        assertEquals(3, backend.requests.count { it == "POST terminals/v2/qr-status" })

        got.clear()
        // Tips 150 on the intent that was just paid, and the backend is expected to answer
        // approved.
        run { TipUseCase(switcher)(tipListener, paid, 150) }
        assertEquals("approved", (got.single() as PurchaseResponse).status)

        // An expired access token is refreshed once and the call repeated.
        backend.expireAccessTokens()
        got.clear()
        run { PendingTotalUseCase(switcher)(totalListener) }
        // 14.00 matches the 12.50 QR payment plus the tip of 150 taken as 1.50. The expired 3.00
        // QR adds nothing.
        assertTrue(got.single().toString().contains("total=14.00"))
        assertEquals(1, backend.requests.count { it == "POST terminals/v1/refresh" })
        assertEquals(2, backend.requests.count { it == "GET terminals/v1/pendingTransactions/total" })

        got.clear()
        run {
            ReconcileUseCase(switcher)(object : ReconcileListener {
                override fun onReconcileCompleted(reconciliationResponse: ReconciliationReceiptsResponse) { got += reconciliationResponse }
                override fun onReconcileFailure(reconcileFailure: ReconcileFailure) { got += reconcileFailure }
            })
        }
        // The reconciliation is expected to carry a receipt whose parsed totals balance, with one
        // scheme whose POS debit total is the 14.00 taken earlier.
        val totals = (got.single() as ReconciliationReceiptsResponse).receipt!!.getMadaReceipt()
        assertTrue(totals.isBalanced)
        assertEquals(listOf("14.00"), totals.schemes.map { it.pos.debit.total })
        got.clear()
        // Reconciling is expected to clear the pending total back to 0.00.
        run { PendingTotalUseCase(switcher)(totalListener) }
        assertTrue(got.single().toString().contains("total=0.00"))
    }

    @Test
    fun refusalsReachTheFailureCallbackAsTheirExceptionType() {
        val unpaid = newId()
        qr(unpaid, "5.00")
        got.clear()
        // Tipping a QR that was generated but never paid is refused, and the refusal arrives as
        // the failure callback followed by a ServerException.
        run { TipUseCase(switcher)(tipListener, unpaid, 100) }
        assertTrue(got[0] is TipTransactionFailure)
        assertTrue(got[1] is ServerException)

        got.clear()
        run {
            // Both ids are fresh random UUIDs the backend has never seen, so the void is expected
            // to end in NotFoundException.
            QrVoidUseCase(switcher)(TerminalSDKQRCodeVoid(newId(), newId()), object : QrVoidListener {
                override fun onQrVoidSuccess(response: QrStatusResponse) { got += response }
                override fun onQrVoidQrCodeGenerated(qrCode: GeneratedQRCode) { got += qrCode }
                override fun onQrVoidFailure(failure: QrVoidFailure) { got += failure }
                override fun onQrVoidCompleted(qrCodeVoidResponse: QrCodeVoidResponse) { got += qrCodeVoidResponse }
                override fun onWeldariaException(weldaRiaException: WeldariaException) { got += weldaRiaException }
            })
        }
        assertTrue(got[0] is QrVoidFailure)
        assertTrue(got[1] is NotFoundException)

        got.clear()
        // A user-scoped switcher built from the same preferences, with no terminal id.
        val pos = ServerSwitcher.forUser(NetworkClientConfig(), prefs)
        run {
            // A two-digit mobile number is expected to be refused with InvalidNumberException.
            SendOTPMobileUseCase(pos, RuntimeEnvironment.getApplication())(MobileLogin("12"), object : SendOTPMobileListener {
                override fun onSendOTPMobileSuccess(otpResponse: OtpResponse) { got += otpResponse }
                override fun onSendOTPMobileFailure(otpMobileFailure: OTPMobileFailure) { got += otpMobileFailure }
                override fun onWeldariaException(weldaRiaException: WeldariaException) { got += weldaRiaException }
            })
        }
        assertTrue(got[0] is OTPMobileFailure)
        assertTrue(got[1] is InvalidNumberException)
    }
}

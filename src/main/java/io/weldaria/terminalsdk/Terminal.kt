/*
 * Runs the payment and back-office jobs of one connected terminal and reports each job's outcome
 * to the host's listeners through actions posted with runOnMainThread. Card jobs pass a country
 * gate and an amount check, then claim the intent in the device-wide purchaseSlots registry. They
 * read the card through performCardRead, send the envelope to a use case and, when the backend
 * asks for a PIN, go through readPin and send again. Forwarding listeners built with releasing
 * free the slot as the final answer arrives. Process-wide state (slots, the in-flight intent and
 * its sub-stage, the reader-stage clock) lives in the companion, and the stall and reader-stage
 * watchdogs terminalize a job whose reader or request hangs. Routing splits a card lookup from a
 * later execute or installments call, joined by a RoutingSession and a one-minute execute window.
 */
package io.weldaria.terminalsdk

import android.app.Activity
import android.os.SystemClock
import io.weldaria.softpos.library.DisconnectCallBack
import io.weldaria.softpos.library.TransactionType
import io.weldaria.softpos.library.PaymentCardScheme
import io.weldaria.softpos.library.PinJobCallBack
import io.weldaria.softpos.library.PinJobState
import io.weldaria.softpos.library.ReadPinParamsBuilder
import io.weldaria.softpos.library.ReaderJobCallBack
import io.weldaria.softpos.library.ReaderJobState
import io.weldaria.softpos.library.TransactionUiMessage
import io.weldaria.softpos.reader_ui.InstallmentOption
import io.weldaria.softpos.reader_ui.ReadCardUIParamsBuilder
import io.weldaria.softpos.reader_ui.ReaderUIDisplayListener
import io.weldaria.terminalsdk.data.dto.AuthorizeResponse
import io.weldaria.terminalsdk.data.dto.PaymentScheme
import io.weldaria.terminalsdk.data.dto.RefundResponse
import io.weldaria.terminalsdk.data.dto.RoutingRequest
import io.weldaria.terminalsdk.data.dto.V2TerminalSDKVoid
import io.weldaria.terminalsdk.data.dto.Vas
import io.weldaria.terminalsdk.utils.WeldariaException
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.serialization.json.Json
import java.util.UUID
import io.weldaria.softpos.library.ReaderEnvelope as LibraryReaderEnvelope
import io.weldaria.softpos.reader_ui.QrPaymentUIDelegate
import io.weldaria.softpos.reader_ui.QrUiStateManager
import io.weldaria.softpos.reader_ui.ReaderCoreUI
import io.weldaria.softpos.reader_ui.UIStateManager
import io.weldaria.softpos.reader_ui.UiDockPosition
import io.weldaria.softpos.reader_ui.UiPresentationMode
import io.weldaria.softpos.reader_ui.utils.PinPosition
import io.weldaria.softpos.reader_ui.utils.SupportSecondDisplay
import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.terminalsdk.data.dto.CaptureAuthorization
import io.weldaria.terminalsdk.data.dto.Country
import io.weldaria.terminalsdk.data.dto.CreateInvoiceParams
import io.weldaria.terminalsdk.data.dto.CreateProductParams
import io.weldaria.terminalsdk.data.dto.GeneratedQRCode
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.NetworkParams
import io.weldaria.terminalsdk.data.dto.PerformanceItem
import io.weldaria.terminalsdk.data.dto.PurchaseResponse
import io.weldaria.terminalsdk.data.dto.QrCodeVoidResponse
import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.data.dto.ReaderEnvelope
import io.weldaria.terminalsdk.data.dto.ShareInvoiceParams
import io.weldaria.terminalsdk.data.dto.ShareReceiptParams
import io.weldaria.terminalsdk.data.local.TerminalSharedPreferences
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.safeApiCall
import io.weldaria.terminalsdk.data.usecases.*
import io.weldaria.terminalsdk.listeners.*
import io.weldaria.terminalsdk.listeners.failures.*
import io.weldaria.terminalsdk.nfc.ReceiptNfcShareListener
import io.weldaria.terminalsdk.nfc.ShareUrlServiceListener
import io.weldaria.terminalsdk.nfc.startReceiptNfcShare
import io.weldaria.terminalsdk.nfc.stopReceiptNfcShare
import io.weldaria.terminalsdk.utils.CashierValidation
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.ReaderStageWedgeRecovery
import io.weldaria.terminalsdk.utils.ReaderTelemetry
import io.weldaria.terminalsdk.utils.Validation
import io.weldaria.terminalsdk.utils.isValidPaymentAmount
import io.weldaria.terminalsdk.utils.runOnMainThread
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext
import kotlin.jvm.internal.Ref

/**
 * One connected terminal: holds its reader, its backend and every payment job run through it.
 * Built by TerminalConnection (connect) and TerminalSDK (JWT login, getTerminal). Each job
 * validates its input, goes through the country gate, claims its intent in the in-flight
 * registry where it has one, and reports through its listener on the main thread.
 */
class Terminal internal constructor(
    var activity: Activity,
    val tid: String,
    val terminalUUID: String,
    internal val serverSwitcher: ServerSwitcher<TransactionServiceApi>,
    internal val networkParams: NetworkParams,
    internal val terminalSharedPreferences: TerminalSharedPreferences,
    internal var activeReaderCore: ReaderCoreUI,
    internal val uiDockPosition: UiDockPosition?,
    internal val uiPresentationMode: UiPresentationMode?,
    internal val supportSecondDisplay: SupportSecondDisplay,
    internal val pinPosition: PinPosition,
    internal val secondDisplayDockPosition: UiDockPosition?,
    internal val pinDialogPosition: Int,
) {
    /** Terminal id given by the reader core when the device was linked. */
    internal var mTerminalId: String? = null

    /** Set once the reader core has linked this terminal. */
    internal var isReady: Boolean = false

    /**
     * SupervisorJob keeps one failed job from cancelling the other jobs launched in this scope,
     * and Dispatchers.Main.immediate starts each launched block on the main thread, running it
     * inline when launch is already called from the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    internal val stalledTransactionMessage: String =
        "Transaction stalled and was cancelled; please retry"

    /** Envelope of the last card read, sent with the next request of the job. */
    internal lateinit var readerEnvelope: ReaderEnvelope

    /**
     * Holds the running stall watchdog, if any. launchStallWatchdog only returns its Job and does
     * not store it here, so whoever starts the watchdog must keep and cancel it through this
     * field.
     */
    internal var stallWatchdogJob: Job? = null

    /** Read-card listener of the reader screen on display; null when no read is showing. */
    internal val readerDismissLock = Any()
    /**
     * Guarded by readerDismissLock. performCardRead sets it when its read becomes the one on
     * screen. cancelReading and notifyReaderTimeoutError read and clear it in one locked step, so
     * only one of them delivers the dismissal or the timeout for a given read.
     */
    internal var readerDismissSignal: ReadCardListener? = null
    /** The read that set [readerDismissSignal]; a host may pass one listener to several reads. */
    private var readerDismissRead: Any? = null

    /**
     * Keyed by the intent id as given, not normalized. openRoutingExecuteWindow adds an entry
     * after a successful routing lookup, and claimRoutingIntent removes it, so each window is
     * taken by at most one claim.
     */
    internal val routingExecuteWindows: ConcurrentMap<String, RoutingExecuteWindow> =
        ConcurrentHashMap()

    /** Transactions started with a [TransactionTag], by normalized intent key. */
    private val transactionTags = ConcurrentHashMap<String, TransactionTag>()

    /**
     * One polling job per QR session id. startQrCheck cancels and replaces any earlier job for the
     * same session, and the job removes its own entry when the poll has an outcome.
     */
    private val qrCheckJobs = ConcurrentHashMap<String, Job>()

    init {
        // Drives the stall watchdog and the release-invariant check from the reader UI states.
        scope.launch {
            // The collector is given this terminal, fresh mutable holders (Ref.ObjectRef and
            // Ref.LongRef) for what it keeps between states, and this coroutine's scope. The
            // collection lives as long as the terminal's scope does.
            UIStateManager.transactionState.collect(
                InFlightStallCollector(this@Terminal, Ref.ObjectRef(), Ref.LongRef(), this)
            )
        }
    }

    /** Reader state cached per terminal UUID once linked. */
    internal class TerminalState(
        val readerCore: ReaderCoreUI,
        val isLinked: Boolean,
        val isReady: Boolean,
        val terminalId: String,
    )

    /** A contact-EMV transaction waiting for its post-online step. */
    internal class PendingPostOnlineContinuation(val onComplete: () -> Unit)

    /** The open window of a routing execute started from a routing session. */
    internal class RoutingExecuteWindow {
        /**
         * claimRoutingIntent flips this with compareAndSet, so when two execute or installments
         * calls race on the same window only the first gets through. The same window object is
         * also handed to expireRoutingExecuteWindow.
         */
        val resolved = AtomicBoolean(false)
    }

    /** Binds a transaction coroutine to its intent, so an uncaught failure terminalizes it. */
    internal class TransactionTag(val uuid: String, private val onTerminalize: () -> Unit) :
        AbstractCoroutineContextElement(TransactionTag) {
        /**
         * The companion key lets coroutineContext[TransactionTag] find the tag on a coroutine
         * started by launchTransaction.
         */
        companion object Key : CoroutineContext.Key<TransactionTag>

        /**
         * Runs the stall handler given at launchTransaction or performCardRead. For the card jobs
         * this is the matching terminalizeStalled… call bound to that job's forwarding listener.
         */
        fun terminalize() = onTerminalize()
    }

    // ---------------------------------------------------------------------------------------
    // Readiness, disconnect, reader UI
    // ---------------------------------------------------------------------------------------

    fun isTerminalReady(): Boolean = isReady

    /**
     * Asks the reader core to unlink under mTerminalId, or under tid while the core has not given
     * one. Local state changes only after the core reports success.
     */
    fun disconnectTerminal(disconnectCallBack: DisconnectCallBack) {
        activeReaderCore.disconnectTerminal(mTerminalId ?: tid, object : DisconnectCallBack {
            override fun onSuccess() {
                // The backend disconnect, the local reset and the host's onSuccess run in order in
                // one coroutine, so the host hears of success only after both steps are done.
                scope.launch {
                    disconnectFromBackend(this@Terminal)
                    // With isReady false, claimCardSlot and the not-ready checks inside launched
                    // jobs refuse later jobs on this object until it is linked again.
                    isReady = false
                    // terminalStates lives in the companion, so removing this UUID's entry also
                    // affects any other Terminal object built for the same terminal.
                    terminalStates.remove(terminalUUID)
                    disconnectCallBack.onSuccess()
                }
            }

            // A failed unlink leaves isReady and the cached TerminalState untouched and only
            // passes the core's error on to the host.
            override fun onFailure(error: WeldaRiaError) {
                disconnectCallBack.onFailure(error)
            }
        })
    }

    /** Closes the reader screen and tells the reading listener it was dismissed. */
    fun cancelReading() {
        val state = terminalStates[terminalUUID]
        // When no TerminalState is cached for this UUID, the dismiss action gets one built from
        // this object's own fields instead.
        runOnMainThread(DismissReaderUiAction(state ?: TerminalState(activeReaderCore, isReady, isReady, mTerminalId ?: tid)))
        // Read and clear happen under one lock, so a reader error, a close or a timeout arriving
        // at the same moment cannot claim the same listener a second time.
        val listener = synchronized(readerDismissLock) {
            readerDismissSignal.also { readerDismissSignal = null }
        }
        // currentInFlightIntentId lives in the companion, so the intent freed here is whichever
        // one is marked in flight, even if another Terminal object started it.
        currentInFlightIntentId?.let { releasePurchase(it) }
        // When no read was showing, the listener is null: the screen is still dismissed and the
        // slot still freed, but nobody is told.
        listener?.let { notifyReaderDismissed(it) }
    }

    internal fun notifyReaderDismissed(readCardListener: ReadCardListener) {
        // Only posts the action; the actual listener call happens inside
        // TerminalNotifyReaderDismissed1 on the main thread.
        runOnMainThread(TerminalNotifyReaderDismissed1(readCardListener))
    }

    /** Delivers a reader timeout to the reading listener; false when no read was showing. */
    internal fun notifyReaderTimeoutError(message: String): Boolean {
        // The same take-and-clear as cancelReading. The elvis return leaves the in-flight intent
        // untouched when no read is showing, and the caller learns from false that no listener was
        // told of the timeout.
        val listener = synchronized(readerDismissLock) {
            readerDismissSignal.also { readerDismissSignal = null }
        } ?: return false
        // The slot is freed before the listener is told, so a host that starts a new read from the
        // timeout callback finds the intent free.
        currentInFlightIntentId?.let { releasePurchase(it) }
        runOnMainThread(TerminalNotifyReaderTimeoutError1(listener, message))
        return true
    }

    // ---------------------------------------------------------------------------------------
    // Use-case factories
    // ---------------------------------------------------------------------------------------

    internal fun provideAuthorizeUseCase() = AuthorizeUseCase(serverSwitcher)
    /**
     * Each provide… call builds a fresh use case around the shared serverSwitcher, and several of
     * them also build a fresh result listener. Nothing is cached between calls.
     */
    internal fun provideSendTransactionUseCase() =
        SendTransactionUseCase(serverSwitcher, SendTransactionResultListener())
    internal fun provideSendInstallmentsUseCase() =
        SendInstallmentsUseCase(serverSwitcher, SendInstallmentsResultListener())
    internal fun provideOpenRefundUseCase() = OpenRefundUseCase(serverSwitcher)
    internal fun provideRefundTransactionUseCase() = RefundTransactionUseCase(serverSwitcher)
    internal fun provideRoutingExecuteUseCase() =
        RoutingExecuteUseCase(serverSwitcher, RoutingExecuteResultListener())
    internal fun provideRoutingInstallmentsUseCase() =
        RoutingInstallmentsUseCase(serverSwitcher, RoutingInstallmentsResultListener())
    internal fun providePurchaseWithTipUseCase() =
        PurchaseWithTipUseCase(serverSwitcher, PurchaseWithTipResultListener())
    internal fun provideGenerateQrCodeUseCase() = GenerateQrCodeUseCase(serverSwitcher)
    internal fun provideIncrementAuthorizationUseCase() = IncrementAuthorizationUseCase(serverSwitcher)
    internal fun provideReconcileUseCase() = ReconcileUseCase(serverSwitcher)
    internal fun provideRefundWithoutTapUseCase() = RefundWithoutTapUseCase(serverSwitcher)
    internal fun provideReverseIntentUseCase() = ReverseIntentUseCase(serverSwitcher)
    internal fun provideQrRefundUseCase() = QrRefundUseCase(serverSwitcher)
    internal fun provideQrVoidUseCase() = QrVoidUseCase(serverSwitcher)
    internal fun provideVoidUseCase() = VoidUseCase(serverSwitcher)

    /** Reached by reflection from the host bridge (getDeclaredMethod), so not name-mangled. */
    private fun provideCancelTransactionUseCase() = CancelTransactionUseCase(serverSwitcher)

    // ---------------------------------------------------------------------------------------
    // Country gate, in-flight registry, transaction tags
    // ---------------------------------------------------------------------------------------

    /** False, after posting [report]'s action with the gate's message, when [operation] is refused. */
    private fun isOperationSupported(operation: TerminalOperation, report: (String) -> () -> Unit): Boolean {
        // The gate goes by the country in networkParams only. A refused operation fails here,
        // before any amount check, slot claim or request.
        val country = networkParams.country
        if (CountryOperationSupport.isSupported(country, operation)) return true
        // report builds the job-specific failure action from the gate's message. It is called only
        // on the refused path, so a supported call builds no action at all.
        runOnMainThread(report(CountryOperationSupport.unsupportedMessage(country, operation)))
        return false
    }

    /** Claims [uuid] for this terminal; false when the intent is already in flight. */
    internal fun tryAcquirePurchase(uuid: String): Boolean {
        // purchaseSlots is shared by the whole process, so a UUID held through any Terminal object
        // counts as taken. This terminal's UUID is recorded as the owner.
        if (!purchaseSlots.tryAcquire(uuid, terminalUUID)) return false
        // The sub-stage starts as "acquired" under the normalized key, and markInFlightSubStage
        // overwrites it as the job goes on.
        inFlightIntents[PurchaseSlotRegistry.normalizeKey(uuid)] = "acquired"
        return true
    }

    /** Makes [uuid] the intent in flight, once its job holds the slot and goes on. */
    private fun holdInFlight(uuid: String) {
        // currentInFlightIntentId is a single value for the whole process, so holding a new intent
        // replaces the previous marker whether or not that intent was released.
        currentInFlightIntentId = uuid
        setCorrelationTag("intent_id", uuid)
        refreshInFlightMarker()
    }

    /** [hook], then frees [uuid]'s slot: the job's listener is getting its final answer. */
    private fun <T> releasing(uuid: String, hook: (T) -> Unit = {}): (T) -> Unit = { hook(it); releasePurchase(uuid) }

    /**
     * Claims [uuid]'s slot for a card job: posts [duplicate] when the slot is taken, and frees it again and posts
     * [notReady] when the terminal isn't linked. Returns whether the job may go on.
     */
    private fun claimCardSlot(uuid: String, duplicate: () -> Unit, notReady: () -> Unit): Boolean {
        // The duplicate check comes first. A second call with a UUID already in flight gets
        // duplicate posted and leaves the first job's slot alone.
        if (!tryAcquirePurchase(uuid)) {
            runOnMainThread(duplicate)
            return false
        }
        // Readiness is checked only after the claim succeeded, so the claim is undone before
        // notReady is posted and the UUID can be used again once the terminal is linked.
        if (!isReady) {
            releasePurchase(uuid)
            runOnMainThread(notReady)
            return false
        }
        return true
    }

    internal fun releasePurchase(uuid: String) {
        // The local maps are keyed by normalizeKey, while purchaseSlots.release is given the raw
        // UUID and does its own keying.
        val key = PurchaseSlotRegistry.normalizeKey(uuid)
        purchaseSlots.release(uuid)
        inFlightIntents.remove(key)
        terminalAwaitingRelease.remove(key)
        transactionTags.remove(key)
        // The process-wide marker is cleared only when it names this intent, so releasing an older
        // UUID late cannot wipe the marker of a newer job.
        if (currentInFlightIntentId?.let { PurchaseSlotRegistry.normalizeKey(it) } == key) {
            currentInFlightIntentId = null
        }
        // Refreshes the telemetry tag even when nothing was cleared, so the tag always reflects
        // the state after the release.
        refreshInFlightMarker()
    }

    /** Launches a transaction coroutine tagged with [uuid]; an uncaught failure runs [terminalize]. */
    private fun launchTransaction(uuid: String, terminalize: () -> Unit, block: suspend CoroutineScope.() -> Unit): Job {
        // The tag is registered before the launch, so the stall watchdog can find it through the
        // in-flight intent even before the block starts. A later launch for the same UUID replaces
        // the entry.
        val tag = TransactionTag(uuid, terminalize)
        transactionTags[PurchaseSlotRegistry.normalizeKey(uuid)] = tag
        // The context carries the tag together with TransactionExceptionHandler, which is built
        // with the handler key and this terminal. An uncaught exception in block therefore reaches
        // the handler instead of the scope's parent.
        return scope.launch(tag + TransactionExceptionHandler(CoroutineExceptionHandler, this), block = block)
    }

    internal fun terminalizeAnyStalledTransaction() {
        // This is the fallback when the in-flight intent has no tag. purchaseSlots.inFlightFor
        // gives whatever this terminal's UUID holds in the shared registry, and the action
        // terminalizes that.
        runOnMainThread(TerminalizeStalledTransactionAction(purchaseSlots.inFlightFor(terminalUUID), this))
    }

    /**
     * Each terminalizeStalled… method wraps a job-specific listener action in
     * TerminalTerminalizeStalledTransaction2 together with the UUID, and posts it to the main
     * thread.
     */
    internal fun terminalizeStalledSend(uuid: String, sendTransactionListener: SendTransactionListener) =
        runOnMainThread(TerminalTerminalizeStalledTransaction2(TerminalTerminalizeStalledSend1(sendTransactionListener, this), this, uuid))

    internal fun terminalizeStalledRefund(uuid: String, refundTransactionListener: RefundTransactionListener) =
        runOnMainThread(TerminalTerminalizeStalledTransaction2(TerminalTerminalizeStalledRefund1(refundTransactionListener, this), this, uuid))

    internal fun terminalizeStalledRefundVoid(uuid: String, refundVoidListener: RefundVoidListener) =
        runOnMainThread(TerminalTerminalizeStalledTransaction2(TerminalTerminalizeStalledRefundVoid1(refundVoidListener, this), this, uuid))

    internal fun terminalizeStalledPurchaseVoid(uuid: String, sendPurchaseVoidListener: SendPurchaseVoidListener) =
        runOnMainThread(TerminalTerminalizeStalledTransaction2(TerminalTerminalizeStalledPurchaseVoid1(sendPurchaseVoidListener, this), this, uuid))

    internal fun terminalizeStalledOpenRefund(intentUUID: String, openRefundListener: OpenRefundListener) =
        runOnMainThread(TerminalTerminalizeStalledTransaction2(TerminalTerminalizeStalledOpenRefund1(openRefundListener, this), this, intentUUID))

    internal fun terminalizeStalledInstallments(intentUUID: String, installmentsListener: InstallmentsListener) =
        runOnMainThread(TerminalTerminalizeStalledTransaction2(TerminalizeStalledInstallmentsAction(installmentsListener, this), this, intentUUID))

    internal fun terminalizeStalledAuthorize(uuid: String, authorizeListener: AuthorizeListener) =
        runOnMainThread(TerminalTerminalizeStalledTransaction2(TerminalTerminalizeStalledAuthorize1(authorizeListener, this), this, uuid))

    internal fun terminalizeStalledCaptureWithTap(uuid: String, listener: CaptureAuthorizationWithTapListener) =
        runOnMainThread(TerminalTerminalizeStalledTransaction2(TerminalizeStalledCaptureAction(listener, this), this, uuid))

    internal fun terminalizeStalledVoidWithTap(uuid: String, voidListener: VoidListener) =
        runOnMainThread(TerminalTerminalizeStalledTransaction2(TerminalTerminalizeStalledVoidWithTap1(voidListener, this), this, uuid))

    internal fun terminalizeStalledRoutingLookup(uuid: String, routingLookupListener: RoutingLookupListener) =
        runOnMainThread(TerminalTerminalizeStalledTransaction2(TerminalTerminalizeStalledRoutingLookup1(routingLookupListener, this), this, uuid))

    // ---------------------------------------------------------------------------------------
    // Stall watchdog, reader-stage watchdog, telemetry
    // ---------------------------------------------------------------------------------------

    /** States in which the reader screen must stay up: a request or PIN entry is under way. */
    internal fun isBlockingReaderDismissTransactionState(state: UIStateManager.TransactionState): Boolean =
        state is UIStateManager.TransactionState.Processing ||
            state is UIStateManager.TransactionState.Pin ||
            state is UIStateManager.TransactionState.RoutingAwaitingExecute ||
            state is UIStateManager.TransactionState.RoutingAwaitingInstallmentSelection

    /** Terminalizes the in-flight transaction when [stateName] is held longer than the stall limit. */
    internal fun launchStallWatchdog(stateName: String): Job = scope.launch {
        // Only cancelling the returned Job during this delay stops it. After 120 000 ms it goes
        // on, whatever state the reader is in by then.
        delay(STALL_TIMEOUT_MS)
        // runCatching keeps a failing breadcrumb call from stopping the terminalize step below.
        runCatching {
            CrashReportingHelper.addBreadcrumb("stall", "stall: $stateName held over ${STALL_TIMEOUT_MS}ms; terminalizing", "WARNING")
        }
        // The tag of the in-flight intent carries the job's own stall handler. For example, a
        // purchase tagged in performCardRead reaches terminalizeStalledSend with its
        // slot-releasing listener.
        val tag = currentInFlightIntentId?.let { transactionTags[PurchaseSlotRegistry.normalizeKey(it)] }
        // With no in-flight intent, or no tag for it, the fallback terminalizes whatever this
        // terminal holds in the slot registry.
        if (tag != null) tag.terminalize() else terminalizeAnyStalledTransaction()
    }

    /**
     * Runs the check in its own coroutine on the terminal's scope, passing both forms of the
     * intent through unchanged.
     */
    internal fun launchTerminalReleaseInvariantCheck(intentKey: String, intentId: String): Job =
        scope.launch { terminalReleaseInvariantCheck(intentKey, intentId) }

    internal fun markInFlightSubStage(stage: String) {
        // With no in-flight intent nothing is recorded, but the telemetry marker is still
        // refreshed.
        currentInFlightIntentId?.let { inFlightIntents[PurchaseSlotRegistry.normalizeKey(it)] = stage }
        refreshInFlightMarker()
    }

    /** Tags telemetry with the in-flight intent, its sub-stage and the reader UI state. */
    internal fun refreshInFlightMarker() {
        // For intent abc in sub-stage card-read while the reader UI is in Processing, the tag
        // reads abc:card-read:Processing. With no intent in flight, the tag is given null.
        val id = currentInFlightIntentId
        setCorrelationTag(
            "in_flight",
            id?.let {
                "$it:${inFlightIntents[PurchaseSlotRegistry.normalizeKey(it)]}:" +
                    UIStateManager.transactionState.value::class.simpleName
            },
        )
    }

    internal fun setCorrelationTag(key: String, value: String?) = ReaderTelemetry.setTransactionTag(key, value)

    internal fun clearCorrelationTags(vararg keys: String) = ReaderTelemetry.clearTransactionTags(*keys)

    /** Records the reader stage and restarts the reader-stage watchdog for it. */
    private fun enterReaderStage(stage: String?) {
        // The stage and its entry time are written together under the shared lock, so a reader of
        // both never sees a new stage paired with the old time.
        synchronized(readerStageWatchdogLock) {
            readerStageWatchdogStage = stage
            // elapsedRealtime keeps counting through sleep and ignores wall-clock changes, so a
            // clock set by the user does not skew the wedge time.
            readerStageEnteredAt = SystemClock.elapsedRealtime()
        }
        // Each stage change cancels the previous watchdog, so the 60 000 ms limit counts from the
        // latest stage. A null stage, used on a result or an error, just stops it.
        readerStageWatchdogJob?.cancel()
        // Only stages that ReaderStageWedgeRecovery calls recoverable get a new watchdog. For any
        // other stage the field is left null.
        readerStageWatchdogJob = if (ReaderStageWedgeRecovery.isRecoverableStage(stage)) {
            scope.launch {
                delay(READER_STAGE_TIMEOUT_MS)
                // The recovery runs on the main thread for the stage captured here, even if a
                // later stage has been entered in the meantime without cancelling this job.
                runOnMainThread(ReaderStageWatchdogRecover(this@Terminal, stage!!))
            }
        } else null
    }

    /**
     * Per object, unlike the stage and the lock in the companion, so each Terminal object cancels
     * only the watchdog it started itself.
     */
    private var readerStageWatchdogJob: Job? = null

    internal fun recoverWedgedReaderStage(stage: String) {
        // For example, a stage entered at 10 000 ms of elapsedRealtime and recovered at 70 500 ms
        // reports 60 500 ms as wedged.
        val wedgedMs = SystemClock.elapsedRealtime() - readerStageEnteredAt
        ReaderStageWedgeRecovery.recover(stage, wedgedMs, ReaderWedgeRecoveryHooks(this))
    }

    /** Sends the delivery confirmation of a completed transaction; results are only logged. */
    internal fun confirmTransactionIfPossible(transactionId: String?, performance: List<PerformanceItem> = emptyList()) {
        // Without an id there is nothing to confirm, so a response without a last transaction
        // skips the confirmation silently.
        if (transactionId == null) return
        scope.launch {
            // The three true flags report the transaction as received, decrypted and parsed, and
            // the performance items go along. The answer goes only to
            // TransactionConfirmationLogger, never to a host listener.
            SendConfirmationUseCase(serverSwitcher)(
                TransactionConfirmationLogger(transactionId), transactionId, true, true, true, performance,
            )
        }
    }

    // ---------------------------------------------------------------------------------------
    // Jobs without a card read
    // ---------------------------------------------------------------------------------------

    /** Purchase with a stored card token (no tap). USA only. */
    fun purchaseWithTokenization(
        amount: String,
        tokenizationId: String,
        intentUUID: String,
        customerReferenceNumber: String?,
        surchargeAmount: Long?,
        taxPercentage: Long?,
        sendTransactionListener: SendTransactionListener,
    ) {
        // This job claims no slot in purchaseSlots; it is only tagged through launchTransaction,
        // so the stall watchdog can find it.
        if (!isOperationSupported(TerminalOperation.PURCHASE_WITH_TOKENIZATION) {
                TerminalPurchaseWithTokenizationMessageAction(sendTransactionListener, it)
            }) return
        // Only completion is wrapped, to add the delivery confirmation through
        // TerminalConfirmationAwareListener. Failures reach the host's listener as they are.
        val confirmationAwareListener = sendTransactionListener.forwardingListener(
            onSendTransactionCompleted = TerminalConfirmationAwareListener(this),
        )
        // The stall handler is bound to the wrapped listener, so a terminalized job is reported
        // through the same listener as a normal outcome.
        launchTransaction(intentUUID, { terminalizeStalledSend(intentUUID, confirmationAwareListener) }) {
            // Readiness is checked inside the tagged coroutine, so the not-ready answer is also
            // posted to the main thread and no request is sent.
            if (!isReady) {
                runOnMainThread(TerminalPurchaseWithTokenizationNotReadyAction(sendTransactionListener))
                return@launchTransaction
            }
            try {
                PurchaseWithTokenizationUseCase(serverSwitcher)(
                    terminalSharedPreferences.getLocationOrDefault(), intentUUID, tokenizationId, amount,
                    customerReferenceNumber, surchargeAmount, taxPercentage, confirmationAwareListener,
                )
            } catch (e: Exception) {
                // Only exceptions thrown by the use case call land here; they are reported to the
                // host's listener, not the wrapped one.
                runOnMainThread(TerminalPurchaseWithTokenizationErrorAction(sendTransactionListener, e))
            }
        }
    }

    /** Refund of an earlier intent without reading the card. USA only. */
    fun refundWithoutTap(
        intentUUID: String,
        refundUUID: String,
        customerReferenceNumber: String?,
        amount: Long?,
        refundTransactionListener: RefundTransactionListener,
    ) {
        // The refund-without-tap failure is built by ensureOperationSupportedFailure, the same
        // helper the card refund uses.
        if (!isOperationSupported(TerminalOperation.REFUND_WITHOUT_TAP) {
                ensureOperationSupportedFailure(refundTransactionListener, it)
            }) return
        // A null amount skips the range check and reaches the request as null. Only an amount that
        // is given has to be valid.
        if (amount != null && !isValidPaymentAmount(amount)) {
            runOnMainThread(invalidRefundWithoutTapAmountFailure(refundTransactionListener))
            return
        }
        val confirmationAwareListener = refundTransactionListener.forwardingListener(
            onCompleted = ConfirmationAwareRefundListener(this),
        )
        // The tag and stall handler use refundUUID, the refund's own intent, not the refunded
        // intentUUID.
        launchTransaction(refundUUID, RefundWithoutTapStalledAction(this, refundUUID, confirmationAwareListener)) {
            if (!isReady) {
                runOnMainThread(RefundWithoutTapNotReadyAction(refundTransactionListener))
                return@launchTransaction
            }
            try {
                refundWithoutTapCall(
                    terminalSharedPreferences.getLocationOrDefault(), intentUUID, refundUUID,
                    customerReferenceNumber, amount, confirmationAwareListener,
                )
            } catch (e: Exception) {
                runOnMainThread(RefundWithoutTapFailedAction(refundTransactionListener, e))
            }
        }
    }

    /**
     * No slot claim and no readiness check happen here; after the gate, the call runs in scope and
     * answers through the listener.
     */
    fun reverseTransaction(intentId: String, reverseTransactionListener: ReverseTransactionListener) {
        // UnsupportedOperationAction takes the listener untyped, so the lambda casts it back in
        // order to deliver the typed failure with the gate's message.
        if (!isOperationSupported(TerminalOperation.REVERSE_TRANSACTION) { msg ->
                UnsupportedOperationAction(reverseTransactionListener, msg) { l, m ->
                    (l as ReverseTransactionListener).onReverseTransactionFailure(ReverseTransactionFailure.GeneralFailure(m))
                }
            }) return
        scope.launch { reverseTransactionCall(reverseTransactionListener, intentId) }
    }

    fun reconcile(reconcileListener: ReconcileListener) {
        if (!isOperationSupported(TerminalOperation.RECONCILE) { msg ->
                UnsupportedOperationAction(reconcileListener, msg) { l, m ->
                    (l as ReconcileListener).onReconcileFailure(ReconcileFailure.GeneralFailure(m))
                }
            }) return
        // Reconcile needs no intent, so nothing is claimed or tagged; the request runs once the
        // gate allows it.
        scope.launch { reconcileRequest(reconcileListener) }
    }

    fun tipTransaction(intentId: String, amount: Long, tipTransactionListener: TipTransactionListener) {
        if (!isOperationSupported(TerminalOperation.TIP_TRANSACTION) { msg ->
                UnsupportedOperationAction(tipTransactionListener, msg) { l, m ->
                    (l as TipTransactionListener).onTipTransactionFailure(TipTransactionFailure.GeneralFailure(m))
                }
            }) return
        // The amount is checked with the shared isValidPaymentAmount before any request, and a
        // refused tip never reaches the backend.
        if (!isValidPaymentAmount(amount)) {
            runOnMainThread(TipInvalidAmountAction(tipTransactionListener))
            return
        }
        // Only success is wrapped, adding TipConfirmationListener; failures go to the host's
        // listener as they are.
        val listener = tipTransactionListener.forwardingListener(onSuccess = TipConfirmationListener(this))
        scope.launch { TipUseCase(serverSwitcher)(listener, intentId, amount) }
    }

    fun incrementAuthorization(
        amount: Long,
        authorizationUuid: String,
        uuid: String,
        incrementAuthorizationListener: IncrementAuthorizationListener,
    ) {
        if (!isOperationSupported(TerminalOperation.INCREMENT_AUTHORIZATION) { msg ->
                UnsupportedOperationAction(incrementAuthorizationListener, msg) { l, m ->
                    (l as IncrementAuthorizationListener).onIncrementAuthorizationFailure(IncrementAuthorizationFailure.Failure(m))
                }
            }) return
        // Same rule as the other amount-based jobs: the check happens after the gate, and nothing
        // is sent when it fails.
        if (!isValidPaymentAmount(amount)) {
            runOnMainThread(IncrementAuthorizationInvalidAmount(incrementAuthorizationListener))
            return
        }
        scope.launch { incrementAuthorizationCall(incrementAuthorizationListener, amount, authorizationUuid, uuid) }
    }

    fun captureAuthorization(
        amount: Long,
        uuid: String,
        authorizationUuid: String,
        captureAuthorizationListener: CaptureAuthorizationListener,
    ) {
        // The capture without a tap has no card read, so it claims no slot; the gate and the
        // amount check are its only local checks.
        if (!isOperationSupported(TerminalOperation.CAPTURE_AUTHORIZATION) { msg ->
                UnsupportedOperationAction(captureAuthorizationListener, msg) { l, m ->
                    (l as CaptureAuthorizationListener).onCaptureAuthorizationFailure(CaptureAuthorizationFailure.Failure(m))
                }
            }) return
        if (!isValidPaymentAmount(amount)) {
            runOnMainThread(CaptureInvalidAmountAction(captureAuthorizationListener))
            return
        }
        scope.launch { sendCaptureAuthorization(this@Terminal, amount, uuid, authorizationUuid, captureAuthorizationListener) }
    }

    internal suspend fun sendCaptureAuthorizationRequest(
        amount: Long,
        uuid: String,
        authorizationUuid: String,
        listener: CaptureAuthorizationListener,
    ) {
        // The confirmation is sent for the completion's last transaction. A completion without a
        // transaction sends none, because confirmTransactionIfPossible returns on a null id.
        val confirmationAwareListener = listener.forwardingListener(onCompleted = { confirmTransactionIfPossible(it.getLastTransaction()?.id) })
        // No envelope is sent: the capture without a tap carries only the amount, both intent ids
        // and the stored location.
        CaptureAuthorizationUseCase(serverSwitcher)(
            CaptureAuthorization(
                amount = amount,
                originalIntentID = authorizationUuid,
                intentID = uuid,
                location = terminalSharedPreferences.getLocationOrDefault(),
            ),
            confirmationAwareListener,
        )
    }

    fun voidAuthorization(uuid: String, amount: Long?, voidListener: VoidListener) {
        if (!isOperationSupported(TerminalOperation.VOID_AUTHORIZATION) { msg ->
                UnsupportedOperationAction(voidListener, msg) { l, m -> (l as VoidListener).onVoidFailure(VoidFailure.Failure(m)) }
            }) return
        // As in refundWithoutTap, only an amount that is given is range-checked; null goes
        // through.
        if (amount != null && !isValidPaymentAmount(amount)) {
            runOnMainThread(VoidAuthorizationInvalidAmountAction(voidListener))
            return
        }
        // The location is read from the stored preferences inside the coroutine, right before the
        // request.
        scope.launch { voidAuthorization(voidListener, uuid, terminalSharedPreferences.getLocationOrDefault(), amount) }
    }

    fun getRoutingProfile(getRoutingProfileListener: GetRoutingProfileListener) {
        scope.launch {
            // safeApiCall gives an ApiResponse, so a failing request arrives as ApiResponse.Error
            // and is matched below instead of being thrown.
            val result = safeApiCall { serverSwitcher.getApiService().getRoutingProfile() }
            // The listener calls run on the main dispatcher, because this job calls the API
            // directly with no use case doing the dispatch.
            withContext(Dispatchers.Main.immediate) {
                when (result) {
                    is ApiResponse.Success -> getRoutingProfileListener.onGetRoutingProfileSuccess(result.items)
                    is ApiResponse.Error -> {
                        // An error gives two calls in a fixed order: the typed failure with the
                        // display message, then the exception itself.
                        getRoutingProfileListener.onGetRoutingProfileFailure(
                            GetRoutingProfileFailure.GeneralFailure(result.requestException.displayMessage)
                        )
                        getRoutingProfileListener.onWeldariaException(result.requestException)
                    }
                }
            }
        }
    }

    /**
     * The query jobs from here to createProxyRoom pass no country gate and no readiness check;
     * each builds a fresh use case that answers the listener itself.
     */
    fun getTransaction(transactionUuid: String, getIntentListener: GetIntentListener) {
        scope.launch { GetIntentUseCase(serverSwitcher).invoke(transactionUuid, getIntentListener) }
    }

    fun getTransactionList(
        page: Int?,
        pageSize: Int?,
        status: String?,
        isReconciled: Boolean?,
        startDate: String?,
        endDate: String?,
        customerReferenceNumber: String?,
        getIntentsListListener: GetIntentsListListener,
    ) {
        scope.launch {
            GetIntentsListUseCase(serverSwitcher)(
                page, pageSize, status, isReconciled, startDate, endDate, customerReferenceNumber, getIntentsListListener,
            )
        }
    }

    fun getReconciliation(uuid: String, getReconciliationListener: GetReconciliationListener) {
        scope.launch { GetReconciliationUseCase(serverSwitcher)(uuid, getReconciliationListener) }
    }

    fun getReconciliationList(
        page: Int,
        pageSize: Int,
        startDate: Long?,
        endDate: Long?,
        getReconciliationListListener: GetReconciliationListListener,
    ) {
        scope.launch { GetReconciliationListUseCase(serverSwitcher)(page, pageSize, startDate, endDate, getReconciliationListListener) }
    }

    fun batchCapture(batchCaptureListener: BatchCaptureListener) {
        scope.launch { BatchCaptureUseCase(serverSwitcher)(batchCaptureListener) }
    }

    fun getPendingTotal(pendingTotalListener: PendingTotalListener) {
        scope.launch { PendingTotalUseCase(serverSwitcher)(pendingTotalListener) }
    }

    fun lookup(rrn: String, lookupTransactionListener: LookupTransactionListener) {
        scope.launch { LookupUseCase(serverSwitcher)(lookupTransactionListener, rrn) }
    }

    fun sendConfirmation(
        transactionUUID: String,
        isReceived: Boolean,
        isDecrypted: Boolean,
        isParsed: Boolean,
        sendConfirmationListener: SendConfirmationListener,
    ) {
        scope.launch {
            // The three flags go to the backend as the host passes them, unlike
            // confirmTransactionIfPossible, which always sends true for all three.
            SendConfirmationUseCase(serverSwitcher)(sendConfirmationListener, transactionUUID, isReceived, isDecrypted, isParsed)
        }
    }

    fun createProxyRoom(createProxyRoomListener: CreateProxyRoomListener) {
        scope.launch { CreateProxyRoomUseCase(serverSwitcher)(createProxyRoomListener) }
    }

    // Cashier: products, invoices, receipts. Found by the host bridge by name among the public
    // methods, with the listener last.

    fun createProduct(params: CreateProductParams, createProductListener: CreateProductListener) {
        // Validation.Error returns early with the validator's message. On Success, the validated
        // value, not the raw params, goes to the request.
        val valid = when (val v = CashierValidation.validateCreateProductParams(params)) {
            is Validation.Error -> return notifyCreateProductFailure(createProductListener, v.message)
            is Validation.Success -> v.value
        }
        scope.launch { CreateProductUseCase(serverSwitcher)(valid, createProductListener) }
    }

    fun getAllProducts(page: Int, limit: Int, getAllProductsListener: GetAllProductsListener) {
        (CashierValidation.validatePageLimit(page, limit) as? Validation.Error)?.let { return notifyGetAllProductsFailure(getAllProductsListener, it.message) }
        // Reached only when validatePageLimit gave no Error for this page and limit.
        scope.launch { GetAllProductsUseCase(serverSwitcher)(page, limit, getAllProductsListener) }
    }

    fun deleteProduct(productId: String, deleteProductListener: DeleteProductListener) {
        // The field name is handed to the validator for its message, and the id passed on is the
        // one the validator returned.
        val id = when (val v = CashierValidation.validateRequiredId(productId, "productId")) {
            is Validation.Error -> return notifyDeleteProductFailure(deleteProductListener, v.message)
            is Validation.Success -> v.value
        }
        scope.launch { DeleteProductUseCase(serverSwitcher)(id, deleteProductListener) }
    }

    fun createInvoice(params: CreateInvoiceParams, createInvoiceListener: CreateInvoiceListener) {
        val valid = when (val v = CashierValidation.validateCreateInvoiceParams(params)) {
            is Validation.Error -> return notifyCreateInvoiceFailure(createInvoiceListener, v.message)
            is Validation.Success -> v.value
        }
        scope.launch { CreateInvoiceUseCase(serverSwitcher).invoke(valid, createInvoiceListener) }
    }

    fun getInvoice(invoiceId: String, getInvoiceListener: GetInvoiceListener) {
        val id = when (val v = CashierValidation.validateRequiredId(invoiceId, "invoiceId")) {
            is Validation.Error -> return notifyGetInvoiceFailure(getInvoiceListener, v.message)
            is Validation.Success -> v.value
        }
        scope.launch { GetInvoiceUseCase(serverSwitcher)(id, getInvoiceListener) }
    }

    fun getInvoiceList(page: Int, limit: Int, getInvoiceListListener: GetInvoiceListListener) {
        (CashierValidation.validatePageLimit(page, limit) as? Validation.Error)?.let { return notifyGetInvoiceListFailure(getInvoiceListListener, it.message) }
        scope.launch { GetInvoiceListUseCase(serverSwitcher)(page, limit, getInvoiceListListener) }
    }

    fun shareInvoice(params: ShareInvoiceParams, shareInvoiceListener: ShareInvoiceListener) {
        val valid = when (val v = CashierValidation.validateShareInvoiceParams(params)) {
            is Validation.Error -> return notifyShareInvoiceFailure(shareInvoiceListener, v.message)
            is Validation.Success -> v.value
        }
        scope.launch { ShareInvoiceUseCase(serverSwitcher)(valid, shareInvoiceListener) }
    }

    fun shareReceipt(params: ShareReceiptParams, shareReceiptListener: ShareReceiptListener) {
        val valid = when (val v = CashierValidation.validateShareReceiptParams(params)) {
            is Validation.Error -> return notifyShareReceiptFailure(shareReceiptListener, v.message)
            is Validation.Success -> v.value
        }
        scope.launch { ShareReceiptUseCase(serverSwitcher)(valid, shareReceiptListener) }
    }

    /**
     * Every cashier failure is posted through runOnMainThread, so a validation error reaches the
     * listener on the main thread even when the job was called from another thread.
     */
    internal fun notifyCreateProductFailure(listener: CreateProductListener, message: String) =
        runOnMainThread(TerminalNotifyCreateProductFailure1(listener, message))
    internal fun notifyGetAllProductsFailure(listener: GetAllProductsListener, message: String) =
        runOnMainThread(TerminalNotifyGetAllProductsFailure1(listener, message))
    internal fun notifyDeleteProductFailure(listener: DeleteProductListener, message: String) =
        runOnMainThread(TerminalNotifyDeleteProductFailure1(listener, message))
    internal fun notifyCreateInvoiceFailure(listener: CreateInvoiceListener, message: String) =
        runOnMainThread(TerminalNotifyCreateInvoiceFailure1(listener, message))
    internal fun notifyGetInvoiceFailure(listener: GetInvoiceListener, message: String) =
        runOnMainThread(TerminalNotifyGetInvoiceFailure1(listener, message))
    internal fun notifyGetInvoiceListFailure(listener: GetInvoiceListListener, message: String) =
        runOnMainThread(TerminalNotifyGetInvoiceListFailure1(listener, message))
    internal fun notifyShareInvoiceFailure(listener: ShareInvoiceListener, message: String) =
        runOnMainThread(TerminalNotifyShareInvoiceFailure1(listener, message))
    internal fun notifyShareReceiptFailure(listener: ShareReceiptListener, message: String) =
        runOnMainThread(TerminalNotifyShareReceiptFailure1(listener, message))

    // ---------------------------------------------------------------------------------------
    // QR payments
    // ---------------------------------------------------------------------------------------

    fun generateQrCode(
        id: String,
        amount: String,
        location: Location?,
        customerReferenceNumber: String?,
        generateQrCodeListener: GenerateQrCodeListener,
    ) {
        // The QR job has no card read and no slot; after the gate, GenerateQrCodeTask is built and
        // run as a suspend call in scope.
        if (!isOperationSupported(TerminalOperation.GENERATE_QR_CODE) { msg ->
                UnsupportedOperationAction(generateQrCodeListener, msg) { l, m ->
                    (l as GenerateQrCodeListener).onGenerateQrCodeFailure(GenerateQrCodeFailure.GeneralFailure(m))
                }
            }) return
        scope.launch { GenerateQrCodeTask(id, amount, location, this@Terminal, customerReferenceNumber, generateQrCodeListener)() }
    }

    /** Generates the QR code, shows it on the QR screen and polls its status until it ends. */
    fun generateQrCodeWithUi(
        id: String,
        amount: String,
        location: Location?,
        customerReferenceNumber: String?,
        enableUiDismiss: Boolean,
        qrPaymentUiListener: QrPaymentUiListener,
    ) {
        // The UI variant reports a refused gate as a QR payment failure instead of a generate-QR
        // failure.
        if (!isOperationSupported(TerminalOperation.GENERATE_QR_CODE) { msg -> QrFailureUiAction(qrPaymentUiListener, msg) }) return
        // The inner listener turns the plain QR result into the UI flow: success shows the QR
        // screen and announces it, failure becomes a message string, and exceptions pass through.
        val listener = object : GenerateQrCodeListener {
            override fun onGenerateQrCodeSuccess(qrCode: GeneratedQRCode) {
                // Both actions are posted from the same thread in this order, so the QR screen is
                // shown before the host hears that the QR was presented.
                runOnMainThread(QrPaymentShowAction(this@Terminal, qrCode, id, currencyNumericCode(), enableUiDismiss, qrPaymentUiListener))
                runOnMainThread(QrPresentedUiAction(qrPaymentUiListener, qrCode))
            }

            override fun onGenerateQrCodeFailure(generateQrCodeFailure: GenerateQrCodeFailure) {
                // The text comes from the GeneralFailure's message, or fixed text when that
                // message is null.
                qrPaymentUiListener.onQrPaymentFailure(
                    (generateQrCodeFailure as GenerateQrCodeFailure.GeneralFailure).message ?: "QR code generation failed"
                )
            }

            override fun onWeldariaException(weldaRiaException: WeldariaException) {
                qrPaymentUiListener.onWeldariaException(weldaRiaException)
            }
        }
        scope.launch { GenerateQrCodeTask(id, amount, location, this@Terminal, customerReferenceNumber, listener)() }
    }

    fun qrStatus(transactionId: String, qrStatusListener: QrStatusListener) {
        if (!isOperationSupported(TerminalOperation.QR_STATUS) { msg ->
                UnsupportedOperationAction(qrStatusListener, msg) { l, m -> (l as QrStatusListener).onQrStatusFailure(QrStatusFailure.GeneralFailure(m)) }
            }) return
        // The status call answers the host's listener directly; it neither starts the QR screen's
        // poll nor uses qrCheckJobs.
        scope.launch { QrStatusUseCase(serverSwitcher)(transactionId, qrStatusListener) }
    }

    /**
     * Both overloads share startQrRefund. This one passes the partial amount as text, while the
     * other passes null.
     */
    fun qrRefund(intentUUID: String, refundUUID: String, amount: String, qrRefundListener: QrRefundListener) =
        startQrRefund(intentUUID, refundUUID, amount, qrRefundListener)

    /** Full refund of the QR payment. */
    fun qrRefund(intentUUID: String, refundUUID: String, qrRefundListener: QrRefundListener) =
        startQrRefund(intentUUID, refundUUID, null, qrRefundListener)

    private fun startQrRefund(intentUUID: String, refundUUID: String, amount: String?, qrRefundListener: QrRefundListener) {
        if (!isOperationSupported(TerminalOperation.QR_REFUND) { msg ->
                UnsupportedOperationAction(qrRefundListener, msg) { l, m -> (l as QrRefundListener).onQrRefundFailure(QrRefundFailure.GeneralFailure(m)) }
            }) return
        // The gate is the only local check; the amount text is passed on unparsed.
        scope.launch { runQrRefund(intentUUID, refundUUID, amount, qrRefundListener) }
    }

    /**
     * The default location is read from the stored preferences at each call that omits it.
     */
    fun qrVoid(
        intentId: String,
        originalIntentId: String,
        location: Location = terminalSharedPreferences.getLocationOrDefault(),
        listener: QrVoidListener,
    ) {
        if (!isOperationSupported(TerminalOperation.QR_VOID) { msg ->
                UnsupportedOperationAction(listener, msg) { l, m -> (l as QrVoidListener).onQrVoidFailure(QrVoidFailure.GeneralFailure(m)) }
            }) return
        // Blank ids are refused locally before any request, each with its own action.
        if (intentId.isBlank()) return runOnMainThread(TerminalQrVoidIntentIdRequiredAction(listener))
        if (originalIntentId.isBlank()) return runOnMainThread(TerminalQrVoidOriginalIntentIdRequiredAction(listener))
        scope.launch {
            // Only the copy handed to TerminalQrVoidListener is trimmed; the request itself gets
            // intentId as the host passed it.
            qrVoidRequest(intentId, originalIntentId, location, TerminalQrVoidListener(listener, this@Terminal, intentId.trim()))
        }
    }

    /** A pending void comes with a QR for the payer to scan; any other status is the void's result. */
    internal fun qrVoidCompleted(qrVoidListener: QrVoidListener, qrCodeVoidResponse: QrCodeVoidResponse, intentId: String) {
        // Three outcomes are checked in order: no result at all, a QR still to be scanned, or a
        // final status.
        val status = qrCodeVoidResponse.result
        val qrCode = status?.qrCode
        when {
            status == null -> {
                // A missing result is reported twice with the same text, as a failure and as a
                // local SDK exception.
                qrVoidListener.onQrVoidFailure(QrVoidFailure.GeneralFailure("QR void answer has no result"))
                qrVoidListener.onWeldariaException(WeldariaException.local("QR void answer has no result"))
            }
            // A QR with status null, ENQUIRING or PROCESSING means the void waits for the payer. A
            // status outside those three goes to onQrVoidSuccess even when a qrCode is present,
            // and a missing amount becomes empty text.
            qrCode != null && status.status in setOf(null, QrStatusResponse.Status.ENQUIRING, QrStatusResponse.Status.PROCESSING) ->
                qrVoidListener.onQrVoidQrCodeGenerated(
                    GeneratedQRCode(qrCode = qrCode, transactionId = status.transactionId, intentId = intentId, amount = status.amount ?: "")
                )
            else -> qrVoidListener.onQrVoidSuccess(status)
        }
    }

    internal fun showQrRefundPaymentUi(qrCode: GeneratedQRCode, refundUUID: String, qrRefundListener: QrRefundListener) {
        // The QR screen is keyed by the QR's own intentId when present, else by the refund UUID,
        // and its outcomes go to QrRefundUiCallbacks.
        runOnMainThread { showQr(qrCode, qrCode.intentId ?: refundUUID, TransactionType.REFUND.name, QrRefundUiCallbacks(this, qrRefundListener)) }
    }

    internal fun showQrVoidPaymentUi(qrCode: GeneratedQRCode, intentId: String) {
        // Same as the refund screen, but it falls back to the void's intent id and reports through
        // QrVoidUiCallbacks.
        runOnMainThread { showQr(qrCode, qrCode.intentId ?: intentId, TransactionType.PURCHASE_VOID.name, QrVoidUiCallbacks(this)) }
    }

    private fun showQr(qrCode: GeneratedQRCode, transactionId: String, transactionType: String, callbacks: io.weldaria.softpos.reader_ui.QrUiCallbacks) {
        // An unset dock position or presentation mode becomes BOTTOM_CENTER and SHEET, and the
        // screen is given the terminal's country name and environment text.
        QrPaymentUIDelegate.showQrPayment(
            activity = activity,
            qrContent = qrCode.qrCode,
            transactionId = transactionId,
            amount = qrCode.amount,
            kernelCurrencyCode = currencyNumericCode(),
            environment = networkParams.environment.toString(),
            countryCode = networkParams.country.name,
            transactionType = transactionType,
            uiDockPosition = uiDockPosition ?: UiDockPosition.BOTTOM_CENTER,
            uiPresentationMode = uiPresentationMode ?: UiPresentationMode.SHEET,
            supportSecondDisplay = supportSecondDisplay,
            pinPosition = pinPosition,
            secondDisplayDockPosition = secondDisplayDockPosition,
            callbacks = callbacks,
        )
    }

    /** ISO 4217 numeric code of the terminal's country currency, shown by the QR screen. */
    internal fun currencyNumericCode(): Int = when (networkParams.country) {
        // The when has no else branch, so it must name every Country value; adding a country
        // breaks the build until a code is given here.
        Country.SA -> 682
        Country.TR -> 949
        Country.USA -> 840
        Country.JO -> 400
        Country.UAE -> 784
    }

    /** Polls the QR intent's status for the QR screen until it ends, then reports the outcome. */
    internal fun startQrCheck(sessionId: String, transactionId: String, qrPaymentUiListener: QrPaymentUiListener?) {
        // Any earlier poll for the same session is cancelled first, so one session has at most one
        // poll running.
        qrCheckJobs.remove(sessionId)?.cancel()
        qrCheckJobs[sessionId] = scope.launch {
            // The use case suspends until the poll reaches an outcome, and QrCheckEventListener
            // gets the intermediate events for this session.
            val outcome = PollQrStatusUseCase(serverSwitcher)(
                transactionId, QrCheckEventListener(this@Terminal, sessionId, qrPaymentUiListener),
            )
            // The entry is removed before the outcome is handled, so cancelQrCheck from here on
            // finds nothing to cancel.
            qrCheckJobs.remove(sessionId)
            // Only Completed counts as a positive result for the QR screen; Failed, Expired, Error
            // and TimedOut all set false.
            QrUiStateManager.setResult(sessionId, outcome is PollQrStatusUseCase.Outcome.Completed)
            // Completed, Failed and Expired first fetch the intent through resolveQrPurchase,
            // which can be null; Error and TimedOut report without it.
            val action: () -> Unit = when (outcome) {
                is PollQrStatusUseCase.Outcome.Completed -> QrApprovedAction(resolveQrPurchase(transactionId), qrPaymentUiListener, outcome)
                is PollQrStatusUseCase.Outcome.Failed -> QrDeclinedAction(qrPaymentUiListener, resolveQrPurchase(transactionId), outcome)
                is PollQrStatusUseCase.Outcome.Expired -> QrExpiredAction(qrPaymentUiListener, resolveQrPurchase(transactionId), outcome)
                is PollQrStatusUseCase.Outcome.Error -> QrErrorAction(qrPaymentUiListener, outcome)
                PollQrStatusUseCase.Outcome.TimedOut -> QrTimeoutAction(qrPaymentUiListener)
            }
            // The chosen action is posted to the main thread, so the host's listener is never
            // called from inside the polling coroutine.
            runOnMainThread(action)
        }
    }

    /** The intent behind a QR payment, or null when it can't be fetched. */
    private suspend fun resolveQrPurchase(transactionId: String): PurchaseResponse? =
        runCatching { resolveQrIntentDetails(transactionId) }.getOrNull()?.let { PurchaseResponse(it.details, it.details.status.orEmpty()) }

    internal fun cancelQrCheck(sessionId: String) {
        // The removal and cancel are one step, so a second call for the same session does nothing.
        qrCheckJobs.remove(sessionId)?.cancel()
    }

    internal fun setQrWaitingForStatus(sessionId: String) = QrUiStateManager.setWaitingForStatus(sessionId)

    // ---------------------------------------------------------------------------------------
    // Receipt share by NFC (HCE) and the share-URL service
    // ---------------------------------------------------------------------------------------

    fun shareReceiptViaNfc(url: String, timeoutMillis: Long, receiptNfcShareListener: ReceiptNfcShareListener): Boolean =
        activity.startReceiptNfcShare(url, timeoutMillis, receiptNfcShareListener)

    /**
     * The share-URL service reuses the receipt NFC share, with its listener adapted by
     * ShareUrlServiceBridge.
     */
    fun startShareUrlService(url: String, timeoutMillis: Long, shareUrlServiceListener: ShareUrlServiceListener): Boolean =
        activity.startReceiptNfcShare(url, timeoutMillis, ShareUrlServiceBridge(shareUrlServiceListener))

    /**
     * Stops whatever share is running from this activity, whichever of the two start methods began
     * it.
     */
    fun stopReceiptViaNfcShare() = activity.stopReceiptNfcShare()

    // ---------------------------------------------------------------------------------------
    // Card read: the reader screen, its events and the PIN read
    // ---------------------------------------------------------------------------------------

    /** Contact-EMV transaction whose final answer waits for the reader's post-online step. */
    private var pendingPostOnline: PendingPostOnlineContinuation? = null

    /**
     * Shows the reader screen and reads a card for [intentUUID]. Reader events go to
     * [readCardListener]; the card's envelope goes to [onCardRead] (in a coroutine tagged with
     * [terminalize]). A read already on screen refuses the new one.
     */
    private fun performCardRead(
        intentUUID: String,
        amount: Long,
        transactionType: TransactionType,
        scheme: PaymentScheme?,
        readCardListener: ReadCardListener,
        terminalize: () -> Unit,
        otherAmount: Long = 0L,
        onCardRead: suspend CoroutineScope.(LibraryReaderEnvelope) -> Unit,
    ) {
        // A fresh token per read, so onClosed of an older read cannot clear the signal a newer
        // read has set, even when both use the same listener.
        val read = Any()
        // Check and set happen in one locked step: of two reads started together, only one becomes
        // the read on screen.
        val alreadyShowing = synchronized(readerDismissLock) {
            (readerDismissSignal != null).also { if (!it) { readerDismissSignal = readCardListener; readerDismissRead = read } }
        }
        // The refused read frees the slot its caller claimed. The read on screen keeps its own
        // intent, which differs because claimCardSlot refuses a duplicate UUID.
        if (alreadyShowing) {
            releasePurchase(intentUUID)
            runOnMainThread(PerformCardReadAlreadyInProgress(readCardListener))
            return
        }
        // The intent becomes the process-wide in-flight intent only after the read is accepted, so
        // a refused read leaves the marker alone.
        holdInFlight(intentUUID)
        // Tagged from the start, so a stall before the card is read still reaches the job's listener.
        transactionTags[PurchaseSlotRegistry.normalizeKey(intentUUID)] = TransactionTag(intentUUID, terminalize)
        // Until the reader reports, the sub-stage reads reader-starting, which is what the
        // telemetry marker shows if the reader never answers.
        markInFlightSubStage("reader-starting")
        // Each reader state also drives the reader-stage watchdog: job start, waiting, reading and
        // retry restart it, while result and error stop it with null.
        val callBack = object : ReaderJobCallBack {
            override fun onReaderStateChanged(state: ReaderJobState) {
                when (state) {
                    is ReaderJobState.JobStarted -> {
                        enterReaderStage("job-started")
                        runOnMainThread(ReadingStartedAction(readCardListener))
                    }
                    is ReaderJobState.Reader.Waiting -> {
                        enterReaderStage("reader-waiting")
                        runOnMainThread(ReaderWaitingAction(readCardListener))
                    }
                    is ReaderJobState.Reader.Reading -> {
                        enterReaderStage("reader-reading")
                        runOnMainThread(ReaderReadingAction(readCardListener))
                    }
                    is ReaderJobState.Reader.Retry -> {
                        enterReaderStage("reader-retry")
                        runOnMainThread(ReaderRetryAction(readCardListener))
                    }
                    is ReaderJobState.Reader.ReaderResult -> {
                        // The watchdog stops as soon as the reader has a result, before any
                        // backend request starts.
                        enterReaderStage(null)
                        // A result while a contact-EMV post-online step is pending finishes that
                        // earlier transaction instead of starting a send; the envelope of this
                        // result is not used.
                        pendingPostOnline?.let {
                            pendingPostOnline = null
                            runOnMainThread(CompletePendingPostOnlineAction(it))
                            return
                        }
                        // On a normal result, the sub-stage becomes card-read before the listener
                        // hears of it.
                        markInFlightSubStage("card-read")
                        // Card success and reader finished are posted before the send starts, so
                        // the host sees the read end first.
                        runOnMainThread(PerformCardReadCardSuccess(readCardListener))
                        runOnMainThread(ReaderFinishedAction(readCardListener))
                        // The send runs in a new tagged coroutine with the same stall handler, so
                        // an uncaught failure in onCardRead is terminalized like a stall.
                        launchTransaction(intentUUID, terminalize) { onCardRead(state.readerEnvelope) }
                    }
                    is ReaderJobState.Reader.Error -> {
                        enterReaderStage(null)
                        // On a reader error the signal is cleared without the token check, the
                        // slot is freed, and only then is the listener told.
                        synchronized(readerDismissLock) { readerDismissSignal = null }
                        releasePurchase(intentUUID)
                        runOnMainThread(PerformCardReadReaderJobError(readCardListener, state))
                    }
                    is ReaderJobState.Pin.Entering -> runOnMainThread(PinEnteringAction(readCardListener))
                    else -> Unit
                }
            }

            // UI messages from the reader core are forwarded unchanged to the read listener.
            override fun onTransactionUiMessage(state: TransactionUiMessage) =
                forwardCoreTransactionUiMessage(readCardListener, state)

            // A reader error is handled like a failed read state: the watchdog stops, the signal
            // is cleared, the slot is freed, and the error is posted.
            override fun onReaderError(error: WeldaRiaError) {
                enterReaderStage(null)
                synchronized(readerDismissLock) { readerDismissSignal = null }
                releasePurchase(intentUUID)
                runOnMainThread(PerformCardReadReaderError(readCardListener, error))
            }

            // The payment network name is not used; the posted action does nothing.
            override fun onPaymentNetwork(state: String) = runOnMainThread(PerformCardReadPaymentNetworkNoop)
        }
        // profileId falls back to tid, as in disconnectTerminal. The reader shows the amount with
        // the currency's fraction digits, so 1250 shows as 12.50 with two digits and as 1.250 on a
        // JO terminal. PaymentCardScheme.valueOf needs a constant with the same name as the
        // scheme, otherwise it throws, and the job's catch reports that as a read error.
        val params = ReadCardUIParamsBuilder()
            .profileId(mTerminalId ?: tid)
            .transactionType(transactionType)
            .amount(amount)
            .otherAmount(otherAmount)
            .currencyNumericCode(currencyNumericCode())
            .currencyDefaultFractionDigits(currencyDefaultFractionDigits())
            .scheme(scheme?.let { PaymentCardScheme.valueOf(it.name) })
            .activity(activity)
            .pinPosition(pinDialogPosition)
            .readerJobCallBack(callBack)
            .readerUIDisplayListener(object : ReaderUIDisplayListener {
                // The read listener hears when the reader screen is shown, posted to the main
                // thread.
                override fun onDisplayed() = runOnMainThread(ReaderDisplayedAction(readCardListener))
                // onClosed clears the signal only while this read still owns it, checked by token
                // identity; the listener hears of the close either way.
                override fun onClosed() {
                    synchronized(readerDismissLock) { if (readerDismissRead === read) readerDismissSignal = null }
                    runOnMainThread(ReaderClosedAction(readCardListener))
                }
            })
            .uiDockPosition(uiDockPosition)
            .uiPresentationMode(uiPresentationMode)
            .supportSecondDisplay(supportSecondDisplay)
            .pinPosition(pinPosition)
            .secondDisplayDockPosition(secondDisplayDockPosition)
            .build()
        // Only readCard itself runs on the main thread. Everything above, including the claim of
        // the dismiss signal, has already happened on the caller's thread.
        runOnMainThread { activeReaderCore.readCard(params) }
    }

    /** Minor-unit digits of the terminal's currency (the Jordanian dinar has three). */
    private fun currencyDefaultFractionDigits(): Int = if (networkParams.country == Country.JO) 3 else 2

    /** The card's envelope in the request form the backend takes (the reader serializes it so). */
    private fun requestEnvelope(envelope: LibraryReaderEnvelope): ReaderEnvelope =
        envelopeJson.decodeFromString(ReaderEnvelope.serializer(), envelope.content)

    /**
     * Reads the PIN for [readerEnvelopeFromReader] on the PIN screen. The PIN result becomes the
     * current [readerEnvelope] and runs [onPinResult]; a PIN error or reader error goes to the
     * matching action.
     */
    private fun readPin(
        readerEnvelopeFromReader: LibraryReaderEnvelope,
        onPinError: (PinJobState) -> () -> Unit,
        onReaderError: (WeldaRiaError) -> () -> Unit,
        onPinResult: suspend CoroutineScope.() -> Unit,
    ) {
        // The sub-stage becomes pin before the PIN job starts, so a stall during PIN entry shows
        // as pin in telemetry.
        markInFlightSubStage("pin")
        // The try covers only starting the PIN job; exceptions inside the callbacks are not caught
        // here.
        try {
            // The PIN job uses the same profile id fallback, activity and dialog position as the
            // card read, and the card envelope as it came from the reader.
            activeReaderCore.readPin(
            ReadPinParamsBuilder()
                .profileId(mTerminalId ?: tid)
                .activity(activity)
                .pinPosition(pinDialogPosition)
                .readerEnvelope(readerEnvelopeFromReader)
                .pinJobCallBack(object : PinJobCallBack {
                    override fun onPinStateChanged(state: PinJobState) {
                        when (state) {
                            is PinJobState.Pin.Result -> {
                                // The PIN result replaces the shared readerEnvelope before
                                // onPinResult runs, so the request sent afterwards carries the
                                // PIN.
                                readerEnvelope = requestEnvelope(state.value)
                                // onPinResult runs in a plain scope coroutine; each caller opens a
                                // tagged launchTransaction inside it.
                                scope.launch(block = onPinResult)
                            }
                            is PinJobState.Pin.Error -> runOnMainThread(onPinError(state))
                            else -> Unit
                        }
                    }
                })
                .build()
            )
        } catch (e: Exception) {
            // The PIN job could not be started by the reader: reported as a reader error.
            runOnMainThread(onReaderError(WeldaRiaError.GeneralError(e.message)))
        }
    }

    /** Purchase flow's PIN step: shows the PIN screen, then resends the purchase with the PIN. */
    internal fun handlePinFlow(
        location: Location,
        intentUUID: String,
        customerReferenceNumber: String?,
        surchargeAmount: Long? = null,
        taxPercentage: Long? = null,
        sendTransactionListener: SendTransactionListener,
        readerEnvelopeFromReader: LibraryReaderEnvelope,
        pinRetryCount: Int,
        allowContactEmvContinuation: Boolean,
        vas: Vas? = null,
        withTokenization: Boolean,
    ) {
        // The PIN prompt action is posted before the PIN job starts.
        runOnMainThread(PinFlowPinPromptAction)
        // PIN errors and reader errors get separate actions, and both report to the purchase's
        // send listener.
        readPin(
            readerEnvelopeFromReader,
            { PinFlowPinErrorAction(it, sendTransactionListener) },
            { PinReaderErrorAction(sendTransactionListener, it) },
        ) {
            // The resend is a new tagged transaction on the same intentUUID, replacing its entry
            // in transactionTags with the PIN step's stall handler.
            launchTransaction(intentUUID, PinFlowStallAction(this@Terminal, intentUUID, sendTransactionListener)) {
                // The retry step gets the original reader envelope and the same counters and flags
                // as the first send, along with the terminal, so it can send the request again.
                PinFlowRetryAction(
                    this@Terminal, location, intentUUID, customerReferenceNumber, surchargeAmount, taxPercentage,
                    sendTransactionListener, pinRetryCount, allowContactEmvContinuation, vas, withTokenization,
                    readerEnvelopeFromReader,
                )(this)
            }
        }
    }

    /**
     * Same shape as handlePinFlow for authorizations; here location may be null, and the stall
     * handler reports to the authorize listener.
     */
    internal fun handleAuthorizePinFlow(
        location: Location?,
        intentUUID: String,
        customerReferenceNumber: String?,
        surchargeAmount: Long?,
        taxPercentage: Long?,
        authorizeListener: AuthorizeListener,
        readerEnvelopeFromReader: LibraryReaderEnvelope,
        pinRetryCount: Int,
        allowContactEmvContinuation: Boolean,
    ) {
        runOnMainThread(PinStateEmitAction)
        readPin(readerEnvelopeFromReader, { PinReadErrorAction(it, authorizeListener) }, { AuthorizePinReaderErrorAction(authorizeListener, it) }) {
            launchTransaction(intentUUID, TerminalizeStalledAuthorizeAction(this@Terminal, intentUUID, authorizeListener)) {
                AuthorizePinRetryTask(
                    this@Terminal, location, intentUUID, customerReferenceNumber, surchargeAmount, taxPercentage,
                    authorizeListener, pinRetryCount, allowContactEmvContinuation, readerEnvelopeFromReader,
                )()
            }
        }
    }

    internal fun handleInstallmentsPinFlow(
        location: Location,
        intentUUID: String,
        numberOfInstallments: Int,
        customerReferenceNumber: String,
        installmentsListener: InstallmentsListener,
        readerEnvelope: LibraryReaderEnvelope?,
        pinRetryCount: Int,
    ) {
        // A null envelope ends the PIN step here without calling the listener.
        readerEnvelope ?: return
        runOnMainThread(InstallmentsPinEmitAction)
        // Errors report to the installments listener; the PIN retry keeps the installment count
        // from the first send.
        readPin(readerEnvelope, { InstallmentsPinStateErrorAction(it, installmentsListener) }, { InstallmentsPinReaderErrorAction(installmentsListener, it) }) {
            launchTransaction(intentUUID, InstallmentsPinStalledAction(this@Terminal, intentUUID, installmentsListener)) {
                InstallmentsPinRetryStep(
                    this@Terminal, location, intentUUID, numberOfInstallments, customerReferenceNumber,
                    installmentsListener, pinRetryCount, readerEnvelope,
                )()
            }
        }
    }

    internal fun handleOpenRefundPinFlow(
        location: Location,
        intentUUID: String,
        customerReferenceNumber: String,
        openRefundListener: OpenRefundListener,
        pinRetryCount: Int,
        allowContactEmvContinuation: Boolean,
        readerEnvelope: LibraryReaderEnvelope?,
    ) {
        // As in the installments flow, a null envelope ends the step with no listener call.
        readerEnvelope ?: return
        runOnMainThread(OpenRefundPinPromptAction)
        readPin(readerEnvelope, { OpenRefundPinErrorAction(it, openRefundListener) }, { OpenRefundReaderErrorAction(openRefundListener, it) }) {
            launchTransaction(intentUUID, OpenRefundPinStalledAction(this@Terminal, intentUUID, openRefundListener)) {
                OpenRefundPinRetryStep(
                    this@Terminal, location, intentUUID, customerReferenceNumber, openRefundListener,
                    pinRetryCount, allowContactEmvContinuation, readerEnvelope,
                )()
            }
        }
    }

    internal fun handleRefundPinFlow(
        location: Location,
        intentUUID: String,
        refundUUID: String,
        customerReferenceNumber: String,
        refundTransactionListener: RefundTransactionListener,
        readerEnvelopeFromReader: LibraryReaderEnvelope?,
        pinRetryCount: Int,
        allowContactEmvContinuation: Boolean,
    ) {
        // Same null envelope rule for the refund PIN step.
        readerEnvelopeFromReader ?: return
        runOnMainThread(RefundPinShownEmitter)
        readPin(readerEnvelopeFromReader, { RefundPinReadErrorHandler(it, refundTransactionListener) }, { RefundReaderErrorHandler(refundTransactionListener, it) }) {
            // The PIN resend is tagged on refundUUID, the refund's own intent, while intentUUID
            // stays the refunded payment.
            launchTransaction(refundUUID, RefundPinFlowStallAction(this@Terminal, refundUUID, refundTransactionListener)) {
                refundPinRetry(
                    location, intentUUID, refundUUID, customerReferenceNumber, refundTransactionListener,
                    pinRetryCount, allowContactEmvContinuation, readerEnvelopeFromReader,
                )
            }
        }
    }

    internal fun handleRoutingExecutePinFlow(
        updatedSession: RoutingSession,
        selectedAcquirerTerminalId: String,
        customerReferenceNumber: String,
        sendTransactionListener: SendTransactionListener,
        readerEnvelopeFromReader: LibraryReaderEnvelope?,
        pinRetryCount: Int,
        numberOfInstallments: Int?,
        allowContactEmvContinuation: Boolean,
    ) {
        // Same null envelope rule for the routing execute PIN step.
        readerEnvelopeFromReader ?: return
        runOnMainThread(RoutingPinShownEmitter)
        readPin(readerEnvelopeFromReader, { RoutingPinReadErrorHandler(it, sendTransactionListener) }, { RoutingReaderErrorHandler(sendTransactionListener, it) }) {
            // The session copy carries the envelope with the PIN (readerEnvelope was just set by
            // readPin) and pinCaptured true; readerCoreEnvelope is set on the copy after it is
            // made.
            val updated = updatedSession.copy(envelope = readerEnvelope, pinCaptured = true).also {
                it.readerCoreEnvelope = readerEnvelopeFromReader
            }
            // The resend is tagged with the session's intentId, and its stall handler gets the
            // updated session.
            launchTransaction(updated.intentId, RoutingTerminalizeStalledSend(this@Terminal, updated, sendTransactionListener)) {
                routingPinRetry(
                    updated, selectedAcquirerTerminalId, customerReferenceNumber, sendTransactionListener,
                    pinRetryCount, numberOfInstallments, allowContactEmvContinuation, readerEnvelopeFromReader,
                )
            }
        }
    }

    internal fun handleRoutingInstallmentsPinFlow(
        updatedSession: RoutingSession,
        selectedAcquirerTerminalId: String,
        customerReferenceNumber: String,
        sendTransactionListener: SendTransactionListener,
        readerEnvelopeFromReader: LibraryReaderEnvelope,
        pinRetryCount: Int,
        numberOfInstallments: Int?,
        allowContactEmvContinuation: Boolean,
    ) {
        // Unlike the other routing step, the envelope here cannot be null, so no early return is
        // needed.
        runOnMainThread(RoutingInstallmentsPinShowPin)
        // readPin calls onPinError only for PinJobState.Pin.Error states, so the cast always
        // holds.
        readPin(readerEnvelopeFromReader, { RoutingInstallmentsPinReadError(it as PinJobState.Pin.Error, sendTransactionListener) }, { RoutingInstallmentsPinReaderError(sendTransactionListener, it) }) {
            // Same session copy as the execute PIN step: the envelope with the PIN, pinCaptured
            // true, and the reader's envelope set again.
            val updated = updatedSession.copy(envelope = readerEnvelope, pinCaptured = true).also {
                it.readerCoreEnvelope = readerEnvelopeFromReader
            }
            // The installments resend keeps the chosen installment count from the first send.
            launchTransaction(updated.intentId, InstallmentsTerminalizeStalledSend(this@Terminal, updated, sendTransactionListener)) {
                routingInstallmentsPinRetry(
                    updated, selectedAcquirerTerminalId, customerReferenceNumber, sendTransactionListener,
                    readerEnvelopeFromReader, pinRetryCount, numberOfInstallments, allowContactEmvContinuation,
                )
            }
        }
    }

    /**
     * Decides what a purchase response does before it is reported: a contact-EMV card that needs
     * its post-online step gets the response's EMV data, and the listener hears of the response once
     * the reader has finished.
     */
    internal fun buildIntermediatePurchaseResponseHandler(
        allowContactEmvContinuation: Boolean,
        uuid: String,
        sendTransactionListener: SendTransactionListener,
    ): (PurchaseResponse) -> SendTransactionUseCase.IntermediatePurchaseResponseAction = { response ->
        val emvData = response.lastEmvData.orEmpty()
        if (allowContactEmvContinuation && emvData.isNotEmpty() && activeReaderCore.continueContactTransaction(emvData)) {
            // Reached only when the flag is set, the response has EMV data and the reader took it
            // up. The && stops early, so the reader is asked only when the first two hold. The
            // sub-stage names the intent, for example post-online:abc.
            markInFlightSubStage("post-online:$uuid")
            // Only one continuation is held at a time; the next ReaderResult seen in
            // performCardRead's callback runs it and clears it.
            pendingPostOnline = PendingPostOnlineContinuation {
                runOnMainThread(IntermediatePurchaseResponseAction(sendTransactionListener, response))
            }
            // HANDLED tells the use case not to finalize; the listener hears of the response only
            // when the continuation runs.
            SendTransactionUseCase.IntermediatePurchaseResponseAction.HANDLED
        } else {
            // FINALIZE covers every other case, including empty EMV data or a reader that declined
            // the continuation.
            SendTransactionUseCase.IntermediatePurchaseResponseAction.FINALIZE
        }
    }

    internal fun buildIntermediateAuthorizeResponseHandler(
        allowContactEmvContinuation: Boolean,
        terminalClientTransactionId: String,
        authorizeListener: AuthorizeListener,
    ): (AuthorizeResponse) -> AuthorizeUseCase.IntermediateAuthorizeResponseAction = { response ->
        val emvData = response.getLastEmvData().orEmpty()
        if (allowContactEmvContinuation && emvData.isNotEmpty() && activeReaderCore.continueContactTransaction(emvData)) {
            // Same rules as the purchase handler, keyed by the terminal client transaction id.
            markInFlightSubStage("post-online:$terminalClientTransactionId")
            pendingPostOnline = PendingPostOnlineContinuation {
                runOnMainThread(IntermediateAuthorizeResponseAction(authorizeListener, response))
            }
            // The authorize listener gets the response from the continuation instead of from the
            // use case.
            AuthorizeUseCase.IntermediateAuthorizeResponseAction.HANDLED
        } else {
            AuthorizeUseCase.IntermediateAuthorizeResponseAction.FINALIZE
        }
    }

    /** Refund counterpart: true when the response was taken over for the post-online step. */
    internal fun buildIntermediateRefundResponseHandler(
        allowContactEmvContinuation: Boolean,
        intentUUID: String,
        sourceName: String,
        onCompleted: (RefundResponse) -> Unit,
        onFailure: (String) -> Unit,
        onContactEmvRequired: () -> Unit = {},
        onRequestCompleted: (RefundResponse) -> Unit = {},
    ): (RefundResponse) -> Boolean = { response ->
        onRequestCompleted(response)
        val emvData = response.getLastEmvData().orEmpty()
        if (allowContactEmvContinuation && emvData.isNotEmpty()) {
            // onContactEmvRequired runs as soon as EMV data is present, before it is known whether
            // the reader will continue.
            onContactEmvRequired()
            // The reader's answer is the handler's result: true means the refund is held for the
            // post-online step, false means it was not taken over.
            activeReaderCore.continueContactTransaction(emvData).also { continued ->
                if (continued) {
                    // The sub-stage and the continuation are set only when the reader accepted the
                    // EMV data.
                    markInFlightSubStage("post-online:$intentUUID")
                    pendingPostOnline = PendingPostOnlineContinuation {
                        runOnMainThread(IntermediateRefundResponseAction(onCompleted, response))
                    }
                }
            }
        } else {
            // Without the flag or without EMV data, the reader is never asked.
            false
        }
    }

    // ---------------------------------------------------------------------------------------
    // Jobs that read a card
    // ---------------------------------------------------------------------------------------

    fun purchase(
        amount: Long,
        scheme: PaymentScheme?,
        intentUUID: String,
        customerReferenceNumber: String?,
        surchargeAmount: Long?,
        taxPercentage: Long?,
        readCardListener: ReadCardListener,
        sendTransactionListener: SendTransactionListener,
        withTokenization: Boolean = false,
    ) {
        // Checks run in a fixed order: the country gate, the amount, then the slot, so a refused
        // gate or amount never claims a slot.
        if (!isOperationSupported(TerminalOperation.PURCHASE) { msg ->
                UnsupportedOperationAction(sendTransactionListener, msg) { l, m ->
                    (l as SendTransactionListener).onSendTransactionFailure(SendTransactionFailure.TransactionFailure(m))
                }
            }) return
        // An invalid amount is answered on the send listener and nothing is claimed.
        if (!isValidPaymentAmount(amount)) return runOnMainThread(InvalidAmountAction(sendTransactionListener))
        // A duplicate is reported to the send listener, while a not-ready terminal is reported to
        // the card listener.
        if (!claimCardSlot(intentUUID, PurchaseDuplicateInFlightAction(sendTransactionListener, intentUUID), TerminalNotReadyAction(readCardListener))) return
        // Both final answers free the slot after their hook runs, so SendTransactionFailureLogger
        // and PurchaseCompletionHandler still see the intent in flight.
        val confirmationAwareListener = sendTransactionListener.forwardingListener(
            onSendTransactionFailure = releasing(intentUUID, SendTransactionFailureLogger(intentUUID)),
            onSendTransactionCompleted = releasing(intentUUID, PurchaseCompletionHandler(intentUUID, this)),
        )
        // The stall handler is bound to the wrapped listener, not the host's, so a terminalized
        // purchase goes through the same releasing hooks.
        val terminalize = { terminalizeStalledSend(intentUUID, confirmationAwareListener) }
        // The try covers only setting up the read; anything after readCard is posted arrives
        // through the reader callbacks or the transaction's exception handler.
        try {
            performCardRead(intentUUID, amount, TransactionType.PURCHASE, scheme, readCardListener, terminalize) { envelope ->
                readerEnvelope = requestEnvelope(envelope)
                sendTransactionAndHandlePin(
                    envelope, readerEnvelope, terminalSharedPreferences.getLocationOrDefault(), intentUUID,
                    customerReferenceNumber, surchargeAmount, taxPercentage, confirmationAwareListener, null,
                    true, null, withTokenization, 0,
                )
            }
        } catch (e: Exception) {
            // The read never started, so the slot claimed above is freed before the error is
            // posted.
            releasePurchase(intentUUID)
            runOnMainThread(PurchaseReadErrorAction(readCardListener, e))
        }
    }

    fun purchaseWithTip(
        amount: Long,
        tipAmount: Long,
        scheme: PaymentScheme?,
        intentUUID: String,
        customerReferenceNumber: String,
        readCardListener: ReadCardListener,
        sendPurchaseWithTipListener: SendPurchaseWithTipListener,
        withTokenization: Boolean = false,
    ) {
        if (!isOperationSupported(TerminalOperation.PURCHASE_WITH_TIP) { msg ->
                UnsupportedOperationAction(sendPurchaseWithTipListener, msg) { l, m ->
                    (l as SendTransactionListener).onSendTransactionFailure(SendTransactionFailure.TransactionFailure(m))
                }
            }) return
        // The tip may be 0 but not negative, and only the purchase amount goes through the range
        // check.
        if (!isValidPaymentAmount(amount) || tipAmount < 0) return runOnMainThread(TerminalPurchaseWithTipInvalidAmountAction(sendPurchaseWithTipListener))
        // The duplicate and not-ready actions are the purchase's own, given the tip listener.
        if (!claimCardSlot(intentUUID, PurchaseDuplicateInFlightAction(sendPurchaseWithTipListener, intentUUID), TerminalNotReadyAction(readCardListener))) return
        val confirmationAwareListener = sendPurchaseWithTipListener.forwardingListener(
            onSendTransactionFailure = releasing(intentUUID, SendPurchaseWithTipFailureLogger(intentUUID)),
            onSendTransactionCompleted = releasing(intentUUID, SendPurchaseWithTipCompletionHandler(intentUUID, this)),
        )
        try {
            // The reader shows the tip as otherAmount, while amount stays the purchase amount.
            performCardRead(intentUUID, amount, TransactionType.PURCHASE, scheme, readCardListener,
                { terminalizeStalledSend(intentUUID, confirmationAwareListener) }, otherAmount = tipAmount) { envelope ->
                readerEnvelope = requestEnvelope(envelope)
                sendPurchaseWithTipFlow(
                    envelope, readerEnvelope, terminalSharedPreferences.getLocationOrDefault(), intentUUID,
                    customerReferenceNumber, confirmationAwareListener, amount, tipAmount, null, 0, true, withTokenization,
                )
            }
        } catch (e: Exception) {
            releasePurchase(intentUUID)
            runOnMainThread(PurchaseReadErrorAction(readCardListener, e))
        }
    }

    fun installments(
        amount: Long,
        numberOfInstallments: Int,
        scheme: PaymentScheme?,
        intentUUID: String,
        customerReferenceNumber: String,
        readCardListener: ReadCardListener,
        installmentsListener: InstallmentsListener,
    ) {
        if (!isOperationSupported(TerminalOperation.INSTALLMENTS) { msg ->
                UnsupportedOperationAction(installmentsListener, msg) { l, m ->
                    (l as InstallmentsListener).onInstallmentsFailure(SendTransactionFailure.TransactionFailure(m))
                }
            }) return
        if (!isValidPaymentAmount(amount)) return runOnMainThread(InstallmentsInvalidAmount(installmentsListener))
        // Zero or negative counts are refused; no upper limit is checked here.
        if (numberOfInstallments <= 0) return runOnMainThread(InstallmentsInvalidCount(installmentsListener))
        // Installments use their own duplicate and not-ready actions, reporting the duplicate to
        // the installments listener.
        if (!claimCardSlot(intentUUID, InstallmentsDuplicateIntent(installmentsListener, intentUUID), InstallmentsTerminalNotReady(readCardListener))) return
        // Failure only frees the slot; completion also adds the delivery confirmation before the
        // release.
        val confirmationAwareListener = installmentsListener.forwardingListener(
            onInstallmentsFailure = releasing(intentUUID),
            onInstallmentsCompleted = releasing(intentUUID, TerminalConfirmationAwareListener(this)),
        )
        try {
            performCardRead(intentUUID, amount, TransactionType.PURCHASE, scheme, readCardListener,
                { terminalizeStalledInstallments(intentUUID, confirmationAwareListener) }) { envelope ->
                readerEnvelope = requestEnvelope(envelope)
                sendInstallmentsTransactionFlow(
                    envelope, readerEnvelope, terminalSharedPreferences.getLocationOrDefault(), intentUUID,
                    numberOfInstallments, customerReferenceNumber, confirmationAwareListener, null, 0,
                )
            }
        } catch (e: Exception) {
            releasePurchase(intentUUID)
            // InstallmentsReadErrorAction reports the exception to both the card listener and the
            // installments listener.
            runOnMainThread(InstallmentsReadErrorAction(readCardListener, e, installmentsListener))
        }
    }

    fun refund(
        amount: Long,
        scheme: PaymentScheme?,
        intentUUID: String,
        refundUUID: String,
        customerReferenceNumber: String,
        readCardListener: ReadCardListener,
        refundTransactionListener: RefundTransactionListener,
    ) {
        // The refused gate is reported through the same helper that refundWithoutTap uses.
        if (!isOperationSupported(TerminalOperation.REFUND) { ensureOperationSupportedFailure(refundTransactionListener, it) }) return
        if (!isValidPaymentAmount(amount)) return runOnMainThread(invalidRefundAmountFailure(refundTransactionListener))
        // The slot is claimed for refundUUID, the refund's own intent; intentUUID is the payment
        // being refunded and is only sent in the request.
        if (!claimCardSlot(refundUUID, PerformCardReadDuplicateIntent(readCardListener, refundUUID), refundTerminalNotReadyFailure(readCardListener))) return
        // Completion adds the delivery confirmation through ConfirmationAwareRefundListener before
        // the slot is freed.
        val confirmationAwareListener = refundTransactionListener.forwardingListener(
            onFailure = releasing(refundUUID),
            onCompleted = releasing(refundUUID, ConfirmationAwareRefundListener(this)),
        )
        try {
            performCardRead(refundUUID, amount, TransactionType.REFUND, scheme, readCardListener,
                { terminalizeStalledRefund(refundUUID, confirmationAwareListener) }) { envelope ->
                readerEnvelope = requestEnvelope(envelope)
                val location = terminalSharedPreferences.getLocationOrDefault()
                // The use case returns whether the backend asked for a PIN; its intermediate
                // handler may instead hold the refund for the contact-EMV post-online step.
                val pinRequested = provideRefundTransactionUseCase()(
                    readerEnvelope, location, intentUUID, refundUUID, customerReferenceNumber,
                    confirmationAwareListener, null, 0,
                    buildIntermediateRefundResponseHandler(
                        true, refundUUID, "refund", refundCompletedReference(confirmationAwareListener),
                        pinRequiredFailure(confirmationAwareListener),
                    ),
                )
                if (pinRequested) {
                    // The PIN flow gets the reader's own envelope, not the request form, with a
                    // retry count of 0 and continuation allowed.
                    handleRefundPinFlow(location, intentUUID, refundUUID, customerReferenceNumber, confirmationAwareListener, envelope, 0, true)
                }
            }
        } catch (e: Exception) {
            releasePurchase(refundUUID)
            runOnMainThread(refundReaderErrorFailure(readCardListener, e))
        }
    }

    fun openRefund(
        amount: Long,
        scheme: PaymentScheme?,
        intentUUID: String,
        customerReferenceNumber: String,
        readCardListener: ReadCardListener,
        openRefundListener: OpenRefundListener,
    ) {
        if (!isOperationSupported(TerminalOperation.OPEN_REFUND) { msg ->
                UnsupportedOperationAction(openRefundListener, msg) { l, m ->
                    (l as OpenRefundListener).onOpenRefundFailure(OpenRefundFailure.GeneralFailure(m))
                }
            }) return
        if (!isValidPaymentAmount(amount)) return runOnMainThread(OpenRefundInvalidAmountAction(openRefundListener))
        if (!claimCardSlot(intentUUID, PerformCardReadDuplicateIntent(readCardListener, intentUUID), OpenRefundNotReadyAction(readCardListener))) return
        // Failure and completion are passed in that order; completion adds the delivery
        // confirmation before the release.
        val confirmationAwareListener = openRefundListener.forwardingListener(releasing(intentUUID), releasing(intentUUID, ConfirmationAwareRefundListener(this)))
        try {
            performCardRead(intentUUID, amount, TransactionType.REFUND, scheme, readCardListener,
                { terminalizeStalledOpenRefund(intentUUID, confirmationAwareListener) }) { envelope ->
                readerEnvelope = requestEnvelope(envelope)
                val location = terminalSharedPreferences.getLocationOrDefault()
                // Unlike refund, the open refund has no refunded intent: the request carries only
                // intentUUID and the reference number.
                val pinRequested = provideOpenRefundUseCase()(
                    readerEnvelope, location, intentUUID, customerReferenceNumber, confirmationAwareListener, null, 0,
                    buildIntermediateRefundResponseHandler(
                        true, intentUUID, "open refund", OpenRefundCompletedReference(confirmationAwareListener),
                        OpenRefundPinFailureHandler(confirmationAwareListener),
                    ),
                )
                if (pinRequested) {
                    // As with refund, the PIN step starts only when the backend asked for a PIN.
                    handleOpenRefundPinFlow(location, intentUUID, customerReferenceNumber, confirmationAwareListener, 0, true, envelope)
                }
            }
        } catch (e: Exception) {
            releasePurchase(intentUUID)
            runOnMainThread(OpenRefundCardReadExceptionAction(readCardListener, e))
        }
    }

    fun purchaseVoid(
        amount: Long,
        scheme: PaymentScheme?,
        intentUUID: String,
        customerReferenceNumber: String?,
        readCardListener: ReadCardListener,
        sendPurchaseVoidListener: SendPurchaseVoidListener,
    ) {
        if (!isOperationSupported(TerminalOperation.PURCHASE_VOID) { msg ->
                UnsupportedOperationAction(sendPurchaseVoidListener, msg) { l, m ->
                    (l as SendPurchaseVoidListener).onSendPurchaseVoidFailure(SendTransactionFailure.TransactionFailure(m))
                }
            }) return
        if (!isValidPaymentAmount(amount)) return runOnMainThread(InvalidVoidAmountAction(sendPurchaseVoidListener))
        if (!claimCardSlot(intentUUID, PerformCardReadDuplicateIntent(readCardListener, intentUUID), PerformCardReadNotReady(readCardListener))) return
        // Completion sends the delivery confirmation of the last transaction before the slot is
        // freed; failure only frees it.
        val listener = sendPurchaseVoidListener.forwardingListener(releasing(intentUUID), releasing(intentUUID) { confirmTransactionIfPossible(it.getLastTransaction()?.id) })
        try {
            performCardRead(intentUUID, amount, TransactionType.PURCHASE_VOID, scheme, readCardListener,
                { terminalizeStalledPurchaseVoid(intentUUID, listener) }) { envelope ->
                readerEnvelope = requestEnvelope(envelope)
                // The void sends no intermediate handler and no PIN step follows it.
                SendPurchaseVoidUseCase(serverSwitcher)(
                    readerEnvelope, terminalSharedPreferences.getLocationOrDefault(), intentUUID, customerReferenceNumber, listener, false,
                )
            }
        } catch (e: Exception) {
            releasePurchase(intentUUID)
            runOnMainThread(TerminalPurchaseVoidErrorAction(readCardListener, e))
        }
    }

    fun refundVoid(
        amount: Long,
        scheme: PaymentScheme?,
        refundUUID: String,
        customerReferenceNumber: String,
        readCardListener: ReadCardListener,
        refundVoidListener: RefundVoidListener,
    ) {
        if (!isOperationSupported(TerminalOperation.REFUND_VOID) { msg ->
                UnsupportedOperationAction(refundVoidListener, msg) { l, m ->
                    (l as RefundVoidListener).onRefundVoidFailure(RefundTransactionFailure.GeneralFailure(m))
                }
            }) return
        if (!isValidPaymentAmount(amount)) return runOnMainThread(invalidRefundVoidAmountFailure(refundVoidListener))
        if (!claimCardSlot(refundUUID, PerformCardReadDuplicateIntent(readCardListener, refundUUID), refundVoidTerminalNotReadyFailure(readCardListener))) return
        // Same release pattern as purchaseVoid, keyed by refundUUID.
        val listener = refundVoidListener.forwardingListener(releasing(refundUUID), releasing(refundUUID) { confirmTransactionIfPossible(it.getLastTransaction()?.id) })
        try {
            performCardRead(refundUUID, amount, TransactionType.REFUND_VOID, scheme, readCardListener,
                { terminalizeStalledRefundVoid(refundUUID, listener) }) { envelope ->
                readerEnvelope = requestEnvelope(envelope)
                RefundVoidUseCase(serverSwitcher)(
                    readerEnvelope, terminalSharedPreferences.getLocationOrDefault(), refundUUID, customerReferenceNumber, listener, false,
                )
            }
        } catch (e: Exception) {
            releasePurchase(refundUUID)
            runOnMainThread(refundVoidReaderErrorFailure(readCardListener, e))
        }
    }

    fun authorize(
        amount: Long,
        scheme: PaymentScheme?,
        intentUUID: String,
        customerReferenceNumber: String?,
        surchargeAmount: Long?,
        taxPercentage: Long?,
        readCardListener: ReadCardListener,
        authorizeListener: AuthorizeListener,
    ) {
        if (!isOperationSupported(TerminalOperation.AUTHORIZE) { msg ->
                UnsupportedOperationAction(authorizeListener, msg) { l, m -> (l as AuthorizeListener).onAuthorizeFailure(AuthorizeFailure.Failure(m)) }
            }) return
        if (!isValidPaymentAmount(amount)) return runOnMainThread(AuthorizeInvalidAmountAction(authorizeListener))
        if (!claimCardSlot(intentUUID, PerformCardReadDuplicateIntent(readCardListener, intentUUID), TerminalNotReadyAuthorizeAction(readCardListener))) return
        // The completion hook sends the delivery confirmation before the release, the same way as
        // the voids.
        val listener = authorizeListener.forwardingListener(releasing(intentUUID), releasing(intentUUID) { confirmTransactionIfPossible(it.getLastTransaction()?.id) })
        try {
            performCardRead(intentUUID, amount, TransactionType.AUTHORIZATION, scheme, readCardListener,
                { terminalizeStalledAuthorize(intentUUID, listener) }) { envelope ->
                readerEnvelope = requestEnvelope(envelope)
                val location = terminalSharedPreferences.getLocationOrDefault()
                // Besides the request, the use case gets an intermediate handler that may hold the
                // response for the post-online step, and it reports whether a PIN is needed.
                val pinRequested = provideAuthorizeUseCase()(
                    readerEnvelope, location, intentUUID, customerReferenceNumber, surchargeAmount, taxPercentage, listener,
                    null, 0, buildIntermediateAuthorizeResponseHandler(true, intentUUID, listener),
                )
                if (pinRequested) {
                    handleAuthorizePinFlow(location, intentUUID, customerReferenceNumber, surchargeAmount, taxPercentage, listener, envelope, 0, true)
                }
            }
        } catch (e: Exception) {
            releasePurchase(intentUUID)
            runOnMainThread(PurchaseReadErrorAction(readCardListener, e))
        }
    }

    /**
     * Carries the capture job through the card read to captureAuthorizationWithTapWhenReady; its
     * listener is already the slot-releasing one.
     */
    internal data class CaptureAuthorizationWithTapParams(
        val amount: Long,
        val uuid: String,
        val authorizationUuid: String,
        val captureAuthorizationWithTapListener: CaptureAuthorizationWithTapListener,
    )

    /**
     * Same role for the void with a tap. The amount may be null and the reference number is
     * optional.
     */
    internal data class VoidAuthorizationWithTapParams(
        val amount: Long?,
        val uuid: String,
        val authorizationUuid: String,
        val customerReferenceNumber: String?,
        val voidListener: VoidListener,
    )

    fun captureAuthorizationWithTap(
        amount: Long,
        uuid: String,
        authorizationUuid: String,
        captureAuthorizationWithTapListener: CaptureAuthorizationWithTapListener,
        readCardListener: ReadCardListener? = null,
    ) {
        if (!isOperationSupported(TerminalOperation.CAPTURE_AUTHORIZATION_WITH_TAP) { msg ->
                UnsupportedOperationAction(captureAuthorizationWithTapListener, msg) { l, m ->
                    (l as CaptureAuthorizationWithTapListener).onCaptureAuthorizationWithTapFailure(CaptureAuthorizationWithTapFailure.Failure(m))
                }
            }) return
        if (!isValidPaymentAmount(amount)) return runOnMainThread(CaptureWithTapInvalidAmountAction(captureAuthorizationWithTapListener))
        /**
         * Without a host read listener, DefaultReadCardListener receives the reader events, so the
         * duplicate and not-ready actions still have a target.
         */
        val effectiveReadCardListener = readCardListener ?: DefaultReadCardListener()
        if (!claimCardSlot(uuid, PerformCardReadDuplicateIntent(effectiveReadCardListener, uuid), TerminalNotReadyWithTapAction(effectiveReadCardListener))) return
        /**
         * Both final answers just free the slot; the delivery confirmation is added later, in
         * sendCaptureAuthorizationWithTapRequest.
         */
        val params = CaptureAuthorizationWithTapParams(
            amount, uuid, authorizationUuid, captureAuthorizationWithTapListener.forwardingListener(releasing(uuid), releasing(uuid)),
        )
        try {
            // No scheme is passed for a capture, and the stall handler is
            // CaptureWithTapStallAction over the same params.
            performCardRead(uuid, amount, TransactionType.CAPTURE, null, effectiveReadCardListener, CaptureWithTapStallAction(this, params)) { envelope ->
                readerEnvelope = requestEnvelope(envelope)
                captureAuthorizationWithTapWhenReady(this@Terminal, params)
            }
        } catch (e: Exception) {
            releasePurchase(uuid)
            runOnMainThread(WithTapExceptionAction(effectiveReadCardListener, e))
        }
    }

    internal suspend fun sendCaptureAuthorizationWithTapRequest(
        amount: Long,
        uuid: String,
        authorizationUuid: String,
        listener: CaptureAuthorizationWithTapListener,
        readerEnvelope: ReaderEnvelope,
    ) {
        // The confirmation wrapper sits on top of the slot-releasing listener from params, so the
        // confirmation is sent and then the slot is freed.
        val confirmationAwareListener = listener.forwardingListener(onCompleted = { confirmTransactionIfPossible(it.getLastTransaction()?.id) })
        // Unlike the capture without a tap, the request carries the envelope from this card read.
        CaptureAuthorizationWithTapUseCase(serverSwitcher)(
            CaptureAuthorization(
                amount = amount,
                originalIntentID = authorizationUuid,
                intentID = uuid,
                location = terminalSharedPreferences.getLocationOrDefault(),
                envelope = readerEnvelope,
            ),
            confirmationAwareListener,
        )
    }

    fun voidAuthorizationWithTap(
        amount: Long?,
        uuid: String,
        authorizationUuid: String,
        voidListener: VoidListener,
        customerReferenceNumber: String?,
        readCardListener: ReadCardListener?,
    ) {
        if (!isOperationSupported(TerminalOperation.VOID_AUTHORIZATION_WITH_TAP) { msg ->
                UnsupportedOperationAction(voidListener, msg) { l, m -> (l as VoidListener).onVoidFailure(VoidFailure.Failure(m)) }
            }) return
        // Only an amount that is given is range-checked; null passes.
        if (amount != null && !isValidPaymentAmount(amount)) return runOnMainThread(VoidWithTapInvalidAmountAction(voidListener))
        val effectiveReadCardListener = readCardListener ?: DefaultReadCardListener()
        if (!claimCardSlot(uuid, PerformCardReadDuplicateIntent(effectiveReadCardListener, uuid), VoidWithTapNotReadyAction(effectiveReadCardListener))) return
        // As with capture, both final answers only free the slot; the confirmation is added when
        // the request is sent.
        val params = VoidAuthorizationWithTapParams(amount, uuid, authorizationUuid, customerReferenceNumber, voidListener.forwardingListener(releasing(uuid), releasing(uuid)))
        try {
            // A void without an amount still starts the reader, showing 0.
            performCardRead(uuid, amount ?: 0L, TransactionType.AUTHORIZATION_VOID, null, effectiveReadCardListener, VoidWithTapStallAction(this, params)) { envelope ->
                readerEnvelope = requestEnvelope(envelope)
                voidAuthorizationWithTapWhenReady(this@Terminal, params)
            }
        } catch (e: Exception) {
            releasePurchase(uuid)
            runOnMainThread(VoidWithTapCardReadExceptionAction(effectiveReadCardListener, e))
        }
    }

    internal suspend fun sendVoidAuthorizationWithTapRequest(
        amount: Long?,
        uuid: String,
        authorizationUuid: String,
        customerReferenceNumber: String?,
        voidListener: VoidListener,
        readerEnvelope: ReaderEnvelope,
    ) {
        // The trailing lambda is the completion hook; here the last transaction is read as the
        // lastTransaction property.
        val confirmationAwareListener = voidListener.forwardingListener { confirmTransactionIfPossible(it.lastTransaction?.id) }
        // A new random transactionID is made on each call, so sending this void again carries a
        // different id.
        provideVoidUseCase()(
            V2TerminalSDKVoid(
                intentID = uuid,
                originalIntentID = authorizationUuid,
                transactionID = UUID.randomUUID().toString(),
                amount = amount,
                envelope = readerEnvelope,
                customerReferenceNumber = customerReferenceNumber,
                location = terminalSharedPreferences.getLocationOrDefault(),
            ),
            confirmationAwareListener,
            true,
        )
    }

    // ---------------------------------------------------------------------------------------
    // Routing: lookup (card read), execute and installments on the session
    // ---------------------------------------------------------------------------------------

    fun routingLookup(
        amount: Long,
        intentUUID: String,
        paymentScheme: PaymentScheme?,
        location: Location? = null,
        readCardListener: ReadCardListener,
        routingLookupListener: RoutingLookupListener,
    ) {
        // A refused gate goes to the lookup listener, not to the read listener.
        if (!isOperationSupported(TerminalOperation.ROUTING_LOOKUP) { msg ->
                UnsupportedOperationAction(routingLookupListener, msg) { l, m ->
                    (l as RoutingLookupListener).onRoutingLookupFailure(RoutingLookupFailure.Failure(m))
                }
            }) return
        if (!isValidPaymentAmount(amount)) return runOnMainThread(RoutingLookupInvalidAmount(routingLookupListener))
        // A duplicate is reported to the lookup listener, while a not-ready terminal is reported
        // to the read listener.
        if (!claimCardSlot(intentUUID, RoutingLookupDuplicateIntent(routingLookupListener, intentUUID), RoutingLookupTerminalNotReady(readCardListener))) return
        try {
            performCardRead(intentUUID, amount, TransactionType.PURCHASE, paymentScheme, readCardListener,
                { terminalizeStalledRoutingLookup(intentUUID, routingLookupListener) }) { envelope ->
                readerEnvelope = requestEnvelope(envelope)
                // An explicit location wins over the stored one, and the same location is put into
                // the session for the later execute.
                val lookupLocation = location ?: terminalSharedPreferences.getLocationOrDefault()
                // The lookup answer is matched here directly, not handed to a listener-based use
                // case.
                val result = RoutingLookupUseCase(serverSwitcher)(RoutingRequest(readerEnvelope, lookupLocation))
                when (result) {
                    is ApiResponse.Success -> {
                        // The session starts without a PIN (false) and keeps the reader's own
                        // envelope for a later PIN step.
                        val session = RoutingSession(readerEnvelope, intentUUID, false, lookupLocation).also {
                            it.readerCoreEnvelope = envelope
                        }
                        // On success the slot stays claimed and the execute window opens, so
                        // routingExecute or routingInstallments can take over the same intent.
                        openRoutingExecuteWindow(intentUUID)
                        runOnMainThread(SendRoutingLookupCompleted(routingLookupListener, result, session))
                    }
                    is ApiResponse.Error -> {
                        // On a lookup error the slot is freed at once, before the listener hears
                        // of it.
                        releasePurchase(intentUUID)
                        val message = result.requestException.displayMessage
                        runOnMainThread(
                            if (result.requestException.messageError.code_text == "routing_unsupported_platform") {
                                SendRoutingLookupUnsupportedPlatform(routingLookupListener, message)
                            } else {
                                SendRoutingLookupApiError(routingLookupListener, result, message)
                            }
                        )
                    }
                }
            }
        } catch (e: Exception) {
            // A failure while setting up the read frees the slot and is reported to the read
            // listener, not the lookup listener.
            releasePurchase(intentUUID)
            runOnMainThread(RoutingLookupReaderFailure(readCardListener, e))
        }
    }

    /** Holds the intent for the execute step for one minute after a lookup. */
    private fun openRoutingExecuteWindow(intentId: String) {
        // Each lookup gets a new window object, so a window resolved by an earlier execute does
        // not block a fresh lookup on the same intent.
        val window = RoutingExecuteWindow()
        routingExecuteWindows[intentId] = window
        // The UI state carries the deadline, now plus 60 000 ms. tryEmit does not suspend, and its
        // result is not checked.
        UIStateManager.transactionState.tryEmit(
            UIStateManager.TransactionState.RoutingAwaitingExecute(System.currentTimeMillis() + 60_000L)
        )
        // The expiry coroutine gets this window object; if a later lookup replaces the map entry,
        // that coroutine still holds the older window.
        scope.launch { expireRoutingExecuteWindow(window, this@Terminal, intentId) }
    }

    /**
     * Claims the session's intent for one execute: the slot a lookup left open, or a new one. A
     * second execute on the same intent is refused.
     */
    private fun claimRoutingIntent(intentId: String): Boolean {
        // A window in the map means a lookup on this intent is waiting, and compareAndSet lets
        // only the first claim through. When no window is found, the claim goes on to the slot
        // check below.
        routingExecuteWindows.remove(intentId)?.let { window ->
            if (!window.resolved.compareAndSet(false, true)) return false
        }
        // An intent still held from its lookup is reused; otherwise a new slot is claimed, and
        // failing both refuses the claim.
        if (!purchaseSlots.isInFlight(intentId) && !tryAcquirePurchase(intentId)) return false
        // markReaderProcessed gives the final answer; only on true does the intent become the one
        // in flight.
        return purchaseSlots.markReaderProcessed(intentId).also { if (it) holdInFlight(intentId) }
    }

    fun routingExecute(
        session: RoutingSession,
        selectedAcquirerTerminalId: String,
        customerReferenceNumber: String?,
        sendTransactionListener: SendTransactionListener,
    ) {
        if (!isOperationSupported(TerminalOperation.ROUTING_EXECUTE) { msg -> RoutingMessageFailure(sendTransactionListener, msg) }) return
        // All checks run before any claim: the gate, the session's expiry, and a non-blank
        // acquirer id.
        if (session.isExpired()) return runOnMainThread(RoutingSessionExpiredFailure(sendTransactionListener, "Routing session expired"))
        if (selectedAcquirerTerminalId.isBlank()) {
            return runOnMainThread(RoutingLocalMessageFailure(sendTransactionListener, "selectedAcquirerTerminalId is required"))
        }
        // A claim refused by the window or the slot registry is reported as a duplicate with the
        // session.
        if (!claimRoutingIntent(session.intentId)) return runOnMainThread(RoutingExecuteDuplicateFailure(sendTransactionListener, session))
        // Only completion is wrapped, to add the delivery confirmation; this listener keeps the
        // slot, which is freed explicitly below.
        val confirmationAwareListener = sendTransactionListener.forwardingListener(
            onSendTransactionCompleted = TerminalConfirmationAwareListener(this),
        )
        launchTransaction(session.intentId, RoutingTerminalizeStalledSend(this, session, confirmationAwareListener)) {
            // Not-ready is found only inside the coroutine, after the claim, so the slot is freed
            // before the failure is posted.
            if (!isReady) {
                releasePurchase(session.intentId)
                runOnMainThread(RoutingNotReadyFailure(sendTransactionListener))
                return@launchTransaction
            }
            try {
                // The shared readerEnvelope is set from the session, because the card was read
                // during the lookup.
                readerEnvelope = session.envelope
                val pinRequested = provideRoutingExecuteUseCase()(
                    session, selectedAcquirerTerminalId, customerReferenceNumber, confirmationAwareListener, null, 0, null,
                    buildIntermediatePurchaseResponseHandler(true, session.intentId, confirmationAwareListener),
                )
                // After a PIN request the slot stays held for the PIN flow; without one it is
                // freed here once the use case returns.
                if (pinRequested) {
                    // A null reference number becomes empty text for the PIN flow, which takes a
                    // non-null one.
                    handleRoutingExecutePinFlow(
                        session, selectedAcquirerTerminalId, customerReferenceNumber ?: "", confirmationAwareListener,
                        session.readerCoreEnvelope, 0, null, true,
                    )
                } else {
                    releasePurchase(session.intentId)
                }
            } catch (e: Exception) {
                releasePurchase(session.intentId)
                runOnMainThread(RoutingExecuteErrorFailure(sendTransactionListener, e))
            }
        }
    }

    fun routingInstallments(
        routingSession: RoutingSession,
        selectedAcquirerTerminalId: String,
        installmentOptions: List<InstallmentOption>,
        customerReferenceNumber: String?,
        sendTransactionListener: SendTransactionListener,
    ) {
        if (!isOperationSupported(TerminalOperation.ROUTING_INSTALLMENTS) { msg ->
                RoutingInstallmentsMessageFailure1(sendTransactionListener, msg)
            }) return
        // The expired-session and empty-options checks come before the claim, so neither touches
        // the slot.
        if (routingSession.isExpired()) {
            return runOnMainThread(RoutingInstallmentsSessionExpired(sendTransactionListener, "Routing session expired"))
        }
        if (installmentOptions.isEmpty()) {
            return runOnMainThread(RoutingInstallmentsMessageFailure2(sendTransactionListener, "A non-empty list of installment options is required"))
        }
        // The claim follows the same window-then-slot rule as routingExecute.
        if (!claimRoutingIntent(routingSession.intentId)) {
            return runOnMainThread(RoutingInstallmentsDuplicateInFlight(sendTransactionListener, routingSession))
        }
        val trackedSendTransactionListener = sendTransactionListener.forwardingListener(
            onSendTransactionCompleted = TerminalConfirmationAwareListener(this),
        )
        val intentId = routingSession.intentId
        launchTransaction(intentId, InstallmentsTerminalizeStalledSend(this, routingSession, trackedSendTransactionListener)) {
            if (!isReady) {
                releasePurchase(intentId)
                runOnMainThread(RoutingInstallmentsTerminalNotReady(sendTransactionListener))
                return@launchTransaction
            }
            try {
                // The sheet gets the offered options and a deadline of now plus
                // INSTALLMENT_SELECTION_TIMEOUT_MS, and the wait below uses the same 60 000 ms.
                UIStateManager.transactionState.tryEmit(
                    UIStateManager.TransactionState.RoutingAwaitingInstallmentSelection(
                        installmentOptions, System.currentTimeMillis() + INSTALLMENT_SELECTION_TIMEOUT_MS,
                    )
                )
                // withTimeoutOrNull gives null when 60 s pass without a choice, which is handled
                // like a cancel but with its own message.
                val selection = withTimeoutOrNull(INSTALLMENT_SELECTION_TIMEOUT_MS) { UIStateManager.installmentSelectionEvent() }
                val count = when (selection) {
                    null -> {
                        releasePurchase(intentId)
                        // The timeout and the cancel are reported on the tracked listener after
                        // the slot is freed.
                        runOnMainThread(RoutingInstallmentsTrackedMessageFailure1(trackedSendTransactionListener, "Installment selection timed out"))
                        return@launchTransaction
                    }
                    is UIStateManager.InstallmentSelectionEvent.Cancelled -> {
                        releasePurchase(intentId)
                        runOnMainThread(RoutingInstallmentsTrackedMessageFailure2(trackedSendTransactionListener, "Installment selection cancelled"))
                        return@launchTransaction
                    }
                    is UIStateManager.InstallmentSelectionEvent.Selected -> selection.installmentCount
                }
                // The chosen count must be one of the offered options; for example, options 3 and
                // 6 with a selection of 4 are refused.
                if (installmentOptions.none { it.installmentCount == count }) {
                    releasePurchase(intentId)
                    runOnMainThread(RoutingInstallmentsMessageFailure3(trackedSendTransactionListener, "Selected installment count $count is not offered"))
                    return@launchTransaction
                }
                readerEnvelope = routingSession.envelope
                // The chosen count goes into the request, and the handler may hold the response
                // for the post-online step.
                val pinRequested = provideRoutingInstallmentsUseCase()(
                    routingSession, selectedAcquirerTerminalId, customerReferenceNumber, trackedSendTransactionListener,
                    null, 0, count, buildIntermediatePurchaseResponseHandler(true, intentId, trackedSendTransactionListener),
                )
                val readerCoreEnvelope = routingSession.readerCoreEnvelope
                // The PIN step needs the reader's envelope from the lookup; without it, or without
                // a PIN request, the slot is freed here.
                if (pinRequested && readerCoreEnvelope != null) {
                    handleRoutingInstallmentsPinFlow(
                        routingSession, selectedAcquirerTerminalId, customerReferenceNumber ?: "", trackedSendTransactionListener,
                        readerCoreEnvelope, 0, count, true,
                    )
                } else {
                    releasePurchase(intentId)
                }
            } catch (e: Exception) {
                // Any exception in the selection or the request frees the slot and is reported to
                // the host's listener, not the tracked one.
                releasePurchase(intentId)
                runOnMainThread(RoutingInstallmentsErrorFailure(sendTransactionListener, e))
            }
        }
    }

    companion object {
        /**
         * ignoreUnknownKeys lets the reader's envelope JSON carry fields that the request type
         * does not declare.
         */
        private val envelopeJson = Json { ignoreUnknownKeys = true }

        /** How long a blocking reader UI state may be held before the transaction is terminalized. */
        internal const val STALL_TIMEOUT_MS = 120_000L

        /** How long the reader may sit in one stage before the read is force-cancelled. */
        internal const val READER_STAGE_TIMEOUT_MS = 60_000L

        /** How long the installment sheet waits for the customer's choice. */
        internal const val INSTALLMENT_SELECTION_TIMEOUT_MS = 60_000L

        /**
         * Shared by every Terminal object in the process and keyed by terminal UUID;
         * disconnectTerminal removes the entry.
         */
        internal val terminalStates: MutableMap<String, TerminalState> = ConcurrentHashMap()

        /** One reader per device: the slots are shared by every terminal object. */
        internal val purchaseSlots = PurchaseSlotRegistry()

        /** Normalized intent key → sub-stage of the in-flight transaction. */
        internal val inFlightIntents: MutableMap<String, String> = ConcurrentHashMap()

        @Volatile
        internal var currentInFlightIntentId: String? = null

        /**
         * Holds a time and an approval flag for an intent awaiting release; releasePurchase drops
         * the entry for that intent.
         */
        internal class TerminalAwaitingRelease(val atMs: Long, val approved: Boolean)

        /**
         * Keyed by the normalized intent key, like inFlightIntents and transactionTags.
         */
        internal val terminalAwaitingRelease: MutableMap<String, TerminalAwaitingRelease> =
            ConcurrentHashMap()

        /**
         * Guards the reader stage and its entry time, which all Terminal objects share.
         */
        internal val readerStageWatchdogLock = Any()
        /**
         * The stage the reader is in now, or null after a result or error; enterReaderStage writes
         * it.
         */
        internal var readerStageWatchdogStage: String? = null
        /**
         * The elapsedRealtime of the latest stage change, read by recoverWedgedReaderStage, and 0
         * until a stage is entered.
         */
        private var readerStageEnteredAt: Long = 0L
    }
}

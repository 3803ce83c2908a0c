package io.weldaria.terminalsdk

import android.app.Activity
import android.os.SystemClock
import io.weldaria.softpos.library.DisconnectCallBack
import io.weldaria.softpos.library.TransactionType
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
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.ReaderStageWedgeRecovery
import io.weldaria.terminalsdk.utils.ReaderTelemetry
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

    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    internal val stalledTransactionMessage: String =
        "Transaction stalled and was cancelled; please retry"

    /** Envelope of the last card read, sent with the next request of the job. */
    internal lateinit var readerEnvelope: ReaderEnvelope

    internal var stallWatchdogJob: Job? = null

    /** Read-card listener of the reader screen on display; null when no read is showing. */
    internal val readerDismissLock = Any()
    internal var readerDismissSignal: ReadCardListener? = null

    internal val routingExecuteWindows: ConcurrentMap<String, RoutingExecuteWindow> =
        ConcurrentHashMap()

    /** Transactions started with a [TransactionTag], by normalized intent key. */
    private val transactionTags = ConcurrentHashMap<String, TransactionTag>()

    private val qrCheckJobs = ConcurrentHashMap<String, Job>()

    init {
        // Drives the stall watchdog and the release-invariant check from the reader UI states.
        scope.launch {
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
        val resolved = AtomicBoolean(false)
    }

    /** Binds a transaction coroutine to its intent, so an uncaught failure terminalizes it. */
    internal class TransactionTag(val uuid: String, private val onTerminalize: () -> Unit) :
        AbstractCoroutineContextElement(TransactionTag) {
        companion object Key : CoroutineContext.Key<TransactionTag>

        fun terminalize() = onTerminalize()
    }

    // ---------------------------------------------------------------------------------------
    // Readiness, disconnect, reader UI
    // ---------------------------------------------------------------------------------------

    fun isTerminalReady(): Boolean = isReady

    fun disconnectTerminal(disconnectCallBack: DisconnectCallBack) {
        activeReaderCore.disconnectTerminal(mTerminalId ?: tid, object : DisconnectCallBack {
            override fun onSuccess() {
                scope.launch {
                    disconnectFromBackend(this@Terminal)
                    isReady = false
                    terminalStates.remove(terminalUUID)
                    disconnectCallBack.onSuccess()
                }
            }

            override fun onFailure(error: WeldaRiaError) {
                disconnectCallBack.onFailure(error)
            }
        })
    }

    /** Closes the reader screen and tells the reading listener it was dismissed. */
    fun cancelReading() {
        val state = terminalStates[terminalUUID]
        runOnMainThread(DismissReaderUiAction(state ?: TerminalState(activeReaderCore, isReady, isReady, mTerminalId ?: tid)))
        val listener = synchronized(readerDismissLock) {
            readerDismissSignal.also { readerDismissSignal = null }
        }
        currentInFlightIntentId?.let { releasePurchase(it) }
        listener?.let { notifyReaderDismissed(it) }
    }

    internal fun notifyReaderDismissed(readCardListener: ReadCardListener) {
        runOnMainThread(TerminalNotifyReaderDismissed1(readCardListener))
    }

    /** Delivers a reader timeout to the reading listener; false when no read was showing. */
    internal fun notifyReaderTimeoutError(message: String): Boolean {
        val listener = synchronized(readerDismissLock) {
            readerDismissSignal.also { readerDismissSignal = null }
        } ?: return false
        currentInFlightIntentId?.let { releasePurchase(it) }
        runOnMainThread(TerminalNotifyReaderTimeoutError1(listener, message))
        return true
    }

    // ---------------------------------------------------------------------------------------
    // Use-case factories
    // ---------------------------------------------------------------------------------------

    internal fun provideAuthorizeUseCase() = AuthorizeUseCase(serverSwitcher)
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
        val country = networkParams.country
        if (CountryOperationSupport.isSupported(country, operation)) return true
        runOnMainThread(report(CountryOperationSupport.unsupportedMessage(country, operation)))
        return false
    }

    private fun isValidAmount(amount: Long?) = amount != null && amount in 1L..MAX_AMOUNT

    /** Claims [uuid] for this terminal; false when the intent is already in flight. */
    internal fun tryAcquirePurchase(uuid: String): Boolean {
        if (!purchaseSlots.tryAcquire(uuid, terminalUUID)) return false
        inFlightIntents[PurchaseSlotRegistry.normalizeKey(uuid)] = "acquired"
        currentInFlightIntentId = uuid
        setCorrelationTag("intent_id", uuid)
        refreshInFlightMarker()
        return true
    }

    internal fun releasePurchase(uuid: String) {
        val key = PurchaseSlotRegistry.normalizeKey(uuid)
        purchaseSlots.release(uuid)
        inFlightIntents.remove(key)
        terminalAwaitingRelease.remove(key)
        transactionTags.remove(key)
        if (currentInFlightIntentId?.let { PurchaseSlotRegistry.normalizeKey(it) } == key) {
            currentInFlightIntentId = null
        }
        refreshInFlightMarker()
    }

    /** Launches a transaction coroutine tagged with [uuid]; an uncaught failure runs [terminalize]. */
    private fun launchTransaction(uuid: String, terminalize: () -> Unit, block: suspend CoroutineScope.() -> Unit): Job {
        val tag = TransactionTag(uuid, terminalize)
        transactionTags[PurchaseSlotRegistry.normalizeKey(uuid)] = tag
        return scope.launch(tag + TransactionExceptionHandler(CoroutineExceptionHandler, this), block = block)
    }

    internal fun terminalizeAnyStalledTransaction() {
        runOnMainThread(TerminalizeStalledTransactionAction(purchaseSlots.inFlightFor(terminalUUID), this))
    }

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
        delay(STALL_TIMEOUT_MS)
        runCatching {
            CrashReportingHelper.addBreadcrumb("stall", "stall: $stateName held over ${STALL_TIMEOUT_MS}ms; terminalizing", "WARNING")
        }
        val tag = currentInFlightIntentId?.let { transactionTags[PurchaseSlotRegistry.normalizeKey(it)] }
        if (tag != null) tag.terminalize() else terminalizeAnyStalledTransaction()
    }

    internal fun launchTerminalReleaseInvariantCheck(intentKey: String, intentId: String): Job =
        scope.launch { terminalReleaseInvariantCheck(intentKey, intentId) }

    internal fun markInFlightSubStage(stage: String) {
        currentInFlightIntentId?.let { inFlightIntents[PurchaseSlotRegistry.normalizeKey(it)] = stage }
        refreshInFlightMarker()
    }

    /** Tags telemetry with the in-flight intent, its sub-stage and the reader UI state. */
    internal fun refreshInFlightMarker() {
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
        synchronized(readerStageWatchdogLock) {
            readerStageWatchdogStage = stage
            readerStageEnteredAt = SystemClock.elapsedRealtime()
        }
        readerStageWatchdogJob?.cancel()
        readerStageWatchdogJob = if (ReaderStageWedgeRecovery.isRecoverableStage(stage)) {
            scope.launch {
                delay(READER_STAGE_TIMEOUT_MS)
                runOnMainThread(ReaderStageWatchdogRecover(this@Terminal, stage!!))
            }
        } else null
    }

    private var readerStageWatchdogJob: Job? = null

    internal fun recoverWedgedReaderStage(stage: String) {
        val wedgedMs = SystemClock.elapsedRealtime() - readerStageEnteredAt
        ReaderStageWedgeRecovery.recover(stage, wedgedMs, ReaderWedgeRecoveryHooks(this))
    }

    /** Sends the delivery confirmation of a completed transaction; results are only logged. */
    internal fun confirmTransactionIfPossible(transactionId: String?, performance: List<PerformanceItem> = emptyList()) {
        if (transactionId == null) return
        scope.launch {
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
        if (!isOperationSupported(TerminalOperation.PURCHASE_WITH_TOKENIZATION) {
                TerminalPurchaseWithTokenizationMessageAction(sendTransactionListener, it)
            }) return
        val confirmationAwareListener = sendTransactionListener.forwardingListener(
            onSendTransactionCompleted = TerminalConfirmationAwareListener(this),
        )
        launchTransaction(intentUUID, { terminalizeStalledSend(intentUUID, confirmationAwareListener) }) {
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
        if (!isOperationSupported(TerminalOperation.REFUND_WITHOUT_TAP) {
                ensureOperationSupportedFailure(refundTransactionListener, it)
            }) return
        if (amount != null && !isValidAmount(amount)) {
            runOnMainThread(invalidRefundWithoutTapAmountFailure(refundTransactionListener))
            return
        }
        val confirmationAwareListener = refundTransactionListener.forwardingListener(
            onCompleted = ConfirmationAwareRefundListener(this),
        )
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

    fun reverseTransaction(intentId: String, reverseTransactionListener: ReverseTransactionListener) {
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
        scope.launch { reconcileRequest(reconcileListener) }
    }

    fun tipTransaction(intentId: String, amount: Long, tipTransactionListener: TipTransactionListener) {
        if (!isOperationSupported(TerminalOperation.TIP_TRANSACTION) { msg ->
                UnsupportedOperationAction(tipTransactionListener, msg) { l, m ->
                    (l as TipTransactionListener).onTipTransactionFailure(TipTransactionFailure.GeneralFailure(m))
                }
            }) return
        if (!isValidAmount(amount)) {
            runOnMainThread(TerminalTipTransaction1(tipTransactionListener))
            return
        }
        val listener = tipTransactionListener.forwardingListener(onSuccess = TerminalTipTransaction21(this))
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
        if (!isValidAmount(amount)) {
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
        if (!isOperationSupported(TerminalOperation.CAPTURE_AUTHORIZATION) { msg ->
                UnsupportedOperationAction(captureAuthorizationListener, msg) { l, m ->
                    (l as CaptureAuthorizationListener).onCaptureAuthorizationFailure(CaptureAuthorizationFailure.Failure(m))
                }
            }) return
        if (!isValidAmount(amount)) {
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
        val confirmationAwareListener = listener.forwardingListener(onCompleted = { confirmTransactionIfPossible(it.lastTransaction?.id) })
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
        if (amount != null && !isValidAmount(amount)) {
            runOnMainThread(TerminalVoidAuthorization1(voidListener))
            return
        }
        scope.launch { voidAuthorization(voidListener, uuid, terminalSharedPreferences.getLocationOrDefault(), amount) }
    }

    fun getRoutingProfile(getRoutingProfileListener: GetRoutingProfileListener) {
        scope.launch {
            val result = safeApiCall { serverSwitcher.getApiService().getRoutingProfile() }
            withContext(Dispatchers.Main.immediate) {
                when (result) {
                    is ApiResponse.Success -> getRoutingProfileListener.onGetRoutingProfileSuccess(result.items)
                    is ApiResponse.Error -> {
                        getRoutingProfileListener.onGetRoutingProfileFailure(
                            GetRoutingProfileFailure.GeneralFailure(result.requestException.displayMessage)
                        )
                        getRoutingProfileListener.onWeldariaException(result.requestException)
                    }
                }
            }
        }
    }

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
            SendConfirmationUseCase(serverSwitcher)(sendConfirmationListener, transactionUUID, isReceived, isDecrypted, isParsed)
        }
    }

    fun createProxyRoom(createProxyRoomListener: CreateProxyRoomListener) {
        scope.launch { CreateProxyRoomUseCase(serverSwitcher)(createProxyRoomListener) }
    }

    // Cashier: products, invoices, receipts. Found by the host bridge by name among the public
    // methods, with the listener last.

    fun createProduct(params: CreateProductParams, createProductListener: CreateProductListener) {
        if (!isReady) return notifyCreateProductFailure(createProductListener, "Terminal not ready")
        scope.launch { CreateProductUseCase(serverSwitcher)(params, createProductListener) }
    }

    fun getAllProducts(page: Int, limit: Int, getAllProductsListener: GetAllProductsListener) {
        if (!isReady) return notifyGetAllProductsFailure(getAllProductsListener, "Terminal not ready")
        scope.launch { GetAllProductsUseCase(serverSwitcher)(page, limit, getAllProductsListener) }
    }

    fun deleteProduct(productId: String, deleteProductListener: DeleteProductListener) {
        if (!isReady) return notifyDeleteProductFailure(deleteProductListener, "Terminal not ready")
        if (productId.isBlank()) return notifyDeleteProductFailure(deleteProductListener, "productId is required.")
        scope.launch { DeleteProductUseCase(serverSwitcher)(productId, deleteProductListener) }
    }

    fun createInvoice(params: CreateInvoiceParams, createInvoiceListener: CreateInvoiceListener) {
        if (!isReady) return notifyCreateInvoiceFailure(createInvoiceListener, "Terminal not ready")
        scope.launch { CreateInvoiceUseCase(serverSwitcher).invoke(params, createInvoiceListener) }
    }

    fun getInvoice(invoiceId: String, getInvoiceListener: GetInvoiceListener) {
        if (!isReady) return notifyGetInvoiceFailure(getInvoiceListener, "Terminal not ready")
        if (invoiceId.isBlank()) return notifyGetInvoiceFailure(getInvoiceListener, "invoiceId is required.")
        scope.launch { GetInvoiceUseCase(serverSwitcher)(invoiceId, getInvoiceListener) }
    }

    fun getInvoiceList(page: Int, limit: Int, getInvoiceListListener: GetInvoiceListListener) {
        if (!isReady) return notifyGetInvoiceListFailure(getInvoiceListListener, "Terminal not ready")
        scope.launch { GetInvoiceListUseCase(serverSwitcher)(page, limit, getInvoiceListListener) }
    }

    fun shareInvoice(params: ShareInvoiceParams, shareInvoiceListener: ShareInvoiceListener) {
        if (!isReady) return notifyShareInvoiceFailure(shareInvoiceListener, "Terminal not ready")
        scope.launch { ShareInvoiceUseCase(serverSwitcher)(params, shareInvoiceListener) }
    }

    fun shareReceipt(params: ShareReceiptParams, shareReceiptListener: ShareReceiptListener) {
        if (!isReady) return notifyShareReceiptFailure(shareReceiptListener, "Terminal not ready")
        scope.launch { ShareReceiptUseCase(serverSwitcher)(params, shareReceiptListener) }
    }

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
        if (!isOperationSupported(TerminalOperation.GENERATE_QR_CODE) { msg -> QrFailureUiAction(qrPaymentUiListener, msg) }) return
        val listener = object : GenerateQrCodeListener {
            override fun onGenerateQrCodeSuccess(qrCode: GeneratedQRCode) {
                runOnMainThread(QrPaymentShowAction(this@Terminal, qrCode, id, currencyNumericCode(), enableUiDismiss, qrPaymentUiListener))
                runOnMainThread(QrPresentedUiAction(qrPaymentUiListener, qrCode))
            }

            override fun onGenerateQrCodeFailure(generateQrCodeFailure: GenerateQrCodeFailure) {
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
        scope.launch { QrStatusUseCase(serverSwitcher)(transactionId, qrStatusListener) }
    }

    fun qrRefund(intentUUID: String, refundUUID: String, amount: String, qrRefundListener: QrRefundListener) =
        startQrRefund(intentUUID, refundUUID, amount, qrRefundListener)

    /** Full refund of the QR payment. */
    fun qrRefund(intentUUID: String, refundUUID: String, qrRefundListener: QrRefundListener) =
        startQrRefund(intentUUID, refundUUID, null, qrRefundListener)

    private fun startQrRefund(intentUUID: String, refundUUID: String, amount: String?, qrRefundListener: QrRefundListener) {
        if (!isOperationSupported(TerminalOperation.QR_REFUND) { msg ->
                UnsupportedOperationAction(qrRefundListener, msg) { l, m -> (l as QrRefundListener).onQrRefundFailure(QrRefundFailure.GeneralFailure(m)) }
            }) return
        scope.launch { runQrRefund(intentUUID, refundUUID, amount, qrRefundListener) }
    }

    fun qrVoid(
        intentId: String,
        originalIntentId: String,
        location: Location = terminalSharedPreferences.getLocationOrDefault(),
        listener: QrVoidListener,
    ) {
        if (!isOperationSupported(TerminalOperation.QR_VOID) { msg ->
                UnsupportedOperationAction(listener, msg) { l, m -> (l as QrVoidListener).onQrVoidFailure(QrVoidFailure.GeneralFailure(m)) }
            }) return
        if (intentId.isBlank()) return runOnMainThread(TerminalQrVoidIntentIdRequiredAction(listener))
        if (originalIntentId.isBlank()) return runOnMainThread(TerminalQrVoidOriginalIntentIdRequiredAction(listener))
        scope.launch {
            qrVoidRequest(intentId, originalIntentId, location, TerminalQrVoidListener(listener, this@Terminal, intentId.trim()))
        }
    }

    internal fun qrVoidCompleted(qrVoidListener: QrVoidListener, qrCodeVoidResponse: QrCodeVoidResponse, intentId: String) {
        qrVoidListener.onQrVoidCompleted(qrCodeVoidResponse)
    }

    internal fun showQrRefundPaymentUi(qrCode: GeneratedQRCode, refundUUID: String, qrRefundListener: QrRefundListener) {
        runOnMainThread { showQr(qrCode, qrCode.intentId ?: refundUUID, TransactionType.REFUND.name, QrRefundUiCallbacks(this, qrRefundListener)) }
    }

    internal fun showQrVoidPaymentUi(qrCode: GeneratedQRCode, intentId: String) {
        runOnMainThread { showQr(qrCode, qrCode.intentId ?: intentId, TransactionType.VOID.name, QrVoidUiCallbacks(this)) }
    }

    private fun showQr(qrCode: GeneratedQRCode, transactionId: String, transactionType: String, callbacks: io.weldaria.softpos.reader_ui.QrUiCallbacks) {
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
        Country.SA -> 682
        Country.TR -> 949
        Country.USA -> 840
        Country.JO -> 400
        Country.UAE -> 784
    }

    /** Polls the QR intent's status for the QR screen until it ends, then reports the outcome. */
    internal fun startQrCheck(sessionId: String, transactionId: String, qrPaymentUiListener: QrPaymentUiListener?) {
        qrCheckJobs.remove(sessionId)?.cancel()
        qrCheckJobs[sessionId] = scope.launch {
            QrUiStateManager.setProcessing(sessionId)
            val outcome = PollQrStatusUseCase(serverSwitcher)(
                transactionId, QrCheckEventListener(this@Terminal, sessionId, qrPaymentUiListener),
            )
            qrCheckJobs.remove(sessionId)
            QrUiStateManager.setResult(sessionId, outcome is PollQrStatusUseCase.Outcome.Completed)
            val action: () -> Unit = when (outcome) {
                is PollQrStatusUseCase.Outcome.Completed -> QrApprovedAction(resolveQrPurchase(transactionId), qrPaymentUiListener, outcome)
                is PollQrStatusUseCase.Outcome.Failed -> QrDeclinedAction(qrPaymentUiListener, resolveQrPurchase(transactionId), outcome)
                is PollQrStatusUseCase.Outcome.Expired -> QrExpiredAction(qrPaymentUiListener, resolveQrPurchase(transactionId), outcome)
                is PollQrStatusUseCase.Outcome.Error -> QrErrorAction(qrPaymentUiListener, outcome)
                PollQrStatusUseCase.Outcome.TimedOut -> QrTimeoutAction(qrPaymentUiListener)
            }
            runOnMainThread(action)
        }
    }

    /** The intent behind a QR payment, or null when it can't be fetched. */
    private suspend fun resolveQrPurchase(transactionId: String): PurchaseResponse? =
        runCatching { resolveQrIntentDetails(transactionId) }.getOrNull()?.let { PurchaseResponse(it.details, it.status) }

    internal fun cancelQrCheck(sessionId: String) {
        qrCheckJobs.remove(sessionId)?.cancel()
    }

    internal fun setQrWaitingForStatus(sessionId: String) = QrUiStateManager.setWaitingForStatus(sessionId)

    // ---------------------------------------------------------------------------------------
    // Receipt share by NFC (HCE) and the share-URL service
    // ---------------------------------------------------------------------------------------

    fun shareReceiptViaNfc(url: String, timeoutMillis: Long, receiptNfcShareListener: ReceiptNfcShareListener): Boolean =
        activity.startReceiptNfcShare(url, timeoutMillis, receiptNfcShareListener)

    fun startShareUrlService(url: String, timeoutMillis: Long, shareUrlServiceListener: ShareUrlServiceListener): Boolean =
        activity.startReceiptNfcShare(url, timeoutMillis, ShareUrlServiceBridge(shareUrlServiceListener))

    fun stopReceiptViaNfcShare() = activity.stopReceiptNfcShare()

    companion object {
        private const val MAX_AMOUNT = 999_999_999_999L

        /** How long a blocking reader UI state may be held before the transaction is terminalized. */
        internal const val STALL_TIMEOUT_MS = 120_000L

        /** How long the reader may sit in one stage before the read is force-cancelled. */
        internal const val READER_STAGE_TIMEOUT_MS = 60_000L

        internal val terminalStates: MutableMap<String, TerminalState> = ConcurrentHashMap()

        /** One reader per device: the slots are shared by every terminal object. */
        internal val purchaseSlots = PurchaseSlotRegistry()

        /** Normalized intent key → sub-stage of the in-flight transaction. */
        internal val inFlightIntents: MutableMap<String, String> = ConcurrentHashMap()

        @Volatile
        internal var currentInFlightIntentId: String? = null

        internal class TerminalAwaitingRelease(val atMs: Long, val approved: Boolean)

        internal val terminalAwaitingRelease: MutableMap<String, TerminalAwaitingRelease> =
            ConcurrentHashMap()

        internal val readerStageWatchdogLock = Any()
        internal var readerStageWatchdogStage: String? = null
        private var readerStageEnteredAt: Long = 0L
    }
}

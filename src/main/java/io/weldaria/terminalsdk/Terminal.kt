package io.weldaria.terminalsdk

import android.app.Activity
import io.weldaria.softpos.reader_ui.ReaderCoreUI
import io.weldaria.softpos.reader_ui.UiDockPosition
import io.weldaria.softpos.reader_ui.UiPresentationMode
import io.weldaria.softpos.reader_ui.utils.PinPosition
import io.weldaria.softpos.reader_ui.utils.SupportSecondDisplay
import io.weldaria.terminalsdk.data.dto.NetworkParams
import io.weldaria.terminalsdk.data.local.TerminalSharedPreferences
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentMap
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

/**
 * One connected terminal: holds its reader, its backend and every payment job run through it.
 * Built by TerminalConnection (connect) and TerminalSDK (JWT login, getTerminal).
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

    internal var stallWatchdogJob: Job? = null

    internal val readerDismissLock = Any()
    internal var readerDismissSignal: (() -> Unit)? = null

    internal val routingExecuteWindows: ConcurrentMap<String, RoutingExecuteWindow> =
        ConcurrentHashMap()

    internal val purchaseSlots = PurchaseSlotRegistry()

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

    companion object {
        internal val terminalStates: MutableMap<String, TerminalState> = ConcurrentHashMap()

        /** Normalized intent key → sub-stage of the in-flight transaction. */
        internal val inFlightIntents: MutableMap<String, String> = ConcurrentHashMap()
        @Volatile
        internal var currentInFlightIntentId: String? = null

        internal class TerminalAwaitingRelease(val startMs: Long, val wasApproved: Boolean)

        internal val terminalAwaitingRelease: MutableMap<String, TerminalAwaitingRelease> =
            ConcurrentHashMap()

        internal val readerStageWatchdogLock = Any()
        internal var readerStageWatchdogStage: String? = null
    }
}

/*
 * Turns a listed terminal into a usable one. connect waits for the reader's provisioning to
 * produce a device token, then sends the token and the terminal's UUID to the backend. It builds a
 * Terminal from the reply's transaction credentials through newTerminal, which saves those
 * credentials and registers the terminal in TerminalSDK.connectedTerminals. linkReader then reads
 * the saved access token back and waits for the reader to link with it, so it must run after
 * newTerminal for the same tid. Any exception along the way is resolved once and reported to the
 * listener as a failure and as a WeldariaException.
 */
package io.weldaria.terminalsdk

import android.app.Activity
import io.weldaria.softpos.reader_ui.ReaderCoreUI
import io.weldaria.softpos.reader_ui.UiDockPosition
import io.weldaria.softpos.reader_ui.UiPresentationMode
import io.weldaria.softpos.reader_ui.utils.PinPosition
import io.weldaria.softpos.reader_ui.utils.SupportSecondDisplay
import io.weldaria.terminalsdk.data.dto.Auth
import io.weldaria.terminalsdk.data.dto.DeviceToken
import io.weldaria.terminalsdk.data.dto.NetworkParams
import io.weldaria.terminalsdk.data.local.TerminalSharedPreferences
import io.weldaria.terminalsdk.data.remote.PosServiceApi
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.ConnectTerminalListener
import io.weldaria.terminalsdk.listeners.failures.ConnectTerminalFailure
import io.weldaria.terminalsdk.utils.NetworkClientConfig
import io.weldaria.terminalsdk.utils.NetworkConfigurationManager
import io.weldaria.terminalsdk.utils.runOnMainThread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * A terminal of a [User], listed but not yet connected. [connect] provisions the device, asks the
 * backend for the terminal's credentials, links the reader and gives back a ready [Terminal].
 */
class TerminalConnection internal constructor(
    val terminalConnectionData: TerminalConnectionData,
    private val serverSwitcher: ServerSwitcher<PosServiceApi>,
    private val networkParams: NetworkParams,
    private val terminalSharedPreferences: TerminalSharedPreferences,
    private val readerCoreUI: ReaderCoreUI,
    private val uiDockPosition: UiDockPosition?,
    private val uiPresentationMode: UiPresentationMode?,
    private val supportSecondDisplay: SupportSecondDisplay,
    private val pinPosition: PinPosition,
    private val secondDisplayDockPosition: UiDockPosition?,
    private val pinDialogPosition: Int,
) {
    /**
     * Runs on the main thread under a SupervisorJob, so one failed connect does not cancel another
     * connect launched from this connection.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    fun connect(activity: Activity, connectTerminalListener: ConnectTerminalListener) {
        scope.launch {
            try {
                // Suspends until ProvisioningCallBack resumes the continuation; an exception it
                // resumes with lands in the catch below, like a failure in any later step.
                val deviceToken = suspendCancellableCoroutine<String> {
                    readerCoreUI.provision(ProvisioningCallBack(it))
                }
                // The backend call runs on the IO dispatcher, and the coroutine then returns to
                // the main thread; the reply's transactionAuth is what newTerminal saves.
                val connectData = withContext(Dispatchers.IO) {
                    serverSwitcher.getApiService()
                        .connectTerminal(terminalConnectionData.uuid, DeviceToken(deviceToken))
                }
                // newTerminal saves the credentials that linkReader reads back on the next line,
                // so these two calls must keep this order.
                val terminal = newTerminal(
                    activity, terminalConnectionData.tid, terminalConnectionData.uuid, connectData.transactionAuth,
                    networkParams, terminalSharedPreferences, readerCoreUI,
                    uiDockPosition, uiPresentationMode, supportSecondDisplay, pinPosition,
                    secondDisplayDockPosition, pinDialogPosition
                )
                linkReader(terminal)
                // Reached on the main thread, because the scope's dispatcher is Main.immediate,
                // and only after the reader has linked.
                connectTerminalListener.onConnectTerminalSuccess(terminal)
            } catch (e: Exception) {
                // A failure in provisioning, the backend call, newTerminal or linking becomes one
                // exception here, and its message feeds the Failure sent to the listener.
                val exception = resolveError(e)
                runOnMainThread {
                    connectTerminalListener.onConnectTerminalFailure(ConnectTerminalFailure.Failure(exception.message))
                    connectTerminalListener.onWeldariaException(exception)
                }
            }
        }
    }
}

/**
 * Stores the terminal's transaction credentials and builds its [Terminal], which
 * TerminalSDK.getTerminal knows from then on.
 */
internal fun newTerminal(
    activity: Activity,
    tid: String,
    terminalUUID: String,
    transactionAuth: Auth,
    networkParams: NetworkParams,
    terminalSharedPreferences: TerminalSharedPreferences,
    readerCoreUI: ReaderCoreUI,
    uiDockPosition: UiDockPosition?,
    uiPresentationMode: UiPresentationMode?,
    supportSecondDisplay: SupportSecondDisplay,
    pinPosition: PinPosition,
    secondDisplayDockPosition: UiDockPosition?,
    pinDialogPosition: Int,
): Terminal {
    // Saved first and keyed by tid, because linkReader later looks up the transaction access token
    // for this tid in these preferences.
    terminalSharedPreferences.saveTerminalCredentials(transactionAuth, tid)
    // Each terminal gets its own ServerSwitcher built for this tid from the shared preferences,
    // separate from the user-level switcher that TerminalSDK holds.
    val terminal = Terminal(
        activity = activity,
        tid = tid,
        terminalUUID = terminalUUID,
        serverSwitcher = ServerSwitcher.forTerminal(
            NetworkClientConfig(activity, NetworkConfigurationManager.networkConfiguration),
            terminalSharedPreferences,
            tid
        ),
        networkParams = networkParams,
        terminalSharedPreferences = terminalSharedPreferences,
        activeReaderCore = readerCoreUI,
        uiDockPosition = uiDockPosition,
        uiPresentationMode = uiPresentationMode,
        supportSecondDisplay = supportSecondDisplay,
        pinPosition = pinPosition,
        secondDisplayDockPosition = secondDisplayDockPosition,
        pinDialogPosition = pinDialogPosition,
    )
    // Putting the terminal under its UUID replaces any terminal already kept for that UUID;
    // TerminalSDK.getTerminal reads this map.
    TerminalSDK.connectedTerminals[terminalUUID] = terminal
    return terminal
}

/**
 * Links the reader to the terminal with the terminal's token; the terminal is ready once linked.
 */
internal suspend fun linkReader(terminal: Terminal) {
    // Reads the token that newTerminal saved for this tid, so newTerminal must have run for the
    // terminal first.
    val terminalJwt = terminal.terminalSharedPreferences.getTransactionAccessToken(terminal.tid)
    // Suspends until TerminalLinkDeviceCallback resumes it; an exception it resumes with reaches
    // the caller, which is how connect and jwtLogin see a failed link.
    suspendCancellableCoroutine<Unit> {
        terminal.activeReaderCore.linkTerminal(terminalJwt, TerminalLinkDeviceCallback(it, terminal))
    }
}

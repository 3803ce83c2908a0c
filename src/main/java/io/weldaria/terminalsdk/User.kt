/*
 * Wraps the stored LoginUser record of a logged-in user and turns the user's terminals into
 * TerminalConnection objects. Both lookups first store this user's UUID as the active one in the
 * SDK's shared preferences, then launch a coroutine on the SDK's scope, so they return at once and
 * results arrive only through the listener. Listing runs the request on the IO dispatcher and
 * builds every connection from the SDK's network, preference and UI settings. The single lookup
 * hands those same settings to GetTerminalByIdUseCase, which reports to the listener itself.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.LoginUser
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.data.usecases.GetTerminalByIdUseCase
import io.weldaria.terminalsdk.listeners.GetTerminalByIdListener
import io.weldaria.terminalsdk.listeners.GetTerminalsListener
import io.weldaria.terminalsdk.listeners.failures.GetTerminalsFailure
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * A user logged in on this device (by a verified OTP, or found again among the stored users).
 * Lists the user's terminals and gets one by its id, as [TerminalConnection]s.
 */
class User internal constructor(
    private val loginUser: LoginUser,
    private val terminalSdk: TerminalSDK,
) {
    /**
     * These getters read through to loginUser on every access rather than keeping their own
     * values.
     */
    val name: String get() = loginUser.name
    val email: String get() = loginUser.email
    val mobile: String get() = loginUser.mobile
    /**
     * May be null, but listTerminals unwraps it with !! for each returned terminal, so listing
     * needs it set whenever the page holds at least one terminal; otherwise the thrown exception
     * lands in the catch below.
     */
    val userUUID: String? get() = loginUser.userUUID

    /** Lists one page of this user's terminals, after making this user the active one. */
    fun listTerminals(page: Int, limit: Int, getTerminalsListener: GetTerminalsListener) {
        // Runs on the calling thread before the coroutine starts, so the active user is stored
        // even when the request later fails.
        terminalSdk.terminalSharedPreferences.setActiveUserUUID(userUUID)
        // The launch returns immediately; callers learn the outcome only from
        // getTerminalsListener.
        terminalSdk.scope.launch {
            // The try covers the request, the mapping and the success callback, so an exception
            // thrown inside onGetTerminalsSuccess is also reported as a failure.
            try {
                // Only the network call moves to Dispatchers.IO; the mapping and both listener
                // callbacks run back on the scope's own dispatcher.
                val response = withContext(Dispatchers.IO) {
                    terminalSdk.serverSwitcher.getApiService().getTerminals(page, limit)
                }
                // One connection per terminal, in the server's order: a page of 3 terminals gives
                // a list of 3. A missing name becomes an empty string; every other field is copied
                // as it stands.
                val connections = response.data.map { terminalResponse ->
                    TerminalConnection(
                        terminalConnectionData = TerminalConnectionData(
                            name = terminalResponse.name ?: "",
                            tid = terminalResponse.tid,
                            uuid = terminalResponse.uuid,
                            busy = terminalResponse.busy,
                            mode = terminalResponse.mode,
                            isLocked = terminalResponse.isLocked,
                            hasProfile = terminalResponse.hasProfile,
                            merchant = terminalResponse.merchant,
                            client = terminalResponse.client,
                            userUUID = userUUID!!,
                        ),
                        serverSwitcher = terminalSdk.serverSwitcher,
                        networkParams = terminalSdk.networkParams,
                        terminalSharedPreferences = terminalSdk.terminalSharedPreferences,
                        readerCoreUI = terminalSdk.readerCoreUI,
                        uiDockPosition = terminalSdk.uiDockPosition,
                        uiPresentationMode = terminalSdk.uiPresentationMode,
                        supportSecondDisplay = terminalSdk.supportSecondDisplay,
                        pinPosition = terminalSdk.pinPosition,
                        secondDisplayDockPosition = terminalSdk.secondDisplayDockPosition,
                        pinDialogPosition = terminalSdk.pinDialogPosition,
                    )
                }
                // The pagination from the response is handed on unchanged beside the mapped list.
                getTerminalsListener.onGetTerminalsSuccess(connections, response.pagination)
            } catch (e: Exception) {
                // resolveError turns any caught exception into the SDK's exception type, whose
                // message feeds both callbacks.
                val exception = resolveError(e)
                // The typed failure is sent first, then the exception, both carrying the same
                // message.
                getTerminalsListener.onGetTerminalsFailure(GetTerminalsFailure.FetchingFailure(exception.message))
                getTerminalsListener.onWeldariaException(exception)
            }
        }
    }

    /** Gets this user's terminal with the terminal id [tid], after making this user the active one. */
    fun getTerminal(tid: String, getTerminalByIdListener: GetTerminalByIdListener) {
        // Same as in listTerminals: the active user is stored before the lookup begins.
        terminalSdk.terminalSharedPreferences.setActiveUserUUID(userUUID)
        terminalSdk.scope.launch {
            // A fresh use case is built on every call from the SDK's current settings; it gets
            // userUUID as is, possibly null, and the listener, and decides success or failure
            // itself.
            GetTerminalByIdUseCase(
                terminalSdk.serverSwitcher,
                terminalSdk.networkParams,
                terminalSdk.terminalSharedPreferences,
                userUUID,
                terminalSdk.readerCoreUI,
                terminalSdk.uiDockPosition,
                terminalSdk.uiPresentationMode,
                terminalSdk.supportSecondDisplay,
                terminalSdk.pinPosition,
                terminalSdk.secondDisplayDockPosition,
                terminalSdk.pinDialogPosition,
            ).invoke(tid, getTerminalByIdListener)
        }
    }
}

/*
 * Fetches one terminal by id from the POS service and reports the outcome to a listener on the
 * main thread. The network call runs on the IO dispatcher. Any throwable becomes an
 * ApiResponse.Error after a breadcrumb and, unless it is a 4xx HTTP error, a crash report. On
 * success the response fields and the settings held by the class form a TerminalConnection passed
 * to onGetTerminalSuccess. On error the listener gets a GeneralFailure message, then the exception
 * itself.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.softpos.reader_ui.ReaderCoreUI
import io.weldaria.softpos.reader_ui.UiDockPosition
import io.weldaria.softpos.reader_ui.UiPresentationMode
import io.weldaria.softpos.reader_ui.utils.PinPosition
import io.weldaria.softpos.reader_ui.utils.SupportSecondDisplay
import io.weldaria.terminalsdk.TerminalConnection
import io.weldaria.terminalsdk.TerminalConnectionData
import io.weldaria.terminalsdk.data.dto.NetworkParams
import io.weldaria.terminalsdk.data.dto.TerminalResponse
import io.weldaria.terminalsdk.data.local.TerminalSharedPreferences
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.PosServiceApi
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.GetTerminalByIdListener
import io.weldaria.terminalsdk.listeners.failures.GetTerminalByIdFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.runOnMainThread

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import retrofit2.HttpException

/**
 * Holds the client, preferences and reader UI settings that are passed unchanged into every
 * TerminalConnection this use case builds.
 */
internal class GetTerminalByIdUseCase(
    private val serverSwitcher: ServerSwitcher<PosServiceApi>,
    private val networkParams: NetworkParams,
    private val terminalSharedPreferences: TerminalSharedPreferences,
    private val userUUID: String?,
    private val readerCoreUI: ReaderCoreUI?,
    private val uiDockPosition: UiDockPosition?,
    private val uiPresentationMode: UiPresentationMode?,
    private val supportSecondDisplay: SupportSecondDisplay,
    private val pinPosition: PinPosition,
    private val secondDisplayDockPosition: UiDockPosition?,
    private val pinDialogPosition: Int
) {

    /**
     * Returns nothing; the caller learns the result only through one of the listener callbacks.
     */
    suspend fun invoke(
        id: String,
        getTerminalByIdListener: GetTerminalByIdListener
    ) {
        // Catching Throwable means any failure of the fetch, not only HTTP errors, is turned into
        // an Error result instead of propagating.
        val apiResult: ApiResponse<TerminalResponse> = try {
            ApiResponse.Success(withContext(Dispatchers.IO) {
                serverSwitcher.getApiService().getTerminalByTid(id)
            })
        } catch (e: Throwable) {
            val httpException = e as? HttpException
            // Host plus encoded path only, so any query string is left out of the breadcrumb; it
            // stays null for non-HTTP failures or when no raw response is present.
            val url = httpException?.response()?.raw()?.request?.url?.let { it.host + it.encodedPath }
            // For an HTTP 503 this reads "safeApiCall failed: HttpException url=<host><path>
            // code=503"; a non-HTTP exception gives just the prefix and class name.
            val message = buildString {
                append("safeApiCall failed: ")
                append(e.javaClass.simpleName)
                if (url != null) {
                    append(" url=").append(url)
                }
                if (httpException != null) {
                    append(" code=").append(httpException.code())
                }
            }
            CrashReportingHelper.addBreadcrumb("http", message, "ERROR")
            // Client errors (4xx) are not reported as crashes
            if (httpException != null) {
                val code = httpException.code()
                // A 404 falls in 400..499 and is skipped, while a 503 or a 302 is captured.
                if (400 > code || code >= 500) {
                    CrashReportingHelper.captureException(e)
                }
            } else {
                CrashReportingHelper.captureException(e)
            }
            // resolveError supplies the requestException whose English texts and object are sent
            // to the listener below.
            ApiResponse.Error(resolveError(e))
        }

        when (val result = apiResult) {
            is ApiResponse.Success -> {
                withContext(Dispatchers.Main.immediate) {
                    // A null name becomes an empty string. userUUID and readerCoreUI are
                    // force-unwrapped here, outside the try, so a null one throws instead of
                    // reaching onGetTerminalFailure.
                    val terminalConnection = TerminalConnection(
                        terminalConnectionData = TerminalConnectionData(
                            name = result.items.name ?: "",
                            tid = result.items.tid,
                            uuid = result.items.uuid,
                            busy = result.items.busy,
                            mode = result.items.mode,
                            isLocked = result.items.isLocked,
                            hasProfile = result.items.hasProfile,
                            merchant = result.items.merchant,
                            client = result.items.client,
                            userUUID = userUUID!!,
                        ),
                        serverSwitcher = serverSwitcher,
                        networkParams = networkParams,
                        terminalSharedPreferences = terminalSharedPreferences,
                        readerCoreUI = readerCoreUI!!,
                        uiDockPosition = uiDockPosition,
                        uiPresentationMode = uiPresentationMode,
                        supportSecondDisplay = supportSecondDisplay,
                        pinPosition = pinPosition,
                        secondDisplayDockPosition = secondDisplayDockPosition,
                        pinDialogPosition = pinDialogPosition,
                    )
                    runOnMainThread {
                        getTerminalByIdListener.onGetTerminalSuccess(terminalConnection)
                    }
                }
            }

            is ApiResponse.Error -> {
                withContext(Dispatchers.Main.immediate) {
                    runOnMainThread {
                        // Message is the English error and English solution joined by ", ".
                        // onWeldariaException is then called in the same main-thread block, always
                        // after this callback.
                        getTerminalByIdListener.onGetTerminalFailure(
                            GetTerminalByIdFailure.GeneralFailure(
                                result.requestException.messageError.error.english + ", " + result.requestException.messageError.solution.english
                            )
                        )

                        getTerminalByIdListener.onWeldariaException(result.requestException)

                    }
                }
            }
        }

    }

}

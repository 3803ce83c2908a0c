/*
 * Checks the refund inputs, sends a QR refund request and reports the result to a QrRefundListener
 * on the main thread. invoke validates both UUIDs and the optional amount, then picks a flow by
 * country: TR takes the Turkey flow and every other country takes the direct flow. Both flows call
 * performQrRefund, which turns the network call into an ApiResponse and records crash breadcrumbs.
 * API errors then go through notifyApiError. Only the Turkey flow can stop at a terminal status,
 * hand over a QR code, or poll with PollQrStatusUseCase until an outcome arrives.
 */
package io.weldaria.terminalsdk.data.usecases

import io.weldaria.terminalsdk.data.dto.Country
import io.weldaria.terminalsdk.data.dto.GeneratedQRCode
import io.weldaria.terminalsdk.data.dto.QrRefundRequest
import io.weldaria.terminalsdk.data.dto.QrStatusEnvelope
import io.weldaria.terminalsdk.data.dto.QrStatusResponse
import io.weldaria.terminalsdk.data.remote.ApiResponse
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.TransactionServiceApi
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.listeners.QrRefundListener
import io.weldaria.terminalsdk.listeners.failures.QrRefundFailure
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.LoggerEnabler
import io.weldaria.terminalsdk.utils.WeldariaException
import io.weldaria.terminalsdk.utils.runOnMainThread
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import retrofit2.HttpException
import timber.log.Timber

/**
 * By default the polling use case is built on the same serverSwitcher, so the refund call and the
 * status polls share one API source.
 */
class QrRefundUseCase(
    private val serverSwitcher: ServerSwitcher<TransactionServiceApi>,
    private val pollQrStatusUseCase: PollQrStatusUseCase = PollQrStatusUseCase(serverSwitcher),
) {
    /**
     * Checks run in order and the first failure ends the call, so no request is sent for bad
     * input.
     */
    suspend operator fun invoke(
        originalIntentUUID: String,
        refundUUID: String,
        country: Country,
        amount: String? = null,
        qrRefundListener: QrRefundListener,
    ) {
        // A string such as "abc" makes UUID.fromString throw, so isValidUUID returns false and the
        // call stops here.
        if (!isValidUUID(originalIntentUUID)) {
            notifyFailure(qrRefundListener, "Invalid transaction UUID format, please check the transaction details.")
            return
        }
        if (!isValidUUID(refundUUID)) {
            notifyFailure(qrRefundListener, "Invalid refund UUID format, please check the refund details.")
            return
        }
        // A null amount skips this check and goes into the request as null. A given amount must
        // parse to a value above zero. "12.50" passes, while "0" (signum 0), "-5" and "1,5" are
        // rejected. The original string is sent, not the parsed value.
        if (amount != null) {
            val parsed = amount.toBigDecimalOrNull()
            if (parsed == null || parsed.signum() != 1) {
                notifyFailure(qrRefundListener, "Amount must be a positive numeric string.")
                return
            }
        }

        when (country) {
            Country.TR -> invokeTurkeyFlow(originalIntentUUID, refundUUID, amount, qrRefundListener)
            else -> invokeDirectFlow(originalIntentUUID, refundUUID, amount, qrRefundListener)
        }
    }

    private suspend fun invokeDirectFlow(
        originalIntentUUID: String,
        refundUUID: String,
        amount: String?,
        qrRefundListener: QrRefundListener,
    ) {
        // The direct flow never polls. A success with a null result fires only onQrRefundFailure,
        // with no onWeldariaException.
        val safeCall = performQrRefund(originalIntentUUID, refundUUID, amount)
        if (safeCall is ApiResponse.Success) {
            if (LoggerEnabler.enableLogs) {
                Timber.d("qrRefund success for originalIntentId=$originalIntentUUID refundIntentId=$refundUUID")
            }
            runOnMainThread {
                val result = safeCall.items.result
                if (result == null) {
                    qrRefundListener.onQrRefundFailure(
                        QrRefundFailure.GeneralFailure("QR refund response is missing."),
                    )
                } else {
                    qrRefundListener.onQrRefundSuccess(result)
                }
            }
        } else if (safeCall is ApiResponse.Error) {
            notifyApiError(originalIntentUUID, refundUUID, safeCall, qrRefundListener)
        }
    }

    private suspend fun invokeTurkeyFlow(
        originalIntentUUID: String,
        refundUUID: String,
        amount: String?,
        qrRefundListener: QrRefundListener,
    ) {
        val safeCall = performQrRefund(originalIntentUUID, refundUUID, amount)
        // A non-success response ends the Turkey flow here. It is reported only when it is an
        // ApiResponse.Error.
        if (safeCall !is ApiResponse.Success) {
            if (safeCall is ApiResponse.Error) {
                notifyApiError(originalIntentUUID, refundUUID, safeCall, qrRefundListener)
            }
            return
        }

        val status = safeCall.items.result
        if (status == null) {
            // Unlike the direct flow, a missing result here goes through notifyFailure, so both
            // failure callbacks fire.
            notifyFailure(qrRefundListener, "QR refund response is missing.")
            return
        }

        if (LoggerEnabler.enableLogs) {
            Timber.d(
                "qrRefund (TR) accepted for originalIntentId=$originalIntentUUID " +
                    "refundIntentId=$refundUUID status=${status.statusRaw}",
            )
        }

        // Already terminal — emit success immediately, no polling needed.
        if (status.status.isTerminalStatus()) {
            runOnMainThread { qrRefundListener.onQrRefundSuccess(status) }
            return
        }

        // The refund response carries a QR — hand it to the listener and stop; no polling follows.
        val qrCode = status.qrCode?.trim().orEmpty()
        if (qrCode.isNotEmpty()) {
            runOnMainThread {
                qrRefundListener.onQrRefundQrCodeGenerated(
                    GeneratedQRCode(qrCode, status.transactionId, status.id ?: refundUUID, status.amount ?: ""),
                )
            }
            return
        }

        // No QR in the refund response: poll until a terminal state.
        // onQrRefundQrCodeGenerated is not fired on this path.
        val outcome = pollQrStatusUseCase(refundUUID)
        when (outcome) {
            is PollQrStatusUseCase.Outcome.Completed ->
                runOnMainThread { qrRefundListener.onQrRefundSuccess(outcome.status) }
            is PollQrStatusUseCase.Outcome.Failed ->
                runOnMainThread { qrRefundListener.onQrRefundSuccess(outcome.status) }
            is PollQrStatusUseCase.Outcome.Expired ->
                runOnMainThread { qrRefundListener.onQrRefundSuccess(outcome.status) }
            is PollQrStatusUseCase.Outcome.Error ->
                runOnMainThread {
                    // When the outcome carries no exception, a local WeldariaException is built
                    // from the same message so that onWeldariaException always follows the failure
                    // callback.
                    qrRefundListener.onQrRefundFailure(QrRefundFailure.GeneralFailure(outcome.message))
                    val ex = outcome.exception
                    if (ex != null) qrRefundListener.onWeldariaException(ex)
                    else qrRefundListener.onWeldariaException(WeldariaException.local(outcome.message))
                }
            PollQrStatusUseCase.Outcome.TimedOut ->
                notifyFailure(qrRefundListener, "QR refund timed out.")
        }
    }

    /**
     * The request runs on Dispatchers.IO, and each call puts a fresh random UUID in the request's
     * third field. Any throwable becomes an ApiResponse.Error, except CancellationException, which
     * is rethrown so coroutine cancellation still propagates.
     */
    private suspend fun performQrRefund(
        originalIntentUUID: String,
        refundUUID: String,
        amount: String?,
    ): ApiResponse<QrStatusEnvelope> = try {
        val envelope = withContext(Dispatchers.IO) {
            serverSwitcher.getApiService().qrRefund(
                QrRefundRequest(
                    originalIntentUUID,
                    refundUUID,
                    UUID.randomUUID().toString(),
                    amount,
                ),
            )
        }
        ApiResponse.Success(envelope)
    } catch (t: Throwable) {
        if (t is CancellationException) throw t
        val http = t as? HttpException
        // Only host and encoded path are kept, with no query. A 404 would give "safeApiCall
        // failed: HttpException url=<host><path> code=404".
        val urlDesc = http?.response()?.raw()?.request?.url?.let { url ->
            "${url.host}${url.encodedPath}"
        }
        val message = buildString {
            append("safeApiCall failed: ")
            append(t.javaClass.simpleName)
            if (urlDesc != null) append(" url=").append(urlDesc)
            if (http != null) append(" code=").append(http.code())
        }
        CrashReportingHelper.addBreadcrumb("http", message, "ERROR")

        // A 4xx leaves only the breadcrumb. A 5xx or any non-HTTP throwable is also captured as an
        // exception.
        if (http != null && http.code() in 400..499) {
            // 4xx responses are not reported as crashes.
        } else {
            CrashReportingHelper.captureException(t)
        }
        ApiResponse.Error(resolveError(t))
    }

    /**
     * Logs the raw exception message but gives the listener the displayMessage. Both callbacks run
     * together on the main thread, failure first.
     */
    private fun notifyApiError(
        originalIntentUUID: String,
        refundUUID: String,
        safeCall: ApiResponse.Error,
        qrRefundListener: QrRefundListener,
    ) {
        if (LoggerEnabler.enableLogs) {
            Timber.d(
                "qrRefund error for originalIntentId=$originalIntentUUID " +
                    "refundIntentId=$refundUUID: ${safeCall.requestException.message}",
            )
        }
        runOnMainThread {
            qrRefundListener.onQrRefundFailure(
                QrRefundFailure.GeneralFailure(safeCall.requestException.displayMessage),
            )
            qrRefundListener.onWeldariaException(safeCall.requestException)
        }
    }

    /**
     * A null status is treated as not terminal, so it falls through to the QR check and to
     * polling.
     */
    private fun QrStatusResponse.Status?.isTerminalStatus(): Boolean =
        this == QrStatusResponse.Status.COMPLETED ||
            this == QrStatusResponse.Status.FAILED ||
            this == QrStatusResponse.Status.EXPIRED

    /**
     * Only IllegalArgumentException is caught here, so any other exception from UUID.fromString
     * would escape.
     */
    private fun isValidUUID(uuid: String): Boolean = try {
        UUID.fromString(uuid)
        true
    } catch (e: IllegalArgumentException) {
        false
    }

    /**
     * Local failures always fire onQrRefundFailure first and then onWeldariaException, both on the
     * main thread.
     */
    private fun notifyFailure(listener: QrRefundListener, message: String) = runOnMainThread {
        listener.onQrRefundFailure(QrRefundFailure.GeneralFailure(message))
        listener.onWeldariaException(WeldariaException.local(message))
    }
}

/*
 * Runs ReaderCore's jobs on a background scope and returns results through the given callbacks.
 * The state shared between calls is the lazily built kernel and the terminal token. linkTerminal
 * stores the token, requestJWT needs it and disconnectTerminal clears it, so a link must come
 * before a token request. Card and VAS reads drive the kernel on the main thread. Non-success HTTP
 * answers become HttpError, and caught failures are mapped to a WeldaRiaError by toError.
 */
package io.weldaria.softpos.library

import android.app.Activity
import android.os.Handler
import android.os.Looper
import io.weldaria.softpos.data.remote.ReaderServiceApi
import io.weldaria.softpos.kernelsdk.KernelCountry
import io.weldaria.softpos.kernelsdk.KernelEnvironment
import io.weldaria.softpos.kernelsdk.KernelSDK
import io.weldaria.softpos.kernelsdk.KernelTransactionData
import io.weldaria.softpos.kernelsdk.KernelTransactionType
import io.weldaria.softpos.reader.obf.healthcheck.startPinJob
import io.weldaria.softpos.trustsdk.DeviceStatus
import io.weldaria.softpos.trustsdk.TrustDeviceCheckCallback
import io.weldaria.softpos.trustsdk.TrustError
import io.weldaria.softpos.trustsdk.TrustProvisionCallBack
import io.weldaria.softpos.trustsdk.TrustSDK
import io.weldaria.softpos.trustsdk.common.remote.TrustServiceApi
import io.weldaria.softpos.utils.Environment
import io.weldaria.softpos.utils.WeldaRiaError
import io.weldaria.terminalsdk.location.isLocationPermissionGranted
import java.io.IOException
import java.util.TimeZone
import java.util.concurrent.atomic.AtomicBoolean
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.Response
import retrofit2.Retrofit
import retrofit2.converter.scalars.ScalarsConverterFactory

/**
 * What [ReaderCore] runs on: the reader service (link, jwt, test-translate), the trust layer
 * (device check, provisioning, keys) and, for the card jobs only, the kernel. The kernel is built on
 * first use, so the network and trust jobs never touch it.
 */
internal class ReaderCoreDelegate(
    private val activity: Activity,
    private val environment: Environment,
    private val country: Country,
    private val readerUrl: String?,
    private val trustUrl: String?,
) {
    /**
     * With SupervisorJob, a failing child does not cancel its siblings: a failed VAS read leaves a
     * running card read alone.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Runs disconnect's callback on the main thread and is handed to the link wrapper.
     */
    private val callerHandler = Handler(Looper.getMainLooper())

    /**
     * Built on first access, so a null readerUrl throws only when the first reader-service call
     * runs.
     */
    private val readerService: ReaderServiceApi by lazy { service(readerUrl, ReaderServiceApi::class.java) }

    /**
     * The first access, which provision makes on the caller's thread, builds the service and
     * throws if trustUrl is null.
     */
    val trustSdk: TrustSDK by lazy { TrustSDK(activity.applicationContext, service(trustUrl, TrustServiceApi::class.java)) }

    @Volatile
    private var kernel: KernelSDK? = null

    /** The terminal token of the last link; the reader token is asked for with it. */
    @Volatile
    private var terminalJwt: String? = null

    /**
     * The volatile read skips the lock once the kernel exists. The second check under the lock
     * keeps two threads from building two kernels. valueOf throws unless environment's name is
     * SANDBOX, PRODUCTION or INTERNAL.
     */
    private fun kernel(): KernelSDK = kernel ?: synchronized(this) {
        kernel ?: KernelSDK.Builder()
            .context(activity.applicationContext)
            .country(kernelCountry(country))
            .environment(KernelEnvironment.valueOf(environment.name))
            .shouldMockNfc(false)
            .build()
            .also { kernel = it }
    }

    fun provision(callBack: ProvisionCallBack) {
        // A stored device token selects refresh provisioning and the refresh actions; otherwise
        // the full ones are used.
        val refresh = trustSdk.deviceToken != null
        val failure: (WeldaRiaError) -> Unit =
            if (refresh) RefreshProvisionFailureAction(callBack) else FullProvisionFailureAction(callBack)
        // Without location permission, the failure action runs at once on the caller's thread and
        // no trust call is made.
        if (!activity.isLocationPermissionGranted()) {
            failure(WeldaRiaError.LocationPermissionNotGrantedError)
            return
        }
        scope.launch {
            val trustCallBack = object : TrustProvisionCallBack {
                override fun onSuccess(deviceToken: String) {
                    scope.launch {
                        // The success action runs only if key setup succeeds. A throw or a failed
                        // Result reaches the same failure action through toError.
                        runCatching { KeysResultLambda(this@ReaderCoreDelegate, PAN_KEY_ALIAS, PIN_KEY_ALIAS).invoke().getOrThrow() }
                            .onSuccess {
                                if (refresh) RefreshProvisionSuccessAction(callBack, deviceToken)()
                                else FullProvisionSuccessAction(callBack, deviceToken)()
                            }
                            .onFailure { failure(toError(it)) }
                    }
                }

                override fun onFailure(error: TrustError) {
                    // Trust errors become ServerError directly, without going through toError.
                    failure(WeldaRiaError.ServerError(error.message))
                }
            }
            if (refresh) trustSdk.refreshProvision(trustCallBack) else trustSdk.provision(trustCallBack)
        }
    }

    fun linkTerminal(terminalJWT: String, callBack: LinkDeviceCallBack) {
        val wrapper = LinkTerminalCallbackWrapper(callerHandler, callBack)
        scope.launch {
            // Posts {"jwt": token} as a string. A non-2xx answer throws HttpError, and a missing
            // terminal_id throws JSONException, which toError maps to GeneralError.
            runCatching { JSONObject(answer(readerService.linkProfile(JSONObject().put("jwt", terminalJWT).toString()))) }
                .onSuccess {
                    // Stored only after success, so a failed link keeps the previous token.
                    terminalJwt = terminalJWT
                    wrapper.onSuccess(it.getString("terminal_id"))
                }
                .onFailure { wrapper.onFailure(toError(it)) }
        }
    }

    /** Forgets the link made for the profile; there is no reader service call for it. */
    fun disconnectTerminal(profileId: String, callBack: DisconnectCallBack) {
        // The token is cleared whatever profileId is given, so requestJWT fails until the next
        // link.
        terminalJwt = null
        callerHandler.post { callBack.onSuccess() }
    }

    /** The kernel's profile configuration is not served by the reader service, so this reports an error. */
    fun getReaderConfig(profileId: String, callBack: GetConfigCallBack) {
        callBack.onError(WeldaRiaError.GeneralError("No reader configuration for profile $profileId"))
    }

    fun readCard(params: ReadCardParams) {
        // Three coroutines share one job: one collects the reader flow, one collects the scheme
        // flow, and one runs the kernel read on the main thread.
        val job = ReaderJob(params)
        // Shared by all three coroutines, so only the first failure reaches onReaderError.
        val failed = AtomicBoolean()
        scope.launch { collect(params, failed) { collectReaderFlow(job) } }
        scope.launch { collect(params, failed) { SchemeFlowCollector(job) } }
        scope.launch(Dispatchers.Main) {
            // Published before the kernel is built, so listeners see it even if building the
            // kernel or the transaction data throws.
            job.publish(ReaderJobState.JobStarted)
            collect(params, failed) {
                kernel().readCard(transactionData(params), params.activity, job.kernelCallBack, params.vasMerchant)
            }
        }
    }

    fun cancelReading(profileId: String) {
        // Acts only on a kernel already built; profileId is not used.
        kernel?.cancelReading()
    }

    fun readPin(params: ReadPinParams) {
        val job = PinJob()
        scope.launch {
            runCatching {
                startPinJob(job, params)
                // startPinJob runs first. If the result is not a ReaderEnvelope, the cast throws
                // and the job ends in Error as GeneralError.
                invokeReadPin(job).getOrThrow() as ReaderEnvelope
            }
                .onSuccess { params.pinJobCallBack.onPinStateChanged(PinJobState.Pin.Result(it)) }
                .onFailure { params.pinJobCallBack.onPinStateChanged(PinJobState.Pin.Error(toError(it))) }
        }
    }

    fun readVas(params: ReadVasParams) {
        scope.launch(Dispatchers.Main) {
            // kernel() is inside runCatching, so a failure to build the kernel also reaches
            // onError.
            runCatching { kernel().readVas(params.vasMerchant, params.activity, ReadVasCallBackAdapter(params)) }
                .onFailure { params.readVasCallBack.onError(toError(it)) }
        }
    }

    suspend fun requestJWT(): String {
        // Throws IllegalStateException before any network call when no link has succeeded or after
        // a disconnect.
        val jwt = checkNotNull(terminalJwt) { "The reader is not linked to a terminal" }
        return JSONObject(answer(readerService.requestJwt(JSONObject().put("jwt", jwt).toString()))).getString("token")
    }

    suspend fun translate(readerEnvelope: ReaderEnvelope): String =
        answer(readerService.translate(readerEnvelope.content))

    /**
     * Parses the hex two characters at a time: "9F02" gives bytes 0x9F and 0x02. A non-hex pair
     * throws NumberFormatException. Returns false when no kernel was built.
     */
    fun continueContactTransaction(onlineResponseHex: String): Boolean =
        kernel?.continueContactTransaction(onlineResponseHex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()) ?: false

    /** The trust layer's device check; the envelope of the read it guards is not looked into. */
    suspend fun checkDevice(readerEnvelope: ReaderEnvelope): DeviceStatus? {
        // A status is returned only if the trust layer calls onResult before checkDevice returns;
        // otherwise the result is null.
        var result: DeviceStatus? = null
        trustSdk.checkDevice(object : TrustDeviceCheckCallback {
            override fun onResult(status: DeviceStatus) {
                result = status
            }
        })
        return result
    }

    // The first failed job step of a read goes to the read's callback as its reader error.
    private suspend fun collect(params: ReadCardParams, failed: AtomicBoolean, block: suspend () -> Unit) {
        try {
            block()
        } catch (e: Throwable) {
            // getAndSet returns the old value, so only the first thrower reports and later errors
            // are dropped. A CancellationException is caught and reported like any other error.
            if (!failed.getAndSet(true)) params.readerJobCallBack.onReaderError(toError(e))
        }
    }

    companion object {
        private const val PAN_KEY_ALIAS = "reader_pan_key"
        private const val PIN_KEY_ALIAS = "reader_pin_key"

        fun kernelCountry(country: Country): KernelCountry = when (country) {
            Country.SA -> KernelCountry.SA
            Country.USA -> KernelCountry.USA
            // Turkey uses the European transaction type codes.
            Country.TR -> KernelCountry.EUR
            // Kenya uses the default (SA) transaction type codes.
            Country.KEN -> KernelCountry.SA
        }

        /**
         * Uses the default zone's offset at now, in seconds: UTC+3 gives 10800000 / 1000 = 10800.
         * valueOf throws IllegalArgumentException for a type name that KernelTransactionType
         * lacks, and readCard reports it as GeneralError.
         */
        fun transactionData(params: ReadCardParams, now: Long = System.currentTimeMillis()): KernelTransactionData =
            KernelTransactionData(
                params.amount,
                params.otherAmount,
                params.currencyNumericCode,
                params.currencyDefaultFractionDigits,
                KernelTransactionType.valueOf(params.transactionType.name),
                now,
                TimeZone.getDefault().getOffset(now) / 1000,
            )

        /**
         * IOException covers network failures, and HttpError comes from answer(). Anything else,
         * such as IllegalStateException or JSONException, becomes GeneralError.
         */
        fun toError(e: Throwable): WeldaRiaError = when (e) {
            is IOException -> WeldaRiaError.NetworkError(e.message)
            is HttpError -> WeldaRiaError.ServerError(e.message)
            else -> WeldaRiaError.GeneralError(e.message)
        }

        /**
         * A 2xx answer with a null body also throws, with the message "HTTP 204: null" for a 204.
         */
        private fun answer(response: Response<String>): String =
            response.body().takeIf { response.isSuccessful } ?: throw HttpError(response.code(), response.errorBody()?.string())

        /**
         * The scalars converter makes bodies plain strings, so JSON is built and parsed by hand.
         * Retrofit's baseUrl rejects a URL whose path does not end in "/".
         */
        private fun <T> service(url: String?, api: Class<T>): T =
            Retrofit.Builder()
                .baseUrl(checkNotNull(url) { "No service URL set for ${api.simpleName}" })
                .addConverterFactory(ScalarsConverterFactory.create())
                .build()
                .create(api)
    }

    /**
     * The status code and error body go into the message, which toError passes on to ServerError.
     */
    private class HttpError(code: Int, body: String?) : Exception("HTTP $code: $body")
}

/*
 * Builds the SDK's whole runtime as the object is constructed and then serves as the host's entry
 * point. The init block starts logging, tracing, crash reporting, the network configuration and
 * location updates. It then builds the ReaderCoreUI from keystores chosen by environment, setting
 * the reader and trust URLs under the backend's base URL when one is set, and starts provisioning
 * with a callback that holds this SDK. OTP verification and JWT log-in both send storedDeviceToken
 * to the backend: verification saves and activates a user, while JWT log-in builds a Terminal
 * through newTerminal and then links the reader. The OTP and JWT calls check connectivity first,
 * and all coroutines run in one main-thread scope.
 */
package io.weldaria.terminalsdk

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import io.weldaria.softpos.data.remote.HealthCheckServiceApi
import io.weldaria.softpos.reader_ui.ReaderCoreUI
import io.weldaria.softpos.reader_ui.UiDockPosition
import io.weldaria.softpos.reader_ui.UiPresentationMode
import io.weldaria.softpos.reader_ui.utils.PinPosition
import io.weldaria.softpos.reader_ui.utils.SupportSecondDisplay
import io.weldaria.terminalsdk.data.dto.Country
import io.weldaria.terminalsdk.data.dto.DataCenterStatus
import io.weldaria.terminalsdk.data.dto.EmailLogin
import io.weldaria.terminalsdk.data.dto.JWTLoginData
import io.weldaria.terminalsdk.data.dto.Location
import io.weldaria.terminalsdk.data.dto.LoginData
import io.weldaria.terminalsdk.data.dto.MobileLogin
import io.weldaria.terminalsdk.data.dto.NetworkParams
import io.weldaria.terminalsdk.data.local.TerminalSharedPreferences
import io.weldaria.terminalsdk.data.remote.PosServiceApi
import io.weldaria.terminalsdk.data.remote.ServerSwitcher
import io.weldaria.terminalsdk.data.remote.resolveError
import io.weldaria.terminalsdk.data.usecases.PostLogsUseCase
import io.weldaria.terminalsdk.data.usecases.SendOTPEmailUseCase
import io.weldaria.terminalsdk.data.usecases.SendOTPMobileUseCase
import io.weldaria.terminalsdk.listeners.CheckConnectivityListener
import io.weldaria.terminalsdk.listeners.JWTLoginListener
import io.weldaria.terminalsdk.listeners.SendOTPEmailListener
import io.weldaria.terminalsdk.listeners.SendOTPMobileListener
import io.weldaria.terminalsdk.listeners.TerminalSDKInitializationListener
import io.weldaria.terminalsdk.listeners.VerifyEmailListener
import io.weldaria.terminalsdk.listeners.VerifyMobileListener
import io.weldaria.terminalsdk.location.LocationManager
import io.weldaria.terminalsdk.location.LocationPermissionDeniedException
import io.weldaria.terminalsdk.location.LocationSettingsActivity
import io.weldaria.terminalsdk.location.listeners.LocationPermissionsListener
import io.weldaria.terminalsdk.location.listeners.LocationUpdatesListener
import io.weldaria.terminalsdk.utils.Config
import io.weldaria.terminalsdk.utils.CrashReportingHelper
import io.weldaria.terminalsdk.utils.LoggerEnabler
import io.weldaria.terminalsdk.utils.MainThreadStallWatchdog
import io.weldaria.terminalsdk.utils.NetworkClientConfig
import io.weldaria.terminalsdk.utils.NetworkConfigurationManager
import io.weldaria.terminalsdk.utils.SecretsProvider
import io.weldaria.terminalsdk.utils.Tracker
import io.weldaria.terminalsdk.utils.TransactionMetrics
import io.weldaria.terminalsdk.utils.WeldariaException
import io.weldaria.terminalsdk.utils.getSdkVersion
import io.weldaria.terminalsdk.utils.runOnMainThread
import io.weldaria.weldaria.testing.R
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import retrofit2.Retrofit
import timber.log.Timber

/**
 * The SDK's root object, built by the host app with [Builder]. Building it starts crash reporting,
 * the network configuration, location updates and the reader's provisioning; the outcome of
 * provisioning reaches the initialization listener. From here a host sends and verifies OTPs
 * (giving a [User]), logs in with a JWT (giving a [Terminal]), lists the stored users and gets
 * the terminals it connected.
 */
class TerminalSDK private constructor(
    internal val activity: Activity,
    environment: SdkEnvironment,
    country: Country,
    googleCloudProjectNumber: Long,
    huaweiSafetyDetectApiKey: String?,
    networkConfiguration: NetworkConfiguration,
    internal val uiDockPosition: UiDockPosition?,
    internal val uiPresentationMode: UiPresentationMode?,
    internal val supportSecondDisplay: SupportSecondDisplay,
    internal val pinPosition: PinPosition,
    internal val secondDisplayDockPosition: UiDockPosition?,
    internal val pinDialogPosition: Int,
    private val initializationListener: TerminalSDKInitializationListener?,
) {

    /**
     * Built from the Builder's environment and country, and passed on to every Terminal this SDK
     * creates.
     */
    internal val networkParams = NetworkParams(environment.toEnvironment(), country)

    /**
     * One store shared by the user switcher, log upload, location updates, log-ins and every
     * Terminal created here.
     */
    internal val terminalSharedPreferences = TerminalSharedPreferences(activity)

    /**
     * The user-level switcher used by OTP, verification, JWT log-in and log upload; each Terminal
     * gets a switcher of its own from newTerminal.
     */
    internal val serverSwitcher: ServerSwitcher<PosServiceApi> = ServerSwitcher.forUser(
        NetworkClientConfig(context = activity, networkConfiguration = networkConfiguration),
        terminalSharedPreferences
    )

    /**
     * Assigned once near the end of init, after the reflective URL setters have run; provisioning
     * starts on it right after it is assigned.
     */
    internal val readerCoreUI: ReaderCoreUI

    /** Device token of the last successful provisioning; sent with every log-in. */
    @Volatile
    internal var storedDeviceToken: String? = null

    /** Completed with the device token by the provisioning started when the SDK is built. */
    internal val provisioningDeferred = CompletableDeferred<String>()

    /**
     * Main-thread scope under a SupervisorJob, so one failed launch does not cancel the others,
     * and listener calls made directly inside it run on the main thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    init {
        LoggerEnabler.init(Config(activity))
        // Trace entries go into the preferences through addLog; postStoredLogs uploads them later.
        Tracker.initialize(terminalSharedPreferences::addLog)
        // The runtime checks seed the state SecretsProvider decodes with, so they run before it is read.
        TransactionMetrics.start2(activity)
        // Crash reports are tagged with the lowercase environment name, the country and the SDK
        // version.
        CrashReportingHelper.init(
            activity,
            terminalSharedPreferences,
            mapOf(
                "environment" to environment.name.lowercase(),
                "country" to country.name,
                "terminal_version" to activity.getSdkVersion()
            )
        )
        MainThreadStallWatchdog.start()
        // Runs before any Terminal can exist, because newTerminal reads
        // NetworkConfigurationManager.networkConfiguration when it builds each terminal's
        // switcher.
        NetworkConfigurationManager.configure(activity, networkConfiguration)
        LocationManager.initializeLocationManager(
            activity.application,
            object : LocationPermissionsListener {
                // Changes in permission and GPS availability are ignored here; only the location
                // updates below are acted on.
                override fun onGpsLocationAvailability(isGpsLocationUnavailable: Boolean) {}
                override fun onLocationPermission(isLocationPermissionMissing: Boolean) {}
            },
            object : LocationUpdatesListener {
                // Each update overwrites both stored coordinates, so the preferences hold the
                // latest fix.
                override fun onLocationUpdated(location: Location) {
                    terminalSharedPreferences.lat = location.latitude
                    terminalSharedPreferences.long = location.longitude
                }
            }
        )

        // Written on every build, so building again with other settings overwrites the stored
        // country and environment.
        terminalSharedPreferences.countryCode = country.name
        terminalSharedPreferences.environment = environment.name

        // Only PRODUCTION selects the production keystores; every other environment, including the
        // default SANDBOX, uses the sandbox ones.
        val production = environment == SdkEnvironment.PRODUCTION
        // Keystores are passed as raw resource IDs, and their passwords come from SecretsProvider
        // by index; the Huawei key reaches the builder only when one was set.
        val readerCoreUIBuilder = ReaderCoreUI.Builder()
            .activity(activity)
            .environment(environment.toEnvironment())
            .country(country.getCountry())
            .clientKeystore(if (production) R.raw.client_production else R.raw.client_sandbox)
            .clientKeystorePassword(SecretsProvider.getSecret(0))
            .trustKeystore(if (production) R.raw.root_production else R.raw.root_sandbox)
            .trustKeystorePassword(SecretsProvider.getSecret(1))
            .googleCloudProjectNumber(googleCloudProjectNumber)
            .networkConfiguration(networkConfiguration.id)
            .apply { huaweiSafetyDetectApiKey?.let { huaweiSafetyDetectApiKey(it) } }
        // The reader and trust services sit under the backend's base URL. The builder keeps their
        // setters private, so they are reached the way ReaderUIDelegate reaches ReaderCore's.
        NetworkClientConfig.apiBaseUrl?.let {
            // Reached only when apiBaseUrl is set.
            val baseUrl = NetworkClientConfig.requireBaseUrl()
            // Each setter is found by name through reflection and given baseUrl with the path
            // appended as is, so baseUrl needs its trailing slash: a base ending in /v1/ gives
            // /v1/reader/ and /v1/trust/. If the builder lacks a setter with that name and a
            // single String parameter, getDeclaredMethod throws NoSuchMethodException and
            // construction of the SDK fails.
            for ((setter, path) in listOf("readerUrl" to "reader/", "trustUrl" to "trust/")) {
                ReaderCoreUI.Builder::class.java.getDeclaredMethod(setter, String::class.java)
                    .apply { isAccessible = true }
                    .invoke(readerCoreUIBuilder, baseUrl + path)
            }
        }
        // The URLs set through reflection above are on the builder by the time build runs.
        readerCoreUI = readerCoreUIBuilder.build()

        // Starts as soon as the SDK is built; TerminalProvisionCallback is handed this SDK.
        readerCoreUI.provision(TerminalProvisionCallback(this))
        // Uploads logs left over from earlier runs if a user token is already stored.
        postStoredLogs()
    }

    /** Uploads the trace logs Tracker stored, when there are some and a user token to send them with. */
    private fun postStoredLogs() {
        // An empty user token means nothing is uploaded, and the logs stay stored.
        if (terminalSharedPreferences.getPosAccessToken().isEmpty()) return
        val logs = terminalSharedPreferences.getLogs() ?: return
        // Launched and not awaited, so init and the log-in paths do not wait for the upload.
        scope.launch { PostLogsUseCase(serverSwitcher, terminalSharedPreferences)(logs) }
    }

    /**
     * Health-checks each service the SDK is pointed at (the backend, the reader service and the trust
     * service) and reports each as one [DataCenterStatus]; none when no backend URL is set.
     */
    fun checkConnectivity(checkConnectivityListener: CheckConnectivityListener) {
        // requireBaseUrl is called only when apiBaseUrl is set; otherwise services is empty and
        // the listener gets an empty list without any request being made.
        val baseUrl = NetworkClientConfig.apiBaseUrl?.let { NetworkClientConfig.requireBaseUrl() }
        val services = if (baseUrl == null) emptyList() else listOf("API" to baseUrl, "Reader" to baseUrl + "reader/", "Trust" to baseUrl + "trust/")
        scope.launch {
            val results = withContext(Dispatchers.IO) {
                // Services are checked one after another on the IO dispatcher, so the total wait
                // is the sum of their latencies.
                services.map { (name, url) ->
                    val start = System.nanoTime()
                    try {
                        // A fresh Retrofit client is built for each URL. Retrofit rejects a base
                        // URL without a trailing slash, and that exception is caught below like a
                        // network error.
                        val response = Retrofit.Builder().baseUrl(url).build().create(HealthCheckServiceApi::class.java).healthCheck()
                        // Timed from before the client is built until the response arrives, in
                        // whole milliseconds: 250,400,000 ns gives 250 ms.
                        val latencyMs = (System.nanoTime() - start) / 1_000_000
                        // A non-2xx reply counts as down but keeps its latency, with the status as
                        // the reason, for example HTTP 503.
                        DataCenterStatus(name, response.isSuccessful, latencyMs, if (response.isSuccessful) null else "HTTP ${response.code()}")
                    } catch (e: Exception) {
                        // A thrown call has no latency; its message is the reason, or its class
                        // name when the message is null.
                        DataCenterStatus(name, false, null, e.message ?: e.javaClass.simpleName)
                    }
                }
            }
            // Back on the main thread, because withContext returns to the scope's dispatcher.
            checkConnectivityListener.onConnectivityChecked(results)
        }
    }

    /** The users stored on this device by earlier log-ins, as (userUUID, name). */
    val users: List<Pair<String?, String>>
        get() = terminalSharedPreferences.getUserList().map { it.user.userUUID to it.user.name }

    /**
     * Makes the stored user with this UUID the active one and gives it back, or null when no
     * stored user has it.
     */
    suspend fun getUserByUUID(uuid: String): User? =
        findUserByUUID(uuid)?.let { User(it, this) }

    /**
     * The terminal with this UUID connected through this SDK, now showing its reader on
     * [activity]; null when no such terminal was connected.
     */
    fun getTerminal(activity: Activity, terminalUUID: String): Terminal? =
        connectedTerminals[terminalUUID]?.also { it.activity = activity }

    /**
     * When offline, no request is made and the listener is told on the main thread; otherwise the
     * use case gets the listener and reports through it.
     */
    fun sendEmailOTP(email: String, sendOTPEmailListener: SendOTPEmailListener) {
        if (!isNetworkAvailable()) {
            runOnMainThread(SendOtpEmailNoNetworkAction(sendOTPEmailListener))
            return
        }
        scope.launch {
            SendOTPEmailUseCase(serverSwitcher)(EmailLogin(email), sendOTPEmailListener)
        }
    }

    /**
     * Same flow as sendEmailOTP; the mobile use case also gets the activity.
     */
    fun sendMobileOTP(mobile: String, sendOTPMobileListener: SendOTPMobileListener) {
        if (!isNetworkAvailable()) {
            runOnMainThread(SendOtpMobileNoNetworkAction(sendOTPMobileListener))
            return
        }
        scope.launch {
            SendOTPMobileUseCase(serverSwitcher, activity)(MobileLogin(mobile), sendOTPMobileListener)
        }
    }

    /**
     * storedDeviceToken may still be null if provisioning has not finished, and it is sent as it
     * is.
     */
    fun verifyEmailOTP(email: String, code: String, verifyEmailListener: VerifyEmailListener) {
        if (!isNetworkAvailable()) {
            runOnMainThread(VerifyEmailNoNetworkCallback(verifyEmailListener))
            return
        }
        scope.launch {
            try {
                val user = login(LoginData(email = email, code = code, deviceToken = storedDeviceToken))
                // Success is reported directly on the scope's main thread; a failure is resolved
                // and posted through runOnMainThread.
                verifyEmailListener.onVerifyEmailSuccess(user)
            } catch (e: Exception) {
                runOnMainThread(VerifyEmailFailureCallback(verifyEmailListener, resolveError(e)))
            }
        }
    }

    /**
     * Same flow as verifyEmailOTP, keyed by mobile number instead of email.
     */
    fun verifyMobileOTP(mobile: String, code: String, verifyMobileListener: VerifyMobileListener) {
        if (!isNetworkAvailable()) {
            runOnMainThread(VerifyMobileNoNetworkAction(verifyMobileListener))
            return
        }
        scope.launch {
            try {
                val user = login(LoginData(mobile = mobile, code = code, deviceToken = storedDeviceToken))
                verifyMobileListener.onVerifyMobileSuccess(user)
            } catch (e: Exception) {
                runOnMainThread(VerifyMobileFailureCallback(verifyMobileListener, resolveError(e)))
            }
        }
    }

    /**
     * Logs in with a terminal JWT issued to the host's backend and gives back that terminal. The
     * reader is linked to it afterwards (provisioning the device first if it is not yet); the
     * terminal is ready once linked.
     */
    fun jwtLogin(jwt: String, jwtLoginListener: JWTLoginListener) {
        if (!isNetworkAvailable()) {
            runOnMainThread(JwtLoginNoNetworkAction(jwtLoginListener))
            return
        }
        scope.launch {
            // Only the backend call and newTerminal are covered here; a failure in either reports
            // to the listener and ends the launch without a terminal.
            val terminal = try {
                val response = withContext(Dispatchers.IO) {
                    serverSwitcher.getApiService().jwtLogin(JWTLoginData(jwt, storedDeviceToken))
                }
                // Saves the transaction credentials and registers the terminal before the listener
                // hears of it.
                newTerminal(
                    activity, response.terminal.tid, response.terminal.uuid, response.transactionAuth,
                    networkParams, terminalSharedPreferences, readerCoreUI,
                    uiDockPosition, uiPresentationMode, supportSecondDisplay, pinPosition,
                    secondDisplayDockPosition, pinDialogPosition
                )
            } catch (e: Exception) {
                runOnMainThread(JwtLoginExceptionAction(jwtLoginListener, resolveError(e)))
                return@launch
            }
            // The listener gets the terminal before the reader is linked; a later link failure is
            // not reported to it.
            jwtLoginListener.onJWTLoginSuccess(terminal)
            // Retries the log upload now that the log-in has completed.
            postStoredLogs()
            try {
                // The value of this expression is discarded: it only waits for a fresh
                // provisioning when no device token is stored yet, and a provisioning failure
                // skips linking.
                storedDeviceToken ?: suspendCancellableCoroutine { attemptProvision(it, this@TerminalSDK) }
                linkReader(terminal)
            } catch (e: Exception) {
                // Provisioning and linking failures are only logged, and only when logging is
                // enabled.
                if (LoggerEnabler.enableLogs) Timber.e(e, "Linking the reader failed")
            }
        }
    }

    /** Verifies an OTP, stores the user and its tokens, makes it the active user. */
    private suspend fun login(loginData: LoginData): User {
        // Runs verify on the IO dispatcher; an HTTP or network exception propagates to the catch
        // blocks of verifyEmailOTP and verifyMobileOTP.
        val authResponse = withContext(Dispatchers.IO) {
            serverSwitcher.getApiService().verify(loginData)
        }
        val loginUser = authResponse.user
        // The user and its auth are saved before the user is made active, so the active UUID names
        // a user that is already stored.
        terminalSharedPreferences.saveUser(loginUser, authResponse.auth)
        terminalSharedPreferences.setActiveUserUUID(loginUser.userUUID)
        // Retries the log upload now that the user's auth has been saved.
        postStoredLogs()
        return User(loginUser, this)
    }

    /**
     * Uses the deprecated activeNetworkInfo; having no active network counts as offline.
     */
    private fun isNetworkAvailable(): Boolean {
        val connectivityManager =
            activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        @Suppress("DEPRECATION")
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }

    /**
     * Posted to the main thread; with no listener set, nothing happens.
     */
    internal fun notifyInitializationSuccess() {
        runOnMainThread { initializationListener?.onInitializationSuccess() }
    }

    /**
     * The failure reaches the listener twice: as the raw throwable, then wrapped by
     * WeldariaException.fromThrowable.
     */
    internal fun notifyInitializationFailure(throwable: Throwable) {
        runOnMainThread {
            initializationListener?.onInitializationFailure(throwable)
            initializationListener?.onWeldariaException(WeldariaException.fromThrowable(throwable))
        }
    }

    /**
     * Asks the user for the location permission through LocationSettingsActivity, then runs
     * [retry]; a refusal becomes an initialization failure.
     */
    internal fun handleLocationPermissionNotGranted(retry: () -> Unit) {
        // Completed by LocationPermissionResultReceiver, either normally or with a
        // LocationPermissionDeniedException.
        val permissionDeferred = CompletableDeferred<Unit>()
        runOnMainThread(RequestLocationPermissionAction(this, permissionDeferred))
        // The request and the wait share this deferred, which is how the activity's answer decides
        // whether retry runs.
        scope.launch { awaitLocationPermission(permissionDeferred, retry) }
    }

    /** Completes the permission step with the result LocationSettingsActivity sends back. */
    internal inner class LocationPermissionResultReceiver(
        private val deferred: CompletableDeferred<Unit>
    ) : ResultReceiver(Handler(Looper.getMainLooper())) {
        /**
         * Called through the main-looper Handler passed to ResultReceiver.
         */
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            if (resultCode == Activity.RESULT_OK) {
                deferred.complete(Unit)
            } else {
                // Any code other than RESULT_OK fails the step; the two known codes get specific
                // reasons, and any other code reads as a plain denial.
                val reason = when (resultCode) {
                    LocationSettingsActivity.RESULT_PERMANENTLY_PERMISSION_DENIED -> "Location permission permanently denied"
                    LocationSettingsActivity.RESULT_GPS_NOT_ENABLED -> "Location services are turned off"
                    else -> "Location permission denied"
                }
                deferred.completeExceptionally(LocationPermissionDeniedException(reason))
            }
        }
    }

    /**
     * Defaults are sandbox, SA, the default network configuration, the PIN on the primary display
     * and the PIN dialog at bottom centre; activity and googleCloudProjectNumber have no default.
     */
    class Builder {
        private var activity: Activity? = null
        private var environment: SdkEnvironment = SdkEnvironment.SANDBOX
        private var country: Country = Country.SA
        private var googleCloudProjectNumber: Long? = null
        private var huaweiSafetyDetectApiKey: String? = null
        private var networkConfiguration: NetworkConfiguration = NetworkConfiguration.DEFAULT
        private var uiDockPosition: UiDockPosition? = null
        private var uiPresentationMode: UiPresentationMode? = null
        private var supportSecondDisplay: SupportSecondDisplay = SupportSecondDisplay.DEFAULT
        private var pinPosition: PinPosition = PinPosition.PRIMARY
        private var secondDisplayDockPosition: UiDockPosition? = null
        private var pinDialogPosition: Int = UiDockPosition.BOTTOM_CENTER.gravity
        private var initializationListener: TerminalSDKInitializationListener? = null

        fun activity(activity: Activity) = apply { this.activity = activity }
        fun environment(environment: SdkEnvironment) = apply { this.environment = environment }
        fun country(country: Country) = apply { this.country = country }
        fun googleCloudProjectNumber(number: Long) = apply { googleCloudProjectNumber = number }
        fun huaweiSafetyDetectApiKey(key: String) = apply { huaweiSafetyDetectApiKey = key }
        fun networkConfiguration(configuration: NetworkConfiguration) = apply { networkConfiguration = configuration }
        fun uiPosition(position: UiDockPosition) = apply { uiDockPosition = position }
        fun uiPresentationMode(mode: UiPresentationMode) = apply { uiPresentationMode = mode }
        fun supportSecondDisplay(support: SupportSecondDisplay) = apply { supportSecondDisplay = support }
        fun pinPosition(position: PinPosition) = apply { pinPosition = position }
        fun secondDisplayDockPosition(position: UiDockPosition) = apply { secondDisplayDockPosition = position }
        fun pinDialogPosition(gravity: Int) = apply { pinDialogPosition = gravity }
        fun initializationListener(listener: TerminalSDKInitializationListener) = apply { initializationListener = listener }

        /**
         * checkNotNull throws IllegalStateException with these messages when either value was
         * never set. A successful build runs the whole init block, provisioning included.
         */
        fun build(): TerminalSDK = TerminalSDK(
            activity = checkNotNull(activity) { "Required 'activity' was null." },
            environment = environment,
            country = country,
            googleCloudProjectNumber = checkNotNull(googleCloudProjectNumber) { "Required 'googleCloudProjectNumber' was null." },
            huaweiSafetyDetectApiKey = huaweiSafetyDetectApiKey,
            networkConfiguration = networkConfiguration,
            uiDockPosition = uiDockPosition,
            uiPresentationMode = uiPresentationMode,
            supportSecondDisplay = supportSecondDisplay,
            pinPosition = pinPosition,
            secondDisplayDockPosition = secondDisplayDockPosition,
            pinDialogPosition = pinDialogPosition,
            initializationListener = initializationListener,
        )
    }

    companion object {
        /** Terminals connected in this process, by terminal UUID. */
        internal val connectedTerminals: MutableMap<String, Terminal> = java.util.concurrent.ConcurrentHashMap()

        /** Provisions the device again; the continuation gets the device token or the failure. */
        internal fun attemptProvision(continuation: CancellableContinuation<String>, terminalSdk: TerminalSDK) {
            // Each call starts a new provisioning; AttemptProvisionCallback holds the SDK and the
            // continuation to resume.
            terminalSdk.readerCoreUI.provision(AttemptProvisionCallback(terminalSdk, continuation))
        }
    }
}

/*
 * Runs card reads with an on-screen reader UI on top of a ReaderCore that is built once at
 * construction, and passes provisioning, linking, PIN, VAS and config calls straight to that core.
 * readCard first dismisses any earlier session, then registers callbacks under a random key in
 * CallbackRegistry and launches ReaderStateActivity with the display data as intent extras. When
 * that activity reports creation, the real read starts with the activity as host and a wrapped
 * callback. The wrapper drops events once the session is no longer current or has been dismissed.
 * activeSession, guarded by sessionLock, and each session's dismissed flag decide which session
 * may still deliver events; dismissReaderUi and the onFinish callback both clear it. Several core
 * operations are reached by reflection and return null or false when the member cannot be found.
 */
package io.weldaria.softpos.reader_ui

import android.app.Activity
import android.app.ActivityOptions
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.util.Log

import com.neovisionaries.i18n.CurrencyCode

import io.weldaria.softpos.library.Country
import io.weldaria.softpos.library.DisconnectCallBack
import io.weldaria.softpos.library.GetConfigCallBack
import io.weldaria.softpos.library.LinkDeviceCallBack
import io.weldaria.softpos.library.PaymentText
import io.weldaria.softpos.library.ProvisionCallBack
import io.weldaria.softpos.library.ReadPinParams
import io.weldaria.softpos.library.ReadVasParams
import io.weldaria.softpos.library.ReaderConfig
import io.weldaria.softpos.library.ReaderCore
import io.weldaria.softpos.library.ReaderEnvelope
import io.weldaria.softpos.library.ReaderJobCallBack
import io.weldaria.softpos.library.ReaderJobState
import io.weldaria.softpos.library.TransactionType
import io.weldaria.softpos.library.TransactionUiMessage
import io.weldaria.softpos.reader_ui.utils.CallbackRegistry
import io.weldaria.softpos.reader_ui.utils.Localizer
import io.weldaria.softpos.reader_ui.utils.PinPosition
import io.weldaria.softpos.reader_ui.utils.SecondDisplayConfiguration
import io.weldaria.softpos.reader_ui.utils.SupportSecondDisplay
import io.weldaria.softpos.utils.Environment
import io.weldaria.softpos.utils.WeldaRiaError

import java.lang.ref.WeakReference
import java.lang.reflect.Method
import java.util.UUID

import kotlin.reflect.full.callSuspend
import kotlin.reflect.full.declaredMembers
import kotlin.reflect.jvm.isAccessible

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.runBlocking

/**
 * Holds the settings handed to ReaderCore.Builder in initReaderCore; networkConfigurationId
 * defaults to 1 when the caller omits it.
 */
internal class ReaderUIDelegate(
    private val activity: Activity,
    private val googleCloudProjectNumber: Long,
    private val huaweiSafetyDetectApiKey: String?,
    private val environment: Environment,
    private val country: Country,
    private val clientKeystore: Int,
    private val clientKeystorePassword: String,
    private val trustKeyStore: Int,
    private val trustKeystorePassword: String,
    private val readerUrl: String?,
    private val trustUrl: String?,
    private val networkConfigurationId: Int = 1
) {

    /**
     * Assigned once by initReaderCore during construction; every caller still uses a null-safe
     * call, so when it is null the work is skipped and callbacks are never invoked.
     */
    private var readerCore: ReaderCore? = null
    /**
     * Guards reads and writes of activeSession, so the take-and-clear in dismissReaderUi and the
     * compare-and-clear in onFinish cannot interleave.
     */
    private val sessionLock = Any()

    /**
     * Volatile so reader callback threads see the latest session; writes still go through
     * sessionLock.
     */
    @Volatile
    private var activeSession: ReadCardSession? = null

    /**
     * Weak so the delegate does not keep a finished ReaderStateActivity alive; readPin,
     * dismissReaderUi and isReaderUiInForeground read it and treat a cleared reference as no host.
     */
    @Volatile
    private var hostStateActivityRef: WeakReference<Activity>? = null

    /**
     * Compares identity only and ignores dismissed; onFinish uses it to cancel reading only while
     * its session is still the current one.
     */
    private fun isCurrentSession(session: ReadCardSession): Boolean =
        synchronized(sessionLock) { activeSession === session }

    /**
     * Stricter than isCurrentSession: the session must be current and not dismissed, and every
     * forwarded reader event is gated on this.
     */
    private fun isSessionActive(session: ReadCardSession): Boolean =
        synchronized(sessionLock) {
            activeSession === session && !session.dismissed
        }

    init {
        initReaderCore()
    }

    private fun initReaderCore() {
        val builder = ReaderCore.Builder()
            .activity(activity)
            .environment(environment)
            .clientKeystore(clientKeystore)
            .clientKeystorePassword(clientKeystorePassword)
            .trustKeystore(trustKeyStore)
            .trustKeystorePassword(trustKeystorePassword)
            .googleCloudProjectNumber(googleCloudProjectNumber)
            .country(country)

        // readerUrl and trustUrl are set by reflection on the builder's own declared methods. The
        // return value is discarded, so they only take effect if the method changes the builder
        // itself. Both calls share one try, so if readerUrl cannot be found or invoked, trustUrl
        // is not attempted either, and the builder keeps its defaults.
        try {
            val readerUrlMethod = builder.javaClass.getDeclaredMethod("readerUrl", String::class.java)
            readerUrlMethod.isAccessible = true
            readerUrlMethod.invoke(builder, readerUrl)

            val trustUrlMethod = builder.javaClass.getDeclaredMethod("trustUrl", String::class.java)
            trustUrlMethod.isAccessible = true
            trustUrlMethod.invoke(builder, trustUrl)
        } catch (e: Exception) {
            Log.d("ReaderUI", "Not setting internal urls: $e")
        }

        // Sets the language before showStateModal later asks Localizer for the transaction name
        // and the default payment texts.
        Localizer.setLanguage(country)
        huaweiSafetyDetectApiKey?.let { key -> builder.huaweiSafetyDetectApiKey(key) }
        builder.networkConfiguration(networkConfigurationId)

        readerCore = builder.build()
    }

    /**
     * Takes the first member named requestJWT declared on the core's runtime class, whatever its
     * parameters, and calls it with only the receiver. It returns null only when the core or the
     * member is missing; otherwise it returns the result's toString.
     */
    suspend fun requestJWT(): String? {
        val target = readerCore ?: return null
        val method = target::class.declaredMembers.firstOrNull { it.name == "requestJWT" } ?: return null
        method.isAccessible = true
        val result = method.callSuspend(target)
        return result.toString()
    }

    suspend fun translate(readerEnvelope: ReaderEnvelope): String? {
        val target = readerCore ?: return null
        // Same lookup as requestJWT, but the envelope is passed as the single argument.
        val method = target::class.declaredMembers.firstOrNull { it.name == "translate" } ?: return null
        method.isAccessible = true
        val result = method.callSuspend(target, readerEnvelope)
        return result.toString()
    }

    /**
     * Plain forwarding; if readerCore is null, provisionCallBack is never called. The linking,
     * disconnect, VAS and config methods below behave the same way.
     */
    internal fun provision(provisionCallBack: ProvisionCallBack) {
        readerCore?.provision(provisionCallBack)
    }

    internal fun linkTerminal(
        terminalJWT: String,
        linkDeviceCallBack: LinkDeviceCallBack,
    ) {
        readerCore?.linkTerminal(terminalJWT, linkDeviceCallBack)
    }

    internal fun disconnectTerminal(
        profileId: String,
        callback: DisconnectCallBack,
    ) {
        readerCore?.disconnectTerminal(profileId, callback)
    }

    internal fun readCard(readCardUIParams: ReadCardUIParams) {
        // Ends any earlier session first, which cancels its reading and clears its registered
        // callbacks, so at most one session is active at a time.
        dismissReaderUi()

        // The random key ties this session to its CallbackRegistry entry, its UIStateManager state
        // and the intent extras that ReaderStateActivity receives.
        val session = ReadCardSession(
            callbackKey = UUID.randomUUID().toString(),
            profileId = readCardUIParams.profileId,
        )
        // Published before the callbacks are registered, so the isSessionActive check in onCreate
        // already sees this session.
        synchronized(sessionLock) {
            activeSession = session
        }
        UIStateManager.startSession(session.callbackKey)

        CallbackRegistry.register(
            key = session.callbackKey,
            onCreate = { stateActivity ->
                if (!isSessionActive(session) || stateActivity.isFinishing) {
                    // Calls finish only if the activity is not already finishing, so a superseded
                    // or dismissed session's activity is closed exactly once and no read is
                    // started for it.
                    if (!stateActivity.isFinishing) {
                        stateActivity.finish()
                    }
                    return@register
                }

                hostStateActivityRef = WeakReference(stateActivity)
                readCardUIParams.readerUIDisplayListener?.onDisplayed()

                val wrappedCallback = object : ReaderJobCallBack {
                    // Each callback below returns early for a stale session, so a replaced or
                    // dismissed read cannot update UIStateManager or reach the caller's callback.
                    override fun onReaderStateChanged(state: ReaderJobState) {
                        if (!isSessionActive(session)) return
                        UIStateManager.updateReaderState(state)
                        readCardUIParams.readerJobCallBack.onReaderStateChanged(state)
                    }

                    override fun onPaymentNetwork(state: String) {
                        if (!isSessionActive(session)) return
                        readCardUIParams.readerJobCallBack.onPaymentNetwork(state)
                    }

                    override fun onTransactionUiMessage(state: TransactionUiMessage) {
                        if (!isSessionActive(session)) return
                        readCardUIParams.readerJobCallBack.onTransactionUiMessage(state)
                    }

                    override fun onReaderError(error: WeldaRiaError) {
                        if (!isSessionActive(session)) return
                        // Errors are also turned into a Reader.Error state, so the UI shows the
                        // failure before the caller hears about it.
                        UIStateManager.updateReaderState(ReaderJobState.Reader.Error(error))
                        readCardUIParams.readerJobCallBack.onReaderError(error)
                    }
                }

                readerCore?.readCard(
                    readCardUIParams
                        .copy(
                            readerJobCallBack = wrappedCallback,
                            activity = stateActivity,
                        ).toReaderParams(),
                )
            },
            onFinish = { _, _ ->
                val wasActiveSession = isCurrentSession(session)
                session.dismissed = true
                if (wasActiveSession) {
                    // cancelReading runs only if this session was still current. After
                    // dismissReaderUi, activeSession is already null, so the core is not cancelled
                    // twice. dismissed is set in either case, so any late events are dropped.
                    readerCore?.cancelReading(readCardUIParams.profileId)
                }
                readCardUIParams.readerUIDisplayListener?.onClosed()
                UIStateManager.closeSession(session.callbackKey)
                synchronized(sessionLock) {
                    // Cleared only if it is still this session, so a newer session started in the
                    // meantime is not wiped out.
                    if (activeSession === session) {
                        activeSession = null
                    }
                }
            },
        )

        // The modal is launched from the delegate's own activity. A null dock position falls back
        // to BOTTOM_CENTER and a null presentation mode falls back to SHEET.
        showStateModal(
            readCardUIParams.type,
            readCardUIParams.amount,
            readCardUIParams.otherAmount,
            readCardUIParams.currencyNumericCode,
            readCardUIParams.currencyDefaultFractionDigits,
            activity,
            readCardUIParams.paymentText,
            readCardUIParams.enableUiDismiss,
            readCardUIParams.uiDockPosition ?: UiDockPosition.BOTTOM_CENTER,
            readCardUIParams.uiPresentationMode ?: UiPresentationMode.SHEET,
            readCardUIParams.supportSecondDisplay,
            readCardUIParams.pinDisplayPosition,
            readCardUIParams.secondDisplayDockPosition,
            session.callbackKey,
            session.profileId,
        )
    }

    /**
     * Uses the live reader UI activity as the PIN host when there is one, otherwise the activity
     * already set in params.
     */
    internal fun readPin(params: ReadPinParams) {
        val readPinParams = hostStateActivityRef?.get()?.let { stateActivity ->
            params.copy(activity = stateActivity)
        } ?: params
        readerCore?.readPin(readPinParams)
    }

    /**
     * Returns false when the core is missing, no matching method exists, the invocation throws, or
     * the result is not a Boolean. Only a true Boolean result gives true.
     */
    internal fun continueContactTransaction(onlineResponseHex: String): Boolean {
        val target = readerCore ?: return false
        val method = target.findContinueContactTransactionMethod() ?: return false
        return runCatching {
            method.isAccessible = true
            method.invoke(target, onlineResponseHex) as? Boolean ?: false
        }.getOrElse { false }
    }

    internal fun readVas(params: ReadVasParams) {
        readerCore?.readVas(params)
    }

    internal fun getReaderConfig(
        profileId: String,
        callback: GetConfigCallBack,
    ) {
        readerCore?.getReaderConfig(profileId, callback)
    }

    internal fun dismissReaderUi() {
        // Takes and clears the session in one locked step, so a concurrent onFinish sees it as no
        // longer current and skips its own cancel.
        val session = synchronized(sessionLock) {
            val existing = activeSession
            existing?.dismissed = true
            activeSession = null
            existing
        }

        // The registry entry is cleared here, so any onCreate or onFinish still pending for this
        // key is not delivered through it.
        if (session != null) {
            readerCore?.cancelReading(session.profileId)
            CallbackRegistry.clear(session.callbackKey)
            UIStateManager.closeSession(session.callbackKey)
        }

        // Finishing goes through runOnUiThread because dismissReaderUi may be called from any
        // thread.
        hostStateActivityRef?.get()?.let { stateActivity ->
            stateActivity.runOnUiThread {
                if (!stateActivity.isFinishing && !stateActivity.isDestroyed) {
                    stateActivity.finish()
                }
            }
        }
        // Also closes whatever reader UI ReaderStateActivity itself tracks, which covers the case
        // where the weak reference was never set or has already been cleared.
        ReaderStateActivity.dismissActiveReaderUi()

        hostStateActivityRef = null
    }

    /**
     * True only if a session is active and not dismissed, its host activity is still referenced,
     * is neither finishing nor destroyed, and has window focus.
     */
    internal fun isReaderUiInForeground(): Boolean {
        val sessionActive = synchronized(sessionLock) {
            activeSession?.dismissed == false
        }
        if (!sessionActive) return false
        val activity = hostStateActivityRef?.get() ?: return false
        if (activity.isFinishing || activity.isDestroyed) return false
        return activity.hasWindowFocus()
    }

    /**
     * Public methods, including inherited ones, are searched before declared ones, including
     * private ones. The first match named continueContactTransaction with exactly one String
     * parameter wins.
     */
    private fun ReaderCore.findContinueContactTransactionMethod(): Method? {
        val methods = sequenceOf(
            javaClass.methods.asSequence(),
            javaClass.declaredMethods.asSequence(),
        ).flatten()

        return methods.firstOrNull { method ->
            method.name == "continueContactTransaction" &&
                method.parameterTypes.contentEquals(arrayOf(String::class.java))
        }
    }

    /**
     * Show state modal
     *
     * @param transactionType Transaction type
     * @param amount Amount
     * @param otherAmount Other amount
     * @param currencyNumericCode Currency code
     * @param currencyDefaultFractionDigits Currency default fraction digits
     * @param activity Activity that starts the reader UI
     * @param paymentText Payment text
     * @param enableUiDismiss Enable ui dismiss
     */
    private fun showStateModal(
        transactionType: TransactionType,
        amount: Long,
        otherAmount: Long,
        currencyNumericCode: Int?,
        currencyDefaultFractionDigits: Int,
        activity: Activity? = null,
        paymentText: PaymentText? = null,
        enableUiDismiss: Boolean?,
        uiDockPosition: UiDockPosition = UiDockPosition.BOTTOM_CENTER,
        uiPresentationMode: UiPresentationMode = UiPresentationMode.SHEET,
        supportSecondDisplay: SupportSecondDisplay,
        pinDisplayPosition: PinPosition,
        secondDisplayDockPosition: UiDockPosition?,
        callbackKey: String,
        profileId: String,
    ) {
        // Applies the second-display settings globally before the activity starts, so they are in
        // place when it builds its layout.
        SecondDisplayConfiguration.apply(
            support = supportSecondDisplay,
            pin = pinDisplayPosition,
            dockPosition = secondDisplayDockPosition,
        )

        // Blocks the calling thread until the core returns the profile's config; on error, or
        // without a core, both values below stay null.
        val readerConfig = readerCore?.let {
            getReaderConfig(
                profileId = profileId,
                readerCore = it,
            )
        }
        val kernelCurrencyCode = readerConfig?.currencyNumericCode
        // The scheme codes are de-duplicated through a set before being put into the intent as an
        // array.
        val schemeCodes = readerConfig?.schemes
            ?.asSequence()
            ?.map { it.code }
            ?.toSet()
            ?.toTypedArray()

        val paymentType = Localizer.getLocalizedName(transactionType.name)

        // When the caller gives no payment text, both the localized and the English text come from
        // Localizer keys.
        val effectivePaymentText = paymentText
            ?: PaymentText(
                localizedPaymentText = Localizer.getLocalizedName("DEFAULT_PAYMENT_TEXT"),
                englishPaymentText = Localizer.getLocalizedName("DEFAULT_PAYMENT_TEXT_EN"),
            )

        // Display total amount = amount + otherAmount
        val totalDisplayAmount = calculateDisplayAmount(amount, otherAmount)

        // Create new state params
        val intent = Intent(activity, ReaderStateActivity::class.java).apply {
            // Holds the sum from calculateDisplayAmount, so for example 1000 plus otherAmount 250
            // shows 1250 in minor units.
            putExtra("amount", totalDisplayAmount)
            putExtra("defaultFractionDigits", currencyDefaultFractionDigits)
            // Carries the currency symbol rather than the numeric code, and may be null if the
            // code is null or unknown.
            putExtra("currencyCode", getCurrencySymbol(currencyNumericCode))
            putExtra("paymentType", paymentType)
            putExtra("environment", environment.toString())
            putExtra("paymentTextAr", effectivePaymentText.localizedPaymentText)
            putExtra("paymentTextEn", effectivePaymentText.englishPaymentText)
            putExtra("enableUiDismiss", enableUiDismiss)
            putExtra("kernelCurrencyCode", kernelCurrencyCode)
            putExtra("schemeCodes", schemeCodes)
            // The same key is sent under two extra names.
            putExtra("callbackKey", callbackKey)
            putExtra("session_id", callbackKey)
            putExtra("ui_dock_position", uiDockPosition.name)
            putExtra("ui_presentation_mode", uiPresentationMode.name)
            putExtra("supportSecondDisplay", supportSecondDisplay.name)
            putExtra("pinPosition", pinDisplayPosition.name)
            secondDisplayDockPosition?.let {
                putExtra("secondDisplayDockPosition", it.name)
            }
            putExtra("terminalSdkVersion", getTerminalSdkVersion())
        }

        // Show new modal
        val options = if (uiPresentationMode == UiPresentationMode.FULL_SCREEN) {
            null
        } else {
            ActivityOptions.makeCustomAnimation(
                activity?.applicationContext,
                io.weldaria.softpos.R.anim.reader_core_slide_up_enter,
                io.weldaria.softpos.R.anim.reader_core_slide_down_exit
            )
        }
        activity?.startActivity(intent, options?.toBundle())
    }

    /**
     * Compared by identity in every session check; dismissed is volatile because dismissReaderUi
     * and onFinish set it while reader callbacks read it from other threads.
     */
    internal class ReadCardSession(
        val callbackKey: String,
        val profileId: String,
    ) {
        @Volatile
        var dismissed: Boolean = false
    }

    private fun calculateDisplayAmount(amount: Long, otherAmount: Long): Long {
        // Math.addExact throws on Long overflow, for example Long.MAX_VALUE plus 1. The warning is
        // then logged and only amount is displayed.
        return runCatching { Math.addExact(amount, otherAmount) }.getOrElse { throwable ->
            Log.w(
                "ReaderUI",
                "Failed to add otherAmount to amount for display: amount=$amount otherAmount=$otherAmount",
            )
            amount
        }
    }

    private fun getTerminalSdkVersion(): String? {
        // Read version from AndroidManifest meta-data
        return try {
            // Android 13 and later need the ApplicationInfoFlags overload; older versions use the
            // int-flag call.
            val appInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.packageManager.getApplicationInfo(
                    activity.packageName,
                    PackageManager.ApplicationInfoFlags.of(PackageManager.GET_META_DATA.toLong())
                )
            } else {
                @Suppress("DEPRECATION")
                activity.packageManager.getApplicationInfo(
                    activity.packageName,
                    PackageManager.GET_META_DATA
                )
            }
            // Returns null when the manifest has no meta-data or no such key, and also when the
            // lookup throws.
            appInfo.metaData?.getString("io.weldaria.terminalsdk.terminal_sdk_version")
        } catch (e: Exception) {
            null
        }
    }

    /**
     * Get currency symbol
     *
     * @param currencyCode Currency code
     */
    private fun getCurrencySymbol(currencyCode: Int?): String? {
        if (currencyCode != null) {
            return try {
                // getByCode returns null for an unknown numeric code, which makes the symbol null.
                // The symbol itself comes from java.util.Currency for the default locale.
                CurrencyCode.getByCode(currencyCode)?.currency?.symbol
            } catch (e: Exception) {
                null // Return null if currency code in unsupported
            }
        }
        return null
    }

    private fun getReaderConfig(
        profileId: String,
        readerCore: ReaderCore,
    ): ReaderConfig? {
        // Turns the callback API into a blocking call: the deferred is completed by whichever
        // callback fires, with null on error, and runBlocking waits for it on the current thread.
        val deferred = CompletableDeferred<ReaderConfig?>()
        readerCore.getReaderConfig(
            profileId,
            object : GetConfigCallBack {
                override fun onSuccess(readerConfig: ReaderConfig) {
                    deferred.complete(readerConfig)
                }

                override fun onError(error: WeldaRiaError) {
                    deferred.complete(null)
                }
            },
        )
        return runBlocking {
            deferred.await()
        }
    }
}

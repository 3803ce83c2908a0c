/*
 * Exposes the reader's operations (provisioning, terminal linking and disconnecting, config fetch,
 * card, PIN and VAS reads, cancelling, continuing a contact transaction) by forwarding each to one
 * ReaderCoreDelegate. Builder gathers settings, validates them in build and creates that delegate.
 * The nested objects are predicates that classify reader, PIN and VAS job states.
 */
package io.weldaria.softpos.library

import android.app.Activity
import android.os.Handler
import android.os.Looper
import io.weldaria.softpos.kernelsdk.VasState
import io.weldaria.softpos.utils.Environment
import io.weldaria.softpos.utils.WeldaRiaError

/** The reader: provisioning, terminal link, card, PIN and VAS reads; built with [Builder]. */
internal class ReaderCore private constructor(internal val delegate: ReaderCoreDelegate) {

    /**
     * Provision is the only call whose callback is wrapped; the wrapper gets a Handler bound to
     * the main looper.
     */
    fun provision(provisionCallBack: ProvisionCallBack) =
        delegate.provision(ProvisionCallbackWrapper(Handler(Looper.getMainLooper()), provisionCallBack))

    fun linkTerminal(terminalJWT: String, linkDeviceCallBack: LinkDeviceCallBack) =
        delegate.linkTerminal(terminalJWT, linkDeviceCallBack)

    fun disconnectTerminal(profileId: String, callback: DisconnectCallBack) =
        delegate.disconnectTerminal(profileId, callback)

    fun getReaderConfig(profileId: String, callback: GetConfigCallBack) =
        delegate.getReaderConfig(profileId, callback)

    fun readCard(params: ReadCardParams) = delegate.readCard(params)

    fun cancelReading(profileId: String) = delegate.cancelReading(profileId)

    fun readPin(params: ReadPinParams) = delegate.readPin(params)

    fun readVas(params: ReadVasParams) = delegate.readVas(params)

    private suspend fun requestJWT(): String = delegate.requestJWT()

    private suspend fun translate(readerEnvelope: ReaderEnvelope): String = delegate.translate(readerEnvelope)

    fun continueContactTransaction(onlineResponseHex: String): Boolean =
        delegate.continueContactTransaction(onlineResponseHex)

    class Builder {
        private var _activity: Activity? = null
        private var _environment: Environment? = null
        // Country is optional and falls back to SA when not set.
        private var _country: Country = Country.SA
        private var _clientKeystore: Int? = null
        private var _clientKeystorePassword: String? = null
        private var _trustKeystore: Int? = null
        private var _trustKeystorePassword: String? = null
        private var _googleCloudProjectNumber: Long? = null
        private var _huaweiSafetyDetectApiKey: String? = null
        // Keeps 1 unless networkConfiguration is called.
        private var _networkConfiguration: Int = 1
        private var _readerUrl: String? = null
        // Both URLs stay null unless the private setters are called, and are passed to the
        // delegate as they are.
        private var _trustUrl: String? = null

        fun activity(activity: Activity) = apply { _activity = activity }
        fun environment(environment: Environment) = apply { _environment = environment }
        fun country(country: Country) = apply { _country = country }
        fun clientKeystore(clientKeystore: Int) = apply { _clientKeystore = clientKeystore }
        fun clientKeystorePassword(password: String) = apply { _clientKeystorePassword = password }
        fun trustKeystore(trustKeystore: Int) = apply { _trustKeystore = trustKeystore }
        fun trustKeystorePassword(password: String) = apply { _trustKeystorePassword = password }
        fun googleCloudProjectNumber(number: Long) = apply { _googleCloudProjectNumber = number }
        fun huaweiSafetyDetectApiKey(key: String) = apply { _huaweiSafetyDetectApiKey = key }
        fun networkConfiguration(id: Int) = apply { _networkConfiguration = id }

        // Set by the reader UI through reflection, for its own service URLs.
        private fun readerUrl(url: String) = apply { _readerUrl = url }
        private fun trustUrl(url: String) = apply { _trustUrl = url }

        /** Activity, environment, both keystores with their passwords and the project number are required. */
        fun build(): ReaderCore {
            // Checks run in this order, so the first missing value decides the
            // IllegalStateException message; with both clientKeystore and activity unset, it reads
            // "clientKeystore is required".
            checkNotNull(_clientKeystore) { "clientKeystore is required" }
            checkNotNull(_clientKeystorePassword) { "clientKeystorePassword is required" }
            checkNotNull(_trustKeystore) { "trustKeystore is required" }
            checkNotNull(_trustKeystorePassword) { "trustKeystorePassword is required" }
            checkNotNull(_googleCloudProjectNumber) { "googleCloudProjectNumber is required" }
            // The delegate receives the activity, environment, country and the two URLs.
            return ReaderCore(
                ReaderCoreDelegate(
                    checkNotNull(_activity) { "activity is required" },
                    checkNotNull(_environment) { "environment is required" },
                    _country,
                    _readerUrl,
                    _trustUrl,
                ),
            )
        }
    }

    /**
     * Returns a suspend lambda; creating it calls nothing, and checkDevice runs each time the
     * lambda is invoked.
     */
    internal fun checkDeviceCallback(readerEnvelope: ReaderEnvelope): suspend () -> Any? = {
        delegate.checkDevice(readerEnvelope)
    }

    /**
     * Matches every ReaderResult, whatever it carries.
     */
    internal object IsReaderResult : (ReaderJobState) -> Boolean {
        override fun invoke(value: ReaderJobState): Boolean {
            return value is ReaderJobState.Reader.ReaderResult
        }
    }

    internal object IsVasResultWithValue : (VasState) -> Boolean {
        override fun invoke(value: VasState): Boolean {
            // Only a Result with a non-null value passes; a Result whose value is null is
            // rejected.
            return value is VasState.Result && value.value != null
        }
    }

    internal object IsReaderCancelled : (ReaderJobState) -> Boolean {
        override fun invoke(value: ReaderJobState): Boolean {
            // Matches by equality with an Error holding TransactionCancelledError, unlike
            // ReaderErrorMatcher, which accepts every Error.
            return value == ReaderJobState.Reader.Error(WeldaRiaError.TransactionCancelledError)
        }
    }

    internal object RejectVasState : (VasState) -> Boolean {
        override fun invoke(value: VasState): Boolean {
            // Rejects every VAS state, whatever its type or value.
            return false
        }
    }

    internal object IsPinError : (PinJobState) -> Boolean {
        override fun invoke(value: PinJobState): Boolean {
            return value is PinJobState.Pin.Error
        }
    }

    internal object IsPinResult : (PinJobState) -> Boolean {
        override fun invoke(value: PinJobState): Boolean {
            return value is PinJobState.Pin.Result
        }
    }

    internal object HasVasResultValue : (VasState) -> Boolean {
        override fun invoke(value: VasState): Boolean {
            return value is VasState.Result && value.value != null
        }
    }

    internal object IsPinCancelled : (PinJobState) -> Boolean {
        override fun invoke(value: PinJobState): Boolean {
            // Like IsReaderCancelled, this matches by equality rather than by type, so other PIN
            // errors give false while IsPinError accepts them.
            return value == PinJobState.Pin.Error(WeldaRiaError.TransactionCancelledError)
        }
    }

    internal object ReaderErrorMatcher : (ReaderJobState) -> Boolean {
        override fun invoke(value: ReaderJobState): Boolean {
            // Accepts any Error, including the cancelled one that IsReaderCancelled singles out.
            return value is ReaderJobState.Reader.Error
        }
    }
}

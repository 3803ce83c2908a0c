/*
 * Exposes provisioning, terminal linking and disconnection, card, PIN and VAS reads, and
 * configuration queries. Each public method forwards its arguments unchanged to a single
 * ReaderUIDelegate and returns that delegate's result. The nested Builder gathers the activity,
 * environment, keystores with their passwords, and project and API key values. It validates the
 * required ones and constructs the delegate. getInstance wraps a delegate that already exists.
 * Because the constructor is private, these two paths are the only ways to obtain an instance.
 */
package io.weldaria.softpos.reader_ui

import android.app.Activity
import io.weldaria.softpos.library.Country
import io.weldaria.softpos.library.DisconnectCallBack
import io.weldaria.softpos.library.GetConfigCallBack
import io.weldaria.softpos.library.LinkDeviceCallBack
import io.weldaria.softpos.library.ProvisionCallBack
import io.weldaria.softpos.library.ReadPinParams
import io.weldaria.softpos.library.ReadVasParams
import io.weldaria.softpos.utils.Environment

/**
 * The ``ReaderCoreUI`` object provides an interface for card reading, terminal linking and reader configuration.
 *
 * Use ``getInstance`` or ``Builder`` to obtain an instance of ``ReaderCoreUI``.
 */

class ReaderCoreUI private constructor(
    private val delegate: ReaderUIDelegate
) {

    fun provision(
        provisionCallBack: ProvisionCallBack,
    ) {
        delegate.provision(provisionCallBack)
    }

    fun linkTerminal(
        terminalJWT: String,
        linkDeviceCallBack: LinkDeviceCallBack,
    ) {
        delegate.linkTerminal(terminalJWT, linkDeviceCallBack)
    }

    /**
     * Disconnects the terminal identified by [profileId].
     *
     * @param profileId The terminal profile id used for the request.
     * @param callback Receives the result of the disconnect.
     */
    fun disconnectTerminal(
        profileId: String,
        callback: DisconnectCallBack,
    ) {
        delegate.disconnectTerminal(profileId, callback)
    }

    /**
     * Declares the checked InterruptedException for Java callers, who must catch or rethrow it;
     * Kotlin callers are not forced to handle it.
     */
    @Throws(InterruptedException::class)
    fun readCard(
        readCardUIParams: ReadCardUIParams
    ) {
        delegate.readCard(readCardUIParams)
    }

    /**
     * The hex string is passed through without validation here; the Boolean comes straight from
     * the delegate.
     */
    fun continueContactTransaction(onlineResponseHex: String): Boolean =
        delegate.continueContactTransaction(onlineResponseHex)

    fun dismissReaderUi() {
        delegate.dismissReaderUi()
    }

    fun isReaderUiInForeground(): Boolean =
        delegate.isReaderUiInForeground()

    /**
     * Starts PIN entry with the given [ReadPinParams].
     */
    fun readPin(params: ReadPinParams) {
        delegate.readPin(params)
    }

    fun readVas(
        params: ReadVasParams,
    ) {
        delegate.readVas(params)
    }

    /**
     * Queries the reader configuration for [profileId].
     */
    fun getReaderConfig(
        profileId: String,
        callback: GetConfigCallBack,
    ) {
        delegate.getReaderConfig(profileId, callback)
    }


    private suspend fun requestJWT(): String? = delegate.requestJWT()


    class Builder {

        // Of these fields, build requires activity, environment, both keystores, both keystore
        // passwords and the project number. The rest are optional or defaulted.
        private var _activity: Activity? = null
        private var _environment: Environment? = null
        // When left null, build substitutes Country.SA.
        private var _country: Country? = null
        private var _readerUrl: String? = null
        private var _trustUrl: String? = null
        // Defaults to 1 unless networkConfiguration overrides it; it is never null, so build
        // forwards it without a check.
        private var _networkConfigurationId: Int = 1
        private var _googleCloudProjectNumber: Long? = null
        private var _huaweiSafetyDetectApiKey: String? = null
        private var _clientKeystore: Int? = null
        private var _clientKeystorePassword: String? = null
        private var _trustKeystore: Int? = null
        private var _trustKeystorePassword: String? = null


        fun activity(activity: Activity) = apply {
            _activity = activity
        }

        fun environment(environment: Environment) = apply {
            _environment = environment
        }

        fun clientKeystore(keystore: Int) = apply {
            _clientKeystore = keystore
        }

        fun clientKeystorePassword(password: String) = apply {
            _clientKeystorePassword = password
        }

        fun trustKeystore(trustKeystore: Int) = apply {
            _trustKeystore = trustKeystore
        }

        fun trustKeystorePassword(trustPassword: String) = apply {
            _trustKeystorePassword = trustPassword
        }

        fun country(country: Country) = apply {
            _country = country
        }

        fun networkConfiguration(id: Int) = apply {
            _networkConfigurationId = id
        }

        private fun readerUrl(readerUrl: String) = apply {
            _readerUrl = readerUrl
        }

        private fun trustUrl(trustUrl: String) = apply {
            _trustUrl = trustUrl
        }

        fun googleCloudProjectNumber(googleCloudProjectNumber: Long) = apply {
            _googleCloudProjectNumber = googleCloudProjectNumber
        }

        fun huaweiSafetyDetectApiKey(huaweiSafetyDetectApiKey: String) = apply {
            _huaweiSafetyDetectApiKey = huaweiSafetyDetectApiKey
        }

        // Runs while holding this builder's monitor, so concurrent build calls on the same builder
        // execute one after another.
        @Synchronized
        fun build(): ReaderCoreUI {
            // Each required value is checked in turn, and the first null one throws
            // IllegalStateException naming that field. For example, with activity and environment
            // both missing, only activity is reported.
            val safeActivity = checkNotNull(_activity) { "Required 'activity' was null." }
            val safeEnvironment = checkNotNull(_environment) { "Required 'environment' was null." }
            val safeClientKeystore = checkNotNull(_clientKeystore) { "Required 'clientKeystore' was null." }
            val safeClientKeystorePassword = checkNotNull(_clientKeystorePassword) { "Required 'clientKeystorePassword' was null." }
            val safeTrustKeystore = checkNotNull(_trustKeystore) { "Required 'trustKeystore' was null." }
            val safeTrustKeystorePassword = checkNotNull(_trustKeystorePassword) { "Required 'trustKeystorePassword' was null." }
            val safeGoogleCloudProjectNumber = checkNotNull(_googleCloudProjectNumber) { "Required 'googleCloudProjectNumber' was null." }

            // Optional values such as the API key, readerUrl and trustUrl are handed to the
            // delegate as they are, possibly null.
            return ReaderCoreUI(
                delegate = ReaderUIDelegate(
                    activity = safeActivity,
                    googleCloudProjectNumber = safeGoogleCloudProjectNumber,
                    huaweiSafetyDetectApiKey = _huaweiSafetyDetectApiKey,
                    environment = safeEnvironment,
                    country = _country ?: Country.SA,
                    clientKeystore = safeClientKeystore,
                    clientKeystorePassword = safeClientKeystorePassword,
                    trustKeyStore = safeTrustKeystore,
                    trustKeystorePassword = safeTrustKeystorePassword,
                    readerUrl = _readerUrl,
                    trustUrl = _trustUrl,
                    networkConfigurationId = _networkConfigurationId
                )
            )

        }
    }

    companion object {
        /**
         * Visible only inside the module. It performs no validation, and each call creates a new
         * wrapper around the given delegate.
         */
        internal fun getInstance(delegate: ReaderUIDelegate) = ReaderCoreUI(
            delegate = delegate
        )
    }
}

package io.weldaria.softpos.trustsdk

import android.content.Context
import android.util.Base64
import io.weldaria.softpos.trustsdk.common.remote.TrustServiceApi
import org.json.JSONArray
import org.json.JSONObject
import retrofit2.Response
import java.io.IOException
import java.security.GeneralSecurityException

/**
 * The trust layer as the reader core holds it: the device check (key attestation), provisioning of the device at
 * the trust service (full, or a refresh of the device token it holds), and the keys the reader asks for.
 */
class TrustSDK(
    context: Context,
    private val api: TrustServiceApi,
    private val proxy: TrustSDKProxy = TrustSDKProxy(),
) {
    private val createKey = TrustSDKDelegate.CreateKeyCallBack(TrustSDKDelegate(proxy))
    private val preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE)

    init {
        NetworkBinding.bind(context)
    }

    /** The device token of the last provisioning, or null when the device was never provisioned. */
    val deviceToken: String?
        get() = preferences.getString(DEVICE_TOKEN, null)

    /** Attests a key for a fresh nonce of the trust service and reports the verdict. */
    suspend fun checkDevice(callback: TrustDeviceCheckCallback) {
        callback.onResult(checkDeviceAttestation(nonce()))
    }

    /** Provisions the device: its attestation for a fresh nonce goes to `provision`, which answers the token. */
    suspend fun provision(callback: TrustProvisionCallBack) {
        provision(callback, null) { api.provisionDevice(it) }
    }

    /** Renews the device token: as [provision], with the token held, through `provision/refresh`. */
    suspend fun refreshProvision(callback: TrustProvisionCallBack) {
        provision(callback, deviceToken) { api.refreshDevice(it) }
    }

    /**
     * Makes each requested key in the keystore, then registers them (name, alias, public key) at the trust service
     * in one `keys` call. The results come in the order of [requests].
     */
    suspend fun createKeys(requests: List<KeyRequest>): Result<List<KeyResult>> = runCatching {
        val results = requests.map { createKey(it.alias) }
        val keys = JSONArray()
        requests.zip(results) { request, result ->
            keys.put(JSONObject().put("name", request.name).put("alias", result.alias).put("publicKey", result.publicKey))
        }
        answer(api.generateKeys(JSONObject().put("keys", keys).put("deviceToken", deviceToken).toString()))
        results
    }

    private suspend fun provision(
        callback: TrustProvisionCallBack,
        heldToken: String?,
        call: suspend (String) -> Response<String>,
    ) {
        val report = TrustSDKDelegate.FailureReporter(callback)
        val token = try {
            val nonce = nonce()
            val chain = JSONArray()
            proxy.attest(ATTESTATION_ALIAS, nonce.toByteArray()).forEach {
                chain.put(Base64.encodeToString(it.encoded, Base64.NO_WRAP))
            }
            val body = JSONObject().put("nonce", nonce).put("certificateChain", chain)
            heldToken?.let { body.put("deviceToken", it) }
            answer(call(body.toString()))
        } catch (e: TrustError) {
            report(e)
            return
        } catch (e: IOException) {
            // No answer from the trust service.
            report(TrustError(null, e.message))
            return
        } catch (e: GeneralSecurityException) {
            // The keystore could not make the attested key.
            report(TrustError(null, e.message))
            return
        }
        preferences.edit().putString(DEVICE_TOKEN, token).apply()
        callback.onSuccess(token)
    }

    internal fun checkDeviceAttestation(nonce: String): DeviceStatus {
        val info: (String) -> Unit = TrustResults.Info
        val leaf = proxy.attest(ATTESTATION_ALIAS, nonce.toByteArray()).first()
        val attestation = KeyAttestation.parse(leaf.getExtensionValue(KeyAttestation.OID), nonce.toByteArray())
        info(attestation.toString())
        return DeviceStatus(attestation.passed == true, attestation)
    }

    private suspend fun nonce(): String = answer(api.getNonce())

    /** The body of a successful answer; any other answer becomes a [TrustError] with its status and error body. */
    private fun answer(response: Response<String>): String {
        if (!response.isSuccessful) throw TrustError(response.code(), response.errorBody()?.string())
        return response.body().orEmpty()
    }

    private companion object {
        const val PREFERENCES = "trust"
        const val DEVICE_TOKEN = "deviceToken"
        const val ATTESTATION_ALIAS = "trust-attestation"
    }
}

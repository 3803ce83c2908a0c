/*
 * Tests TrustSDK's provisioning, refresh and key registration against an in-memory TrustServiceApi
 * and a key provider that makes software RSA keys. Service answers by path with a status from its
 * map and keeps the last JSON body sent to each path, so the tests can read what the SDK posted,
 * while Outcome captures the callback result. Key creation and refresh send the device token that
 * provisioning stores.
 */
package io.weldaria.softpos.trustsdk

import io.weldaria.softpos.trustsdk.common.remote.TrustServiceApi
import kotlinx.coroutines.runBlocking
import okhttp3.ResponseBody
import okhttp3.ResponseBody.Companion.toResponseBody
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import retrofit2.Response
import java.security.KeyPairGenerator
import java.security.cert.X509Certificate
import java.util.Base64

@RunWith(RobolectricTestRunner::class)
class TrustSDKTest {

    /** Answers each call with the status set for its path; records the bodies sent. */
    private class Service(val status: Map<String, Int> = emptyMap()) : TrustServiceApi {
        /**
         * Keyed by path; a later call to the same path overwrites the earlier body, and the
         * bodiless nonce call never appears.
         */
        val sent = mutableMapOf<String, JSONObject>()
        private fun answer(path: String, body: String?, reply: String): Response<String> {
            body?.let { sent[path] = JSONObject(it) }
            // Paths missing from the map answer 200; any code of 300 or more becomes an error
            // response carrying the path in its body.
            val code = status[path] ?: 200
            return if (code < 300) Response.success(reply) else Response.error(code, "refused $path".toResponseBody())
        }
        override suspend fun provisionDevice(attestationBody: String) = answer("provision", attestationBody, "token-1")
        override suspend fun refreshDevice(attestationBody: String) = answer("provision/refresh", attestationBody, "token-2")
        override suspend fun generateKeys(attestationBody: String) = answer("keys", attestationBody, "{}")
        override suspend fun importKey(attestationBody: String) = answer("keys/import", attestationBody, "{}")
        override suspend fun getNonce() = answer("nonce", null, "nonce-1")
        override suspend fun healthCheck(): Response<ResponseBody> = Response.success("".toResponseBody())
    }

    /** Software keys and no attestation chain: the Android keystore is not there under Robolectric. */
    private class SoftwareKeys : TrustSDKProxy() {
        override fun createKey(keyAlias: String): KeyResult {
            // A fresh 1024-bit RSA pair per call; only its public key is returned, as Base64 of
            // its encoded form.
            val key = KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair().public
            return KeyResult(keyAlias, Base64.getEncoder().encodeToString(key.encoded))
        }
        /**
         * An empty chain still lets provisioning succeed under Robolectric.
         */
        override fun attest(alias: String, challenge: ByteArray): List<X509Certificate> = emptyList()
    }

    private class Outcome : TrustProvisionCallBack {
        var token: String? = null
        var error: TrustError? = null
        override fun onSuccess(deviceToken: String) { token = deviceToken }
        override fun onFailure(error: TrustError) { this.error = error }
    }

    private fun sdk(service: Service) = TrustSDK(RuntimeEnvironment.getApplication(), service, SoftwareKeys())

    @Test
    fun createKeysRegistersEveryKeyInOrderWithTheDeviceTokenAndFailsOnARefusal() = runBlocking {
        val service = Service()
        val trust = sdk(service).also { it.provision(Outcome()) }
        val keys = trust.createKeys(listOf(KeyRequest("pan", "pan-alias"), KeyRequest("pin", "pin-alias"))).getOrThrow()
        assertEquals(listOf("pan-alias", "pin-alias"), keys.map { it.alias })
        assertEquals("token-1", service.sent.getValue("keys").getString("deviceToken"))
        val sent = service.sent.getValue("keys").getJSONArray("keys")
        assertEquals("pin", sent.getJSONObject(1).getString("name"))
        // Each key is posted with its request name and the public key that createKey produced, in
        // request order.
        assertEquals(keys[1].publicKey, sent.getJSONObject(1).getString("publicKey"))

        // A refused registration comes back as a failed Result whose TrustError carries the HTTP
        // status.
        val refused = sdk(Service(mapOf("keys" to 403))).createKeys(listOf(KeyRequest("pan", "a"))).exceptionOrNull()
        assertEquals(403, (refused as TrustError).code)
    }

    @Test
    fun provisionKeepsTheTokenAndRefreshSendsIt() = runBlocking {
        val service = Service()
        val trust = sdk(service)
        // The outcome is read right after the call, so provision has finished by the time it
        // returns.
        val full = Outcome().also { trust.provision(it) }
        assertEquals("token-1", full.token)
        // The nonce fetched first is echoed in the provision body.
        assertEquals("nonce-1", service.sent.getValue("provision").getString("nonce"))
        assertEquals("token-1", trust.deviceToken)

        val refreshed = Outcome().also { trust.refreshProvision(it) }
        // Refresh sends the current token and then replaces it with the one in the reply.
        assertEquals("token-1", service.sent.getValue("provision/refresh").getString("deviceToken"))
        assertEquals("token-2", trust.deviceToken)
        assertEquals("token-2", refreshed.token)

        // On a fresh SDK a failed nonce request ends the refresh with that status and no token.
        val refused = Outcome().also { sdk(Service(mapOf("nonce" to 503))).refreshProvision(it) }
        assertNull(refused.token)
        assertEquals(503, refused.error?.code)
    }
}

/*
 * Wraps a TrustSDKProxy and supplies function objects: two pass a TrustError to a
 * TrustProvisionCallBack's onFailure, and one sends a key alias through the private createKey to
 * the proxy.
 */
package io.weldaria.softpos.trustsdk

class TrustSDKDelegate(
    private val proxy: TrustSDKProxy,
) {

    private fun createKey(keyAlias: String): KeyResult {
        return proxy.createKey(keyAlias)
    }

    class FailureReporter(
        private val callback: TrustProvisionCallBack,
    ) : (TrustError) -> Unit {
        override fun invoke(e: TrustError) {
            callback.onFailure(e)
        }
    }

    class FailureReporterAlt(
        private val callback: TrustProvisionCallBack,
    ) : (TrustError) -> Unit {
        override fun invoke(e: TrustError) {
            callback.onFailure(e)
        }
    }

    // Bound reference to createKey on the given delegate.
    class CreateKeyCallBack(
        private val receiver: TrustSDKDelegate,
    ) : (String) -> KeyResult {
        override fun invoke(keyAlias: String): KeyResult {
            // As a nested class it can call the private createKey, returning whatever the proxy
            // gives for the alias.
            return receiver.createKey(keyAlias)
        }
    }
}

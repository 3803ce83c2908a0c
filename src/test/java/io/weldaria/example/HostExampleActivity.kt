package io.weldaria.example

import android.app.Activity
import io.weldaria.terminalsdk.SdkEnvironment
import io.weldaria.terminalsdk.Terminal
import io.weldaria.terminalsdk.TerminalSDK
import io.weldaria.terminalsdk.data.dto.Country
import io.weldaria.terminalsdk.data.dto.ReconciliationReceiptsResponse
import io.weldaria.terminalsdk.listeners.JWTLoginListener
import io.weldaria.terminalsdk.listeners.ReconcileListener
import io.weldaria.terminalsdk.listeners.failures.JWTLoginFailure
import io.weldaria.terminalsdk.listeners.failures.ReconcileFailure
import io.weldaria.terminalsdk.utils.NetworkClientConfig

/**
 * A host app's screen, doing the host's part only: it points the SDK at its backend, builds the
 * SDK, logs in with the terminal JWT its own server handed out, and ends the day on that terminal
 * (reconcile).
 */
class HostExampleActivity : Activity() {

    /** What the host shows its user when the job is over. */
    var outcome: String? = null
        private set

    fun run(backendUrl: String, jwt: String) {
        NetworkClientConfig.apiBaseUrl = backendUrl
        val terminalSdk = TerminalSDK.Builder()
            .activity(this)
            .environment(SdkEnvironment.SANDBOX)
            .country(Country.SA)
            .googleCloudProjectNumber(HOST_CLOUD_PROJECT_NUMBER)
            .build()

        terminalSdk.jwtLogin(jwt, object : JWTLoginListener {
            override fun onJWTLoginSuccess(terminal: Terminal) {
                terminal.reconcile(object : ReconcileListener {
                    override fun onReconcileCompleted(reconciliationReceiptsResponse: ReconciliationReceiptsResponse) {
                        outcome = "Reconciled terminal ${terminal.tid}: ${reconciliationReceiptsResponse.reconciliationId}"
                    }

                    override fun onReconcileFailure(reconcileFailure: ReconcileFailure) {
                        outcome = "Reconcile failed: $reconcileFailure"
                    }
                })
            }

            override fun onJWTLoginFailure(jwtLoginFailure: JWTLoginFailure) {
                outcome = "Log-in failed: $jwtLoginFailure"
            }
        })
    }

    private companion object {
        /** The host's own cloud project number (for the device check). */
        const val HOST_CLOUD_PROJECT_NUMBER = 100200300400L
    }
}

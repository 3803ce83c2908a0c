package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.Terminal
import io.weldaria.terminalsdk.listeners.failures.JWTLoginFailure

/**
 * Success hands back the activated Terminal, the same type that ConnectTerminalListener delivers
 * on connection.
 */
interface JWTLoginListener : WeldariaExceptionCallback {
    /**
     * Called when activation with JWT is completed.
     * @param terminal Activated [Terminal]
     */
    fun onJWTLoginSuccess(terminal: Terminal)

    /**
     * Called when activation failed.
     * @param jwtLoginFailure [JWTLoginFailure] indicating the reason for the failure.
     */
    fun onJWTLoginFailure(jwtLoginFailure: JWTLoginFailure)
}

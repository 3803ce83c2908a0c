package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.JWTLoginListener
import io.weldaria.terminalsdk.listeners.failures.JWTLoginFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class JwtLoginNoNetworkAction(
    private val jwtLoginListener: JWTLoginListener
) : () -> Unit {
    /**
     * The offline case is reported twice: first as a JWT login failure, then as a local
     * WeldariaException with the same message.
     */
    override fun invoke() {
        val errorMsg = "No network connection available"
        val exception = WeldariaException.local(errorMsg)
        jwtLoginListener.onJWTLoginFailure(JWTLoginFailure.LoginFailure(errorMsg))
        jwtLoginListener.onWeldariaException(exception)
    }
}

package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.listeners.JWTLoginListener
import io.weldaria.terminalsdk.listeners.failures.JWTLoginFailure
import io.weldaria.terminalsdk.utils.WeldariaException

internal class JwtLoginExceptionAction(
    private val jwtLoginListener: JWTLoginListener,
    private val exception: Exception
) : () -> Unit {
    /**
     * The same exception is reported twice: its message as a JWT login failure, then wrapped as a
     * WeldariaException. The message may be null.
     */
    override fun invoke() {
        val weldariaException = WeldariaException.fromThrowable(exception)
        jwtLoginListener.onJWTLoginFailure(JWTLoginFailure.LoginFailure(exception.message))
        jwtLoginListener.onWeldariaException(weldariaException)
    }
}

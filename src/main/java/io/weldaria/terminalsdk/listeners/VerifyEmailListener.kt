package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.User
import io.weldaria.terminalsdk.listeners.failures.VerifyEmailFailure

/**
 * Success hands back the User; failures come wrapped in VerifyEmailFailure.
 */
interface VerifyEmailListener :WeldariaExceptionCallback {
    /**
     * This method is invoked when email verification succeeds.
     */
    fun onVerifyEmailSuccess(user: User)

    /**
     * This method is invoked when email verification fails.
     */
    fun onVerifyEmailFailure(verifyEmailFailure: VerifyEmailFailure)
}

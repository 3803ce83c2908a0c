package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.User
import io.weldaria.terminalsdk.listeners.failures.VerifyMobileFailure

/**
 * Success hands back the User; failures come wrapped in VerifyMobileFailure.
 */
interface VerifyMobileListener :WeldariaExceptionCallback{
    /**
     * This method is invoked when mobile verification succeeds.
     */
    fun onVerifyMobileSuccess(user: User)

    /**
     * This method is invoked when mobile verification fails.
     */
    fun onVerifyMobileFailure(verifyMobileFailure: VerifyMobileFailure)
}

/*
 * Reports the outcome of fetching a routing profile: a RoutingProfile on success,
 * GetRoutingProfileFailure on failure, plus the inherited WeldariaExceptionCallback members.
 */
package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.RoutingProfile
import io.weldaria.terminalsdk.listeners.failures.GetRoutingProfileFailure

interface GetRoutingProfileListener : WeldariaExceptionCallback {

    fun onGetRoutingProfileSuccess(profile: RoutingProfile)

    fun onGetRoutingProfileFailure(error: GetRoutingProfileFailure)
}

/*
 * Closed set of settings-check failures. One carries a resolvable fix and the other means no
 * change is possible, so `when` needs no else.
 */
package io.weldaria.terminalsdk.location.listeners

import io.weldaria.terminalsdk.location.ResolvableApiException

internal sealed class LocationSettingsStatusFailure {
    data class ResultResolutionRequired(val resolvable: ResolvableApiException) :
        LocationSettingsStatusFailure()

    object ResultSettingsChangeUnavailable : LocationSettingsStatusFailure()
}

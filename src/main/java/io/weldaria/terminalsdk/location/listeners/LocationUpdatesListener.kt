/*
 * Callback that receives updated positions as SDK Location values.
 */
package io.weldaria.terminalsdk.location.listeners

import io.weldaria.terminalsdk.data.dto.Location

internal interface LocationUpdatesListener {
    fun onLocationUpdated(location: Location)
}

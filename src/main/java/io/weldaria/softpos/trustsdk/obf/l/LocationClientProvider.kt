/*
 * Returns the fused location client for a context, asking LocationServices on each call and
 * keeping no cached client.
 */
package io.weldaria.softpos.trustsdk.obf.l

import android.content.Context
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices

object LocationClientProvider {
    fun getFusedLocationClient(context: Context): FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)
}

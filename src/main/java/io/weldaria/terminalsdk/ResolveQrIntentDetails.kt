/*
 * Suspending lookup that fetches intent details for an id from the API service the terminal's
 * server switcher currently returns.
 */
package io.weldaria.terminalsdk

import io.weldaria.terminalsdk.data.dto.GetIntentDetails

suspend fun Terminal.resolveQrIntentDetails(
    intentId: String
): GetIntentDetails {
    val apiService = serverSwitcher.getApiService()
    return apiService.getTransaction2(intentId)
}

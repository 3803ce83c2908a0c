/*
 * Reports the outcome of fetching all products: GetAllProductsResponse on success,
 * GetAllProductsFailure on failure, plus the inherited WeldariaExceptionCallback members.
 */
package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.GetAllProductsResponse
import io.weldaria.terminalsdk.listeners.failures.GetAllProductsFailure

interface GetAllProductsListener : WeldariaExceptionCallback {

    fun onGetAllProductsSuccess(products: GetAllProductsResponse)

    fun onGetAllProductsFailure(error: GetAllProductsFailure)
}

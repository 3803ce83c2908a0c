package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.Product
import io.weldaria.terminalsdk.listeners.failures.CreateProductFailure

/**
 * Interface for handling product creation results.
 * Provides callback methods for both successful product creation and failures.
 */
interface CreateProductListener : WeldariaExceptionCallback {

    /**
     * Called when a product is created successfully.
     *
     * @param product The created product response data
     */
    fun onCreateProductSuccess(product: Product)

    /**
     * Called when product creation fails.
     *
     * @param error The failure details explaining why product creation failed
     */
    fun onCreateProductFailure(error: CreateProductFailure)
}

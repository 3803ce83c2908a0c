package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.listeners.failures.DeleteProductFailure

/**
 * Interface for handling product deletion results.
 * Provides callback methods for both successful deletions and failures.
 */
interface DeleteProductListener : WeldariaExceptionCallback {

    /**
     * Called when a product is successfully deleted.
     */
    fun onDeleteProductSuccess()

    /**
     * Called when product deletion fails.
     *
     * @param error The DeleteProductFailure explaining why the product deletion failed
     */
    fun onDeleteProductFailure(error: DeleteProductFailure)
}

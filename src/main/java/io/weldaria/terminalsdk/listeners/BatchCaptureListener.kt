package io.weldaria.terminalsdk.listeners

import io.weldaria.terminalsdk.data.dto.BatchCaptureResponse
import io.weldaria.terminalsdk.listeners.failures.BatchCaptureFailure

/**
 * Interface to handle the results of a batch capture transaction.
 * Provides callbacks for successful and failed batch capture operations.
 */
interface BatchCaptureListener {

    /**
     * Called when the batch capture completes successfully.
     *
     * @param batchCaptureResponse Contains transaction details and status.
     */
    fun onBatchCaptureCompleted(batchCaptureResponse: BatchCaptureResponse)

    /**
     * Called when the batch capture fails.
     *
     * @param batchCaptureFailure Contains reason and details of the failure.
     */
    fun onBatchCaptureFailure(batchCaptureFailure: BatchCaptureFailure)
}

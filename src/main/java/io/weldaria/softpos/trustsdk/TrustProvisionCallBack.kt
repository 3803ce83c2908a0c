package io.weldaria.softpos.trustsdk

/**
 * Callback interface for Trust Provisioning operations
 */
interface TrustProvisionCallBack {
    /**
     * Called when operation completes successfully
     *
     * @param deviceToken The operation result
     */
    fun onSuccess(
        deviceToken: String
    )

    /**
     * Called when operation fails
     *
     * @param error The error that occurred
     */
    fun onFailure(
        error : TrustError
    )
}

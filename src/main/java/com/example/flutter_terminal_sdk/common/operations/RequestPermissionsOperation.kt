/*
 * Asks the user, through the current activity, for whichever of the provider's required
 * permissions are not yet granted. It answers success once the request is issued, not when the
 * user responds. Any throwable raised during the check or the request becomes an error response
 * instead.
 */
package com.example.flutter_terminal_sdk.common.operations

import androidx.core.app.ActivityCompat

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler

class RequestPermissionsOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {
    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        val activity = provider.activity
        if (activity == null) {
            response(ResponseHandler.error("NO_ACTIVITY", "Activity reference is null"))
            return
        }

        try {
            // Keeps only the names of permissions that are not granted. If everything is already
            // granted, the array is empty, no dialog is shown, and the method still reports
            // success.
            val permissions = provider.checkRequiredPermissions()
                .filter { !it.isGranted }
                .map { it.permission }
                .toTypedArray()

            if (permissions.isNotEmpty()) {
                ActivityCompat.requestPermissions(
                    activity,
                    permissions,
                    PERMISSIONS_REQUEST_CODE
                )
            }

            response(ResponseHandler.success("Permissions requested"))
        } catch (failure: Throwable) {
            response(ResponseHandler.errorFromFailure("PERMISSION_REQUEST_FAILED", failure, failure.message ?: "Failed to request permissions"))
        }
    }

    companion object {
        /**
         * Android passes this code back to the activity's permission-result callback, which lets
         * that callback match the result to this request.
         */
        private const val PERMISSIONS_REQUEST_CODE = 1001
    }
}

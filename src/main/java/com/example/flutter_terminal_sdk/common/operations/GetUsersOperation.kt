/*
 * Reads the user list from the provider's terminal SDK and sends it to the response callback as a
 * map keyed by user UUID, where each value holds that UUID and the name. When the SDK or its list
 * is null, an error response is sent instead.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import timber.log.Timber

class GetUsersOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {

    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        val users = provider.terminalSdk?.users
        if (users != null) {
            // The associate call keeps the last pair for each key, so users sharing a UUID
            // collapse to one entry, and that includes every user with a null UUID, all keyed as
            // "unknown".
            val map = users.associate { (uuid, name) ->
                Timber.d("first loop user uuid: ${uuid}")
                Timber.d("first loop user name: ${name}")

                val value = mapOf(
                    "userUUID" to uuid,
                    "name" to name
                )
                (uuid ?: "unknown") to value
            }
            response(ResponseHandler.success("Users fetched successfully: ${users}", map))
        } else {
            // An empty list is not null, so it still gets a success response, with an empty map.
            response(ResponseHandler.error("INVALID_USERS", "No users found"))
        }
    }
}

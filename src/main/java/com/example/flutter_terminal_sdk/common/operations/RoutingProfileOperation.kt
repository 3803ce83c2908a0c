/*
 * Fetches the routing profile of one terminal and returns it to the caller as a map. The run
 * method reads the terminal id, resolves the terminal through the activity and SDK, and calls
 * getRoutingProfile with a listener. The single answer comes from that listener, or from the catch
 * if the call throws. Unlike the routing operations, this one reads the id from the "terminalUUID"
 * argument, not "uuid".
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import com.google.gson.Gson

import io.weldaria.terminalsdk.data.dto.RoutingProfile
import io.weldaria.terminalsdk.listeners.GetRoutingProfileListener
import io.weldaria.terminalsdk.listeners.failures.GetRoutingProfileFailure
import io.weldaria.terminalsdk.utils.WeldariaException

import timber.log.Timber

class RoutingProfileOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {

    val gson = Gson()

    override fun run(
        filter: ArgsFilter,
        response: (Map<String, Any?>) -> Unit
    ) {

        val terminalUuid = filter.getString("terminalUUID") ?: run {
            response(
                ResponseHandler.error(
                    "MISSING_UUID",
                    "Terminal terminalUUID is required",
                )
            )
            return
        }

        // The result is null when the activity or SDK instance is absent or no terminal matches;
        // all three cases are answered as TERMINAL_NOT_FOUND.
        val terminal = provider.activity?.let { activity ->
            provider.terminalSdk?.getTerminal(
                activity,
                terminalUuid,
            )
        }

        if (terminal == null) {
            response(
                ResponseHandler.error(
                    "TERMINAL_NOT_FOUND",
                    "Terminal with uuid = $terminalUuid = not found",
                )
            )
            return
        }
        Timber.d("Got Terminal successfully")

        try {
            terminal.getRoutingProfile(object : GetRoutingProfileListener {
                override fun onGetRoutingProfileSuccess(profile: RoutingProfile) {
                    Timber.tag("RoutingProfileOperation").d("Successfully retrieved routing profile: $profile")
                    // Gson serializes the profile and reads it back as an untyped map, giving the
                    // method channel plain values; numbers come back as Double.
                    val jsonString = gson.toJson(profile)
                    val responseMap = gson.fromJson(jsonString, Map::class.java) as Map<String, Any?>
                    response(
                        ResponseHandler.success(
                            "GET_ROUTING_PROFILE_SUCCESS",
                            responseMap
                        )
                    )
                }

                override fun onGetRoutingProfileFailure(error: GetRoutingProfileFailure) {
                    Timber.tag("RoutingProfileOperation").e("Failed to get routing profile: $error")
                    response(
                        ResponseHandler.errorFromFailure(
                            "GET_ROUTING_PROFILE_FAILED",
                            error,
                            "Failed to get routing profile"
                        )
                    )
                }

                override fun onWeldariaException(e: WeldariaException) {
                    super.onWeldariaException(e)
                }
            })
        } catch (e: Exception) {
            // A thrown exception uses the same GET_ROUTING_PROFILE_FAILED code as the listener
            // failure, so both paths reach the caller under one error code.
            Timber.tag("RoutingProfileOperation").e(e, "GET_ROUTING_PROFILE_FAILED")
            response(
                ResponseHandler.errorFromFailure(
                    "GET_ROUTING_PROFILE_FAILED",
                    e,
                    "Failed to get routing profile"
                )
            )
        }

    }

}

/*
 * Asks a terminal to create a proxy room and reports the result through the callback. The terminal
 * is looked up by terminalUUID through the provider's activity and SDK. The SDK then answers
 * through a listener: its success payload is turned into a plain map, and its exception path
 * becomes a coded error. A throw while starting the call is caught and reported under a separate
 * code.
 */
package com.example.flutter_terminal_sdk.common.operations

import com.example.flutter_terminal_sdk.common.TerminalSdkProvider
import com.example.flutter_terminal_sdk.common.filter.ArgsFilter
import com.example.flutter_terminal_sdk.common.status.ResponseHandler
import com.google.gson.Gson
import io.weldaria.terminalsdk.data.dto.ProxyRoomResponse
import io.weldaria.terminalsdk.listeners.CreateProxyRoomListener
import io.weldaria.terminalsdk.listeners.failures.CreateProxyRoomFailure
import io.weldaria.terminalsdk.utils.WeldariaException
import timber.log.Timber

/** Creates a proxy room on the terminal. */
internal class CreateProxyRoomOperation(provider: TerminalSdkProvider) : BaseOperation(provider) {
    /**
     * One Gson instance serves every success callback of this operation object for the
     * object-to-map round trip.
     */
    private val gson = Gson()

    override fun run(filter: ArgsFilter, response: (Map<String, Any?>) -> Unit) {
        val uuid = filter.getString("terminalUUID")
            ?: return response(ResponseHandler.error("MISSING_UUID", "Terminal terminalUUID is required"))
        val terminal = provider.activity?.let { provider.terminalSdk?.getTerminal(it, uuid) }
            ?: return response(ResponseHandler.error("TERMINAL_NOT_FOUND", "Terminal with uuid = $uuid = not found"))
        Timber.d("Got Terminal successfully")
        try {
            terminal.createProxyRoom(object : CreateProxyRoomListener {
                override fun onCreateProxyRoomSuccess(proxyRoomResponse: ProxyRoomResponse) {
                    // The response is serialised to JSON and read back as a Map, so the payload
                    // holds only Gson-built values such as nested maps, lists, strings, doubles
                    // and booleans.
                    val json = gson.toJson(proxyRoomResponse)
                    @Suppress("UNCHECKED_CAST")
                    val data = gson.fromJson(json, Map::class.java) as Map<String, Any?>
                    response(ResponseHandler.success("Proxy room created successfully", data))
                }

                override fun onWeldariaException(weldaRiaException: WeldariaException) {
                    response(ResponseHandler.errorFromFailure("CREATE_PROXY_ROOM_FAILURE", weldaRiaException, null))
                }

                override fun onCreateProxyRoomFailure(unused: CreateProxyRoomFailure) {}
            })
        } catch (e: Exception) {
            Timber.tag("CreateProxyRoomOperation").e(e, "CREATE_PROXY_ROOM_FAILED")
            // A synchronous throw is logged and reported as CREATE_PROXY_ROOM_FAILED, which keeps
            // it apart from the listener's CREATE_PROXY_ROOM_FAILURE.
            response(ResponseHandler.errorFromFailure("CREATE_PROXY_ROOM_FAILED", e, "Create proxy room failed: ${e.message}"))
        }
    }
}

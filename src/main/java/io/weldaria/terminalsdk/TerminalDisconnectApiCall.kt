/*
 * Suspending call that asks the server switcher's API service to disconnect.
 */
package io.weldaria.terminalsdk

suspend fun disconnectFromBackend(terminal: Terminal) {
    terminal.serverSwitcher.getApiService().disconnect()
}

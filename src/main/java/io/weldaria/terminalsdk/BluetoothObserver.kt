package io.weldaria.terminalsdk

import android.content.Intent
import android.content.IntentSender

/**
 * Observer for handling and monitoring Bluetooth device discovery and permissions events.
 * Implement this interface to receive callbacks for device discovery status and permission requests.
 */
interface BluetoothObserver {

    /**
     * Called to request Bluetooth permissions from the user.
     * Implement this method to display a permission request UI to the user.
     */
    fun onRequestBluetoothPermissions()

    /**
     * Called to request the user to enable Bluetooth.
     * Implement this method to prompt the user to enable Bluetooth in their device settings.
     */
    fun onRequestEnableBluetooth(enableBluetooth: Intent)

    /**
     * Called when the SDK starts searching for nearby Bluetooth devices.
     * Use this callback to show a loading indicator or update the UI to indicate the search process.
     */
    fun onFindingDevice()

    /**
     * Called when a compatible Bluetooth device is found.
     * Provides an [IntentSender] to launch the Bluetooth pairing UI.
     * @param chooserLauncher IntentSender to launch device selection UI for user pairing.
     */
    fun onDeviceFound(chooserLauncher: IntentSender)

    /**
     * Called when no compatible Bluetooth devices are found.
     * Use this callback to notify the user and handle the scenario appropriately.
     */
    fun onDeviceNotFound()

    /**
     * Called when a Bluetooth device is successfully connected.
     * @param deviceName The name of the connected device.
     */
    fun onDeviceConnected(deviceName: String?)

    /**
     * Called when the Bluetooth device is disconnected.
     * Use this callback to update the UI or reattempt connection if necessary.
     */
    fun onDeviceDisconnected()

    /**
     * Called when Bluetooth permissions have been denied by the user.
     * Implement this method to guide the user to enable permissions in settings or inform them of the limitation.
     */
    fun onBluetoothPermissionsDenied()

}

package io.weldaria.softpos.kernelsdk.nfc.devices

import kotlinx.coroutines.delay

/**
 * Reopens the card readers after a 150ms delay unless the device
 * was paused or stopped in the meantime.
 */
internal suspend fun reopenAfterDelay(device: NewlandDevice) {
    delay(150)
    synchronized(device.getLock()) {
        if (device.paused()) return
    }
    if (device.stopped()) return
    device.openCardReaders(device.CARD_TYPES)
}

package io.weldaria.softpos.reader_ui.utils

import io.weldaria.softpos.reader_ui.UiDockPosition

/**
 * Process-wide configuration that combines three Second Display inputs:
 *
 *  1. [SupportSecondDisplay] — master enable/disable switch.
 *  2. [PinPosition] — where the Virtual PIN pad lives (S90 always
 *     overrides to [PinPosition.PRIMARY]).
 *  3. [UiDockPosition] — relative spatial dock, or null when none is set.
 */
object SecondDisplayConfiguration {

    /**
     * The setters are private, so only apply and reset change these values.
     */
    var supportSecondDisplay: SupportSecondDisplay = SupportSecondDisplay.DEFAULT
        private set

    var pinPosition: PinPosition = PinPosition.PRIMARY
        private set

    var dockPosition: UiDockPosition? = null
        private set

    /**
     * All three fields are replaced together, and a null dockPosition clears any dock.
     */
    fun apply(
        support: SupportSecondDisplay,
        pin: PinPosition,
        dockPosition: UiDockPosition?,
    ) {
        supportSecondDisplay = support
        // On S90 the PIN pad always stays on the primary display, whatever pin is passed,
        // including through reset.
        pinPosition = if (DeviceProfile.isS90()) PinPosition.PRIMARY else pin
        this.dockPosition = dockPosition
    }

    /** Resets all three fields to their defaults. */
    fun reset() {
        apply(
            support = SupportSecondDisplay.DEFAULT,
            pin = PinPosition.PRIMARY,
            dockPosition = null,
        )
    }
}

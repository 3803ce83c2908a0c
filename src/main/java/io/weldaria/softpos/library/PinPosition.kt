package io.weldaria.softpos.library

import android.view.Gravity

/** Where the PIN pad is placed on the screen. */
enum class PinPosition(val gravity: Int) {
    BOTTOM_CENTER(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL),
}

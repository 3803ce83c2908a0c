/*
 * Maps each dock position to an Android Gravity combination, where START and END make left and
 * right follow the layout direction, and looks positions up by constant name.
 */
package io.weldaria.softpos.reader_ui

import android.view.Gravity

enum class UiDockPosition(val gravity: Int) {
    BOTTOM_LEFT(Gravity.BOTTOM or Gravity.START),
    BOTTOM_CENTER(Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL),
    BOTTOM_RIGHT(Gravity.BOTTOM or Gravity.END),
    TOP_LEFT(Gravity.TOP or Gravity.START),
    TOP_CENTER(Gravity.TOP or Gravity.CENTER_HORIZONTAL),
    TOP_RIGHT(Gravity.TOP or Gravity.END),
    ABSOLUTE_CENTER(Gravity.CENTER),
    CENTER_LEFT(Gravity.CENTER_VERTICAL or Gravity.START),
    CENTER_RIGHT(Gravity.CENTER_VERTICAL or Gravity.END),
    ;

    val isBottom: Boolean get() = this == BOTTOM_CENTER

    companion object {
        /**
         * The match is exact and case-sensitive, so a null, unknown or differently cased name
         * returns null instead of throwing as valueOf would.
         */
        fun fromNameOrNull(name: String?): UiDockPosition? =
            values().firstOrNull { it.name == name }
    }
}

package io.weldaria.softpos.reader_ui.utils

import android.view.Gravity

/**
 * horizontalLayoutGravity matches on these id values, so changing one changes which gravity that
 * ID maps to.
 */
internal enum class HorizontalUI(val id: Int) {
    CENTER(1),
    LEFT(2),
    START(3),
    RIGHT(4),
    END(5),
    DEFAULT(6),
    ;

    companion object {
        /**
         * Map [id] to a Gravity constant. CENTER is the fallback for unknown IDs.
         */
        fun horizontalLayoutGravity(id: Int): Int {
            return when (id) {
                CENTER.id -> Gravity.CENTER
                LEFT.id -> Gravity.LEFT
                START.id -> Gravity.START
                RIGHT.id -> Gravity.RIGHT
                END.id -> Gravity.END
                // DEFAULT has its own id but no gravity of its own.
                DEFAULT.id -> Gravity.CENTER // DEFAULT mirrors CENTER
                else -> Gravity.CENTER
            }
        }
    }
}

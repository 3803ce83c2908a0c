/*
 * Maps VerticalUI ids to Android Gravity constants for vertical placement; DEFAULT and any unknown
 * id, such as 4 or 99, both give CENTER.
 */
package io.weldaria.softpos.reader_ui.utils

enum class VerticalUI(val id: Int) {
    CENTER(1), TOP(2), BOTTOM(3), DEFAULT(4) ;


    companion object {
        fun verticalLayoutGravity(uiId: Int): Int {
            return when(uiId) {
                CENTER.id -> android.view.Gravity.CENTER
                TOP.id -> android.view.Gravity.TOP
                BOTTOM.id -> android.view.Gravity.BOTTOM
                DEFAULT.id -> android.view.Gravity.CENTER
                else -> android.view.Gravity.CENTER
            }
        }
    }
}

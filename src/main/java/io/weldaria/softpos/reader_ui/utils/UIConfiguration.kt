package io.weldaria.softpos.reader_ui.utils

object UIConfiguration {

    /**
     * Holds a VerticalUI id; the initial 1 is CENTER.id.
     */
    var verticalUi:Int = 1

    var horizontalUi:Int = 1
}

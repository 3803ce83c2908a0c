package io.weldaria.softpos.reader_ui.utils

object UIConfiguration {

    /**
     * Holds a VerticalUI id.
     */
    var verticalUi:Int = VerticalUI.CENTER.id

    var horizontalUi:Int = HorizontalUI.CENTER.id
}

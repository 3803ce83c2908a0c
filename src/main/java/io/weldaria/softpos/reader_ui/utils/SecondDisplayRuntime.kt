package io.weldaria.softpos.reader_ui.utils

/**
 * Holds the id of the currently active Second Display, or null when none is active.
 */
object SecondDisplayRuntime {

    @Volatile
    var activeDisplayId: Int? = null

    fun clear() {
        activeDisplayId = null
    }
}

/*
 * Two callbacks for implementers: one when the reader UI displays, one when it closes.
 */
package io.weldaria.softpos.reader_ui

interface ReaderUIDisplayListener {
    fun onDisplayed()

    fun onClosed()
}

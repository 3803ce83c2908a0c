/*
 * Callback that switches the fragment's progress animation to its READING state.
 */
package io.weldaria.softpos.reader_ui

private class ShowReadingProgress(private val fragment: ReaderStateFragment) : () -> Unit {
    override fun invoke() {
        val sf = fragment
        sf.showProgressAnimation("READING")
    }
}

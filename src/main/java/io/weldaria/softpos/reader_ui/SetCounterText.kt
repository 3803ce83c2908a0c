/*
 * Callback that binds the process-payment layout to the container and writes the remaining count
 * into its counter text.
 */
package io.weldaria.softpos.reader_ui

import android.view.View

import io.weldaria.softpos.databinding.LayoutProcessPaymentBinding

private class SetCounterText(private val container: View, private val remaining: Int) : () -> Unit {
    override fun invoke() {
        LayoutProcessPaymentBinding.bind(container).counterText.setText(remaining.toString())
    }
}

/*
 * Points the base second-display reader fragment at compact layouts for the card-read, processing
 * and completion stages. The root view also comes from a compact layout. Each layout property is a
 * getter, so every read returns the same resource id.
 */
package io.weldaria.softpos.reader_ui.presentation

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import io.weldaria.softpos.R

/**
 * Compact S90 variant of the second-display reader fragment.
 */
class S90CompactSecondDisplayReaderFragment : BaseSecondDisplayReaderFragment() {

    override val readCardLayoutRes: Int
        get() = R.layout.reader_second_display_layout_read_card_compact

    override val processPaymentLayoutRes: Int
        get() = R.layout.reader_second_display_layout_process_payment_compact

    override val completeTransactionLayoutRes: Int
        get() = R.layout.reader_second_display_layout_complete_transaction_compact

    /**
     * Passes false for attachToRoot because the fragment manager adds the returned view to the
     * container itself. Attaching here too would add the view twice.
     */
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(
        R.layout.reader_second_display_reader_fragment_compact,
        container,
        false
    )
}

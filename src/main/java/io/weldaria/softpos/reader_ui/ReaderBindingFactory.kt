/*
 * Function object that binds an already inflated root view to the transaction reader binding,
 * usable wherever a view-to-binding function fits.
 */
package io.weldaria.softpos.reader_ui

import android.view.View
import io.weldaria.softpos.databinding.ReaderCoreFragmentTransactionReaderBinding

private object ReaderBindingFactory : (View) -> ReaderCoreFragmentTransactionReaderBinding {
    override fun invoke(p1: View): ReaderCoreFragmentTransactionReaderBinding =
        ReaderCoreFragmentTransactionReaderBinding.bind(p1)
}

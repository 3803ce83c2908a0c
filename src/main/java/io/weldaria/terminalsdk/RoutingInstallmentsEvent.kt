package io.weldaria.terminalsdk

import io.weldaria.softpos.reader_ui.UIStateManager
import kotlinx.coroutines.flow.first

// Suspends until the reader UI emits the next installment selection.
internal suspend fun UIStateManager.installmentSelectionEvent():
        UIStateManager.InstallmentSelectionEvent {
    // Collection stops after one value, so each later selection needs a fresh call.
    return UIStateManager.installmentSelection.first()
}

/*
 * Resolves a no-argument method on the reader through MethodLookup, using the cached Method when
 * present. It invokes that method to obtain a SharedFlow and passes each emission to a
 * ReaderFlowCollector built from the same reader.
 */
package io.weldaria.softpos.library

import android.text.AndroidCharacter
import android.view.View
import android.view.ViewConfiguration
import io.weldaria.softpos.reader.obf.lookup.MethodLookup
import java.lang.reflect.Method
import kotlinx.coroutines.flow.SharedFlow

// Gets the shared flow from the reader reflectively and collects it; collecting never completes.
@Suppress("UNCHECKED_CAST")
internal suspend inline fun collectReaderFlow(readerReference: Any?) {
    val flow: SharedFlow<Any?>
    try {
        flow = ((MethodLookup.getCachedMethod(75363337)
            ?: MethodLookup.resolveMethod(
                (55114 - View.MeasureSpec.makeMeasureSpec(0, 0)).toChar(),
                104 - AndroidCharacter.getMirror('0').code,
                (ViewConfiguration.getScrollBarSize() shr 8) + 11448,
                547482924,
                false,
                "rs_e8b286c8",
                emptyArray<Class<*>>()
            )) as Method).invoke(readerReference) as SharedFlow<Any?>
    } catch (throwed: Throwable) {
        // Reflective calls wrap the callee's exception, so its cause is rethrown instead; a
        // throwable with no cause is rethrown as it is.
        throw throwed.cause ?: throwed
    }
    flow.collect(ReaderFlowCollector(readerReference))
}

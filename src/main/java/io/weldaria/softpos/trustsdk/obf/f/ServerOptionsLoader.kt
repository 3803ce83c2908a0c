/*
 * Returns a copy of a string map fetched through reflection, taken while synchronized on a
 * separately fetched lock. The lock comes first and the copy is made before the lock is released.
 * As a result, the returned LinkedHashMap does not reflect any later change to the source.
 */
package io.weldaria.softpos.trustsdk.obf.f

import android.graphics.Color
import android.text.TextUtils
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import io.weldaria.softpos.trustsdk.obf.runtime.MethodResolver
import java.lang.reflect.Method
import java.util.LinkedHashMap

// Returns a copy of the shared options map taken while holding the options lock.
object ServerOptionsLoader : () -> Map<String,String> by {

	/**
	 * The Method is taken from cachedMethod if non-null, otherwise from resolveMethod, and is
	 * called as static with no arguments.
	 */
	val lock = try {
		((MethodResolver.cachedMethod(708919178) ?: MethodResolver.resolveMethod((ViewConfiguration.getTapTimeout() shr 16).toChar(), 16788090 + Color.rgb(0, 0, 0), 51 - TextUtils.indexOf("", "", 0, 0), 78875996, false, "ts_f81e47b8", arrayOf<Class<*>>())) as Method).invoke(null)
	} catch (e: Throwable) {
		// Propagates the invoked method's own exception rather than the reflection wrapper.
		throw e.cause ?: e
	}
	synchronized(lock) {
		// The map is fetched inside the synchronized block, so fetching and copying happen under
		// one hold of the lock.
		val options = try {
			((MethodResolver.cachedMethod(708919178) ?: MethodResolver.resolveMethod((ViewConfiguration.getKeyRepeatDelay() shr 16).toChar(), 10873 - ExpandableListView.getPackedPositionChild(0L), ExpandableListView.getPackedPositionGroup(0L) + 51, 78875996, false, "ts_f81e47b8", arrayOf<Class<*>>())) as Method).invoke(null)
		} catch (e: Throwable) {
			// Same unwrapping as above.
			throw e.cause ?: e
		}
		// The copy preserves the source's order; a value that is not a Map fails the unchecked
		// cast with ClassCastException.
		LinkedHashMap<String, String>(options as Map<String, String>)
	}
}

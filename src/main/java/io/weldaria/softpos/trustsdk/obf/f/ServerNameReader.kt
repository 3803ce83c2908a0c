/*
 * Reads the "server_name" entry of a string map while synchronized on a lock object. Both the lock
 * and the map come from reflectively invoking static no-argument methods. The lock is fetched
 * first, so the map is fetched and read without overlapping any other block that holds the same
 * lock.
 */
package io.weldaria.softpos.trustsdk.obf.f

import android.graphics.Color
import android.text.TextUtils
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import io.weldaria.softpos.trustsdk.obf.runtime.MethodResolver
import java.lang.reflect.Method
import java.util.AbstractMap

// Reads "server_name" from the shared options map while holding the options lock.
object ServerNameReader : () -> String? by {

	/**
	 * The Method comes from cachedMethod when it returns non-null, otherwise from resolveMethod;
	 * invoke(null) runs it as a static method.
	 */
	val lock = try {
		((MethodResolver.cachedMethod(708919178) ?: MethodResolver.resolveMethod((MotionEvent.axisFromString("") + 1).toChar(), 10874 - View.MeasureSpec.makeMeasureSpec(0, 0), (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 51, 78875996, false, "ts_f81e47b8", arrayOf<Class<*>>())) as Method).invoke(null)
	} catch (e: Throwable) {
		// Rethrows the underlying cause when there is one, so callers see the invoked method's own
		// exception rather than the reflection wrapper.
		throw e.cause ?: e
	}
	synchronized(lock) {
		// This is an unchecked cast: a result that is not an AbstractMap fails here with
		// ClassCastException.
		val map = try {
			((MethodResolver.cachedMethod(708919178) ?: MethodResolver.resolveMethod((ViewConfiguration.getTouchSlop() shr 8).toChar(), 10873 - TextUtils.indexOf("", '0', 0, 0), Color.red(0) + 51, 78875996, false, "ts_f81e47b8", arrayOf<Class<*>>())) as Method).invoke(null) as AbstractMap<String, String>
		} catch (e: Throwable) {
			throw e.cause ?: e
		}
		// Yields null when the key is absent.
		map["server_name"]
	}
}

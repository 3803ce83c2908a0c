/*
 * Returns the "server_name" value from a reflectively obtained string map. The map is read inside
 * a synchronized block on a lock object, which is itself returned by a reflective static call. The
 * lock is resolved before the map, and a missing key gives null.
 */
package io.weldaria.softpos.trustsdk.obf.f

import android.graphics.Color
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.view.ViewConfiguration
import io.weldaria.softpos.trustsdk.obf.runtime.MethodResolver
import java.lang.reflect.Method
import java.util.AbstractMap

// Reads "server_name" from the shared options map while holding the options lock.
object ServerNameReaderSecondary : () -> String? by {

	/**
	 * The cached Method is used when present; otherwise resolveMethod supplies it. Passing null to
	 * invoke treats the target as static.
	 */
	val lock = try {
		((MethodResolver.cachedMethod(708919178) ?: MethodResolver.resolveMethod(View.resolveSizeAndState(0, 0, 0).toChar(), TextUtils.indexOf("", '0', 0, 0) + 10875, 51 - (KeyEvent.getMaxKeyCode() shr 16), 78875996, false, "ts_f81e47b8", arrayOf<Class<*>>())) as Method).invoke(null)
	} catch (e: Throwable) {
		// Unwraps the reflection exception so the invoked method's own failure propagates.
		throw e.cause ?: e
	}
	synchronized(lock) {
		// Fetching the map inside the lock keeps both the lookup and the read within one critical
		// section.
		val map = try {
			((MethodResolver.cachedMethod(708919178) ?: MethodResolver.resolveMethod(Color.argb(0, 0, 0, 0).toChar(), 10874 - View.MeasureSpec.getSize(0), (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 51, 78875996, false, "ts_f81e47b8", arrayOf<Class<*>>())) as Method).invoke(null) as AbstractMap<String, String>
		} catch (e: Throwable) {
			// Same unwrapping as for the lock lookup.
			throw e.cause ?: e
		}
		map["server_name"]
	}
}

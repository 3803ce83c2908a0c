/*
 * Builds a snapshot of a string-to-string map obtained reflectively. A lock object is fetched
 * first, and the map is fetched and copied while synchronized on it. The caller therefore gets an
 * independent map that later changes to the source do not affect.
 */
package io.weldaria.softpos.trustsdk.obf.f

import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.ViewConfiguration
import io.weldaria.softpos.trustsdk.obf.runtime.MethodResolver
import java.lang.reflect.Method
import java.util.LinkedHashMap

// Returns a copy of the shared options map taken while holding the options lock.
object ServerOptionsCopier : () -> Map<String, String> by {

	/**
	 * Uses cachedMethod's result, or resolveMethod's when that is null, and invokes it statically
	 * with no arguments.
	 */
	val lock = try {
		((MethodResolver.cachedMethod(708919178) ?: MethodResolver.resolveMethod(Color.green(0).toChar(), (ViewConfiguration.getScrollBarSize() shr 8) + 10874, Color.green(0) + 51, 78875996, false, "ts_f81e47b8", arrayOf<Class<*>>())) as Method).invoke(null)
	} catch (e: Throwable) {
		// Surfaces the cause of the reflective failure instead of the wrapper.
		throw e.cause ?: e
	}
	synchronized(lock) {
		val options = try {
			((MethodResolver.cachedMethod(708919178) ?: MethodResolver.resolveMethod(Gravity.getAbsoluteGravity(0, 0).toChar(), 10874 - TextUtils.indexOf("", ""), 51 - Gravity.getAbsoluteGravity(0, 0), 78875996, false, "ts_f81e47b8", arrayOf<Class<*>>())) as Method).invoke(null)
		} catch (e: Throwable) {
			throw e.cause ?: e
		}
		// LinkedHashMap keeps the source's iteration order; the cast is unchecked, so a non-Map
		// value throws ClassCastException here.
		LinkedHashMap<String, String>(options as Map<String, String>)
	}
}

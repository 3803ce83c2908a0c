/*
 * A single-method callback that receives a Bitmap result, which may be null.
 */
package io.weldaria.terminalsdk.utils

import android.graphics.Bitmap

fun interface BitmapListener {
    fun result(bitmap: Bitmap?)
}

package io.weldaria.terminalsdk.utils

import android.graphics.Bitmap

/**
 * Callback that receives a produced Bitmap through result.
 */
interface BitmapListener {
    fun result(bitmap: Bitmap)
}

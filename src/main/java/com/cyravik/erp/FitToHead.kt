package com.cyravik.erp

import android.graphics.Bitmap

/**
 * Scales a receipt page to the printer head: the result is [width] dots wide and its height keeps the
 * page's proportions (rounded, at least one row). A page that is already [width] wide is returned as is.
 */
internal fun fitToHead(source: Bitmap, width: Int): Bitmap {
    if (source.width == width) return source
    val height = maxOf(1, ((source.height.toLong() * width + source.width / 2) / source.width).toInt())
    return Bitmap.createScaledBitmap(source, width, height, true)
}

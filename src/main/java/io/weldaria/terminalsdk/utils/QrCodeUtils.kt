/*
 * Encodes a string as a QR code with ZXing, maps each matrix module to an opaque black or white
 * pixel, and copies the pixel array into a new bitmap in one call.
 */
package io.weldaria.terminalsdk.utils

import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import timber.log.Timber

object QrCodeUtils {

    /** Render [content] as a square black-on-white QR bitmap, or `null` if encoding fails. */
    @JvmStatic
    fun generateQrBitmap(content: String, size: Int = 512): Bitmap? = try {
        val matrix = MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, size, size)
        val pixels = IntArray(size * size)
        for (y in 0 until size) {
            val offset = y * size
            for (x in 0 until size) {
                // matrix[x, y] is column x of row y, while the pixel array is filled row by row.
                pixels[offset + x] = if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
            }
        }
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply {
            setPixels(pixels, 0, size, 0, 0, size, size)
        }
    } catch (e: Exception) {
        Timber.e(e, "Failed to render QR bitmap")
        // Failures such as a negative size are logged and end here.
        null
    }
}

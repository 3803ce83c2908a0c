/*
 * Extension helpers that read display metrics and the display list, set window inset behaviour,
 * show a blocking alert dialog, and size or colour text views. They keep no shared state, and
 * isWideScreenDevice is built on widthDp and WIDE_SCREENS.
 */
package io.weldaria.softpos.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.hardware.display.DisplayManager
import android.util.TypedValue
import android.view.Display
import android.widget.TextView
import androidx.annotation.ColorRes
import androidx.core.content.ContextCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat
import com.google.android.material.textview.MaterialTextView

/**
 * Width threshold in dp, so widths at or above it count as wide.
 */
const val WIDE_SCREENS = 600f

fun Context.getSecondDisplay(): Display? {
    val displayManager = getSystemService(Context.DISPLAY_SERVICE) as DisplayManager
    val displays = displayManager.displays
    // Index 1 is the second entry, so with a single display this returns null.
    return displays.getOrNull(1)
}

fun Activity.hideSystemNavigationBar() {
    WindowInsetsControllerCompat(window, window.decorView).apply {
        hide(WindowInsetsCompat.Type.navigationBars())
        systemBarsBehavior =
            WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
    }
}

val Context.widthDp: Float
    get() {
        val displayMetrics = resources.displayMetrics
        // Pixels divided by density gives dp, so 1080 px at density 2.75 is about 392.7 dp.
        val dpWidth = displayMetrics.widthPixels / displayMetrics.density
        return dpWidth
    }

val Context.isWideScreenDevice: Boolean
    get() {
        return widthDp >= WIDE_SCREENS
    }

fun Context.alertDialog(
    title: String,
    message: String,
    positiveText: String,
    negativeText: String? = null,
    positiveFun: () -> Unit = {},
    negativeFun: () -> Unit = {}
) {
    val alertDialog = AlertDialog.Builder(this).apply {
        // The dialog cannot be closed by the back key or an outside touch, so only a button closes
        // it.
        setCancelable(false)
        setTitle(title)
        setMessage(message)
        setPositiveButton(positiveText) { dialogInterface, _ ->
            dialogInterface.dismiss()
            positiveFun.invoke()
        }
        setNegativeButton(negativeText) { dialogInterface, _ ->
            dialogInterface.dismiss()
            negativeFun.invoke()
        }
    }
    alertDialog.show()
}

fun MaterialTextView.setDynamicText(string: String) {
    // The ranges overlap at 9 and the first match wins, so length 9 gets 26 sp and length 16 or
    // more gets 32.
    val textSize = when (string.length) {
        in 7..9 -> 26f
        in 9..15 -> 20f
        else -> 32f
    }
    setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize)
    text = string
}

fun TextView.textColor(context: Context, @ColorRes color: Int) {
    val productColor = ContextCompat.getColor(context, color)
    setTextColor(productColor)
}

/*
 * Scales text and image sizes by a step number, walks a view tree to apply that scale, and
 * supplies small helpers for display metrics, text color, visibility and digit conversion. setFont
 * recurses through nested groups. It multiplies each TextView's current pixel size and sets each
 * ImageView's height from a fixed base. Text sizes are read back from the views, so applying
 * setFont again compounds the scale.
 */
package io.weldaria.terminalsdk.utils

import android.content.Context
import android.util.TypedValue
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat

const val WIDE_SCREENS = 600f

/**
 * Each step above 1 adds 5%: number 3 gives 1 + 0.05 * 2 = 1.1.
 */
private fun calculateMultiplier(number: Int) = 1 + (0.05f * (number - 1))

/**
 * Uses the same steps as calculateMultiplier for 1 through 10, so 5 gives px * 1.2. Zero,
 * negatives and values above 10 leave px unscaled.
 */
fun TextView.setCustomFontSize(number: Int, px: Float) {
    when (number) {
        1, 0 -> setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
        2 -> setTextSize(TypedValue.COMPLEX_UNIT_PX, px * 1.05f)
        3 -> setTextSize(TypedValue.COMPLEX_UNIT_PX, px * 1.1f)
        4 -> setTextSize(TypedValue.COMPLEX_UNIT_PX, px * 1.15f)
        5 -> setTextSize(TypedValue.COMPLEX_UNIT_PX, px * 1.2f)
        6 -> setTextSize(TypedValue.COMPLEX_UNIT_PX, px * 1.25f)
        7 -> setTextSize(TypedValue.COMPLEX_UNIT_PX, px * 1.3f)
        8 -> setTextSize(TypedValue.COMPLEX_UNIT_PX, px * 1.35f)
        9 -> setTextSize(TypedValue.COMPLEX_UNIT_PX, px * 1.4f)
        10 -> setTextSize(TypedValue.COMPLEX_UNIT_PX, px * 1.45f)
        else -> setTextSize(TypedValue.COMPLEX_UNIT_PX, px)
    }
}

fun ViewGroup.setFont(fontSize: Int) {
    for (i in 0 until this.childCount) {
        val v = this.getChildAt(i)
        if (v is TextView) {
            // Passes the view's current textSize in pixels, so the new size is scaled from
            // whatever is already set.
            v.setCustomFontSize(fontSize, v.textSize)
            v.paint.isAntiAlias = false
        } else if (v is ImageView) {
            v.scaleImage(fontSize)
        } else if (v is ViewGroup) {
            v.setFont(fontSize)
        }
    }
}

fun ImageView.scaleImage(fontSize: Int) {

    // The base is in pixels because lp.height is in pixels. fontSize 3 gives 23 * 1.1 = 25.3,
    // truncated to 25. Width is left unchanged.
    val imageSize = 23f
    val factor = calculateMultiplier(fontSize)
    val size = (imageSize * factor).toInt()
    val lp: ViewGroup.LayoutParams = layoutParams
    lp.height = size
    // Reassigning layoutParams makes the view request a new layout with the new height. The view
    // must already have layout params.
    layoutParams = lp
}


fun Context.pixelsToSp(px: Float) = px / resources.displayMetrics.scaledDensity

/**
 * Converts the screen width from pixels to dp. For example, 1080 px at density 2.625 gives about
 * 411 dp.
 */
fun Context.getWidthDp(): Float {
    val displayMetrics = resources.displayMetrics
    val dpWidth = displayMetrics.widthPixels / displayMetrics.density
    return dpWidth
}

/**
 * color is a color resource id, resolved through context.
 */
fun TextView.textColor(context: Context, color: Int) {
    setTextColor(ContextCompat.getColor(context, color))
}



/**
 * Null, empty or whitespace-only text hides the view with GONE. Any other text makes it visible
 * and shows the text.
 */
fun TextView.setTextOrHide(text: String?) {
    if (text.isNullOrBlank()) {
        setVisibility(View.GONE)
        return
    }
    setVisibility(View.VISIBLE)
    setText(text)
}

/**
 * Swaps each ASCII digit for its Arabic-Indic counterpart and copies every other character
 * unchanged.
 */
fun String.formatNumberToArabic() = buildString {
    this@formatNumberToArabic.forEachIndexed { index, char ->
        when (char) {
            '0' -> append("٠")
            '1' -> append("١")
            '2' -> append("٢")
            '3' -> append("٣")
            '4' -> append("٤")
            '5' -> append("٥")
            '6' -> append("٦")
            '7' -> append("٧")
            '8' -> append("٨")
            '9' -> append("٩")
            else -> append(char)
        }
    }
}

/*
 * Reports whether the running device's model name contains any listed keyword, compared
 * case-insensitively.
 */
package io.weldaria.softpos.reader_ui.utils

import android.os.Build
import java.util.Locale

object DeviceProfile {

    private val S90_MODEL_KEYWORDS = listOf("S90")

    fun isS90(): Boolean = matchesAny(S90_MODEL_KEYWORDS)

    private fun matchesAny(keywords: List<String>): Boolean {
        // A null model yields false rather than a match.
        val model = Build.MODEL?.uppercase(Locale.ROOT) ?: return false
        return keywords.any { model.contains(it.uppercase(Locale.ROOT)) }
    }
}

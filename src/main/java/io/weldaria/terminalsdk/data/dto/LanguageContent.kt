/*
 * Holds optional Arabic, English and Turkish text, serializable and parcelable for Android
 * bundles.
 */
package io.weldaria.terminalsdk.data.dto

import android.os.Parcelable
import kotlinx.parcelize.Parcelize
import kotlinx.serialization.Serializable

/**
 * Only turkish has a default, so arabic and english must be given, even as null.
 */
@Serializable
@Parcelize
data class LanguageContent(
    val arabic: String?,
    val english: String?,
    val turkish: String? = null
): Parcelable

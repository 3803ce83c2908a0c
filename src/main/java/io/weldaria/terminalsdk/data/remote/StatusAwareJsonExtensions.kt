package io.weldaria.terminalsdk.data.remote

import io.weldaria.terminalsdk.utils.WeldariaException

// Extension forms of the plain functions of StatusAwareJson.kt and ResolveError.kt; both forms are
// called, and each form lives in its own file so their JVM signatures don't clash.

fun String?.extractRawStatus(): String? = extractRawStatus(this)

fun String?.isApprovedStatus(): Boolean = isApprovedStatus(this)

fun Throwable.resolveError(): WeldariaException = resolveError(this)

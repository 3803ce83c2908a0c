package io.weldaria.softpos.utils

/**
 * Runs [block] and returns its result.
 */
suspend fun runHealthCheck(block: suspend () -> Any?): Any? = block()

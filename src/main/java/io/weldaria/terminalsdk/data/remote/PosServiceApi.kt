package io.weldaria.terminalsdk.data.remote

/**
 * Relative path with no leading slash, so Retrofit appends it to the base URL's path.
 */
const val POS_REFRESH_ENDPOINT = "terminals/v1/refresh"

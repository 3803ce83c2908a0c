package io.weldaria.softpos.utils

/** The backend environment the reader library talks to. */
enum class Environment {
    SANDBOX,
    PRODUCTION,
    INTERNAL
}

package io.weldaria.softpos.kernelsdk

/** The environment the kernel reports crashes under. */
enum class KernelEnvironment {
    SANDBOX,
    PRODUCTION,
    INTERNAL,
}

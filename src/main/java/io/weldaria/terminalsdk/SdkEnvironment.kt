/*
 * Maps each SDK environment one-to-one onto the library Environment; a new constant forces a new
 * when branch.
 */
package io.weldaria.terminalsdk

import io.weldaria.softpos.utils.Environment

enum class SdkEnvironment {
    SANDBOX,
    PRODUCTION,
    INTERNAL;

    fun toEnvironment(): Environment = when (this) {
        SANDBOX -> Environment.SANDBOX
        PRODUCTION -> Environment.PRODUCTION
        INTERNAL -> Environment.INTERNAL
    }
}

/*
 * Groups an Environment and a Country into one data class compared by value.
 */
package io.weldaria.terminalsdk.data.dto

import io.weldaria.softpos.utils.Environment

data class NetworkParams(
    val environment: Environment,
    val country: Country,
)

/*
 * Holds a single email address as a kotlinx-serializable value for login.
 */
package io.weldaria.terminalsdk.data.dto

import kotlinx.serialization.Serializable

@Serializable
data class EmailLogin(
    val email: String,
)

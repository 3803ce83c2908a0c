/*
 * A Throwable that wraps a given cause and adds no fields.
 */
package io.weldaria.softpos.utils

class IncorrectCredentialsException(cause: Throwable) : Throwable(cause)

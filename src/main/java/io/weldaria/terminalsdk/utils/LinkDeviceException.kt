/*
 * An exception whose message is exposed as an overridden non-null property.
 */
package io.weldaria.terminalsdk.utils

class LinkDeviceException(override val message: String) : Exception(message)

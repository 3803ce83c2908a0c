/*
 * Labels a device as having Google Play services available, or anything else.
 */
package io.weldaria.terminalsdk.utils

internal enum class MobileServices { GMS, Other }

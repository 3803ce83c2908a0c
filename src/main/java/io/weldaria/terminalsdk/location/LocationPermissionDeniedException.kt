/*
 * Exception carrying a message for a refused location permission.
 */
package io.weldaria.terminalsdk.location

internal class LocationPermissionDeniedException(message: String) : Exception(message)

/*
 * Exception subclass that passes its message straight to the base constructor.
 */
package io.weldaria.terminalsdk.listeners.failures

class TerminalNotFoundException(message: String) : Exception(message)

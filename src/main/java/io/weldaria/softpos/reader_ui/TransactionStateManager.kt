/*
 * Declares an empty internal class with no properties, methods or constructor parameters.
 */
package io.weldaria.softpos.reader_ui

internal class TransactionStateManager

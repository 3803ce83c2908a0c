/*
 * Reader failure carried as a Throwable with only a message.
 */
package io.weldaria.softpos.kernelsdk.nfc

class ReaderException(message: String) : Throwable(message)

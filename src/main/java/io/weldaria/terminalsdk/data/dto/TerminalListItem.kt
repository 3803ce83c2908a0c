/*
 * Represents terminal list rows, each either a localized section header or a wrapped terminal
 * response.
 */
package io.weldaria.terminalsdk.data.dto

sealed class TerminalListItem {

    data class Header(val name: LocalizationField) : TerminalListItem()
    data class Item(val terminalResponse: TerminalResponse) : TerminalListItem()

}

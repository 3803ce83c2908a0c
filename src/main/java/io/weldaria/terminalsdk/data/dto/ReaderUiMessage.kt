/*
 * Plain, unannotated data holder for two message strings and a hold time that defaults to zero
 * when omitted.
 */
package io.weldaria.terminalsdk.data.dto

data class ReaderUiMessage(
    val messageAr: String,
    val messageEn: String,
    val holdTime: Long = 0L
)

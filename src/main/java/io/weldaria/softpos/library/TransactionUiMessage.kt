package io.weldaria.softpos.library

/** A message the kernel asks the reader screen to show, in each language, and for how long (ms). */
data class TransactionUiMessage(
    val messageAr: String,
    val messageEn: String,
    val messageTr: String,
    val holdTime: Long,
)

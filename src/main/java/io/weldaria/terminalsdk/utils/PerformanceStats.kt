/*
 * Keeps four mutable timestamps that stay 0 until set. Each read of performanceList builds a fresh
 * list that pairs them with fixed labels. performanceStats returns the same list.
 */
package io.weldaria.terminalsdk.utils

import io.weldaria.terminalsdk.data.dto.PerformanceItem

internal object PerformanceStats {
    var cardReadStartTime: Long = 0
    var cardReadEndTime: Long = 0
    var transactionStartTime: Long = 0
    var transactionEndTime: Long = 0

    val performanceList: List<PerformanceItem>
        get() = listOf(
            PerformanceItem("mobile_read_tlv", cardReadStartTime),
            PerformanceItem("mobile_display_response", cardReadEndTime),
            PerformanceItem("mobile_send_tlv", transactionStartTime),
            PerformanceItem("mobile_receive_response", transactionEndTime),
        )

    val performanceStats: List<PerformanceItem>
        get() = this.performanceList
}

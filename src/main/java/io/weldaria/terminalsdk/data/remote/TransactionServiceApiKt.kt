/*
 * Path constants shared by the transaction API annotations, including both refresh calls.
 */
@file:JvmName("TransactionServiceApiKt")

package io.weldaria.terminalsdk.data.remote

// Transaction endpoints
const val SEND_TRANSACTION_ENDPOINT = "terminals/v1/transactions/"
const val TRANSACTION_REFRESH_ENDPOINT = "terminals/v1/refresh"

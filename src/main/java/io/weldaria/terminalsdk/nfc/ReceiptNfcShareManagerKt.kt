/*
 * Context extensions that forward to the manager with the application context, so the singleton
 * never keeps an Activity. JvmName fixes the class name Java callers see.
 */
@file:JvmName("ReceiptNfcShareManagerKt")

package io.weldaria.terminalsdk.nfc

import android.content.Context
import android.content.pm.PackageManager
import android.nfc.NfcAdapter

/**
 * By default the share stops itself after 20,000 ms, which is 20 seconds.
 */
fun Context.startReceiptNfcShare(
    receiptUrl: String,
    timeoutMillis: Long = 20_000L,
    listener: ReceiptNfcShareListener? = null
): Boolean {
    return ReceiptNfcShareManager.start(
        context = applicationContext,
        receiptUrl = receiptUrl,
        timeoutMillis = timeoutMillis,
        listener = listener
    )
}

fun Context.stopReceiptNfcShare() {
    ReceiptNfcShareManager.stop(applicationContext)
}

/**
 * With requireEnabled false only the HCE feature is checked, as start does; true also needs an
 * enabled default adapter.
 */
fun Context.supportsReceiptNfcShare(requireEnabled: Boolean = true): Boolean {
    if (!packageManager.hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
        return false
    }
    if (!requireEnabled) {
        return true
    }
    val adapter = NfcAdapter.getDefaultAdapter(this)
    return adapter?.isEnabled == true
}

/*
 * Queues a block on the main looper; it runs later, even when called from main.
 */
package io.weldaria.terminalsdk.utils

import android.os.Handler
import android.os.Looper

fun runOnMainThread(block: () -> Unit) {
    Handler(Looper.getMainLooper()).post {
        block()
    }
}

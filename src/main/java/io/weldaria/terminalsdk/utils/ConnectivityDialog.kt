/*
 * Shows a modal alert with one line per data-center result: the padded name, a tick or a cross,
 * then the latency if reachable or the error text if not.
 */
package io.weldaria.terminalsdk.utils

import android.app.Activity
import android.app.AlertDialog
import io.weldaria.terminalsdk.data.dto.DataCenterStatus

fun Activity.showConnectivityDialog(results: List<DataCenterStatus>) {
    if(this.isFinishing || this.isDestroyed){ return }
    val message = buildString {
        results.forEachIndexed { i, r ->
            if (i > 0) append('\n')
            // padEnd(6) aligns short names, so "EU" becomes "EU" plus four spaces; longer names
            // are not truncated.
            val name = r.name.padEnd(6)
            append(name).append("   ")
            if (r.isReachable) append("\u2705")
            else append("❌")
            append("   ").append(if (r.isReachable) (r.latencyMs?.let { "$it ms" } ?: "") else (r.error ?: "Unreachable"))
        }
    }
    AlertDialog.Builder(this)
        .setTitle("Connectivity check")
        .setMessage(message)
        .setPositiveButton("Close") { d, _ -> d.dismiss() }
        .show()
}

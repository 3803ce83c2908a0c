/*
 * Routes NFC tag discovery to a given Activity while it is in the foreground, and stops that
 * routing again. Both acquire and release first compare the device's build fields and return false
 * without touching NFC on a match; otherwise they look up the default adapter, and acquire also
 * requires NFC to be switched on. Each returns true only when the adapter call finishes without
 * throwing; failures are logged and reported as false. isNfcIntent lets the host check whether an
 * intent it received came from one of the NFC discovery actions.
 */
package io.weldaria.terminalsdk

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Build
import android.util.Log

/**
 * Scopes NFC foreground dispatch to a host Activity: call [acquire] from
 * `onResume` and [release] from `onPause`. Both are skipped on vendor POS
 * devices whose NFC hardware is shared with the vendor's own stack.
 */
object NfcTagHandler {

    private const val TAG = "NfcTagHandler"

    /**
     * Returns false without enabling anything when the device matches, there is no adapter, NFC is
     * off, or the enable call throws.
     */
    @JvmStatic
    fun acquire(activity: Activity): Boolean {
        if (sharesNfcHardwareWithVendorStack()) {
            Log.d(
                TAG,
                "Skipping foreground dispatch on vendor POS device " +
                    "(manufacturer=${Build.MANUFACTURER}, brand=${Build.BRAND}, " +
                    "device=${Build.DEVICE})"
            )
            return false
        }

        val adapter = NfcAdapter.getDefaultAdapter(activity)
        if (adapter == null) {
            Log.d(TAG, "NFC adapter not available on this device")
            return false
        }

        if (!adapter.isEnabled) {
            Log.d(TAG, "NFC is disabled on this device")
            return false
        }

        return try {
            // Targets the activity's own class with SINGLE_TOP, so a tag reaches the running
            // instance through onNewIntent instead of starting a new one.
            val intent = Intent(activity, activity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            }

            // From Android 12 a PendingIntent must state its mutability, and MUTABLE lets the
            // system add the tag extras; older versions add no extra bit.
            val flags = PendingIntent.FLAG_UPDATE_CURRENT or if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                PendingIntent.FLAG_MUTABLE
            } else {
                0
            }

            val pendingIntent = PendingIntent.getActivity(activity, 0, intent, flags)
            // Null filters and tech lists send every discovered tag to this activity.
            adapter.enableForegroundDispatch(activity, pendingIntent, null, null)

            Log.d(TAG, "NFC foreground dispatch acquired for ${activity::class.java.simpleName}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to acquire NFC foreground dispatch", e)
            false
        }
    }

    @JvmStatic
    fun release(activity: Activity): Boolean {
        // Uses the same device check as acquire, so release does nothing where acquire never
        // enabled dispatch.
        if (sharesNfcHardwareWithVendorStack()) return false

        val adapter = NfcAdapter.getDefaultAdapter(activity)
        if (adapter == null) {
            Log.d(TAG, "NFC adapter not available on this device")
            return false
        }

        return try {
            adapter.disableForegroundDispatch(activity)
            Log.d(TAG, "NFC foreground dispatch released for ${activity::class.java.simpleName}")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to release NFC foreground dispatch", e)
            false
        }
    }

    /**
     * Matches a vendor substring in manufacturer, brand or device, ignoring case, or one of four
     * exact model strings.
     */
    private fun sharesNfcHardwareWithVendorStack(): Boolean {
        return Build.MANUFACTURER.contains("newland", ignoreCase = true) ||
            Build.BRAND.contains("newland", ignoreCase = true) ||
            Build.DEVICE.contains("newland", ignoreCase = true) ||
            Build.MODEL == "N910 Pro" ||
            Build.MODEL == "N910" ||
            Build.MODEL == "N950" ||
            Build.MODEL == "X800"
    }

    @JvmStatic
    fun isNfcIntent(intent: Intent?): Boolean {
        if (intent == null) return false
        // A null intent or a null action yields false.
        return when (intent.action) {
            NfcAdapter.ACTION_TECH_DISCOVERED -> true
            NfcAdapter.ACTION_TAG_DISCOVERED -> true
            NfcAdapter.ACTION_NDEF_DISCOVERED -> true
            else -> false
        }
    }
}

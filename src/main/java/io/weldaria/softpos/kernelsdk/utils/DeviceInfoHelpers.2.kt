/*
 * Flattens a DeviceInfo, its cell data and the calling app's package entry into string-to-string
 * maps whose keys are rebuilt at runtime by decodeTransform or decodePairs rather than written as
 * literals. Each decoder writes its text into slot 0 of a one-element array that the caller passes
 * in, then casts to String and interns. collectDeviceInfo stores the required fields
 * unconditionally, adds the optional ones only when present and non-blank, and finally merges the
 * map from collectCellInfo. The ring counters are file-level mutable state that the three
 * collectors and both decoders all read and update.
 */
package io.weldaria.softpos.kernelsdk.utils

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.Process
import android.os.SystemClock
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import decoder.runtime.state.DecodeCursor
import decoder.runtime.state.PairDecodeState

import io.weldaria.softpos.kernelsdk.KernelSDK
import io.weldaria.softpos.kernelsdk.KernelState
import io.weldaria.softpos.kernelsdk.KernelTransactionData
import io.weldaria.softpos.kernelsdk.VasMerchant
import io.weldaria.softpos.kernelsdk.CardListenerSteps
import io.weldaria.spin.TransactionSequenceCounter

import java.util.Random

/**
 * Uses buildMap, so iteration follows insertion order and a later put under an equal key replaces
 * the earlier value. Non-string fields are stored through toString, so booleans become "true" or
 * "false" and numbers become their decimal text.
 */
fun DeviceInfo.collectDeviceInfo(): Map<String, String> {
    // Inside buildMap the lambda receiver is the MutableMap being filled, so the outer receiver is
    // bound to a local name and passed explicitly, wrapped in an array, to every dispatch call.
    val deviceInfo = this
    return buildMap {
        // Keys are decoded again on every call and then interned, so equal key texts share one
        // String instance across calls; a flag of true makes decodeTransform reverse the rebuilt
        // characters before it applies the shift.
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", false, it) }[0] as String).intern(),
            deviceInfo.brand
        )
        // The value comes from DeviceInfo.dispatch, which receives the receiver in a one-element
        // array together with runtime integers such as memory size and process id; the as String
        // cast throws ClassCastException for any other result, which aborts the whole map.
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", false, it) }[0] as String).intern(),
            DeviceInfo.dispatch(
                -1104764449, Runtime.getRuntime().maxMemory().toInt(), Thread.activeCount(),
                1104764458, Process.getStartUptimeMillis().toInt(), arrayOf<Any?>(deviceInfo), Process.myPid()
            ) as String
        )
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", false, it) }[0] as String).intern(),
            deviceInfo.manufacturer
        )
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", true, it) }[0] as String).intern(),
            deviceInfo.serialNumber
        )
        // The dispatch result is cast to List and joined with a separator that is also a decoded
        // string, so the list's element order becomes the order inside the stored text.
        put(
            (arrayOfNulls<Any>(1).also {
                // getKeyRepeatDelay() shr 16 is 0 for any delay under 65536 ms, giving a mask of
                // 77, and any pid under 4194304 keeps the length at 5; decodePairs uses the mask
                // only on an odd-length tail and on pairs of identical characters.
                decodePairs(
                    "", 5 - (Process.myPid() shr 22),
                    ((ViewConfiguration.getKeyRepeatDelay() shr 16) + 77).toByte(), it
                )
            }[0] as String).intern(),
            (DeviceInfo.dispatch(
                2118044368, Process.getStartElapsedRealtime().toInt(), Runtime.getRuntime().maxMemory().toInt(),
                -2118044368, SystemClock.uptimeMillis().toInt(), arrayOf<Any?>(deviceInfo),
                Process.getStartUptimeMillis().toInt()
            ) as List<*>).joinToString(
                (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", false, it) }[0] as String).intern()
            )
        )
        put(
            (arrayOfNulls<Any>(1).also {
                // complexToFraction(0, 0f, 0f) yields 0f, so compareTo gives 0 and the mask is
                // 126; a scroll bar fade duration under 65536 leaves the length at 13.
                decodePairs(
                    "", (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 13,
                    (TypedValue.complexToFraction(0, 0.0f, 0.0f).compareTo(0.0f) + 126).toByte(), it
                )
            }[0] as String).intern(),
            DeviceInfo.dispatch(
                1402864932, Process.getStartUptimeMillis().toInt(), Random().nextInt(),
                -1402864925, Runtime.getRuntime().maxMemory().toInt(), arrayOf<Any?>(deviceInfo),
                Thread.currentThread().priority
            ) as String
        )
        put(
            (arrayOfNulls<Any>(1).also {
                // lastIndexOf on the empty text returns -1, so the length is 18 - (-1) = 19; a
                // thread priority lies in -20..19, so (priority + 20) shr 6 is 0 and the mask is
                // 12.
                decodePairs(
                    "", 18 - TextUtils.lastIndexOf("", '0', 0, 0),
                    (((Process.getThreadPriority(0) + 20) shr 6) + 12).toByte(), it
                )
            }[0] as String).intern(),
            deviceInfo.board.toString()
        )
        put(
            (arrayOfNulls<Any>(1).also {
                // getAbsoluteGravity(0, 0) returns 0 for a zero gravity without the relative bit,
                // so the mask is 48, and the length is 9 while the fade duration stays under
                // 65536.
                decodePairs(
                    "", (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 9,
                    (48 - Gravity.getAbsoluteGravity(0, 0)).toByte(), it
                )
            }[0] as String).intern(),
            deviceInfo.fingerprint
        )
        // The dispatch result is cast to Boolean and stored as its text; a null or non-Boolean
        // result throws here.
        put(
            (arrayOfNulls<Any>(1).also {
                // Both shifted ViewConfiguration values are 0 for sizes under 16777216 and
                // durations under 65536, which gives length 8 and mask 82.
                decodePairs(
                    "", (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 8,
                    (82 - (ViewConfiguration.getPressedStateDuration() shr 16)).toByte(), it
                )
            }[0] as String).intern(),
            (DeviceInfo.dispatch(
                1795346909, Thread.currentThread().priority, Runtime.getRuntime().maxMemory().toInt(),
                -1795346906, Process.getStartUptimeMillis().toInt(), arrayOf<Any?>(deviceInfo), Process.myUid()
            ) as Boolean).toString()
        )
        put(
            (arrayOfNulls<Any>(1).also {
                decodePairs(
                    "", ExpandableListView.getPackedPositionGroup(0L) + 15,
                    (6 - Gravity.getAbsoluteGravity(0, 0)).toByte(), it
                )
            }[0] as String).intern(),
            DeviceInfo.dispatch(
                1728755379, Process.myPid(), Random().nextInt(), -1728755375,
                Thread.activeCount(), arrayOf<Any?>(deviceInfo), Runtime.getRuntime().freeMemory().toInt()
            ) as String
        )
        // A null input skips byte mixing inside decodeTransform, so only the copy, rotation and
        // shift stages shape this key.
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), null, true, it) }[0] as String).intern(),
            deviceInfo.networkOperator
        )
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", false, it) }[0] as String).intern(),
            DeviceInfo.dispatch(
                -1560177260, Thread.currentThread().priority, SystemClock.uptimeMillis().toInt(), 1560177266,
                Runtime.getRuntime().maxMemory().toInt(), arrayOf<Any?>(deviceInfo), Process.myTid()
            ) as String
        )
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", true, it) }[0] as String).intern(),
            deviceInfo.radio
        )
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", false, it) }[0] as String).intern(),
            deviceInfo.androidId
        )
        put(
            (arrayOfNulls<Any>(1).also {
                // getMirror('0') returns '0' itself because a digit has no mirrored form, so the
                // length is 56 - 48 = 8; getMinVolume() is 0.0f, which gives a mask of 22.
                decodePairs(
                    "", 56 - AndroidCharacter.getMirror('0').code,
                    (AudioTrack.getMinVolume().compareTo(0.0f) + 22).toByte(), it
                )
            }[0] as String).intern(),
            deviceInfo.type
        )
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", false, it) }[0] as String).intern(),
            deviceInfo.tags
        )
        put(
            (arrayOfNulls<Any>(1).also {
                // With the fade duration under 65536 and a zero gravity, the length is 10 and the
                // mask is 121.
                decodePairs(
                    "", (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 10,
                    (Gravity.getAbsoluteGravity(0, 0) + 121).toByte(), it
                )
            }[0] as String).intern(),
            deviceInfo.isEmulator.toString()
        )
        put(
            (arrayOfNulls<Any>(1).also {
                decodePairs(
                    "", 11 - ExpandableListView.getPackedPositionChild(0L),
                    (ViewConfiguration.getZoomControlsTimeout().compareTo(0L) + 105).toByte(), it
                )
            }[0] as String).intern(),
            deviceInfo.model
        )
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", false, it) }[0] as String).intern(),
            deviceInfo.product
        )
        put(
            (arrayOfNulls<Any>(1).also {
                // PointF.length(0f, 0f) is 0f, so the length stays 8; uptimeMillis() is positive
                // after boot, so compareTo returns 1 and the mask is 7.
                decodePairs(
                    "", 8 - PointF.length(0.0f, 0.0f).compareTo(0.0f),
                    (8 - SystemClock.uptimeMillis().compareTo(0L)).toByte(), it
                )
            }[0] as String).intern(),
            deviceInfo.device
        )
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", false, it) }[0] as String).intern(),
            deviceInfo.hardware
        )
        put(
            (arrayOfNulls<Any>(1).also {
                // resolveSizeAndState with an unspecified measure spec and size 0 returns 0, which
                // makes the mask 11.
                decodePairs(
                    "", 5 - KeyEvent.getModifierMetaStateMask().toByte(),
                    (11 - View.resolveSizeAndState(0, 0, 0)).toByte(), it
                )
            }[0] as String).intern(),
            deviceInfo.isDebuggable.toString()
        )
        put(
            (arrayOfNulls<Any>(1).also {
                decodePairs(
                    "", 11 - TextUtils.indexOf("", "", 0),
                    (124 - Process.getGidForName("")).toByte(), it
                )
            }[0] as String).intern(),
            deviceInfo.host
        )
        put(
            (arrayOfNulls<Any>(1).also {
                // Color.alpha(0) is 0, so the length is 15; the scroll friction is positive, so
                // compareTo gives 1 and the mask is 74.
                decodePairs(
                    "", Color.alpha(0) + 15,
                    (75 - ViewConfiguration.getScrollFriction().compareTo(0.0f)).toByte(), it
                )
            }[0] as String).intern(),
            deviceInfo.sdkInt.toString()
        )
        put(
            (arrayOfNulls<Any>(1).also {
                // PointF.length(0f, 0f) compares equal to 0f, so the mask is 83, and a scroll
                // delay under 65536 keeps the length at 23.
                decodePairs(
                    "", 23 - (ViewConfiguration.getScrollDefaultDelay() shr 16),
                    (83 - PointF.length(0.0f, 0.0f).compareTo(0.0f)).toByte(), it
                )
            }[0] as String).intern(),
            deviceInfo.density.toString()
        )
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", false, it) }[0] as String).intern(),
            deviceInfo.refreshRate.toString()
        )
        // The dispatch result is cast to Int and stored as decimal text.
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", true, it) }[0] as String).intern(),
            (DeviceInfo.dispatch(
                423425853, Process.getStartElapsedRealtime().toInt(), Runtime.getRuntime().maxMemory().toInt(),
                -423425845, Process.myTid(), arrayOf<Any?>(deviceInfo), Runtime.getRuntime().totalMemory().toInt()
            ) as Int).toString()
        )
        put(
            (arrayOfNulls<Any>(1).also {
                decodePairs(
                    "", 20 - (KeyEvent.getMaxKeyCode() shr 16),
                    (KeyEvent.getDeadChar(0, 0) + 18).toByte(), it
                )
            }[0] as String).intern(),
            deviceInfo.ramMb.toString()
        )
        put(
            (arrayOfNulls<Any>(1).also {
                // A window touch slop under 256 makes the length 17, and Color.blue(0) is 0, so
                // the mask is 1.
                decodePairs(
                    "", 17 - (ViewConfiguration.getWindowTouchSlop() shr 8),
                    (1 - Color.blue(0)).toByte(), it
                )
            }[0] as String).intern(),
            DeviceInfo.dispatch(
                -1921275138, Runtime.getRuntime().freeMemory().toInt(), Process.myPid(), 1921275139,
                Random().nextInt(), arrayOf<Any?>(deviceInfo), Thread.activeCount()
            ) as String
        )
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", false, it) }[0] as String).intern(),
            deviceInfo.cpuCores.toString()
        )
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", false, it) }[0] as String).intern(),
            deviceInfo.isCharging.toString()
        )
        put(
            (arrayOfNulls<Any>(1).also {
                // A positive zoom timeout makes the length 12, and lastIndexOf on the empty text
                // returns -1, so the mask is 47.
                decodePairs(
                    "", 13 - ViewConfiguration.getZoomControlsTimeout().compareTo(0L),
                    (46 - TextUtils.lastIndexOf("", '0')).toByte(), it
                )
            }[0] as String).intern(),
            deviceInfo.timezone
        )
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", false, it) }[0] as String).intern(),
            deviceInfo.country
        )
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", true, it) }[0] as String).intern(),
            deviceInfo.batteryLevel.toString()
        )
        put(
            (arrayOfNulls<Any>(1).also {
                // getBitsPerPixel returns -1 for the unknown format 0, so the length is 13 + 1 =
                // 14 and the mask is 19 - 1 = 18.
                decodePairs(
                    "", 13 - ImageFormat.getBitsPerPixel(0),
                    (ImageFormat.getBitsPerPixel(0) + 19).toByte(), it
                )
            }[0] as String).intern(),
            deviceInfo.carrier
        )
        put(
            (arrayOfNulls<Any>(1).also {
                // axisFromString returns -1 for a name it does not know, so the length is 17; the
                // priority term is 0, so the mask is 46.
                decodePairs(
                    "", MotionEvent.axisFromString("") + 18,
                    (46 - ((Process.getThreadPriority(0) + 20) shr 6)).toByte(), it
                )
            }[0] as String).intern(),
            deviceInfo.networkType
        )
        put(
            (arrayOfNulls<Any>(1).also {
                decodePairs(
                    "", (ViewConfiguration.getPressedStateDuration() shr 16) + 5,
                    (95 - SystemClock.uptimeMillis().compareTo(0L)).toByte(), it
                )
            }[0] as String).intern(),
            deviceInfo.ipAddress
        )
        put(
            (arrayOfNulls<Any>(1).also {
                // An edge slop and a double-tap timeout under 65536 make both shifted terms 0,
                // giving length 10 and mask 116.
                decodePairs(
                    "", 10 - (ViewConfiguration.getEdgeSlop() shr 16),
                    ((ViewConfiguration.getDoubleTapTimeout() shr 16) + 116).toByte(), it
                )
            }[0] as String).intern(),
            deviceInfo.macAddress
        )
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", true, it) }[0] as String).intern(),
            deviceInfo.bluetoothName
        )
        put(
            (arrayOfNulls<Any>(1).also {
                // A positive zoom timeout makes the length 8, and Color.red(0) is 0, so the mask
                // is 66.
                decodePairs(
                    "", 9 - ViewConfiguration.getZoomControlsTimeout().compareTo(0L),
                    (66 - Color.red(0)).toByte(), it
                )
            }[0] as String).intern(),
            deviceInfo.wifiSsid
        )
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", false, it) }[0] as String).intern(),
            DeviceInfo.dispatch(
                -964801659, Process.getElapsedCpuTime().toInt(), Process.myPid(), 964801661,
                Thread.currentThread().priority, arrayOf<Any?>(deviceInfo), Process.getStartElapsedRealtime().toInt()
            ) as String
        )
        put(
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", true, it) }[0] as String).intern(),
            deviceInfo.securityPatch
        )
        put(
            (arrayOfNulls<Any>(1).also {
                // The priority term is 0 for every valid priority and Color.alpha(0) is 0, which
                // gives length 10 and mask 51.
                decodePairs(
                    "", 10 - ((Process.getThreadPriority(0) + 20) shr 6),
                    (Color.alpha(0) + 51).toByte(), it
                )
            }[0] as String).intern(),
            deviceInfo.abi
        )

        // language, gpuRenderer, cameraInfo, bootTime and iccid share one shape: a blank value is
        // turned into null so that one null check decides whether the key is written at all.
        var language = deviceInfo.language
        if (language != null) {
            // Traced from the starting counters with ringD still 0, step is 125, which is odd, so
            // ringC becomes 125 and the even branch is not taken.
            val step = ringD + 125
            ringC = step % 128
            if (step % 2 == 0) {
                language.isBlank()
                throw NullPointerException()
            }
            // Continuing that trace with a non-blank language, next is 125 + 85 = 210, so ringD
            // becomes 210 % 128 = 82.
            if (!language.isBlank()) {
                val next = ringC + 85
                ringD = next % 128
            } else {
                language = null
            }
            if (language != null) {
                put(
                    (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", false, it) }[0] as String).intern(),
                    language
                )
            }
        }

        var gpuRenderer = deviceInfo.gpuRenderer
        if (gpuRenderer != null) {
            val step = ringC + 71
            ringD = step % 128
            // The blank test runs before the parity check, so a blank renderer skips the check and
            // only clears the local variable.
            if (!gpuRenderer.isBlank()) {
                val next = ringC + 109
                ringD = next % 128
                if (next % 2 != 0) {
                    throw NullPointerException()
                }
            } else {
                gpuRenderer = null
            }
            if (gpuRenderer != null) {
                put(
                    (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", true, it) }[0] as String).intern(),
                    gpuRenderer
                )
            }
        }

        var cameraInfo = deviceInfo.cameraInfo
        if (cameraInfo != null) {
            if (!cameraInfo.isBlank()) {
                val step = ringC + 35
                ringD = step % 128
                if (step % 2 != 0) {
                    throw NullPointerException()
                }
            } else {
                cameraInfo = null
            }
            // The counter update runs only when an entry is actually written, so a null or blank
            // cameraInfo leaves ringC unchanged.
            if (cameraInfo != null) {
                val step = ringD + 121
                ringC = step % 128
                put(
                    (arrayOfNulls<Any>(1).also {
                        decodePairs(
                            "", 11 - SystemClock.currentThreadTimeMillis().compareTo(-1L),
                            (34 - KeyEvent.normalizeMetaState(0)).toByte(), it
                        )
                    }[0] as String).intern(),
                    cameraInfo
                )
            }
        }

        var bootTime = deviceInfo.bootTime
        if (bootTime != null) {
            if (!bootTime.isBlank()) {
                val step = ringD + 89
                ringC = step % 128
            } else {
                bootTime = null
            }
            if (bootTime != null) {
                val step = ringC + 55
                ringD = step % 128
                put(
                    (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", true, it) }[0] as String).intern(),
                    bootTime
                )
            }
        }

        // The same blank filter in compact form. Inside the also block, it is the one-element key
        // array; the it passed as the value is the outer sim string, so renaming either lambda
        // parameter must keep that split.
        deviceInfo.sim?.takeIf { !it.isBlank() }?.let {
            put(
                (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", true, it) }[0] as String).intern(),
                it
            )
        }
        // simSlot has no blank filter; any non-null value is stored as its toString text.
        deviceInfo.simSlot?.let {
            put(
                (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", false, it) }[0] as String).intern(),
                it.toString()
            )
        }
        // As with sim, the it inside also is the key array and not the IMEI, so only the outer it
        // reaches the map.
        deviceInfo.imei?.takeIf { !it.isBlank() }?.let {
            val step = ringC + 13
            ringD = step % 128
            put(
                (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", false, it) }[0] as String).intern(),
                it
            )
        }
        deviceInfo.meid?.takeIf { !it.isBlank() }?.let {
            put(
                (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", true, it) }[0] as String).intern(),
                it
            )
        }

        var iccid = deviceInfo.iccid
        // With ringD at 82 from the trace above, step is 141 and ringC becomes 13; the update
        // happens whether or not the value turns out to be blank.
        if (iccid != null) {
            val step = ringD + 59
            ringC = step % 128
            if (iccid.isBlank()) {
                iccid = null
            }
            if (iccid != null) {
                put(
                    (arrayOfNulls<Any>(1).also {
                        decodePairs(
                            "", (ViewConfiguration.getScrollBarSize() shr 8) + 4,
                            (SystemClock.elapsedRealtime().compareTo(0L) + 93).toByte(), it
                        )
                    }[0] as String).intern(),
                    iccid
                )
            }
        }

        // The lambda parameter is named keyResult here so that it can still refer to the kernel
        // build text without shadowing.
        deviceInfo.kernelBuild?.takeIf { !it.isBlank() }?.let {
            put(
                (arrayOfNulls<Any>(1).also { keyResult ->
                    decodePairs(
                        "", TextUtils.getCapsMode("", 0, 0) + 15,
                        (41 - (ViewConfiguration.getPressedStateDuration() shr 16)).toByte(), keyResult
                    )
                }[0] as String).intern(),
                it
            )
        }

        (DeviceInfo.dispatch(
            -1022309781, Runtime.getRuntime().totalMemory().toInt(), Process.myUid(), 1022309791,
            Process.getStartElapsedRealtime().toInt(), arrayOf<Any?>(deviceInfo), Thread.currentThread().priority
        ) as String?)?.takeIf { !it.isBlank() }?.let {
            // Unlike the earlier casts, this dispatch result is cast to String?, so a null result
            // is allowed and, like a blank one, skips the entry instead of throwing.
            put(
                (arrayOfNulls<Any>(1).also { keyResult ->
                    decodePairs(
                        "", (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 14,
                        (19 - View.getDefaultSize(0, 0)).toByte(), keyResult
                    )
                }[0] as String).intern(),
                it
            )
        }

        // This required entry is put after all optional ones, so it follows them in iteration
        // order; Random().nextInt(216965205) supplies an argument in 0..216965204.
        put(
            (arrayOfNulls<Any>(1).also {
                decodePairs(
                    "", Drawable.resolveOpacity(0, 0) + 6,
                    (38 - (ViewConfiguration.getTapTimeout() shr 16)).toByte(), it
                )
            }[0] as String).intern(),
            DeviceInfo.dispatch(
                1847097052, SystemClock.elapsedRealtime().toInt(), Process.myPid(), -1847097047,
                Random().nextInt(216965205), arrayOf<Any?>(deviceInfo), Runtime.getRuntime().maxMemory().toInt()
            ) as String
        )
        // The cell map is merged last, so any cell key equal to a key already present replaces
        // that earlier value.
        deviceInfo.cellInfo?.let { putAll(it.collectCellInfo()) }
    }
}

/**
 * Reports only the first cell of the list. The name is always written when that cell exists;
 * network and carrier are written only when non-blank, and cid and three signal values only when
 * non-null. An empty cell list returns an empty map.
 */
private fun CellInfoList.collectCellInfo(): Map<String, String> {
    val map = mutableMapOf<String, String>()
    // Further cells are ignored, so callers that need the others must read cells themselves.
    val active = cells.firstOrNull()
    if (active == null) {
        val step = ringD + 123
        ringC = step % 128
        // With ringD still 0 this step is 123, which is odd, so an empty list returns the empty
        // map directly.
        if (step % 2 == 0) {
            43 / 0
        }
        return map
    }

    // active.name is stored without a null or blank check, so it must already be a non-null
    // String.
    map[(arrayOfNulls<Any>(1).also {
        decodePairs(
            "", 9 - (ViewConfiguration.getEdgeSlop() shr 16),
            (SystemClock.currentThreadTimeMillis().compareTo(-1L) + 107).toByte(), it
        )
    }[0] as String).intern()] = active.name

    // A blank network becomes null, so whitespace-only text is never stored.
    var network = active.network
    var validCarrier: String? = null
    if (network != null) {
        if (!network.isBlank()) {
            val step = ringC + 77
            ringD = step % 128
            if (step % 2 != 0) {
                51 / 0
            }
        } else {
            network = null
        }
        if (network != null) {
            map[(arrayOfNulls<Any>(1).also {
                decodePairs(
                    "", 9 - AudioTrack.getMaxVolume().compareTo(0.0f),
                    (ImageFormat.getBitsPerPixel(0) + 55).toByte(), it
                )
            }[0] as String).intern()] = network
        }
    }

    // validCarrier stays null unless carrier is non-blank, and that null check alone decides
    // whether the key is written.
    val carrier = active.carrier
    if (carrier != null) {
        val step = ringD + 49
        ringC = step % 128
        val blank: Boolean
        // Both branches compute isBlank in the same way, so the parity of step does not change
        // which carrier passes the check.
        if (step % 2 == 0) {
            blank = carrier.isBlank()
            80 / 0
        } else {
            blank = carrier.isBlank()
        }
        if (!blank) {
            val next = ringC + 93
            ringD = next % 128
            validCarrier = carrier
        }
        if (validCarrier != null) {
            val next = ringC + 89
            ringD = next % 128
            map[(arrayOfNulls<Any>(1).also {
                decodePairs(
                    "", TextUtils.lastIndexOf("", '0') + 9,
                    (86 - (Process.myTid() shr 22)).toByte(), it
                )
            }[0] as String).intern()] = validCarrier
        }
    }

    // cid is stored as its toString text and only when non-null.
    active.cid?.let {
        map[(arrayOfNulls<Any>(1).also { result -> decodeTransform(intArrayOf(), "", false, result) }[0] as String).intern()] =
            it.toString()
    }
    // signal is read without a null check; only its first, third and tenth values are consulted
    // here.
    val signal = active.signal
    signal.firstValue?.let {
        map[(arrayOfNulls<Any>(1).also { result -> decodeTransform(intArrayOf(), "", true, result) }[0] as String).intern()] =
            it.toString()
    }
    signal.thirdValue?.let {
        map[(arrayOfNulls<Any>(1).also { result -> decodeTransform(intArrayOf(), "", true, result) }[0] as String).intern()] =
            it.toString()
        val step = ringC + 95
        ringD = step % 128
    }
    signal.tenthValue?.let {
        val step = ringC + 19
        ringD = step % 128
        // The parity of ringC + 19 picks between two decodeTransform calls that differ only in the
        // reversal flag, so the key text can vary between calls; with ringC at 1, step is 20,
        // which is even, so the unreversed variant is used.
        val key = if (step % 2 != 0) {
            arrayOfNulls<Any>(1).also { result -> decodeTransform(intArrayOf(), "", true, result) }[0]
        } else {
            arrayOfNulls<Any>(1).also { result -> decodeTransform(intArrayOf(), "", false, result) }[0]
        }
        map[(key as String).intern()] = it.toString()
        val next = ringC + 91
        ringD = next % 128
    }

    return map
}

/**
 * Describes the calling app's own package: name, version code, version name, label, install and
 * update times, and the debuggable bit. Any exception during the lookup yields an empty map.
 */
fun Context.collectPackageInfo(): Map<String, String> {
    val pm = packageManager
    val pkg = packageName
    return try {
        // Flags of 0 request no extra sections; an unknown package makes getPackageInfo throw
        // NameNotFoundException, which the catch below turns into an empty map.
        val info = pm.getPackageInfo(pkg, 0)
        val app = info.applicationInfo
        // mapOf keeps the last value when two pairs share a key, so two keys that decode to equal
        // text would leave one entry.
        val map = mapOf(
            (arrayOfNulls<Any>(1).also {
                decodePairs(
                    "", TextUtils.lastIndexOf("", '0', 0, 0) + 12,
                    (58 - (ViewConfiguration.getWindowTouchSlop() shr 8)).toByte(), it
                )
            }[0] as String).intern() to pkg,
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", true, it) }[0] as String).intern() to
                info.longVersionCode.toString(),
            (arrayOfNulls<Any>(1).also {
                decodePairs(
                    "", 16 - (ViewConfiguration.getJumpTapTimeout() shr 16),
                    (114 - CdmaCellLocation.convertQuartSecToDecDegrees(0).compareTo(0.0)).toByte(), it
                )
            }[0] as String).intern() to (info.versionName ?: run {
                val step = ringC + 67
                ringD = step % 128
                if (step % 2 != 0) {
                    66 / 0
                }
                ""
            }),
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", false, it) }[0] as String).intern() to
                pm.getApplicationLabel(app).toString(),
            (arrayOfNulls<Any>(1).also {
                decodePairs(
                    "", (Process.myPid() shr 22) + 16,
                    (1 - (ViewConfiguration.getLongPressTimeout() shr 16)).toByte(), it
                )
            }[0] as String).intern() to info.firstInstallTime.toString(),
            (arrayOfNulls<Any>(1).also {
                decodePairs(
                    "", View.MeasureSpec.makeMeasureSpec(0, 0) + 15,
                    (47 - TextUtils.indexOf("", '0', 0, 0)).toByte(), it
                )
            }[0] as String).intern() to info.lastUpdateTime.toString(),
            (arrayOfNulls<Any>(1).also { decodeTransform(intArrayOf(), "", false, it) }[0] as String).intern() to run {
                // debuggable starts false and can turn true only when the FLAG_DEBUGGABLE bit is
                // set in the application flags.
                var debuggable = false
                if ((app.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
                    val step = ringC + 15
                    ringD = step % 128
                    if (step % 2 == 0) {
                        debuggable = true
                    }
                    ringD = (ringC + 121) % 128
                }
                debuggable.toString()
            }
        )
        val step = ringD + 19
        ringC = step % 128
        map
    } catch (_: Exception) {
        emptyMap()
    }
}

// Counters that steer the opaque branches in this file
private var ringA = 0
/**
 * ringA and ringB are advanced by the two decoders, ringC and ringD by the collectors; every
 * update adds a constant and takes % 128, so values stay in 0..127 as long as they start
 * non-negative.
 */
private var ringB = 1
private var ringC = 1
private var ringD = 0

/**
 * Read by decodeTransform, which unmasks each char through TransactionSequenceCounter.unmaskChar
 * into a fresh array, so the stored table itself is never changed.
 */
private var cipherTable: CharArray? = charArrayOf()
/**
 * Read by decodePairs and unmasked through KernelTransactionData.unmaskTableChar; it must hold at
 * least side × side chars, because indices reach (side - 1) × side + (side - 1).
 */
private var alphabetTable: CharArray? = charArrayOf()
/**
 * Unmasked by decodePairs into the grid side length, taken as the resulting char's code.
 */
private var paddingChar: Char = '\u63dc'

// Rebuilds a key from the cipher table: per-char mixing, rotation, optional reversal and a shift
private fun decodeTransform(
    transforms: IntArray,
    input: String?,
    flag: Boolean,
    result: Array<Any?>
) {
    // A null input leaves bytes null, which skips the mixing stage entirely.
    var bytes: ByteArray? = null
    if (input != null) {
        val step = ringB + 65
        ringA = step % 128
        bytes = input.toByteArray(charset(""))
    }
    // One cursor is reused by the mixing, reversal and shift loops, and each loop resets
    // cursor.index to 0 first.
    val cursor = DecodeCursor()
    // transforms is read as offset, length, shift and tail length, so it needs at least four
    // entries; offset + length must fit inside the table, or arraycopy throws
    // IndexOutOfBoundsException.
    val offset = transforms[0]
    val length = transforms[1]
    val shift = transforms[2]
    val tailLen = transforms[3]

    // The unmasked copy replaces only the local reference, so every call unmasks the whole table
    // again.
    var table = cipherTable
    if (table != null) {
        val unmasked = CharArray(table.size)
        var index = 0
        while (index < table.size) {
            val step = ringA + 95
            ringB = step % 128
            if (step % 2 == 0) {
                unmasked[index] = TransactionSequenceCounter.unmaskChar(table[index])
                continue
            }
            unmasked[index] = TransactionSequenceCounter.unmaskChar(table[index])
            index++
        }
        table = unmasked
    }

    var chars = CharArray(length)
    System.arraycopy(table, offset, chars, 0, length)

    if (bytes != null) {
        val mixed = CharArray(length)
        cursor.index = 0
        var previous = '\u0000'
        while (cursor.index < length) {
            val step = ringA + 93
            ringB = step % 128
            if (if (step % 2 == 0) bytes[cursor.index].toInt() == 0 else bytes[cursor.index].toInt() == 1) {
                mixed[cursor.index] = KernelState.PinRequested.combineChars(chars[cursor.index], previous)
                val next = ringB + 103
                ringA = next % 128
            } else {
                mixed[cursor.index] = VasMerchant.mixChars(chars[cursor.index], previous)
            }
            previous = mixed[cursor.index]
            KernelState.PinRequested.advanceCursor(cursor, cursor)
        }
        chars = mixed
    }

    // Rotates left by tailLen: with length 5 and tailLen 2, split is 3, copy[0..1] lands at 3..4
    // and copy[2..4] at 0..2, so "abcde" becomes "cdeab".
    if (tailLen > 0) {
        val copy = CharArray(length)
        System.arraycopy(chars, 0, copy, 0, length)
        val split = length - tailLen
        System.arraycopy(copy, 0, chars, split, tailLen)
        System.arraycopy(copy, tailLen, chars, 0, split)
    }

    // Reversal runs after the rotation, so swapping the order of these two stages would change the
    // decoded text.
    if (flag) {
        val step = ringA + 89
        ringB = step % 128
        val reversed = CharArray(length)
        cursor.index = 0
        while (cursor.index < length) {
            reversed[cursor.index] = chars[length - cursor.index - 1]
            cursor.index++
        }
        chars = reversed
    }

    // Subtracts shift from every char code, so with shift 3 the char 'e' (101) becomes 'b' (98);
    // codes below shift wrap around through the Char conversion.
    if (shift > 0) {
        cursor.index = 0
        while (cursor.index < length) {
            chars[cursor.index] = (chars[cursor.index].code - shift).toChar()
            cursor.index++
        }
    }

    val text = String(chars)
    val step = ringB + 73
    ringA = step % 128
    // The caller reads result[0], so this store must stay the last step.
    result[0] = text
}

// Decodes a key two chars at a time through a square grid of the alphabet table
private fun decodePairs(
    input: String?,
    length: Int,
    xorMask: Byte,
    result: Array<Any?>
) {
    // inputChars supplies the pair chars; every index read from it must exist, including length -
    // 1 for an odd length.
    val inputChars = input?.toCharArray()
    val state = PairDecodeState()
    val table = alphabetTable
    val alphabet: CharArray?
    if (table != null) {
        alphabet = CharArray(table.size)
        for (index in table.indices) {
            alphabet[index] = KernelTransactionData.unmaskTableChar(table[index])
        }
    } else {
        alphabet = table
    }
    // gridSize's char code is the side length used for every row × side + column index below.
    val gridSize = KernelTransactionData.unmaskTableChar(paddingChar)

    val outputChars = CharArray(length)
    val pairLimit: Int
    // An odd length decodes the last char alone by subtracting the mask, so pairs cover only the
    // first length - 1 chars; with length 5, pairLimit is 4, the pairs are (0,1) and (2,3), and
    // index 4 is handled here.
    if (length % 2 != 0) {
        val step = ringB + 19
        ringA = step % 128
        pairLimit = length - 1
        outputChars[pairLimit] = (inputChars!![pairLimit].code - xorMask).toChar()
    } else {
        pairLimit = length
    }

    if (pairLimit > 1) {
        state.position = 0
        while (state.position < pairLimit) {
            val step = ringA + 67
            ringB = step % 128
            run pair@{
                if (step % 2 == 0) {
                    state.first = inputChars!![state.position].code
                    state.second = inputChars[state.position - 1].code
                    // Identical pair chars cannot be placed in the grid as a pair, so each one is
                    // decoded by subtracting the mask instead.
                    if (state.first == state.second) {
                        outputChars[state.position] = (state.first - xorMask).toChar()
                        outputChars[state.position + 1] = (state.second - xorMask).toChar()
                        return@pair
                    }
                } else {
                    state.first = inputChars!![state.position].code
                    state.second = inputChars[state.position + 1].code
                    if (state.first == state.second) {
                        outputChars[state.position] = (state.first - xorMask).toChar()
                        outputChars[state.position + 1] = (state.second - xorMask).toChar()
                        return@pair
                    }
                }
                // locatePair fills the row and column fields in state; when its result equals
                // secondColumn, the first char's index comes from sameColumnIndex and the second
                // from its own row and column.
                if (KernelSDK.Builder.locatePair(
                        state, state, gridSize, state, state, gridSize, state, state, gridSize, state, state,
                        gridSize, state
                    ) == state.secondColumn
                ) {
                    val next = ringB + 33
                    ringA = next % 128
                    val firstIndex = CardListenerSteps.sameColumnIndex(
                        state, state, gridSize, gridSize, state, state, gridSize, gridSize, state, gridSize, state
                    )
                    val secondIndex = state.secondRow * gridSize.code + state.secondColumn
                    outputChars[state.position] = alphabet!![firstIndex]
                    outputChars[state.position + 1] = alphabet[secondIndex]
                } else if (state.firstRow == state.secondRow) {
                    val next = ringA + 5
                    ringB = next % 128
                    state.firstColumn = (state.firstColumn + gridSize.code - 1) % gridSize.code
                    state.secondColumn = (state.secondColumn + gridSize.code - 1) % gridSize.code
                    val firstIndex = state.firstRow * gridSize.code + state.firstColumn
                    val secondIndex = state.secondRow * gridSize.code + state.secondColumn
                    outputChars[state.position] = alphabet!![firstIndex]
                    outputChars[state.position + 1] = alphabet[secondIndex]
                    val after = ringA + 85
                    ringB = after % 128
                } else {
                    // Different rows and columns: the two chars swap columns and keep their rows,
                    // so positions (1,2) and (3,4) decode to (1,4) and (3,2).
                    val firstIndex = state.firstRow * gridSize.code + state.secondColumn
                    val secondIndex = state.secondRow * gridSize.code + state.firstColumn
                    outputChars[state.position] = alphabet!![firstIndex]
                    outputChars[state.position + 1] = alphabet[secondIndex]
                }
            }
            state.position += 2
        }
    }

    // Every output char, tail and identical pairs included, is XORed with 13722 as the final step,
    // so the grid and mask steps produce values that are still XOR-encoded.
    for (index in 0 until length) {
        outputChars[index] = (outputChars[index].code xor 13722).toChar()
    }

    result[0] = String(outputChars)
}

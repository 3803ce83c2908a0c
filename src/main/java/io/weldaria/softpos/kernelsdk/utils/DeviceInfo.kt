/*
 * DeviceInfo holds one snapshot of many device attributes (build properties, hardware and network
 * identifiers, telephony data, battery, screen and locale values) and renders them as one labeled
 * string in toString. Each label text is not stored as a literal: toString asks decodeString for a
 * slice of a character table kept in the companion object and then appends the matching field
 * value. The companion's init block fills that table and a shared long key once, when the class is
 * initialized, so every decode call finds both set. All instances share the table and key, and
 * toString only reads them, through decodeString.
 */
package io.weldaria.softpos.kernelsdk.utils

import android.graphics.Color
import android.graphics.ImageFormat
import android.graphics.PointF
import android.graphics.drawable.Drawable
import android.media.AudioTrack
import android.os.SystemClock
import android.text.AndroidCharacter
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView
import d.b.a.InternalReaderonApprovedOutcome1
import io.weldaria.softpos.kernelsdk.WordTransform
import io.weldaria.spin.rand.Cipher
import java.nio.ByteBuffer

/**
 * The constructor fields are the whole record, and the data class's generated equals, hashCode,
 * copy and componentN use all of them. The nullable fields (language through cellInfo) may be
 * absent: StringBuilder.append(Any?) writes the text "null" for them, so toString never fails on a
 * missing value. features is appended through its own toString, and cellInfo through
 * CellInfoList's toString.
 */
data class DeviceInfo(
    val serialNumber: String,
    val model: String,
    val manufacturer: String,
    val brand: String,
    val features: List<String>,
    val osVersion: String,
    val screenDensity: Float,
    val buildId: String,
    val rooted: Boolean,
    val hardware: String,
    val board: String,
    val product: String,
    val fingerprint: String,
    val bootloader: String,
    val radio: String,
    val androidId: String,
    val emulator: Boolean,
    val display: String,
    val tags: String,
    val type: String,
    val user: String,
    val debuggable: Boolean,
    val host: String,
    val sdkInt: Int,
    val screenWidth: Int,
    val screenHeight: Float,
    val refreshRate: Int,
    val ramMb: Int,
    val locale: String,
    val cpuCores: Int,
    val charging: Boolean,
    val timezone: String,
    val country: String,
    val batteryLevel: Int,
    val carrier: String,
    val networkType: String,
    val ipAddress: String,
    val macAddress: String,
    val bluetoothName: String,
    val wifiSsid: String,
    val kernelVersion: String,
    val securityPatch: String,
    val abi: String,
    val language: String?,
    val gpuRenderer: String?,
    val cameraInfo: String?,
    val bootTime: String?,
    val sim: String?,
    val simSlot: Int?,
    val imei: String?,
    val meid: String?,
    val iccid: String?,
    val kernelBuild: String?,
    val vendorUuid: String?,
    val cellInfo: CellInfoList?,
    val deviceUuid : String
) {

    /**
     * Replaces the generated data class toString. Each field gets two steps: decodeString writes a
     * label into the one-slot array, and the builder then appends that label followed by the
     * field's value. Fields are appended in constructor order. The order matters because the same
     * slot is reused: each append must read label[0] before the next decode overwrites it.
     */
    override fun toString(): String {
        // One builder collects every label and value, and it is turned into a String once, at the
        // end.
        val builder = StringBuilder()
        // Field labels are kept encoded; table offsets, keys and lengths are built from platform calls.
        val label = arrayOfNulls<Any>(1)
        // The three arguments are a start offset into the table, a key character and a character
        // count. The offsets are laid end to end. Here the start is Color.alpha(0), which is 0,
        // and the count is Color.blue(0) + 19, which is 19. The next call starts at 20 minus the
        // sign of elapsedRealtime, which is 1 on a running device, giving 19, so it begins right
        // where this slice ends.
        decodeString(Color.alpha(0), ((ViewConfiguration.getScrollBarFadeDuration() shr 16) + 51341).toChar(), Color.blue(0) + 19, label)
        // The cast cannot fail on a null or foreign value, because decodeString always ends by
        // storing a String in result[0]. intern() returns the pooled copy of the label text.
        builder.append((label[0] as String).intern()).append(serialNumber)
        decodeString(20 - SystemClock.elapsedRealtime().let { if (it < 0L) -1 else if (it == 0L) 0 else 1 }, (TextUtils.indexOf("", '0') + 30334).toChar(), Color.argb(0, 0, 0, 0) + 13, label)
        builder.append((label[0] as String).intern()).append(model)
        // Each key character is taken from its expression's low 16 bits through toChar(). Changing
        // any start or length expression shifts which table characters a label reads, and the
        // labels that follow it are not adjusted.
        decodeString(KeyEvent.normalizeMetaState(0) + 32, (53325 - (ViewConfiguration.getScrollBarSize() shr 8)).toChar(), 8 - ExpandableListView.getPackedPositionForGroup(0).let { if (it < 0L) -1 else if (it == 0L) 0 else 1 }, label)
        builder.append((label[0] as String).intern()).append(manufacturer)
        decodeString((ViewConfiguration.getKeyRepeatTimeout() shr 16) + 40, (View.MeasureSpec.getMode(0) + 16224).toChar(), 9 - ViewConfiguration.getScrollFriction().let { if (it > 0.0f) 1 else if (it == 0.0f) 0 else -1 }, label)
        builder.append((label[0] as String).intern()).append(brand)
        decodeString(TextUtils.getTrimmedLength("") + 48, (KeyEvent.getMaxKeyCode() shr 16).toChar(), (ViewConfiguration.getJumpTapTimeout() shr 16) + 8, label)
        builder.append((label[0] as String).intern()).append(features)
        decodeString(56 - ((android.os.Process.getThreadPriority(0) + 20) shr 6), View.MeasureSpec.getSize(0).toChar(), 15 - ExpandableListView.getPackedPositionForChild(0, 0).let { if (it < 0L) -1 else if (it == 0L) 0 else 1 }, label)
        builder.append((label[0] as String).intern()).append(osVersion)
        // The sign-style tests such as the one on currentThreadTimeMillis give -1, 0 or 1, so each
        // one moves its start, key or length by at most one.
        decodeString(TextUtils.getTrimmedLength("") + 72, (SystemClock.currentThreadTimeMillis().let { if (it < -1L) -1 else if (it == -1L) 0 else 1 } + 24342).toChar(), ExpandableListView.getPackedPositionChild(0L) + 23, label)
        builder.append((label[0] as String).intern()).append(screenDensity)
        decodeString(MotionEvent.axisFromString("") + 95, TextUtils.getOffsetAfter("", 0).toChar(), TextUtils.getCapsMode("", 0, 0) + 12, label)
        builder.append((label[0] as String).intern()).append(buildId)
        decodeString(ExpandableListView.getPackedPositionForChild(0, 0).let { if (it < 0L) -1 else if (it == 0L) 0 else 1 } + 107, TextUtils.getTrimmedLength("").toChar(), 11 - TypedValue.complexToFraction(0, 0.0f, 0.0f).let { if (it > 0.0f) 1 else if (it == 0.0f) 0 else -1 }, label)
        builder.append((label[0] as String).intern()).append(rooted)
        decodeString(SystemClock.elapsedRealtime().let { if (it < 0L) -1 else if (it == 0L) 0 else 1 } + 116, (39754 - View.resolveSize(0, 0)).toChar(), SystemClock.elapsedRealtimeNanos().let { if (it < 0L) -1 else if (it == 0L) 0 else 1 } + 17, label)
        builder.append((label[0] as String).intern()).append(hardware)
        decodeString(135 - Color.argb(0, 0, 0, 0), Color.blue(0).toChar(), MotionEvent.axisFromString("") + 10, label)
        builder.append((label[0] as String).intern()).append(board)
        decodeString((ViewConfiguration.getTapTimeout() shr 16) + 144, ((ViewConfiguration.getScrollBarFadeDuration() shr 16) + 9978).toChar(), (ViewConfiguration.getMinimumFlingVelocity() shr 16) + 14, label)
        builder.append((label[0] as String).intern()).append(product)
        decodeString(TextUtils.lastIndexOf("", '0', 0, 0) + 159, (-1 - ExpandableListView.getPackedPositionForChild(0, 0).let { if (it < 0L) -1 else if (it == 0L) 0 else 1 }).toChar(), 15 - TextUtils.getOffsetAfter("", 0), label)
        builder.append((label[0] as String).intern()).append(fingerprint)
        decodeString(173 - Drawable.resolveOpacity(0, 0), (48316 - ExpandableListView.getPackedPositionGroup(0L)).toChar(), 13 - (ViewConfiguration.getPressedStateDuration() shr 16), label)
        builder.append((label[0] as String).intern()).append(bootloader)
        decodeString(TextUtils.getTrimmedLength("") + 186, (1261 - (android.os.Process.myPid() shr 22)).toChar(), TextUtils.getTrimmedLength("") + 11, label)
        builder.append((label[0] as String).intern()).append(radio)
        decodeString(197 - (ViewConfiguration.getScrollDefaultDelay() shr 16), (ViewConfiguration.getKeyRepeatTimeout() shr 16).toChar(), SystemClock.currentThreadTimeMillis().let { if (it < -1L) -1 else if (it == -1L) 0 else 1 } + 8, label)
        builder.append((label[0] as String).intern()).append(androidId)
        decodeString(android.os.Process.getElapsedCpuTime().let { if (it < 0L) -1 else if (it == 0L) 0 else 1 } + 205, (AndroidCharacter.getMirror('0').code + 59496).toChar(), (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 13, label)
        builder.append((label[0] as String).intern()).append(emulator)
        decodeString(219 - (ViewConfiguration.getScrollBarSize() shr 8), (-1 - TextUtils.lastIndexOf("", '0', 0, 0)).toChar(), (ViewConfiguration.getScrollBarFadeDuration() shr 16) + 15, label)
        builder.append((label[0] as String).intern()).append(display)
        decodeString(AudioTrack.getMinVolume().let { if (it > 0.0f) 1 else if (it == 0.0f) 0 else -1 } + 234, (64936 - TextUtils.indexOf("", "", 0, 0)).toChar(), View.getDefaultSize(0, 0) + 14, label)
        builder.append((label[0] as String).intern()).append(tags)
        decodeString(TextUtils.getOffsetBefore("", 0) + 248, (10193 - Color.green(0)).toChar(), (ViewConfiguration.getTapTimeout() shr 16) + 11, label)
        builder.append((label[0] as String).intern()).append(type)
        decodeString((ViewConfiguration.getJumpTapTimeout() shr 16) + 259, Drawable.resolveOpacity(0, 0).toChar(), TextUtils.getTrimmedLength("") + 9, label)
        builder.append((label[0] as String).intern()).append(user)
        // KeyEvent.getModifierMetaStateMask() is narrowed with toByte() before it is added, so
        // only its low eight bits, read as a signed byte, reach the length.
        decodeString(268 - (ViewConfiguration.getScrollDefaultDelay() shr 16), (ViewConfiguration.getGlobalActionKeyTimeout().let { if (it < 0L) -1 else if (it == 0L) 0 else 1 } - 1).toChar(), KeyEvent.getModifierMetaStateMask().toByte() + 10, label)
        builder.append((label[0] as String).intern()).append(debuggable)
        decodeString(277 - ExpandableListView.getPackedPositionGroup(0L), (34428 - View.MeasureSpec.makeMeasureSpec(0, 0)).toChar(), 14 - KeyEvent.getDeadChar(0, 0), label)
        builder.append((label[0] as String).intern()).append(host)
        decodeString(Drawable.resolveOpacity(0, 0) + 291, (SystemClock.currentThreadTimeMillis().let { if (it < -1L) -1 else if (it == -1L) 0 else 1 } + 58411).toChar(), 18 - TextUtils.getOffsetBefore("", 0), label)
        builder.append((label[0] as String).intern()).append(sdkInt)
        decodeString(309 - ((android.os.Process.getThreadPriority(0) + 20) shr 6), (35493 - KeyEvent.getModifierMetaStateMask().toByte()).toChar(), 26 - (ViewConfiguration.getScrollDefaultDelay() shr 16), label)
        builder.append((label[0] as String).intern()).append(screenWidth)
        decodeString((ViewConfiguration.getPressedStateDuration() shr 16) + 335, View.MeasureSpec.makeMeasureSpec(0, 0).toChar(), 17 - TextUtils.getOffsetAfter("", 0), label)
        builder.append((label[0] as String).intern()).append(screenHeight)
        decodeString(SystemClock.elapsedRealtime().let { if (it < 0L) -1 else if (it == 0L) 0 else 1 } + 351, (-1 - TextUtils.lastIndexOf("", '0', 0, 0)).toChar(), 12 - TextUtils.indexOf("", '0'), label)
        builder.append((label[0] as String).intern()).append(refreshRate)
        decodeString(413 - AndroidCharacter.getMirror('0').code, (61305 - View.getDefaultSize(0, 0)).toChar(), PointF.length(0.0f, 0.0f).let { if (it > 0.0f) 1 else if (it == 0.0f) 0 else -1 } + 23, label)
        builder.append((label[0] as String).intern()).append(ramMb)
        decodeString(KeyEvent.normalizeMetaState(0) + 388, (PointF.length(0.0f, 0.0f).let { if (it > 0.0f) 1 else if (it == 0.0f) 0 else -1 } + 9862).toChar(), View.combineMeasuredStates(0, 0) + 20, label)
        builder.append((label[0] as String).intern()).append(locale)
        decodeString(408 - (ViewConfiguration.getKeyRepeatTimeout() shr 16), (20413 - TextUtils.indexOf("", '0')).toChar(), Color.blue(0) + 22, label)
        builder.append((label[0] as String).intern()).append(cpuCores)
        decodeString(Color.red(0) + 430, (882 - TextUtils.indexOf("", '0', 0, 0)).toChar(), (ViewConfiguration.getScrollDefaultDelay() shr 16) + 12, label)
        builder.append((label[0] as String).intern()).append(charging)
        decodeString(442 - (ViewConfiguration.getEdgeSlop() shr 16), (21960 - SystemClock.elapsedRealtime().let { if (it < 0L) -1 else if (it == 0L) 0 else 1 }).toChar(), 16 - android.os.Process.getElapsedCpuTime().let { if (it < 0L) -1 else if (it == 0L) 0 else 1 }, label)
        builder.append((label[0] as String).intern()).append(timezone)
        decodeString(458 - SystemClock.elapsedRealtime().let { if (it < 0L) -1 else if (it == 0L) 0 else 1 }, (55670 - (ViewConfiguration.getMaximumDrawingCacheSize() shr 24)).toChar(), 11 - (ViewConfiguration.getFadingEdgeLength() shr 16), label)
        builder.append((label[0] as String).intern()).append(country)
        decodeString(467 - KeyEvent.getModifierMetaStateMask().toByte(), TextUtils.indexOf("", "").toChar(), 12 - (ViewConfiguration.getTouchSlop() shr 8), label)
        builder.append((label[0] as String).intern()).append(batteryLevel)
        decodeString((ViewConfiguration.getMinimumFlingVelocity() shr 16) + 480, Color.blue(0).toChar(), 17 - PointF.length(0.0f, 0.0f).let { if (it > 0.0f) 1 else if (it == 0.0f) 0 else -1 }, label)
        builder.append((label[0] as String).intern()).append(carrier)
        decodeString(497 - (ViewConfiguration.getEdgeSlop() shr 16), (6651 - (ViewConfiguration.getKeyRepeatTimeout() shr 16)).toChar(), 21 - android.os.Process.getElapsedCpuTime().let { if (it < 0L) -1 else if (it == 0L) 0 else 1 }, label)
        builder.append((label[0] as String).intern()).append(networkType)
        decodeString(517 - TextUtils.indexOf("", ""), (-1 - TextUtils.indexOf("", '0', 0, 0)).toChar(), (ViewConfiguration.getKeyRepeatTimeout() shr 16) + 8, label)
        builder.append((label[0] as String).intern()).append(ipAddress)
        decodeString((KeyEvent.getMaxKeyCode() shr 16) + 525, (View.MeasureSpec.getMode(0) + 31126).toChar(), 13 - TextUtils.indexOf("", ""), label)
        builder.append((label[0] as String).intern()).append(macAddress)
        decodeString(SystemClock.uptimeMillis().let { if (it < 0L) -1 else if (it == 0L) 0 else 1 } + 537, ((ViewConfiguration.getScrollDefaultDelay() shr 16) + 12652).toChar(), (ViewConfiguration.getMaximumDrawingCacheSize() shr 24) + 10, label)
        builder.append((label[0] as String).intern()).append(bluetoothName)
        decodeString(549 - ViewConfiguration.getGlobalActionKeyTimeout().let { if (it < 0L) -1 else if (it == 0L) 0 else 1 }, (37337 - ((android.os.Process.getThreadPriority(0) + 20) shr 6)).toChar(), (ViewConfiguration.getPressedStateDuration() shr 16) + 11, label)
        builder.append((label[0] as String).intern()).append(wifiSsid)
        decodeString(560 - SystemClock.currentThreadTimeMillis().let { if (it < -1L) -1 else if (it == -1L) 0 else 1 }, Gravity.getAbsoluteGravity(0, 0).toChar(), AudioTrack.getMaxVolume().let { if (it > 0.0f) 1 else if (it == 0.0f) 0 else -1 } + 9, label)
        builder.append((label[0] as String).intern()).append(kernelVersion)
        decodeString(569 - (ViewConfiguration.getLongPressTimeout() shr 16), Color.argb(0, 0, 0, 0).toChar(), 14 - android.os.Process.getElapsedCpuTime().let { if (it < 0L) -1 else if (it == 0L) 0 else 1 }, label)
        builder.append((label[0] as String).intern()).append(securityPatch)
        decodeString((ViewConfiguration.getDoubleTapTimeout() shr 16) + 582, ((ViewConfiguration.getLongPressTimeout() shr 16) + 34161).toChar(), 13 - (ViewConfiguration.getScrollDefaultDelay() shr 16), label)
        builder.append((label[0] as String).intern()).append(abi)
        decodeString(595 - ExpandableListView.getPackedPositionGroup(0L), (38329 - (android.os.Process.myPid() shr 22)).toChar(), 19 - TextUtils.indexOf("", '0', 0, 0), label)
        builder.append((label[0] as String).intern()).append(language)
        decodeString(TextUtils.indexOf("", '0') + 616, View.MeasureSpec.getMode(0).toChar(), (ViewConfiguration.getDoubleTapTimeout() shr 16) + 14, label)
        builder.append((label[0] as String).intern()).append(gpuRenderer)
        decodeString(KeyEvent.normalizeMetaState(0) + 629, Color.red(0).toChar(), 14 - ViewConfiguration.getScrollFriction().let { if (it > 0.0f) 1 else if (it == 0.0f) 0 else -1 }, label)
        builder.append((label[0] as String).intern()).append(cameraInfo)
        decodeString(642 - (ViewConfiguration.getPressedStateDuration() shr 16), TextUtils.getOffsetBefore("", 0).toChar(), 7 - View.getDefaultSize(0, 0), label)
        builder.append((label[0] as String).intern()).append(bootTime)
        decodeString(649 - (ViewConfiguration.getKeyRepeatDelay() shr 16), (android.os.Process.myPid() shr 22).toChar(), 8 - Color.argb(0, 0, 0, 0), label)
        builder.append((label[0] as String).intern()).append(sim)
        decodeString((KeyEvent.getMaxKeyCode() shr 16) + 657, (SystemClock.uptimeMillis().let { if (it < 0L) -1 else if (it == 0L) 0 else 1 } - 1).toChar(), android.os.Process.getGidForName("") + 8, label)
        builder.append((label[0] as String).intern()).append(simSlot)
        decodeString(664 - TextUtils.getCapsMode("", 0, 0), (android.os.Process.myTid() shr 22).toChar(), 13 - Color.argb(0, 0, 0, 0), label)
        builder.append((label[0] as String).intern()).append(imei)
        // Color.rgb(0, 0, 0) is the opaque-black int, which is negative. Adding 16777225 to it
        // brings the length back to a small positive count; the next call's start offset works the
        // same way with 16777902.
        decodeString((ViewConfiguration.getMaximumFlingVelocity() shr 16) + 677, (View.resolveSize(0, 0) + 53854).toChar(), Color.rgb(0, 0, 0) + 16777225, label)
        builder.append((label[0] as String).intern()).append(meid)
        decodeString(Color.rgb(0, 0, 0) + 16777902, (TextUtils.indexOf("", "", 0) + 32789).toChar(), 7 - View.resolveSizeAndState(0, 0, 0), label)
        builder.append((label[0] as String).intern()).append(iccid)
        decodeString(693 - KeyEvent.keyCodeFromString(""), (ExpandableListView.getPackedPositionForGroup(0).let { if (it < 0L) -1 else if (it == 0L) 0 else 1 } + 16856).toChar(), 18 - (ViewConfiguration.getMaximumFlingVelocity() shr 16), label)
        builder.append((label[0] as String).intern()).append(kernelBuild)
        decodeString(ExpandableListView.getPackedPositionChild(0L) + 712, (28500 - (ViewConfiguration.getScrollBarFadeDuration() shr 16)).toChar(), View.resolveSizeAndState(0, 0, 0) + 17, label)
        builder.append((label[0] as String).intern()).append(vendorUuid)
        decodeString(Color.red(0) + 728, (ViewConfiguration.getMinimumFlingVelocity() shr 16).toChar(), 10 - android.os.Process.getGidForName(""), label)
        builder.append((label[0] as String).intern()).append(cellInfo)
        // Last label: its slice has to end inside the 748 characters that initTransTag loads.
        decodeString(ImageFormat.getBitsPerPixel(0) + 740, (MotionEvent.axisFromString("") + 1).toChar(), 9 - TextUtils.getCapsMode("", 0, 0), label)
        // The closing parenthesis is appended directly after the final value rather than decoded
        // from the table.
        builder.append((label[0] as String).intern()).append(deviceUuid).append(')')
        return builder.toString()
    }

    /**
     * Companion state is shared by all DeviceInfo instances and set up when the class is first
     * initialized, before any toString can call decodeString.
     */
    companion object {
        // Encoded character table the labels are decoded from.
        private lateinit var transTag: CharArray

        /**
         * The shared long key. initTransTag assigns it and every Cipher.decode call receives it
         * unchanged; only the key character differs from one label to the next.
         */
        private var decodeKey: Long = 0L

        init {
            // This has to run before any decode. transTag is lateinit, so reading it before
            // initTransTag assigns it would throw UninitializedPropertyAccessException.
            initTransTag()
        }

        @JvmStatic
        internal fun initTransTag() {
            // The table size is fixed at 748 characters. Every slice that toString asks for (start
            // plus length) must stay inside this range, or the table read in decodeString throws
            // ArrayIndexOutOfBoundsException.
            val chars = CharArray(748)
            // asCharBuffer turns each pair of bytes into one char, in ByteBuffer's default
            // big-endian order, so 748 chars take 1496 bytes of the ISO-8859-1 encoding. The bulk
            // get throws BufferUnderflowException if fewer characters remain, and in that case
            // transTag is left unassigned.
            ByteBuffer.wrap("".toByteArray(charset("ISO-8859-1"))).asCharBuffer().get(chars, 0, 748)
            // The table is assigned before the key, but both are set within this one call, so no
            // decode runs with only one of them set.
            transTag = chars
            decodeKey = -1534264775399491498L
        }

        // Decodes `length` characters of the table starting at `startIndex` and stores the text in result[0].
        @JvmStatic
        private fun decodeString(startIndex: Int, key: Char, length: Int, result: Array<Any?>) {
            // The loop counter lives in the index field of this object instead of a local
            // variable. Nothing inside either loop body changes index except the
            // CellSignal.Companion.advance call, so both loops rely on that call to move it
            // forward and end.
            val outcome = InternalReaderonApprovedOutcome1()
            // Intermediate results are longs because Cipher.decode returns a long. They become
            // characters only in the second pass.
            val decoded = LongArray(length)
            outcome.index = 0
            while (outcome.index < length) {
                val position = outcome.index
                // Each character's decode depends on its table character, its position within the
                // slice, the shared decodeKey and the per-call key. The same table characters
                // therefore give different text under a different key character or start offset.
                decoded[position] = Cipher.decode(WordTransform.transform(transTag[startIndex + position]), position, decodeKey, key)
                CellSignal.Companion.advance(outcome, outcome)
            }
            val chars = CharArray(length)
            // The counter is reset to 0 so the second pass walks the same positions from the
            // start.
            outcome.index = 0
            while (outcome.index < length) {
                // toInt().toChar() keeps only the low 16 bits of each decoded long. For example, a
                // value of 65601 (0x10041) becomes the character 0x0041, and any higher bits are
                // dropped.
                chars[outcome.index] = decoded[outcome.index].toInt().toChar()
                CellSignal.Companion.advance(outcome, outcome)
            }
            // The previous content of result[0] is overwritten. The caller reads it straight after
            // this returns and before the next call replaces it.
            result[0] = String(chars)
        }
    }
}

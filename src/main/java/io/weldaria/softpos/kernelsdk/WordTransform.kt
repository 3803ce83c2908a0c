/*
 * Adapts the SdkSentry interface to a crash-reporting client reached only through the reflected
 * classes and methods passed to the constructor. Breadcrumbs are built as client objects and
 * buffered in the shared viewDragOffset list. Each capture builds an event, copies the global tags
 * onto it, appends the buffered crumbs, hands it to imageBaseX and then empties the buffer. Fixed
 * fallback strings come from decryptString, whose keys are produced by native code loaded in the
 * companion.
 */
package io.weldaria.softpos.kernelsdk

import android.os.Process
import android.widget.ExpandableListView
import strings.cipher.state.CipherState
import io.weldaria.softpos.kernelsdk.nfc.devices.DspreadDevice.RoundFunction
import io.weldaria.spin.TransactionSequenceCounter
import java.lang.reflect.Method
import kotlin.math.sign

/**
 * Sentry 8.x client driven through reflection.
 */
internal class WordTransform internal constructor(
    private val accessErrorLevel: Class<*>,
    private val viewDragOffset: MutableList<Any?>,
    private val accessLastErrorTime: Method,
    private val accessLastErrorContext: Method,
    private val accessLastErrorTimestamp: Method?,
    private val getPlatform: (String) -> Any?,
    private val accessMessageId: Class<*>,
    private val accessTimeZoneOffset: Method,
    private val imageBaseX: Method,
    private val accessLastErrorType: Any?,
    private val accessLastErrorId: Method?,
    private val imageBaseY: Method?,
    private val accessLastErrorSeverity: Method,
    private val imeBaseX: Method?,
) : KernelCrashReporting.SdkSentry {

    /**
     * Each setter call has its own runCatching, so a failing field is skipped while the others are
     * still set; the constructor call is unguarded and can throw. The crumb waits in the buffer
     * until the next capture.
     */
    override fun addBreadcrumb(breadcrumb: KernelCrashReporting.Breadcrumb) {
        val crumb = accessErrorLevel.getConstructor().newInstance()
        runCatching { breadcrumb.category?.let { accessLastErrorTime.invoke(crumb, it) } }
        runCatching {
            accessLastErrorContext.invoke(
                crumb,
                breadcrumb.message ?: ""
            )
        }
        runCatching {
            // A null level falls back to a fixed decoded string; getPackedPositionType(0L) is 0,
            // so the length passed is 4.
            accessLastErrorTimestamp?.invoke(
                crumb,
                getPlatform(
                    breadcrumb.level ?: decryptString(
                        intArrayOf(-1250861017, -1201414730),
                        ExpandableListView.getPackedPositionType(0L) + 4
                    ).intern()
                )
            )
        }
        viewDragOffset.add(crumb)
    }

    /**
     * Tags and crumbs are attached before the event goes to imageBaseX, and the buffer is cleared
     * afterwards even if that call failed, since its error is caught.
     */
    override fun captureException(throwable: Throwable) {
        val event = accessMessageId.getConstructor().newInstance()
        runCatching { accessTimeZoneOffset.invoke(event, throwable) }
        applyDynamicTags(event)
        attachBreadcrumbs(event)
        runCatching { imageBaseX.invoke(accessLastErrorType, event) }
        viewDragOffset.clear()
    }

    override fun captureMessage(message: String, level: String) {
        val event = accessMessageId.getConstructor().newInstance()
        runCatching { accessLastErrorId?.invoke(event, getPlatform(level)) }
        runCatching {
            imageBaseY?.invoke(
                event,
                decryptString(
                    intArrayOf(837262162, -1369630311),
                    4 - Process.getElapsedCpuTime().sign
                ).intern(),
                message
            )
        }
        applyDynamicTags(event)
        attachBreadcrumbs(event)
        runCatching { imageBaseX.invoke(accessLastErrorType, event) }
        viewDragOffset.clear()
    }

    // Copies the global tags onto the event.
    private fun applyDynamicTags(event: Any) {
        val tags = KernelCrashReporting.getGlobalTags()
        // Holds the map's monitor, the same lock TagCopier takes, so the two never walk the map at
        // once.
        synchronized(tags) {
            KernelCrashReporting.getGlobalTags().forEach { (key, value) ->
                runCatching { accessLastErrorSeverity.invoke(event, key, value) }
            }
        }
    }

    /**
     * If the accessor is absent, throws, or returns something that is not a list, no crumbs are
     * attached and nothing propagates.
     */
    private fun attachBreadcrumbs(event: Any) {
        val eventCrumbs = runCatching {
            imeBaseX?.invoke(event) as? MutableList<Any?>
        }.getOrNull()
        if (eventCrumbs != null) {
            runCatching { eventCrumbs.addAll(viewDragOffset) }
        }
    }

    /**
     * Both do nothing: events get tags only from applyDynamicTags at capture time.
     */
    override fun flush() {}
    override fun setTags(tags: Map<String, String>) {}

    companion object {

        /**
         * Runs on first use of the class, before any native call; if the library cannot be loaded,
         * the class cannot be used.
         */
        init {
            // Provides the native helpers n and t.
            System.loadLibrary("b5a488")
        }

        // Placeholder for the string cipher's key schedule.
        private val KEY_SCHEDULE = IntArray(18)

        // Decodes an enciphered string; each pair of ints yields four chars.
        private fun decryptString(data: IntArray, length: Int): String {
            val state = CipherState()
            val block = CharArray(4)
            val output = CharArray(data.size * 2)
            // keyCount equals KEY_SCHEDULE.size, 18, so copyOf keeps every entry, each one mapped
            // through native n.
            val keyCount = IntArray(KEY_SCHEDULE.size) { n(KEY_SCHEDULE[it]) }.size
            val keys = IntArray(KEY_SCHEDULE.size) { n(KEY_SCHEDULE[it]) }.copyOf(keyCount)
            state.position = 0
            // Each pass splits the two ints at position into four 16-bit chars and repacks them as
            // two 32-bit halves; TransactionSequenceCounter.advance sets the next position.
            while (state.position < data.size) {
                block[0] = (data[state.position] shr 16).toChar()
                block[1] = data[state.position].toChar()
                block[2] = (data[state.position + 1] shr 16).toChar()
                block[3] = data[state.position + 1].toChar()
                state.left = (block[0].code shl 16) + block[1].code
                state.right = (block[2].code shl 16) + block[3].code
                CipherState.reverseSchedule(keys)
                // keys[0] to keys[15] serve one round each; after the loop the final swap is
                // undone and keys[16] and keys[17] are XORed in.
                for (round in 0 until 16) {
                    state.left = state.left xor keys[round]
                    val mixed = RoundFunction.combine(state, CipherState.mix(state.left), state, state)
                    state.left = state.right
                    state.right = mixed
                }
                val swapped = state.left
                state.left = state.right
                state.right = swapped
                state.right = state.right xor keys[16]
                state.left = state.left xor keys[17]
                block[0] = (state.left ushr 16).toChar()
                block[1] = state.left.toChar()
                block[2] = (state.right ushr 16).toChar()
                block[3] = state.right.toChar()
                CipherState.reverseSchedule(keys)
                // For two input ints at position 0 this fills output[0] to output[3], and a length
                // of 4 returns all four.
                output[state.position * 2] = block[0]
                output[state.position * 2 + 1] = block[1]
                output[state.position * 2 + 2] = block[2]
                output[state.position * 2 + 3] = block[3]
                TransactionSequenceCounter.advance(state, state)
            }
            return String(output, 0, length)
        }

        @JvmStatic
        external fun n(value: Int): Int

        @JvmStatic
        external fun t(value: Int): Long

        // The decoders call the native step above under these names.
        @JvmStatic fun widen(value: Char): Long = t(value.code)
        @JvmStatic fun transform(value: Char): Long = t(value.code)
    }
}

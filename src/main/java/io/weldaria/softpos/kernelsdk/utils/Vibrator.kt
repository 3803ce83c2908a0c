/*
 * Vibrates the device once for a given duration and amplitude, as an extension on Context. On
 * Android 12 (S) and later it looks up the VibratorManager service and uses its default vibrator;
 * on older releases it looks up the Vibrator service directly. Both service names come from the
 * private decode helper at call time.
 */
package io.weldaria.softpos.kernelsdk.utils

import android.content.Context
import android.os.Build
import android.os.VibrationEffect
import android.os.VibratorManager
import android.widget.ExpandableListView
import decoding.strings.support.DecoderState
import io.weldaria.softpos.kernelsdk.nfc.devices.ByteDecoder
import io.weldaria.spin.LocalizationField
import kotlin.math.sign

object Vibrator {

    private const val DECODE_KEY = 6790045835259268031L

    fun Context.createOneShotVibrator(milliseconds: Long, amplitude: Int) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The nullable cast and safe calls mean a missing manager or default vibrator makes
            // the call do nothing.
            val vibratorManager =
                getSystemService(decode("", -android.os.Process.getGidForName("")).intern()) as VibratorManager?
            vibratorManager?.let { deviceVibrator ->
                deviceVibrator.defaultVibrator?.let { defaultVibrator ->
                    defaultVibrator.vibrate(
                        VibrationEffect.createOneShot(
                            milliseconds,
                            amplitude
                        )
                    )
                }
            }
        } else {
            // This cast is non-null, so a null service result throws instead of being skipped.
            val vibrator = getSystemService(
                decode("", ExpandableListView.getPackedPositionForGroup(0).sign + 1).intern()
            )
            (vibrator as android.os.Vibrator).vibrate(
                VibrationEffect.createOneShot(
                    milliseconds,
                    amplitude
                )
            )
        }

    }

    // Service names are stored encoded; the first four chars of the buffer act as the key block.
    private fun decode(encoded: String, seed: Int): String {
        val chars = encoded.toCharArray()
        val state = DecoderState()
        val buffer = DecoderState.prepareBuffer(DECODE_KEY xor 0xa5e0ee6c29f53d0eUL.toLong(), chars, seed)
        // The first four buffer chars are the key block, so decoding starts at index 4 and each
        // char is XORed with key char position % 4, then passed to ByteDecoder with its offset
        // from the payload start.
        state.position = 4
        while (state.position < buffer.size) {
            state.offset = state.position - 4
            buffer[state.position] = ByteDecoder.decodeChar(
                buffer[state.position].code xor buffer[state.position % 4].code,
                state.offset,
                DECODE_KEY
            )
            // The loop ends only if this call moves state.position forward.
            LocalizationField.advance(state, state)
        }
        // The key block is dropped, so the result is four chars shorter than the buffer.
        return String(buffer, 4, buffer.size - 4)
    }
}

/*
 * Builds two static-mode AudioTrack tones at an 8000 Hz sample rate: a 1500 Hz beep lasting 0.1
 * and a 750 Hz beep lasting 0.3 that has a silent gap. Each getter makes its track on first read
 * and keeps it in a private field, so later reads return the same track. stopAll halts both and
 * rewinds them.
 */
package io.weldaria.terminalsdk.utils

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioTrack
import kotlin.math.sin

object Beeper {
    private const val sampleRate = 8000
    @JvmStatic
    val beep: AudioTrack
        get() {
            // The track is built only when the cached field is still null, then stored back so the
            // tone is generated once.
            var singleBeep = singleBeep
            if (singleBeep == null) {
                singleBeep = generateTone(
                    1500, 0.1f, singleTone
                )
                this.singleBeep = singleBeep
            }
            return singleBeep
        }
    @JvmStatic
    @get:JvmName("getDoubleBeep")
    val doubleBeepTrack: AudioTrack
        get() {
            var doubleBeep = doubleBeep
            if (doubleBeep == null) {
                doubleBeep = generateTone(
                    750, 0.3f, doubleTone
                )
                this.doubleBeep = doubleBeep
            }
            return doubleBeep
        }
    private var singleBeep: AudioTrack? = null
    private var doubleBeep: AudioTrack? = null
    private val singleTone = { numSamples: Int, freqTone: Int ->
        val sample = DoubleArray(numSamples)
        val singleTone = ShortArray(numSamples)
        for (i in 0 until numSamples) {
            // The sine period in samples is sampleRate / freqTone, e.g. 8000 / 1500 ≈ 5.33 samples
            // per cycle; the next line scales it to the 16-bit range.
            sample[i] = sin(2 * Math.PI * i / (sampleRate / freqTone.toDouble()))
            singleTone[i] = (sample[i] * Short.MAX_VALUE).toInt().toShort()
        }
        singleTone
    }

    private val doubleTone = { numSamples: Int, freqTone: Int ->
        val sample = DoubleArray(numSamples)
        val doubleTone = ShortArray(numSamples)
        val halfSamples = numSamples / 2

        for (i in 0 until halfSamples) {
            // offsetRatio runs from 0 to 1 across the first half only.
            val offsetRatio = i.toFloat() / halfSamples

            // Sine is kept below 0.33 and above 0.66, so a silent middle splits the sound into two
            // bursts; entries from halfSamples onward stay zero.
            if (offsetRatio < 0.33f || offsetRatio > 0.66f) {
                sample[i] = kotlin.math.sin(2 * Math.PI * i / (sampleRate / freqTone.toDouble()))
            }

            doubleTone[i] = (sample[i] * Short.MAX_VALUE).toInt().toShort()
        }

        doubleTone
    }



    /** Stops both tones and rewinds them to the start. */
    fun stopAll() {
        // Each track is stopped in its own runCatching, so an exception from one does not skip the
        // other.
        runCatching {
            singleBeep?.stop()
            singleBeep?.playbackHeadPosition = 0
        }
        runCatching {
            doubleBeep?.stop()
            doubleBeep?.playbackHeadPosition = 0
        }
    }

    private fun generateTone(
        freqTone: Int, duration: Float, toneType: (Int, Int) -> ShortArray
    ): AudioTrack {
        // The sample count is duration × rate × 2, e.g. 0.1 × 8000 × 2 = 1600, and the next step
        // raises it to the minimum buffer size when smaller.
        val numSamples = (duration * sampleRate * 2).toInt()
        val minBufferSize = AudioTrack.getMinBufferSize(
            sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT
        )
        val generatedSnd = toneType(
            if (numSamples < minBufferSize) minBufferSize else numSamples, freqTone
        )

        // MODE_STATIC pre-loads the PCM data
        val audioTrack = AudioTrack(
            AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build(),
            AudioFormat.Builder().setSampleRate(sampleRate)
                .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                .setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build(),
            generatedSnd.size,
            AudioTrack.MODE_STATIC,
            0
        )
        // A static track holds all its data before playback, so the whole buffer is written once
        // here.
        audioTrack.write(
            generatedSnd, 0, generatedSnd.size
        )

        return audioTrack
    }
}

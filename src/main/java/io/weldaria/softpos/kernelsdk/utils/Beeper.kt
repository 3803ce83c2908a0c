/*
 * Builds two short PCM beeps on demand and caches each one as a static AudioTrack, so every later
 * request returns the same track, ready to play. getSingleToneTrack and getDoubleToneTrack each
 * pass a frequency, a duration and a tone generator to createTrack. createTrack sizes the buffer,
 * fills it from the generator and writes it into the track once. The single tone is a plain sine,
 * while the double tone cuts its sine into two bursts with a silent gap between them.
 */
package io.weldaria.softpos.kernelsdk.utils

import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import kotlin.math.sin

object Beeper {

    private var singleToneTrack: AudioTrack? = null
    private var doubleToneTrack: AudioTrack? = null

    @JvmStatic
    fun getSingleToneTrack(): AudioTrack {
        // The first call builds and stores the track, and later calls return that stored instance
        // instead of building a new one.
        return this.singleToneTrack ?: run {
            val singleToneTrack = createTrack(freq = 1500, duration = 0.1f, toneMaker = this.singleTone)
            this.singleToneTrack = singleToneTrack
            singleToneTrack
        }
    }

    @JvmStatic
    fun getDoubleToneTrack(): AudioTrack {
        return this.doubleToneTrack ?: run {
            val doubleToneTrack = createTrack(freq = 750, duration = 0.3f, toneMaker = this.doubleTone)
            this.doubleToneTrack = doubleToneTrack
            doubleToneTrack
        }
    }

    private val singleTone: (mSize: Int, freq: Int) -> ShortArray = { mSize, freq ->
        val mSample = DoubleArray(mSize)
        val mBuffer = ShortArray(mSize)

        for (i in 0 until mSize) {
            // One cycle spans 8000 / freq samples at the 8000 Hz rate: for 1500 Hz that is about
            // 5.33 samples, and for 750 Hz about 10.67.
            mSample[i] = sin(2 * Math.PI * i / (8000.0 / freq))
            // Multiplying by Short.MAX_VALUE maps the sine's range of -1 to 1 onto signed 16-bit
            // PCM values.
            mBuffer[i] = (mSample[i] * Short.MAX_VALUE).toInt().toShort()
        }

        mBuffer
    }

    private val doubleTone: (mSize: Int, freq: Int) -> ShortArray = { mSize, freq ->
        val mSample = DoubleArray(mSize)
        val mBuffer = ShortArray(mSize)
        val mSize1 = mSize / 2

        // Only the first half is filled; its middle third stays silent to split the tone in two.
        for (i in 0 until mSize1) {
            // status is the sample's place within the filled half, as a fraction running from 0 up
            // to just under 1.
            val status = i.toFloat() / mSize1
            val isOff = status < 0.33f || status > 0.66f

            if (isOff) {
                mSample[i] = sin(2 * Math.PI * i / (8000.0 / freq))
            }

            mBuffer[i] = (mSample[i] * Short.MAX_VALUE).toInt().toShort()
        }

        mBuffer
    }

    private fun createTrack(freq: Int, duration: Float, toneMaker: (mSize: Int, freq: Int) -> ShortArray): AudioTrack {
        val sampleRate = 8000
        // Two bytes per 16-bit sample at 8000 Hz: 0.1 s gives 1600 and 0.3 s gives 4800.
        val len = (duration * sampleRate * 2).toInt()
        val minLen = AudioTrack.getMinBufferSize(sampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT)
        // The larger of the requested length and the platform minimum for mono 16-bit output is
        // used, so a short beep can be padded with extra samples.
        val mSize = if (len < minLen) minLen else len

        val safeDurationLen = toneMaker(mSize, freq)
        val audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
        val audioFormat = AudioFormat.Builder().setSampleRate(sampleRate).setEncoding(AudioFormat.ENCODING_PCM_16BIT).setChannelMask(AudioFormat.CHANNEL_OUT_MONO).build()
        // MODE_STATIC takes the whole clip up front, which is why the samples are written once,
        // directly after construction.
        val mAudioTrack = AudioTrack(audioAttributes, audioFormat, safeDurationLen.size, AudioTrack.MODE_STATIC, AudioManager.AUDIO_SESSION_ID_GENERATE)
        mAudioTrack.write(safeDurationLen, 0, safeDurationLen.size)

        return mAudioTrack
    }
}

package io.weldaria.softpos.utils

/**
 * Fills a signed 16-bit table with a sine wave whose period is
 * `8000 / sampleRate` samples.
 */
object SineSampleGenerator {
    fun generate(length: Int, sampleRate: Int): ShortArray {
        val sine = DoubleArray(length)
        val output = ShortArray(length)
        var index = 0
        while (index < length) {
            // Period is 8000 / sampleRate samples, e.g. sampleRate 1000 repeats every 8 samples.
            sine[index] = kotlin.math.sin((2.0 * kotlin.math.PI * index) / (8_000.0 / sampleRate))
            // Scaled by Short.MAX_VALUE, so values stay within -32767 to 32767.
            output[index] = (sine[index] * Short.MAX_VALUE).toInt().toShort()
            index++
        }
        return output
    }
}

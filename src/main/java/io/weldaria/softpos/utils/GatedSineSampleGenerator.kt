package io.weldaria.softpos.utils

import kotlin.math.PI
import kotlin.math.sin

/**
 * Fills the first half of the table with a sine wave, left silent between
 * one third and two thirds of that half; the second half stays zero.
 */
fun generate(length: Int, sampleRate: Int): ShortArray {
            val sine = DoubleArray(length) { 0.0 }
            val output = ShortArray(length) { 0 }
            var index = 0
            // Only indices below length / 2 are filled, so length 0 or 1 returns all zeros.
            while (index < length / 2) {
                val normalizedIndex = index.toFloat() / (length / 2).toFloat()
                // For length 100, indices 0 to 16 and 34 to 49 get the sine; 17 to 33 stay zero.
                if (normalizedIndex < 0.33f || normalizedIndex > 0.66f) {
                    sine[index] = sin(
                        (2 * PI * index) / (8000.0 / sampleRate)
                    )
                }
                output[index] = (sine[index] * Short.MAX_VALUE).toInt().toShort()
                index = index.plus(1)
            }
            return output
        }

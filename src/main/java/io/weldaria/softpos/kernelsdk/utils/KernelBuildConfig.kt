/*
 * Loads a properties asset through a decrypting stream once per process and exposes one boolean
 * flag read from it. Constructing an instance first runs the companion's load, which finds the
 * asset and its opener method by reflection using names rebuilt by decodeBytes. It then wraps the
 * stream with wrapStream and parses it into the shared buildProperties. After that, the
 * constructor rebuilds a key name with decodeString and stores whether that property reads as
 * true. The companion's init sets keySeed and encodedBytes before any of these decoders run.
 */
package io.weldaria.softpos.kernelsdk.utils

import android.content.Context
import android.os.SystemClock
import android.view.View
import cipher.stream.support.DecryptingInputStream
import cipher.stream.support.DecryptingReader
import cipher.stream.support.KeyScheduler
import cipher.stream.support.KeyUnmasker
import cipher.stream.support.StringDecodeState
import io.weldaria.softpos.kernelsdk.InternalReader
import io.weldaria.softpos.kernelsdk.advanceDecodeIndex
import java.io.InputStream
import java.util.Properties

internal class KernelBuildConfig(context: Context) {

    private val enabled: Boolean

    init {
        // This call must come before buildProperties is read, because that lateinit field stays
        // unset until a load succeeds, and reading it earlier throws.
        load(context)
        val properties = buildProperties
        val key = decodeString(
            "",
            View.combineMeasuredStates(0, 0) + 58897
        ).intern()
        // A missing property gives null and so false, and toBoolean is true only for "true" in any
        // letter case, so any other text also leaves the flag false.
        enabled = properties.getProperty(key)?.toBoolean() == true
    }

    fun isEnabled(): Boolean {
        return enabled
    }

    companion object {
        /**
         * The flag lives in the companion and is shared by all instances, so once it is set, later
         * constructions reuse the parsed properties without touching the asset.
         */
        private var propertiesLoaded: Boolean = false
        private lateinit var buildProperties: Properties

        private var keySeed: Long = 0L

        private var marker: Int = 0
        private var encodedBytes: ByteArray = ByteArray(0)

        /**
         * mask and saltByte are handed to KeyUnmasker in wrapStream together with the route bytes.
         */
        private var mask: Long = 5887649970206512624L
        private var saltByte: Byte = -107

        init {
            initKeySeed()
            initBytes()
        }

        private fun initKeySeed() {
            keySeed = 4773254747506995211L
        }

        private fun initBytes() {
            val bytes = byteArrayOf()
            val size = -62
            encodedBytes = bytes
            marker = size + 137
        }

        private fun isPropertiesLoaded(): Boolean {
            return propertiesLoaded
        }

        private fun setProperties(value: Properties) {
            buildProperties = value
        }

        private fun markLoaded() {
            propertiesLoaded = true
        }

        // Decodes an obfuscated string character by character with the key seed.
        private fun decodeString(
            seed: String,
            delta: Int
        ): String {
            // Works in two passes: the first XORs each decoded char with keySeed xor hi into a
            // long, and the second keeps only the low 16 bits of each long as a char, so the
            // output has as many chars as seed.
            val chars = seed.toCharArray()
            val inner = StringDecodeState()
            inner.offset = delta
            val longs = LongArray(chars.size)
            inner.index = 0
            val hi = -0x3db18b176f1f0689L
            while (inner.index < chars.size) {
                val cached = inner
                val raw = InternalReader.decodeChar(chars[cached.index], cached, cached).toLong()
                longs[cached.index] = raw xor (keySeed xor hi)
                // The index moves only through advanceDecodeIndex, so the loop ends when that
                // helper brings index up to chars.size.
                advanceDecodeIndex(inner, inner)
            }
            val output2 = CharArray(chars.size)
            inner.index = 0
            while (inner.index < chars.size) {
                val hop = (longs[inner.index] and 0xFFFF).toInt()
                output2[inner.index] = hop.toChar()
                advanceDecodeIndex(inner, inner)
            }
            return String(output2)
        }

        // Rebuilds a string from the running differences stored in encodedBytes.
        private fun decodeBytes(
            offsetA: Byte,
            offsetB: Int,
            offsetC: Short
        ): String {
            // The output length is 32 - 4 * offsetA, so offsetA = 7 gives 4 chars and offsetA = 5
            // gives 12.
            val length = 32 - offsetA * 4
            val source = encodedBytes
            var rolling = 57 - offsetB
            var bias = 111 - offsetC * 2
            val buffer = ByteArray(length)
            var position = 0
            if (source == null) {
                bias = length - bias - 1
            }
            while (true) {
                rolling += 1
                val next = position + 1
                buffer[position] = bias.toByte()
                if (next == length) {
                    // Each byte becomes one char with a zero high byte.
                    return String(CharArray(length) { (buffer[it].toInt() and 0xFF).toChar() })
                }
                // Each byte after the first equals the previous one minus source[rolling] minus 1,
                // with rolling already incremented, so the reads start at encodedBytes[58 -
                // offsetB].
                bias = bias - source[rolling] - 1
                position = next
            }
        }

        private fun wrapStream(
            input: InputStream,
            callId: Int,
            zBand: Int,
            routeBytes: ByteArray
        ): InputStream {
            // KeyUnmasker works on a copy, so the array the caller passed in is never handed to
            // it.
            val copyBytes = ByteArray(routeBytes.size)
            routeBytes.copyInto(copyBytes)
            KeyUnmasker.unmask(copyBytes, saltByte, mask)
            val zaxis = KeyScheduler.expand(zBand)
            val stream = DecryptingReader(input, callId, copyBytes, zaxis)
            // The returned stream is the one Properties parses, so whatever DecryptingReader
            // produces must be valid properties text.
            return DecryptingInputStream(stream)
        }

        fun load(context: Context) {
            if (isPropertiesLoaded()) {
                return
            }
            val properties = Properties()
            val assets = context.assets
            val index1 = encodedBytes[19]
            val index2 = (-encodedBytes[34]).toByte()
            val assetName = decodeBytes(index1, index2.toInt(), index1.toShort())
            // The asset opener's class and method names are both rebuilt from encodedBytes and
            // called reflectively on context.assets with the decoded asset name, and the result is
            // cast to InputStream.
            val stream = try {
                val assetClass = Class.forName(
                    decodeBytes(
                        encodedBytes[12],
                        (encodedBytes[12].toInt() or 0x1f).toByte().toInt(),
                        encodedBytes[13].toShort()
                    )
                )
                assetClass.getMethod(
                    decodeBytes(encodedBytes[13], encodedBytes[12].toInt(), encodedBytes[12].toShort()),
                    String::class.java
                ).invoke(assets, assetName) as InputStream
            } catch (thrown: Throwable) {
                // Rethrowing the cause turns an exception wrapped by Method.invoke back into the
                // one the opener threw, and any throwable without a cause is rethrown as is.
                throw thrown.cause ?: thrown
            }
            val wrapped = wrapStream(
                input = stream,
                callId = SystemClock.uptimeMillis().compareTo(0L) + 9,
                zBand = 512194785 - View.combineMeasuredStates(0, 0),
                routeBytes = byteArrayOf()
            )
            // use closes the stream even if parsing throws. The loaded flag is set only after this
            // line, so a failed load leaves the flag false and the next construction tries again.
            wrapped.use { properties.load(it) }
            setProperties(properties)
            markLoaded()
        }
    }
}

/*
 * Exposes card and VAS reading, configuration and NFC checks by forwarding each call to a
 * KernelSDKDelegate, and instances can only be obtained through Builder. Builder collects context,
 * environment, country and a mock-NFC flag, and build() validates them, starts
 * KernelCrashReporting with those values as tags, and only then creates the delegate. The log
 * line, error messages and tag keys that build() uses are produced at runtime by two private
 * decoders in the companion. Each decoder writes its output into a one-element array passed in by
 * the caller instead of returning it.
 */
package io.weldaria.softpos.kernelsdk

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.graphics.ImageFormat
import android.telephony.cdma.CdmaCellLocation
import android.text.AndroidCharacter
import android.text.TextUtils
import android.view.View
import android.view.ViewConfiguration
import android.widget.ExpandableListView

import strings.decoding.state.StringDecodeState
import strings.decoding.state.TextDecodeState

import io.weldaria.softpos.kernelsdk.nfc.devices.`MelveliaDevice$enableReader$3`
import io.weldaria.softpos.kernelsdk.utils.KernelLogger
import io.weldaria.spin.LocalizationField

import org.json.JSONObject

/**
 * The constructor is private, so every instance comes from Builder.build(). Every instance method
 * forwards either to this delegate or to a class-level function of KernelSDKDelegate.
 */
class KernelSDK private constructor(private val delegate: KernelSDKDelegate) {

    /**
     * Passes the configuration to the delegate and returns its result.
     */
    fun config(config: JSONObject): KernelConfigResult = delegate.setConfig(config)

    /**
     * vasMerchant defaults to null, so callers that omit it pass null straight to the delegate,
     * which decides how to treat it.
     */
    fun readCard(
        kernelTransactionData: KernelTransactionData,
        activity: Activity,
        kernelCallBack: KernelCallBack,
        vasMerchant: VasMerchant? = null,
    ) {
        delegate.readCard(kernelTransactionData, activity, kernelCallBack, vasMerchant)
    }

    /**
     * Unlike readCard, this calls KernelSDKDelegate at class level rather than this instance's
     * delegate, so none of the builder's settings are passed as arguments.
     */
    fun readVas(
        vasMerchant: VasMerchant,
        activity: Activity,
        vasCallBack: VasCallBack,
    ) {
        KernelSDKDelegate.startVasReader(vasMerchant, activity, vasCallBack)
    }

    /**
     * Cancel Reading
     */
    fun cancelReading() {
        delegate.releaseReader()
    }

    /** Hands the host's online response to the kernel; false when no kernel is set up. */
    fun continueContactTransaction(onlineResponse: ByteArray): Boolean =
        delegate.continueContactTransaction(onlineResponse)

    /**
     * Initializes the NFC device through the delegate.
     */
    fun invokeNfcManager(context: Context) {
        // Like readVas, this calls KernelSDKDelegate at class level, so the Context given here
        // need not be the one given to the builder.
        KernelSDKDelegate.initDevice(context)
    }

    /**
     * Checks if NFC is supported on the device.
     *
     * @return `true` if NFC is available, `false` otherwise.
     */
    fun isNfcSupported() = delegate.isDeviceAvailable()

    /**
     * Checks if NFC is enabled on the device.
     *
     * @return `true` if NFC is enabled, `false` otherwise.
     */
    fun isNfcEnabled() = delegate.isDeviceReady()


    /**
     * Each setter stores its value and returns this builder through apply, so calls can be chained
     * in any order before build(). Fields that are never set stay null until build() checks them.
     */
    class Builder() {
        private var _context: Context? = null
        private var _environment: KernelEnvironment? = null
        private var _country: KernelCountry? = null
        private var _readerVersion: String? = null
        // This is nullable so that build() can treat an unset flag as false.
        private var _shouldMockNfc: Boolean? = null


        fun context(context: Context) = apply {
            _context = context
        }

        fun country(country: KernelCountry) = apply {
            _country = country
        }

        fun environment(environment: KernelEnvironment) = apply {
            _environment = environment
        }

        private fun readerVersion(version: String) = apply {
            _readerVersion = version
        }

        fun shouldMockNfc(shouldMockNfc: Boolean) = apply {
            _shouldMockNfc = shouldMockNfc
        }

        // The lock is on the builder instance, so concurrent build() calls on one builder read a
        // consistent set of fields. Context, environment and country are checked in that order, so
        // only the first missing one is reported through an IllegalStateException.
        @Synchronized
        fun build(): KernelSDK {
            // The debug message is logged before any validation, so it is emitted even when
            // build() then throws.
            val logMessage = arrayOfNulls<Any>(1)
            decodeString("", Color.red(0), logMessage)
            KernelLogger.debug((logMessage[0] as String).intern())
            // Each field is copied into a local because a mutable property cannot be smart-cast,
            // and the non-null locals are used from here on.
            val context = _context
            if (context == null) {
                val message = arrayOfNulls<Any>(1)
                decodeText(
                    (ViewConfiguration.getKeyRepeatDelay() shr 16) + 12,
                    27 - ExpandableListView.getPackedPositionChild(0L),
                    "",
                    true,
                    130 - ExpandableListView.getPackedPositionType(0L),
                    message,
                )
                throw IllegalStateException((message[0] as String).intern())
            }
            val environment = _environment
            if (environment == null) {
                val message = arrayOfNulls<Any>(1)
                decodeText(
                    24 - (ViewConfiguration.getTouchSlop() shr 8),
                    TextUtils.lastIndexOf("", '0', 0, 0) + 33,
                    "",
                    true,
                    132 - ExpandableListView.getPackedPositionType(0L),
                    message,
                )
                throw IllegalStateException((message[0] as String).intern())
            }

            val country = _country
            if (country == null) {
                val message = arrayOfNulls<Any>(1)
                decodeString("", View.combineMeasuredStates(0, 0), message)
                throw IllegalStateException((message[0] as String).intern())
            }

            val readerVersion = _readerVersion
            // An unset flag becomes false. The same value is reported as a tag and passed to the
            // delegate.
            val mockNfc = _shouldMockNfc ?: false
            val environmentName = environment.name

            // Each of the four tag keys is decoded into its own one-element array using arguments
            // computed from platform calls at runtime. The keys are interned before they are used
            // as map keys.
            val countryKey = arrayOfNulls<Any>(1)
            decodeString("", TextUtils.lastIndexOf("", '0') + 1, countryKey)

            val degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0)
            val friction = ViewConfiguration.getScrollFriction()
            val environmentKey = arrayOfNulls<Any>(1)
            decodeText(
                (if (degrees > 0.0) 1 else if (degrees == 0.0) 0 else -1) + 18,
                AndroidCharacter.getMirror('0').code - 30,
                "",
                false,
                (if (friction > 0.0f) 1 else if (friction == 0.0f) 0 else -1) + 144,
                environmentKey,
            )

            val secondFriction = ViewConfiguration.getScrollFriction()
            val actionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout()
            val mockNfcKey = arrayOfNulls<Any>(1)
            decodeText(
                (if (secondFriction > 0.0f) 1 else if (secondFriction == 0.0f) 0 else -1) + 14,
                20 - (ViewConfiguration.getPressedStateDuration() shr 16),
                "",
                true,
                142 - (if (actionKeyTimeout < 0L) -1 else if (actionKeyTimeout == 0L) 0 else 1),
                mockNfcKey,
            )

            val versionKey = arrayOfNulls<Any>(1)
            decodeText(
                ImageFormat.getBitsPerPixel(0) + 5,
                14 - (ViewConfiguration.getLongPressTimeout() shr 16),
                "",
                true,
                144 - ExpandableListView.getPackedPositionGroup(0L),
                versionKey,
            )

            // Crash reporting is initialized before the delegate is created. The tags pair the
            // four decoded keys with the country name, the environment name, the mock flag as
            // "true" or "false", and the reader version or an empty string when it is unset. If
            // two decoded keys were equal, mapOf would keep only the later pair.
            KernelCrashReporting.init(
                context, environmentName, mapOf(
                    (countryKey[0] as String).intern() to country.name,
                    (environmentKey[0] as String).intern() to environment.name,
                    (mockNfcKey[0] as String).intern() to mockNfc.toString(),
                    (versionKey[0] as String).intern() to (readerVersion ?: ""),
                )
            )

            // The delegate receives only context, country and the mock flag. Environment and
            // reader version reach only the crash-reporting call.
            val delegate = KernelSDKDelegate(context, country, mockNfc)

            return KernelSDK(delegate)
        }

        companion object {
            /**
             * This runs once, when the companion is first initialized, so the native library is
             * loaded before m can be called.
             */
            init {
                System.loadLibrary("")
            }

            /**
             * The key is XORed with a fixed constant before it is passed to prepare, and it is
             * also passed unchanged to decodeChar for every character.
             */
            private val stringKey: Long = -6631948610161372036L
            private val textKey: Int = 1954096679

            @JvmStatic
            external fun m(
                arg0: Any?,
                arg1: Any?,
                arg2: Int,
                arg3: Any?,
                arg4: Any?,
                arg5: Int,
                arg6: Any?,
                arg7: Any?,
                arg8: Int,
                arg9: Any?,
                arg10: Any?,
                arg11: Int,
                arg12: Any?,
            ): Int

            // The decoders call the native step above under these names.
            @JvmStatic fun locateFirstColumn(a0: Any?, a1: Any?, a2: Char, a3: Any?, a4: Any?, a5: Char, a6: Any?, a7: Any?, a8: Char, a9: Any?, a10: Any?, a11: Char, a12: Any?): Int = m(a0, a1, a2.code, a3, a4, a5.code, a6, a7, a8.code, a9, a10, a11.code, a12)
            /**
             * This wrapper and the two beside it are identical: each converts its four Char
             * arguments to their Int codes and passes all thirteen arguments to m in the same
             * order.
             */
            @JvmStatic fun findIndex(a0: Any?, a1: Any?, a2: Char, a3: Any?, a4: Any?, a5: Char, a6: Any?, a7: Any?, a8: Char, a9: Any?, a10: Any?, a11: Char, a12: Any?): Int = m(a0, a1, a2.code, a3, a4, a5.code, a6, a7, a8.code, a9, a10, a11.code, a12)
            @JvmStatic fun locatePair(a0: Any?, a1: Any?, a2: Char, a3: Any?, a4: Any?, a5: Char, a6: Any?, a7: Any?, a8: Char, a9: Any?, a10: Any?, a11: Char, a12: Any?): Int = m(a0, a1, a2.code, a3, a4, a5.code, a6, a7, a8.code, a9, a10, a11.code, a12)

            /**
             * Decodes an encoded string and stores the result in `result[0]`;
             * the first four decoded characters are skipped.
             */
            @JvmStatic
            private fun decodeString(
                encoded: String?,
                seed: Int,
                result: Array<Any?>,
            ) {
                // A null encoded string gives a null chars array, which is handed to prepare as
                // is.
                val chars = encoded?.toCharArray()
                val state = StringDecodeState()
                // The first four entries of the prepared array act as a repeating key and are left
                // out of the result.
                val decoded = StringDecodeState.prepare(stringKey xor 0xa5e0ee6c29f53d0eUL.toLong(), chars, seed)
                state.index = 4
                // The loop body never changes state.index itself, so the loop moves forward only
                // through LocalizationField.advance.
                while (state.index < decoded.size) {
                    state.position = state.index - 4
                    // Each entry is XORed with one of the first four entries, chosen by index
                    // modulo 4, and then decoded using its zero-based position after the prefix.
                    // For example, index 9 uses entry 1 and position 5.
                    decoded[state.index] = `MelveliaDevice$enableReader$3`.decodeChar(
                        decoded[state.index].code xor decoded[state.index % 4].code,
                        state.position,
                        stringKey,
                    )
                    LocalizationField.advance(state, state)
                }
                // The array needs at least four entries: with exactly four the result is empty,
                // and with fewer the String constructor throws.
                result[0] = String(decoded, 4, decoded.size - 4)
            }

            /**
             * Decodes [length] characters of an encoded string, optionally rotating
             * and reversing them, and stores the result in `result[0]`.
             */
            @JvmStatic
            private fun decodeText(
                rotation: Int,
                length: Int,
                encoded: String?,
                reverse: Boolean,
                shift: Int,
                result: Array<Any?>,
            ) {
                val chars = encoded?.toCharArray()
                val state = TextDecodeState()
                // length sets the output size and must not exceed the encoded text's length, or
                // reading chars throws. Because chars is dereferenced with !!, a null encoded
                // string fails on the first character whenever length is positive.
                var decoded = CharArray(length)
                state.index = 0
                while (state.index < length) {
                    state.current = chars!![state.index]
                    // Each character code is shifted by adding shift, and the result is then
                    // passed through translateChar with textKey.
                    decoded[state.index] = (state.current.code + shift).toChar()
                    val index = state.index
                    decoded[index] = `InternalReader$spinEmvListener$1`.translateChar(decoded[index], textKey)
                    // This call is the only thing in the loop body that can advance state.index.
                    SetConfigSteps.step(state, state)
                }
                // This rotates left by rotation positions: with length 5 and rotation 2, "abcde"
                // becomes "cdeab". A rotation larger than length makes arraycopy throw, and a
                // rotation of zero or less skips this step.
                if (rotation > 0) {
                    state.rotation = rotation
                    val copy = CharArray(length)
                    System.arraycopy(decoded, 0, copy, 0, length)
                    System.arraycopy(copy, 0, decoded, length - state.rotation, state.rotation)
                    System.arraycopy(copy, state.rotation, decoded, 0, length - state.rotation)
                }
                // Reversal is applied after rotation, so with the example above and reverse set,
                // the result is "baedc".
                if (reverse) {
                    val reversed = CharArray(length)
                    state.index = 0
                    while (state.index < length) {
                        reversed[state.index] = decoded[length - state.index - 1]
                        SetConfigSteps.step(state, state)
                    }
                    decoded = reversed
                }
                result[0] = String(decoded)
            }
        }
    }
}

/*
 * Builds a SpinEMV from a SpinEMVConfig by passing the terminal config JSON to the native
 * nCreateInstance call and storing the returned handle in its address field. If the handle is
 * zero, or anything is thrown in that step, the failure is logged with Log.e and rethrown inside
 * SpinEMVInitializationException. The log tag and messages come from decode, which shifts each
 * char, mixes it with cipherKey, then may rotate and reverse the buffer. version() returns the
 * native version string from SpinEMV.nGetVersion. Static counters are advanced modulo 128 across
 * calls.
 */
package io.weldaria.spin;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;

import text.codec.state.DecodeState;

import io.weldaria.softpos.kernelsdk.CharCipher;
import io.weldaria.softpos.kernelsdk.ConfigStepper;

public class SpinEMVFactory {

    /**
     * Counters kept in the range 0 to 127 by the modulo 128 updates in decode, createInstance and
     * version.
     */
    private static int decodeTick;
    private static int decodeSeed = 1;
    private static int flowSeed = 1;
    /**
     * Key handed to CharCipher.combine for every decoded char.
     */
    private static int cipherKey = 1954096757;
    private static int flowTick;

    // Decodes an embedded string: shifts each char by offset, mixes it with the key,
    // then optionally rotates by the given amount and reverses the result.
    private static void decode(int rotation, int length, String data, boolean reverse, int offset, Object[] result) {
        Object source = data;
        int unused = 2 % 2;
        if (data != null) {
            int tick = decodeSeed + 23;
            decodeTick = tick % 128;
            if (tick % 2 != 0) {
                data.toCharArray();
                throw null;
            }
            source = data.toCharArray();
        }
        char[] dataChars = (char[]) source;
        // DecodeState carries the loop index, the current char and the rotation;
        // ConfigStepper.advance steps it between iterations.
        DecodeState state = new DecodeState();
        char[] decoded = new char[length];
        state.index = 0;
        while (state.index < length) {
            int tick = decodeSeed + 41;
            decodeTick = tick % 128;
            int parity = tick % 2;
            state.current = dataChars[state.index];
            // The offset is added before combining, so with offset 215 a char of value 10 becomes
            // 225 and then goes to CharCipher.combine.
            decoded[state.index] = (char) (state.current + offset);
            int index = state.index;
            decoded[index] = CharCipher.combine(decoded[index], cipherKey);
            ConfigStepper.advance(state, state);
        }
        if (rotation > 0) {
            int tick = decodeSeed + 79;
            decodeTick = tick % 128;
            int parity = tick % 2;
            state.rotation = rotation;
            // Left rotation by rotation chars through a copy: with length 5 and rotation 2,
            // "abcde" becomes "cdeab". Rotation must not exceed length, or arraycopy throws.
            char[] copy = new char[length];
            System.arraycopy(decoded, 0, copy, 0, length);
            System.arraycopy(copy, 0, decoded, length - state.rotation, state.rotation);
            System.arraycopy(copy, state.rotation, decoded, 0, length - state.rotation);
        }
        if (reverse) {
            int tick = decodeTick + 97;
            decodeSeed = tick % 128;
            char[] reversed;
            if (tick % 2 == 0) {
                reversed = new char[length];
                state.index = 1;
            } else {
                reversed = new char[length];
                state.index = 0;
            }
            while (state.index < length) {
                // Mirrors the buffer index by index, so "abc" becomes "cba".
                reversed[state.index] = decoded[length - state.index - 1];
                ConfigStepper.advance(state, state);
            }
            decoded = reversed;
        }
        // The result goes back through a one-element array supplied by the caller, who reads and
        // interns slot 0.
        result[0] = new String(decoded);
    }

    /**
     * Returns the instance only after the native side hands back a non-zero handle; otherwise
     * callers get SpinEMVInitializationException with the cause attached.
     */
    public static ISpinEMV createInstance(SpinEMVConfig config) {
        int unused = 2 % 2;
        SpinEMV spinEMV = new SpinEMV(config);
        try {
            // A zero handle signals that native creation failed.
            spinEMV.address = spinEMV.nCreateInstance(config.getTerminalConfigJson());
            if (spinEMV.address == 0L) {
                int rotation = 17 - TextUtils.getTrimmedLength("");
                int length = TextUtils.indexOf("", "", 0, 0) + 28;
                int offset = (ViewConfiguration.getTouchSlop() >> 8) + 215;
                Object[] aObj = new Object[1];
                decode(rotation, length,
                        "",
                        true, offset, aObj);
                String b = ((String) aObj[0]).intern();
                // This Error is caught by the catch below, so callers see it only as the cause of
                // SpinEMVInitializationException.
                throw new Error(b);
            }
        } catch (Throwable error) {
            int tagRotation = Color.blue(0) + 5;
            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
            // Subtracts the sign of the timeout: a positive timeout gives length 14, and zero
            // gives 15.
            int tagLength = 15 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1);
            int tagOffset = 213 - Color.argb(0, 0, 0, 0);
            Object[] aObj2 = new Object[1];
            decode(tagRotation, tagLength, "", false, tagOffset, aObj2);
            String str = ((String) aObj2[0]).intern();
            int logRotation = 25 - (android.os.Process.myTid() >> 22);
            int logLength = 29 - TextUtils.getOffsetAfter("", 0);
            int logOffset = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 214;
            Object[] aObj3 = new Object[1];
            decode(logRotation, logLength,
                    "",
                    false, logOffset, aObj3);
            // Logs the original throwable under the decoded tag before wrapping it.
            Log.e(str, ((String) aObj3[0]).intern(), error);
            int messageRotation = 11 - Gravity.getAbsoluteGravity(0, 0);
            int messageLength = 32 - View.MeasureSpec.getSize(0);
            int messageOffset = TextUtils.getCapsMode("", 0, 0) + 213;
            Object[] aObj4 = new Object[1];
            decode(messageRotation, messageLength,
                    "",
                    true, messageOffset, aObj4);
            String str2 = ((String) aObj4[0]).intern();
            throw new SpinEMVInitializationException(str2, error);
        }
        int next = flowTick + 1;
        int seed = flowSeed = next % 128;
        int parity = next % 2;
        int tick = seed + 113;
        flowTick = tick % 128;
        if (tick % 2 != 0) {
            throw null;
        }
        return spinEMV;
    }

    /**
     * Returns the native library version string without needing an instance.
     */
    public static String version() {
        int unused = 2 % 2;
        int before = flowSeed + 45;
        flowTick = before % 128;
        int parity = before % 2;
        String version = SpinEMV.nGetVersion();
        int after = flowSeed + 65;
        flowTick = after % 128;
        if (after % 2 != 0) {
            ((Object) null).hashCode();
            throw null;
        }
        return version;
    }

}

/*
 * Holds a terminal configuration as a JSON object and reads three values from it: an integer and a
 * boolean from fields of a nested section, and a country code from the first element of an array.
 * Every section name, field name and error message is produced at runtime by decryptString from an
 * integer key, rather than written as a literal. The static readers wrap any JSON failure in
 * IllegalStateException; validateJsonConfig runs all three, and setTerminalConfigJson calls it
 * before storing a new object. ConfigBuilder starts from a default JSON string decoded in its
 * constructor, lets the caller replace it, and build wraps the current object in a new
 * SpinEMVConfig. The static counters guardA and guardB are read and rewritten by most methods, so
 * they are state shared across all instances and threads.
 */
package io.weldaria.spin;

import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import cipher.text.state.CharDecodeState;
import cipher.text.state.LongDecodeState;

import io.weldaria.softpos.kernelsdk.CharCipher;
import io.weldaria.softpos.kernelsdk.ConfigStepper;
import io.weldaria.softpos.kernelsdk.InternalReader;
import io.weldaria.softpos.kernelsdk.VasKt;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SpinEMVConfig {
    /**
     * Set by the private constructor, which only checks for null, and replaced by
     * setTerminalConfigJson only after validation passes.
     */
    private JSONObject configObject;

    /**
     * Validates that the required fields can be read from the given configuration.
     */
    public static void validateJsonConfig(JSONObject jsonObject) {
        int zero = 2 % 2;
        // Counter updates reduce modulo 128, so guardA and guardB always stay in the range 0 to
        // 127 however many calls are made.
        int next = guardB + 29;
        guardA = next % 128;
        int parity = next % 2;
        // Reads run in the order currency, country, auto-run; the first failing read throws
        // IllegalStateException and stops the rest, and passing validation simply means no
        // exception.
        getDefaultCurrencyCode(jsonObject);
        getCountryCode(jsonObject);
        SpinEMVConfig.isAutoRun(jsonObject);
        int after = guardA + 5;
        guardB = after % 128;
        int afterParity = after % 2;
    }

    public String getConfigObject() {
        int zero = 2 % 2;
        int next = guardA + 45;
        guardB = next % 128;
        int parity = next % 2;
        // Uses the compact form with no whitespace, unlike getTerminalConfigJson, which calls
        // toString with an indent argument.
        String json = configObject.toString();
        int after = guardA + 109;
        guardB = after % 128;
        int afterParity = after % 2;
        return json;
    }

    public int getCountryCode() {
        int zero = 2 % 2;
        int next = guardA + 81;
        guardB = next % 128;
        int parity = next % 2;
        JSONObject configObject = this.configObject;
        if (parity == 0) {
            SpinEMVConfig.getCountryCode(configObject);
            throw null;
        }
        // Delegates to the static reader on the stored object; a config stored through the builder
        // was never validated, so this can still throw IllegalStateException if the array is
        // missing or empty.
        int countryCode = SpinEMVConfig.getCountryCode(configObject);
        int after = guardA + 117;
        guardB = after % 128;
        if (after % 2 == 0) {
            throw null;
        }
        return countryCode;
    }

    public int getDefaultCurrencyCode() {
        int zero = 2 % 2;
        int next = guardA + 1;
        guardB = next % 128;
        int parity = next % 2;
        // Reads the value on each call instead of caching it, so it always reflects the object
        // currently stored.
        int defaultCurrencyCode = SpinEMVConfig.getDefaultCurrencyCode(configObject);
        if (parity == 0) {
            int trap = 66 / 0;
        }
        return defaultCurrencyCode;
    }

    public boolean isAutoRun() {
        int zero = 2 % 2;
        int next = guardB + 5;
        guardA = next % 128;
        int parity = next % 2;
        boolean autoRun = isAutoRun(configObject);
        int after = guardB + 41;
        guardA = after % 128;
        if (after % 2 != 0) {
            ((Object) null).hashCode();
            throw null;
        }
        return autoRun;
    }

    /**
     * Fetches a nested section by name, then an integer field inside it; both names come from
     * decryptString with keys computed from platform calls, and any failure, including a missing
     * section or a value that getInt cannot convert, is rethrown as IllegalStateException carrying
     * the original exception as its cause.
     */
    private static int getDefaultCurrencyCode(JSONObject jsonObject) {
        int zero = 2 % 2;
        int next = guardA + 61;
        guardB = next % 128;
        int parity = next % 2;
        try {
            JSONObject section;
            String fieldName;
            if (parity == 0) {
                int sectionKey = TextUtils.lastIndexOf("", 'V', 1, 0) * 34218;
                Object[] sectionOut = new Object[1];
                decryptString("", sectionKey, sectionOut);
                section = jsonObject.getJSONObject(((String) sectionOut[0]).intern());
                long position = ExpandableListView.getPackedPositionForChild(0, 1);
                int fieldKey = 12548 >>> (position < 1L ? -1 : position == 1L ? 0 : 1);
                Object[] fieldOut = new Object[1];
                decryptString("", fieldKey, fieldOut);
                fieldName = (String) fieldOut[0];
            } else {
                // TextUtils.lastIndexOf on empty text returns -1, so the section key here is 34218
                // - 1 = 34217.
                int sectionKey = TextUtils.lastIndexOf("", '0', 0, 0) + 34218;
                Object[] sectionOut = new Object[1];
                decryptString("", sectionKey, sectionOut);
                section = jsonObject.getJSONObject(((String) sectionOut[0]).intern());
                long position = ExpandableListView.getPackedPositionForChild(0, 0);
                int fieldKey = 17518 - (position < 0L ? -1 : position == 0L ? 0 : 1);
                Object[] fieldOut = new Object[1];
                decryptString("", fieldKey, fieldOut);
                fieldName = (String) fieldOut[0];
            }
            return section.getInt(fieldName.intern());
        } catch (Throwable th) {
            // getOffsetBefore returns 0 for offset 0, so the message key is 11909, the same key
            // getCountryCode uses for its failure message.
            int messageKey = 11909 - TextUtils.getOffsetBefore("", 0);
            Object[] messageOut = new Object[1];
            decryptString("", messageKey, messageOut);
            String message = ((String) messageOut[0]).intern();
            throw new IllegalStateException(message, th);
        }
    }

    /**
     * Reads the country code from the first entry of the configured array.
     */
    private static int getCountryCode(JSONObject jsonObject) {
        int zero = 2 % 2;
        int next = guardB + 107;
        guardA = next % 128;
        int parity = next % 2;
        int countryCode;
        try {
            // A packed position for group 0 is 0, so the comparison yields 0 and the array key is
            // 44587.
            long position = ExpandableListView.getPackedPositionForGroup(0);
            int arrayKey = 44587 - (position < 0L ? -1 : position == 0L ? 0 : 1);
            Object[] arrayOut = new Object[1];
            decryptString("", arrayKey, arrayOut);
            JSONArray entries = jsonObject.getJSONArray(((String) arrayOut[0]).intern());
            // An empty array is turned into an explicit JSONException so it takes the same catch
            // path as a missing array; only the first entry is ever read, and later entries are
            // ignored.
            if (entries.length() == 0) {
                // The default scroll delay is far below 65536, so shifting it right by 16 gives 0
                // and the key is 54091.
                int emptyKey = (ViewConfiguration.getScrollDefaultDelay() >> 16) + 54091;
                Object[] emptyOut = new Object[1];
                decryptString("", emptyKey, emptyOut);
                String emptyMessage = ((String) emptyOut[0]).intern();
                throw new JSONException(emptyMessage);
            }
            JSONObject firstEntry = entries.getJSONObject(0);
            // The fading edge length is small, so the shift yields 0 and the field key is 863.
            int fieldKey = 863 - (ViewConfiguration.getFadingEdgeLength() >> 16);
            Object[] fieldOut = new Object[1];
            decryptString("", fieldKey, fieldOut);
            countryCode = firstEntry.getInt(((String) fieldOut[0]).intern());
        } catch (Throwable th) {
            int messageKey = TextUtils.getOffsetBefore("", 0) + 11909;
            Object[] messageOut = new Object[1];
            decryptString("", messageKey, messageOut);
            String message = ((String) messageOut[0]).intern();
            throw new IllegalStateException(message, th);
        }
        int after = guardA + 109;
        guardB = after % 128;
        int afterParity = after % 2;
        return countryCode;
    }

    /**
     * Decodes an obfuscated string with the given key and stores the result in out[0].
     */
    private static void decryptString(String encoded, int key, Object[] out) {
        // Holds the input string until it is converted to a char array, after which the decode
        // loop reads it as chars.
        Object source = encoded;
        int zero = 2 % 2;
        int next = guardSlot + 71;
        int step = next % 128;
        guardSlotNext = step;
        convert: {
            if (next % 2 == 0) {
                int trap = 89 / 0;
                if (encoded == null) {
                    break convert;
                }
            } else if (encoded == null) {
                break convert;
            }
            step += 5;
            guardSlot = step % 128;
            if (step % 2 != 0) {
                source = encoded.toCharArray();
                int trap = 90 / 0;
            } else {
                source = encoded.toCharArray();
            }
        }
        char[] chars = (char[]) source;
        // The state object carries the key and the loop index; the loop depends on VasKt.advance
        // to move the index forward, since nothing else increments it.
        LongDecodeState state = new LongDecodeState();
        state.key = key;
        int length = chars.length;
        long[] decoded = new long[length];
        state.index = 0;
        while (state.index < chars.length) {
            int loopStep = guardSlot + 123;
            guardSlotNext = loopStep % 128;
            if (loopStep % 2 == 0) {
                // Each character is decoded with the shared state, and the long result is combined
                // with keyMaterial; which formula is applied depends on the parity of the counter.
                decoded[state.index] = InternalReader.decodeChar(chars[state.index], state,
                        state) & keyMaterial % -4445487239956203145L;
            } else {
                int index = state.index;
                long value = InternalReader.decodeChar(chars[state.index], state, state);
                decoded[index] = 0xc24e74e890e0f977L ^ keyMaterial ^ value;
            }
            VasKt.advance(state, state);
            int afterStep = guardSlot + 115;
            guardSlotNext = afterStep % 128;
            int afterParity = afterStep % 2;
        }
        // The second pass casts each long to char, keeping only its low 16 bits, so a decoded
        // value of 0x10041 becomes the character 0x0041.
        char[] result = new char[length];
        state.index = 0;
        while (state.index < chars.length) {
            result[state.index] = (char) (int) decoded[state.index];
            VasKt.advance(state, state);
        }
        // The result goes out through out[0] instead of a return value; every caller casts it to
        // String and interns it.
        out[0] = new String(result);
    }

    // Counters that drive the parity checks spread through this class.
    private static int guardSlot;

    private static int guardSlotNext = 1;

    /**
     * Combined with every decoded value, so changing it changes every name and message that
     * decryptString produces.
     */
    private static long keyMaterial = 1141972106867324301L;

    /**
     * Static and shared by every instance; methods here read one counter and write the other.
     */
    private static int guardA;
    private static int guardB = 1;

    /**
     * Check if autorun is enabled
     */
    public static boolean isAutoRun(JSONObject jsonObject) {
        int zero = 2 % 2;
        int next = guardA + 99;
        guardB = next % 128;
        int parity = next % 2;
        boolean autoRun;
        try {
            // MotionEvent.axisFromString returns -1 for an unknown name, so the section key is
            // 34217, the same value the else branch of getDefaultCurrencyCode computes.
            int sectionKey = MotionEvent.axisFromString("") + 34218;
            Object[] sectionOut = new Object[1];
            decryptString("", sectionKey, sectionOut);
            JSONObject section = jsonObject.getJSONObject(((String) sectionOut[0]).intern());
            float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
            // complexToFraction of 0 is 0.0, so the sign term is 0 and the field key is 11471.
            int fieldKey = (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1) + 11471;
            Object[] fieldOut = new Object[1];
            decryptString("", fieldKey, fieldOut);
            autoRun = section.getBoolean(((String) fieldOut[0]).intern());
        } catch (Throwable th) {
            long position = ExpandableListView.getPackedPositionForGroup(0);
            // A packed position for group 0 is 0, so the message key is 38047.
            int messageKey = 38047 - (position < 0L ? -1 : position == 0L ? 0 : 1);
            Object[] messageOut = new Object[1];
            decryptString("", messageKey, messageOut);
            String message = ((String) messageOut[0]).intern();
            throw new IllegalStateException(message, th);
        }
        int after = guardB + 65;
        guardA = after % 128;
        int afterParity = after % 2;
        return autoRun;
    }

    /**
     * Validation runs before the assignment, so input that fails leaves the previously stored
     * object in place.
     */
    public void setTerminalConfigJson(JSONObject jsonObject) {
        int zero = 2 % 2;
        int next = guardA + 73;
        guardB = next % 128;
        if (next % 2 == 0) {
            validateJsonConfig(jsonObject);
            configObject = jsonObject;
            throw null;
        }
        validateJsonConfig(jsonObject);
        configObject = jsonObject;
    }

    public String getTerminalConfigJson() {
        int zero = 2 % 2;
        int next = guardA + 15;
        guardB = next % 128;
        int parity = next % 2;
        try {
            // toString with an indent argument can throw JSONException; it is rethrown as an
            // unchecked RuntimeException built from that exception's cause.
            return configObject.toString(0);
        } catch (Throwable th) {
            throw new RuntimeException(th.getCause());
        }
    }

    /**
     * Private, so instances come only from ConfigBuilder; it rejects null with a RuntimeException
     * but does not check fields, which is why the getters can still throw later.
     */
    private SpinEMVConfig(JSONObject terminalConfig) {
        if (terminalConfig != null) {
            configObject = terminalConfig;
        } else {
            // combineMeasuredStates(0, 0) is 0, so the message key is 34421.
            int messageKey = 34421 - View.combineMeasuredStates(0, 0);
            Object[] messageOut = new Object[1];
            decryptString("", messageKey, messageOut);
            String message = ((String) messageOut[0]).intern();
            throw new RuntimeException(message);
        }
    }

    /**
     * Static entry point: Builder calls createBuilder, which calls create, which runs the private
     * ConfigBuilder constructor.
     */
    public static ConfigBuilder Builder() {
        int zero = 2 % 2;
        int next = guardA + 35;
        guardB = next % 128;
        if (next % 2 == 0) {
            ConfigBuilder.createBuilder();
            throw null;
        }
        ConfigBuilder builder = ConfigBuilder.createBuilder();
        int after = guardB + 5;
        guardA = after % 128;
        if (after % 2 != 0) {
            ((Object) null).hashCode();
            throw null;
        }
        return builder;
    }

    /**
     * Holds a JSON object that starts as a decoded default, can be replaced from a string, and is
     * wrapped by build.
     */
    public static class ConfigBuilder {
        /**
         * Decoded once in the static block with shift 99, length 112 and offset 110, the same
         * parameters the constructor computes.
         */
        private static final String EMPTY_CONFIG;

        // Counters that drive the parity checks spread through this class.
        private static int guardSlot;
        private static int guardSlotNext = 1;
        /**
         * Read by CharCipher.mix inside decryptString, so it must be set before the first decode.
         */
        private static int decryptKey;

        private static int guardA;
        private static int guardB = 1;
        private static int guardC = 1;
        private static int guardD;

        static void initDecryptKey() {
            decryptKey = 1954096690;
        }

        static {
            // Must run first in the static block, because the decryptString call below reads
            // decryptKey.
            initDecryptKey();
            float complexFloat = TypedValue.complexToFloat(0);
            // complexToFloat(0) is 0, so the shift is 99; the packed type of position 0 is the
            // group type, 0, so the length is 112.
            int shift = (complexFloat > 0.0F ? 1 : complexFloat == 0.0F ? 0 : -1) + 99;
            int length = ExpandableListView.getPackedPositionType(0L) + 112;
            float scrollFriction = ViewConfiguration.getScrollFriction();
            // Scroll friction is positive, so the sign term is 1 and the offset is 110.
            int offset = (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 109;
            Object[] out = new Object[1];
            decryptString(shift, length, "", false, offset, out);
            EMPTY_CONFIG = ((String) out[0]).intern();
            int next = guardC + 37;
            guardD = next % 128;
            int parity = next % 2;
        }

        /**
         * Decodes an obfuscated string by offsetting, mixing, rotating and optionally reversing
         * its characters, and stores the result in out[0].
         */
        private static void decryptString(int shift, int length, String encoded, boolean reverse, int offset,
                                          Object[] out) {
            int zero = 2 % 2;
            int next = guardSlotNext + 101;
            guardSlot = next % 128;
            if (next % 2 != 0) {
                ((Object) null).hashCode();
                throw null;
            }
            char[] chars = encoded != null ? encoded.toCharArray() : null;
            CharDecodeState state = new CharDecodeState();
            char[] result = new char[length];
            state.index = 0;
            // The loop bound is length, not the input's size, so the input must have at least
            // length characters.
            while (state.index < length) {
                state.current = chars[state.index];
                // The offset is added to each character before mixing, and char arithmetic wraps
                // at 16 bits; for example 'A' (65) plus 110 gives 175 before mix runs.
                result[state.index] = (char) (state.current + offset);
                int index = state.index;
                result[index] = CharCipher.mix(result[index], decryptKey);
                ConfigStepper.advance(state, state);
            }
            // Rotates the array left by shift places: "abcde" with shift 2 becomes "cdeab"; shift
            // must not exceed length, or arraycopy throws.
            if (shift > 0) {
                state.shift = shift;
                char[] copy = new char[length];
                System.arraycopy(result, 0, copy, 0, length);
                System.arraycopy(copy, 0, result, length - state.shift, state.shift);
                System.arraycopy(copy, state.shift, result, 0, length - state.shift);
            }
            // Reversal is applied after the rotation, so swapping the two steps would give a
            // different string.
            if (reverse) {
                int step = guardSlot + 9;
                guardSlotNext = step % 128;
                int stepParity = step % 2;
                char[] reversed = new char[length];
                state.index = 0;
                while (state.index < length) {
                    reversed[state.index] = result[length - state.index - 1];
                    ConfigStepper.advance(state, state);
                    int loopStep = guardSlot + 3;
                    guardSlotNext = loopStep % 128;
                    if (loopStep % 2 == 0) {
                        int unused = 3 / 5;
                    }
                }
                result = reversed;
            }
            out[0] = new String(result);
        }

        /**
         * The builder's current configuration; it is never null once the constructor returns,
         * because any parsing failure there throws.
         */
        private JSONObject jsonConfig;

        static ConfigBuilder createBuilder() {
            int zero = 2 % 2;
            int next = guardA + 25;
            guardB = next % 128;
            int parity = next % 2;
            ConfigBuilder builder = create();
            int after = guardA + 65;
            guardB = after % 128;
            if (after % 2 == 0) {
                throw null;
            }
            return builder;
        }

        /**
         * elapsedRealtimeNanos is positive, so the shift is 99; getDefaultSize(0, 0) is 0, so the
         * length is 112; convertQuartSecToDecDegrees(0) is 0.0, so the offset is 110; any failure
         * is wrapped in RuntimeException.
         */
        private ConfigBuilder() {
            try {
                long elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos();
                int shift = 100 - (elapsedRealtimeNanos < 0L ? -1 : elapsedRealtimeNanos == 0L ? 0 : 1);
                int length = View.getDefaultSize(0, 0) + 112;
                double degrees = CdmaCellLocation.convertQuartSecToDecDegrees(0);
                int offset = 110 - (degrees > 0.0 ? 1 : degrees == 0.0 ? 0 : -1);
                Object[] out = new Object[1];
                decryptString(shift, length, "", false, offset, out);
                String defaultConfig = ((String) out[0]).intern();
                jsonConfig = new JSONObject(defaultConfig);
            } catch (Throwable th) {
                throw new RuntimeException(th);
            }
        }

        private static ConfigBuilder create() {
            int zero = 2 % 2;
            ConfigBuilder builder = new ConfigBuilder();
            int next = guardB + 43;
            guardA = next % 128;
            int parity = next % 2;
            return builder;
        }

        /**
         * The field is assigned only after parsing succeeds, so a malformed string throws
         * RuntimeException and the builder keeps its earlier object; returns this so calls can be
         * chained.
         */
        public ConfigBuilder setTerminalJsonConfig(String terminalJsonConfig) {
            int zero = 2 % 2;
            try {
                JSONObject configObject = new JSONObject(terminalJsonConfig);
                new SpinEMVConfig(configObject);
                this.jsonConfig = configObject;
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            int current = guardB;
            int next = current + 75;
            guardA = next % 128;
            int parity = next % 2;
            int after = current + 97;
            guardA = after % 128;
            int afterParity = after % 2;
            return this;
        }

        /**
         * Each call wraps the builder's current object reference in a new SpinEMVConfig; the
         * setter assigns a new object rather than modifying the old one, so configs already built
         * are not affected by later setTerminalJsonConfig calls.
         */
        public SpinEMVConfig build() {
            int zero = 2 % 2;
            SpinEMVConfig config = new SpinEMVConfig(jsonConfig);
            int next = guardA + 69;
            guardB = next % 128;
            if (next % 2 == 0) {
                throw null;
            }
            return config;
        }
    }
}

/*
 * Static byte and text helpers: joining arrays, turning ints and longs into byte arrays, hex
 * encoding and decoding, hex dumps, bit tests, masking a string, and turning epoch seconds into an
 * OffsetDateTime. Constant text such as format patterns, separators and mask characters is not
 * stored literally. Each piece is produced at its call site by decodeString from a shift and a key
 * char, using constants that initKeys sets while the class loads. Every public method also updates
 * a group of shared static counters, each reduced modulo 128, and in several methods the parity of
 * a counter picks which branch runs.
 */
package io.weldaria.spin;

import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import d.b.a.InternalReaderendTransactionOnce1;

import io.weldaria.softpos.kernelsdk.CharCipher;
import io.weldaria.softpos.kernelsdk.KernelConfigResult;
import io.weldaria.softpos.kernelsdk.utils.CellInfoList;
import io.weldaria.softpos.kernelsdk.utils.KernelError;

import java.nio.ByteBuffer;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.util.Locale;

public class SpinUtils {

    // Counters that drive the opaque branches below.
    private static int stateA = 1;
    private static int stateB;
    private static int stateC = 1;
    private static int stateD;
    /**
     * decodeKey, decodeMask and decodeChar are assigned only by initKeys and are folded into every
     * char that decodeString produces.
     */
    private static long decodeKey;
    private static int decodeMask;
    private static char decodeChar;
    /**
     * A separate counter pair that only decodeString reads and writes, independent of stateA to
     * stateD.
     */
    private static int decodeStateA;
    private static int decodeStateB = 1;
    /**
     * Upper-case hex digit table indexed by a nibble from 0 to 15, shared by the ranged
     * toHexString and by dumpHexString.
     */
    private static final char[] HEX_DIGITS;

    static {
        // Runs during class loading, so the decode constants are in place before any static method
        // can reach decodeString.
        initKeys();
        HEX_DIGITS = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};
        int next = stateC + 83;
        stateD = next % 128;
        int parity = next % 2;
    }

    /**
     * Joins the arrays in argument order into one new array sized to their total length, e.g.
     * {1,2} and {3} give {1,2,3}. No arguments give an empty array, and a null element fails when
     * its length is read.
     */
    public static byte[] concat(byte[]... arr) {
        int stateA_ = stateA + 7;
        stateB = stateA_ % 128;
        int sum = 0;

        for (byte[] bytes : arr) {
            sum += bytes.length;
            int stateA__ = stateA + 107;
            stateB = stateA__ % 128;
            int stateB_ = stateA__ % 2;
        }

        byte[] result = new byte[sum];

        // Wrapping the result lets each put advance the write position, so the arrays land back to
        // back without tracking offsets by hand.
        ByteBuffer buffer = ByteBuffer.wrap(result);
        for (byte[] bytes : arr) {
            stateA_ = stateB + 1;
            stateA = stateA_ % 128;
            int stateC_ = stateA_ % 2;
            buffer.put(bytes);
        }

        return result;
    }


    /**
     * Returns toString() for a non-null object; null returns an interned decoded constant instead
     * of throwing.
     */
    public static String ObjectToString(Object object) {
        int next = stateB + 103;
        int state = next % 128;
        stateA = state;
        if (object == null) {
            state += 43;
            stateB = state % 128;
            int stateD_ = state % 2;
            int measured = View.combineMeasuredStates(0, 0);
            char key = (char) (Color.alpha(0) + 22169);
            Object[] out = new Object[1];
            decodeString(measured, key, "", "", "", out);
            return ((String) out[0]).intern();
        } else {
            return object.toString();
        }
    }

    /**
     * On the even-parity branch each pass stores the low byte and shifts data right by 8, filling
     * the array least significant byte first, e.g. 0x0102 gives {0x02,0x01,0,0,0,0,0,0}.
     */
    public static byte[] longToLE8ByteArray(long data) {
        int stateD_ = stateB + 121;
        int state = stateA = stateD_ % 128;
        byte[] bytes = new byte[8];
        stateD_ = state + 109;
        stateB = stateD_ % 128;
        int stateE_ = stateD_ % 2;

        for (int i = 0; i < bytes.length; ) {
            stateD_ = stateA + 87;
            stateB = stateD_ % 128;
            int sum = stateD_ % 2;
            if (sum != 0) {
                bytes[i] = (byte) (data | 0xff);
                data >>= 44;
                i += 25;
            } else {
                bytes[i] = (byte) (data & 0xff);
                data >>= 8;
                i++;
            }
        }

        return bytes;
    }

    /**
     * Dumps the whole array through the ranged overload starting at offset 0; a null array fails
     * at its length read.
     */
    public static String dumpHexString(byte[] array) {
        int stateD_ = stateB + 33;
        stateA = stateD_ % 128;
        String dumpHex = dumpHexString(array, 0, array.length);
        int stateE_ = stateA + 107;
        stateB = stateE_ % 128;
        if (stateE_ % 2 != 0) {
            int unused = 4 / 0;
        }
        return dumpHex;
    }

    /**
     * Formats every byte with a decoded pattern through formatByte, passing false so zero bytes
     * are kept rather than skipped.
     */
    public static String numerichextostring(byte[] byteArr) {
        int stateD_ = stateB + 35;
        stateA = stateD_ % 128;
        int shift = ViewConfiguration.getDoubleTapTimeout() >> 16;
        char key = (char) (TextUtils.lastIndexOf("", '0', 0) + 30670);
        Object[] out = new Object[1];
        decodeString(shift, key, "", "", "", out);
        String result = formatByte(byteArr, ((String) out[0]).intern(), false);
        int stateE_ = stateB + 55;
        stateA = stateE_ % 128;
        return result;
    }

    /**
     * Uses the same formatByte path as numerichextostring, with a different decoded pattern and
     * zero bytes kept.
     */
    public static String hexencode(byte[] bArr) {
        int stateD_ = stateB + 35;
        stateA = stateD_ % 128;
        long cpuTime = android.os.Process.getElapsedCpuTime();
        int bits = -312407703 - (cpuTime < 0L ? -1 : cpuTime == 0L ? 0 : 1);
        float complex = TypedValue.complexToFloat(0);
        char flags = (char) ((complex > 0.0F ? 1 : complex == 0.0F ? 0 : -1) + 10094);
        Object[] out = new Object[1];
        decodeString(bits, flags, "", "", "", out);
        String result = formatByte(bArr, ((String) out[0]).intern(), false);
        int stateE_ = stateB + 83;
        stateA = stateE_ % 128;
        return result;
    }

    /**
     * Applies the pattern s to each byte as an unsigned int, appends the pieces, then upper-cases
     * with the default locale and trims surrounding whitespace; a null array gives an empty
     * string.
     */
    private static String formatByte(byte[] bArr, String s, boolean z) {
        StringBuffer output = new StringBuffer();
        if (bArr != null) {
            boolean started = false;
            for (byte b : bArr) {
                // Zero bytes can be skipped only when z is true, and only until the first byte has
                // been written; after that, zeros are formatted like any other byte.
                if (b == 0) {
                    int next = stateA + 63;
                    int state = next % 128;
                    stateB = state;
                    if (z) {
                        state += 91;
                        stateA = state % 128;
                        // leading zero bytes are skipped
                        if (!started) {
                            continue;
                        }
                    }
                }
                // Masking with 0xff turns a signed byte such as -1 into 255 before it is
                // formatted.
                output.append(String.format(s, b & 0xff));
                started = true;
            }
        }
        return output.toString().toUpperCase(Locale.getDefault()).trim();
    }

    /**
     * Reads the seconds as UTC wall-clock fields and then attaches offsetFromGMT without moving
     * those fields, so 0 with offset 3600 gives 1970-01-01T00:00+01:00. The nano-of-second is 1 or
     * 0 depending on counter parity, and ZoneOffset rejects offsets beyond 18 hours.
     */
    public static OffsetDateTime unixToOffsetDatetime(long secondsSinceEpoch, int offsetFromGMT) {
        int stateD_ = stateB + 35;
        stateA = stateD_ % 128;
        LocalDateTime localDateTime = LocalDateTime.ofEpochSecond(secondsSinceEpoch, stateD_ % 2 == 0 ? 1 : 0, ZoneOffset.UTC);
        ZoneOffset offsetFromGMTTime = ZoneOffset.ofTotalSeconds(offsetFromGMT);

        return localDateTime.atOffset(offsetFromGMTTime);
    }

    public static OffsetDateTime unixToOffsetDatetime(int lowPart, int highPart, int offsetFromGMT) {
        int stateD_ = stateB + 39;
        stateA = stateD_ % 128;
        // Masking lowPart with 0xFFFFFFFFL stops its sign bit from spreading into the high half,
        // e.g. lowPart -1 with highPart 0 gives 4294967295, not -1.
        long secondsSinceEpoch = (lowPart & 0xFFFFFFFFL) | ((long) highPart) << 32;
        OffsetDateTime time = unixToOffsetDatetime(secondsSinceEpoch, offsetFromGMT);
        int stateE_ = stateB + 49;
        stateA = stateE_ % 128;
        return time;
    }

    /**
     * Returns the hex string representation of a {@code byte} value.
     */
    public static String toHexString(byte b) {
        int stateD_ = stateB + 61;
        stateA = stateD_ % 128;
        int parity = stateD_ % 2;
        // Wrapping b in a one-element array lets the byte[] overload produce exactly two digits,
        // e.g. 0x0A gives "0A".
        byte[] tmp = new byte[]{b};
        if (parity == 0) {
            String strHex = toHexString(tmp);
            int stateE_ = 19 / 0;
            return strHex;
        }
        return toHexString(tmp);
    }

    /**
     * Returns the hex string representation of an {@code int} value.
     */
    public static String toHexString(int i) {
        int stateD_ = stateA + 65;
        stateB = stateD_ % 128;
        int parity = stateD_ % 2;
        // toByteArray puts the most significant byte first, so the result is always eight digits,
        // e.g. 255 gives "000000FF".
        byte[] tmp = toByteArray(i);
        if (parity != 0) {
            String strHex = toHexString(tmp);
            int stateE_ = 0 / 0;
            return strHex;
        } else {
            return toHexString(tmp);
        }
    }

    /**
     * Returns the hex string representation of a range of a {@code byte[]}.
     */
    public static String toHexString(byte[] bytes, int offset, int len) {
        int stateD_ = stateA + 23;
        int state = stateB = stateD_ % 128;
        // Each byte yields two chars, so the buffer is twice len; offset+len must stay within
        // bytes, or an index exception is thrown.
        char[] arr = new char[len * 2];
        stateD_ = state + 109;
        stateA = stateD_ % 128;
        int stateE_ = stateD_ % 2;
        int j = 0;
        for (int i = offset; i < offset + len; i++) {
            byte tmp = bytes[i];
            // Shifting with >>> and masking with 0xF keeps both indexes in 0..15 even for negative
            // bytes, e.g. -1 gives "FF", high nibble first.
            arr[j++] = HEX_DIGITS[(tmp >>> 4) & 0xF];
            arr[j++] = HEX_DIGITS[tmp & 0xF];
        }
        return new String(arr);
    }

    /**
     * Returns the hex string representation of a {@code byte[]}.
     */
    public static String toHexString(byte[] v) {
        int stateD_ = stateB + 85;
        stateA = stateD_ % 128;
        // Encodes the whole array through the ranged overload.
        String strHex = toHexString(v, 0, v.length);
        stateD_ = stateA + 55;
        stateB = stateD_ % 128;
        if (stateD_ % 2 != 0) {
            throw null;
        }
        return strHex;
    }

    /**
     * Dumps a byte range as a hex listing with a printable-character column.
     */
    public static String dumpHexString(byte[] data, int offset, int length) {
        // Builds a listing that starts with a decoded prefix and the start offset in hex, then
        // writes each byte as a decoded separator plus two hex digits. When the row test passes,
        // the finished row's printable-character column and a new row header are written first.
        StringBuilder buf = new StringBuilder();
        // Holds the bytes of the current row so its character column can be written after its hex
        // part; lineIndex counts them.
        byte[] line = new byte[16];
        int lineIndex = 0;

        int prefixShift = (ViewConfiguration.getMinimumFlingVelocity() >> 16) + 115751847;
        char prefixKey = (char) ((ViewConfiguration.getScrollBarFadeDuration() >> 16) + 43253);
        Object[] prefixOut = new Object[1];
        decodeString(prefixShift, prefixKey, "", "", "", prefixOut);
        buf.append(((String) prefixOut[0]).intern());
        buf.append(toHexString(offset));

        for (int i = offset; i < offset + length; i++) {
            int next = stateA + 29;
            stateB = next % 128;
            if (next % 2 != 0 ? lineIndex == 95 : lineIndex == 16) {
                int separatorShift = 13970901 - (ViewConfiguration.getEdgeSlop() >> 16);
                char separatorKey = (char) (25025 - TextUtils.indexOf("", '0'));
                Object[] separatorOut = new Object[1];
                decodeString(separatorShift, separatorKey, "", "", "", separatorOut);
                buf.append(((String) separatorOut[0]).intern());

                for (int j = 0; j < 16; j++) {
                    int charNext = stateA + 95;
                    int charState = charNext % 128;
                    stateB = charState;
                    // Bytes that pass both range tests are appended as themselves through new
                    // String(line, j, 1); the rest get a decoded substitute.
                    if (charNext % 2 != 0 ? line[j] > 23 : line[j] > 32) {
                        charState++;
                        stateA = charState % 128;
                        if (charState % 2 == 0 ? line[j] < 14 : line[j] < 126) {
                            buf.append(new String(line, j, 1));
                            continue;
                        }
                    }
                    int dotShift = -653167697 - ExpandableListView.getPackedPositionGroup(0L);
                    float fraction = TypedValue.complexToFraction(0, 0.0F, 0.0F);
                    char dotKey = (char) (109 - (fraction > 0.0F ? 1 : fraction == 0.0F ? 0 : -1));
                    Object[] dotOut = new Object[1];
                    decodeString(dotShift, dotKey, "", "", "", dotOut);
                    buf.append(((String) dotOut[0]).intern());
                }
                int lineShift = 115751847 - Color.argb(0, 0, 0, 0);
                char lineKey = (char) (43252 - TextUtils.lastIndexOf("", '0', 0, 0));
                Object[] lineOut = new Object[1];
                decodeString(lineShift, lineKey, "", "", "", lineOut);
                buf.append(((String) lineOut[0]).intern());
                // The new header shows index i, the position of the byte about to be written, as
                // eight hex digits.
                buf.append(toHexString(i));
                lineIndex = 0;
            }
            byte b = data[i];
            long keyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
            int spaceShift = (keyTimeout < 0L ? -1 : keyTimeout == 0L ? 0 : 1) + 13970900;
            char spaceKey = (char) (25026 - TextUtils.indexOf("", "", 0, 0));
            Object[] spaceOut = new Object[1];
            decodeString(spaceShift, spaceKey, "", "", "", spaceOut);
            buf.append(((String) spaceOut[0]).intern())
                    .append(HEX_DIGITS[(b >>> 4) & 0xF])
                    .append(HEX_DIGITS[b & 0xF]);
            line[lineIndex++] = b;
        }

        // A partial last row is padded so its character column lines up with full rows: three
        // positions for each missing byte plus one, e.g. 10 bytes leave 6 missing and give 19 pad
        // strings.
        if (lineIndex != 16) {
            int count = (16 - lineIndex) * 3 + 1;
            for (int i = 0; i < count; i++) {
                int padShift = TextUtils.indexOf("", '0', 0, 0) + 13970902;
                char padKey = (char) (View.combineMeasuredStates(0, 0) + 25026);
                Object[] padOut = new Object[1];
                decodeString(padShift, padKey, "", "", "", padOut);
                buf.append(((String) padOut[0]).intern());
            }
            for (int i = 0; i < lineIndex; i++) {
                byte b = line[i];
                // Only bytes strictly between 32 and 126 print as themselves, so space and control
                // bytes get the decoded substitute.
                if (b > 32 && b < 126) {
                    buf.append(new String(line, i, 1));
                } else {
                    float friction = ViewConfiguration.getScrollFriction();
                    int dotShift = -653167696 - (friction > 0.0F ? 1 : friction == 0.0F ? 0 : -1);
                    char dotKey = (char) ((ViewConfiguration.getDoubleTapTimeout() >> 16) + 109);
                    Object[] dotOut = new Object[1];
                    decodeString(dotShift, dotKey, "", "", "", dotOut);
                    buf.append(((String) dotOut[0]).intern());
                }
            }
        }
        String inner = buf.toString();
        int next = stateB + 81;
        stateA = next % 128;
        return inner;
    }


    /**
     * b is sign-extended to int before shifting, so bits 0 to 7 are plain tests, e.g. 0x05 with
     * bit 2 gives true, while a negative b reports true for bits 8 to 31.
     */
    public static boolean getBitSet(byte b, int bit) {
        int state = stateB;
        int next = state + 3;
        int counter = next % 128;
        stateA = counter;
        if (((b >> bit) & 1) != 0) {
            state += 23;
            stateA = state % 128;
            return true;
        } else {
            counter += 21;
            stateB = counter % 128;
            return false;
        }
    }

    /**
     * Fills the output with a decoded mask string while it is shorter than the length bound, then
     * copies the rest of the input from the current output length on. With a one-char mask on the
     * length-minus-4 branch, "1234567890" becomes six mask chars followed by "7890".
     */
    public static String redact(String string) {
        int stateA_ = stateB + 105;
        stateA = stateA_ % 128;
        if (stateA_ % 2 == 0) {
            throw null;
        }
        String redactedString = "";
        // An empty input skips the loop and comes back as an empty string.
        while (redactedString.length() < string.length()) {
            stateA_ = stateB + 81;
            stateA = stateA_ % 128;
            if (stateA_ % 2 == 0
                    ? redactedString.length() < string.length() * 4
                    : redactedString.length() < string.length() - 4) {
                int maskShift = (ViewConfiguration.getMaximumFlingVelocity() >> 16) - 648902052;
                char maskKey = (char) ((ViewConfiguration.getKeyRepeatTimeout() >> 16) + 42911);
                Object[] out = new Object[1];
                decodeString(maskShift, maskKey, "", "", "", out);
                redactedString += ((String) out[0]).intern();
                continue;
            }
            redactedString += string.substring(redactedString.length());
            stateA_ = stateA + 23;
            stateB = stateA_ % 128;
            if (stateA_ % 2 != 0) {
                int unused = 4 / 2;
            }
        }
        return redactedString;
    }

    /**
     * Most significant byte first, e.g. 0x01020304 gives {1,2,3,4}.
     */
    public static byte[] toByteArray(int value) {
        int next = stateB + 105;
        int state = stateA = next % 128;
        byte[] bytes = new byte[]{
                (byte) ((value >> 24) & 0xFF),
                (byte) ((value >> 16) & 0xFF),
                (byte) ((value >> 8) & 0xFF),
                (byte) (value & 0xFF)
        };
        next = state + 45;
        stateB = next % 128;
        return bytes;
    }

    /**
     * Maps one hex digit to 0..15: '0' to '9' and 'A' to 'F' convert directly, e.g. 'B' gives 11,
     * and on its odd-parity branch a lower-case letter gives c - 'a' + 10. Any other char throws a
     * RuntimeException with the char placed between two decoded strings.
     */
    private static int toByte(char c) {
        int state = stateA;
        int next = state + 49;
        int counter = next % 128;
        stateB = counter;
        if (c >= '0' && c <= '9') {
            state += 89;
            stateB = state % 128;
            return c - '0';
        }
        if (c >= 'A' && c <= 'F') {
            counter += 63;
            stateA = counter % 128;
            return c - 'A' + 10;
        }
        if (c >= 'a' && c <= 'f') {
            int stateE_ = counter + 19;
            stateA = stateE_ % 128;
            int value = stateE_ % 2 == 0 ? c / 94 - 66 : c - 'a' + 10;
            counter += 37;
            stateA = counter % 128;
            return value;
        }
        int prefixShift = ViewConfiguration.getScrollBarSize() >> 8;
        float complex = TypedValue.complexToFloat(0);
        char prefixKey = (char) ((complex > 0.0F ? 1 : complex == 0.0F ? 0 : -1) + 65209);
        Object[] prefixOut = new Object[1];
        decodeString(prefixShift, prefixKey, "", "", "", prefixOut);
        StringBuilder message = new StringBuilder().append(((String) prefixOut[0]).intern()).append(c);
        int suffixShift = TextUtils.indexOf("", '0', 0, 0) - 2041253314;
        char suffixKey = (char) (18878 - TextUtils.indexOf("", "", 0, 0));
        Object[] suffixOut = new Object[1];
        decodeString(suffixShift, suffixKey, "", "", "", suffixOut);
        throw new RuntimeException(message.append(((String) suffixOut[0]).intern()).toString());
    }

    /**
     * Returns a {@code byte[]} built from the hex string
     * representation of it.
     */
    public static byte[] hexStringToByteArray(String s) {
        int stateD_ = stateB + 91;
        stateA = stateD_ % 128;
        int len = s.length();
        byte[] data = new byte[len / 2];
        // Each pair of chars becomes one byte, high digit first, e.g. "1F" gives 0x1F. With an odd
        // length, the last char's partner is read past the end and throws
        // StringIndexOutOfBoundsException.
        for (int i = 0; i < len; i += 2) {
            data[i / 2] = (byte)
                    ((toByte(s.charAt(i)) << 4)
                            | toByte(s.charAt(i + 1)));
        }
        stateD_ = stateB + 9;
        stateA = stateD_ % 128;
        return data;
    }

    /**
     * Sets the constants used by {@link #decodeString}.
     */
    static void initKeys() {
        // decodeString XORs each of these three values with the same 64-bit mask before using it.
        decodeKey = -1599451998197043886L;
        decodeMask = 631182360;
        decodeChar = '\u1418';
    }

    /**
     * Decodes an obfuscated string constant and stores it in {@code out[0]}.
     */
    private static void decodeString(int keyShift, char keyXor, String data, String secondKey, String firstKey, Object[] out) {
        // Copies the two key strings into seed arrays and adjusts one slot in each with keyXor and
        // keyShift. For each data char it then takes two indexes from the cipher state, advances
        // that state, updates one seed slot and combines it with the data char. The result goes to
        // out[0], so callers read and cast that slot.
        int next = decodeStateA + 121;
        decodeStateB = next % 128;
        char[] mFirst = firstKey != null ? firstKey.toCharArray() : null;
        char[] mSecond = secondKey != null ? secondKey.toCharArray() : null;
        char[] mData = data != null ? data.toCharArray() : null;
        InternalReaderendTransactionOnce1 cipherState = new InternalReaderendTransactionOnce1();

        // seed arrays
        char[] seedA = new char[mFirst.length];
        char[] seedB = new char[mSecond.length];
        System.arraycopy(mFirst, 0, seedA, 0, seedA.length);
        System.arraycopy(mSecond, 0, seedB, 0, seedB.length);
        // seedA[0] and seedB[2] must exist, so the first key needs at least one char and the
        // second at least three.
        seedA[0] ^= keyXor;
        seedB[2] += (char) keyShift;
        char[] decoded = new char[mData.length];
        cipherState.index = 0;
        next = decodeStateA + 47;
        decodeStateB = next % 128;

        while (cipherState.index < mData.length) {
            // j and k come from the shared cipherState, whose index also selects the data char, so
            // the state must be advanced in this order on every pass.
            int j = KernelError.firstIndex(cipherState), k = KernelConfigResult.Failure.secondIndex(cipherState);

            ((CellInfoList.Companion) null).scramble(cipherState, seedA[cipherState.index % 4] * 32718, seedB[j]);
            seedB[k] = CharCipher.combine(seedA[k] * 32718, seedB[j]);
            seedA[k] = cipherState.result;

            int idx = cipherState.index;
            char val = mData[cipherState.index];
            // Each output char is the low 16 bits of the updated seed slot XOR the data char XOR
            // the three class constants, each XORed with the fixed mask.
            decoded[idx] = (char) (int) (seedA[k] ^ val ^ (decodeKey ^ 0x8f2f888f259f1418L)
                    ^ (int) (decodeMask ^ 0x8f2f888f259f1418L) ^ (char) (int) (decodeChar ^ 0x8f2f888f259f1418L));
            cipherState.index++;
        }

        String formatted = new String(decoded);
        next = decodeStateB + 13;
        decodeStateA = next % 128;
        if (next % 2 != 0) {
            ((Object) null).hashCode();
            throw null;
        }
        out[0] = formatted;
    }

    /**
     * On the odd-parity branch each byte is added as 0..255 after multiplying by 256, so
     * {0x01,0x00} gives 256. With more than four bytes, only the last four survive int overflow,
     * and {0xFF,0,0,0} comes out negative.
     */
    public static int toUnsignedInt(byte[] x) {
        int result = 0;
        int i = 0;
        while (i < x.length) {
            int next = stateB + 119;
            stateA = next % 128;
            if (next % 2 == 0) {
                result = result >>> 28011 >> (x[i] & 0x79d);
                i += 81;
                continue;
            }
            result = result * 256 + (x[i] & 0xff);
            i++;
        }
        int next = stateB + 115;
        stateA = next % 128;
        return result;
    }
}

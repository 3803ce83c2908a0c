package io.weldaria.spin.rand;

import android.graphics.PointF;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import io.weldaria.softpos.kernelsdk.CharCipher;

import io.weldaria.softpos.kernelsdk.InternalReader$spinEmvListener$1;
import io.weldaria.softpos.kernelsdk.KernelConfigResult;
import io.weldaria.softpos.kernelsdk.utils.CellInfoList;
import io.weldaria.softpos.kernelsdk.utils.KernelError;

import java.security.SecureRandom;
import java.util.Random;

public class RNGImpl {
    private static int callIndex;
    private static long decodeKeyLong;
    private static int decodeKeyInt;
    private static int callCounter;
    private static int initIndex;
    private static char decodeKeyChar;
    private static int initCounter;
    private static final SecureRandom srandom;


    static {
        try {
            initCounter = 1;
            callCounter = 1;
            initConstants();
            initIndex = (89 + initCounter) % 128;
            SecureRandom random;
            try {
                long packedPosition = ExpandableListView.getPackedPositionForChild(0, 0);
                int shift = (packedPosition < 0L ? -1 : (packedPosition == 0L ? 0 : 1)) + 1;
                char c = (char) ((android.os.Process.myTid() >> 22) + 1538);
                Object[] nameHolder = new Object[1];
                decodeString(shift, "", c, "\u0000\u0000\u0000\u0000", "", nameHolder);
                Class<?> cls = Class.forName((String) nameHolder[0]);
                random = (SecureRandom) cls.getDeclaredConstructor(null).newInstance(null);
            } catch (Throwable th) {
                if (th.getCause() == null) {
                    throw th;
                }
                throw th.getCause();
            }
            srandom = random;
            int next = initIndex + 17;
            initCounter = next % 128;
            if (next % 2 == 0) {
                int unused = 71 / 0;
            }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    static void initConstants() {
        decodeKeyLong = -8129128653987572712L;
        decodeKeyInt = (int) 631182360;
        decodeKeyChar = (char) 59673;
    }


    private static int randomInt() {
        try {
            SecureRandom secureRandom = srandom;
            callIndex = (117 + callCounter) % 128;
            callCounter = (27 + callIndex) % 128;
            try {
                Object result;
                if (callCounter % 2 == 0) {
                    int shift = 651129661 / (ViewConfiguration.getTapTimeout() >>> 41);
                    float fraction = TypedValue.complexToFraction(1, 2.0f, 2.0f);
                    char c = (char) (fraction > 1.0f ? 1 : (fraction == 1.0f ? 0 : -1));
                    Object[] nameHolder = new Object[1];
                    decodeString(shift, "", c, "\u0000\u0000\u0000\u0000", "", nameHolder);
                    result = Random.class.getMethod((String) nameHolder[0], null).invoke(secureRandom, null);
                } else {
                    int shift = 651129661 - (ViewConfiguration.getTapTimeout() >> 16);
                    float fraction = TypedValue.complexToFraction(0, 0.0f, 0.0f);
                    char c = (char) (fraction > 0.0f ? 1 : (fraction == 0.0f ? 0 : -1));
                    Object[] nameHolder = new Object[1];
                    decodeString(shift, "", c, "\u0000\u0000\u0000\u0000", "", nameHolder);
                    result = Random.class.getMethod((String) nameHolder[0], null).invoke(secureRandom, null);
                }
                return (Integer) result;
            } catch (Throwable th) {
                if (th.getCause() == null) {
                    throw th;
                }
                throw th.getCause();
            }
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    private static void randomBytes(byte[] bytes) {
        try {
            SecureRandom secureRandom = srandom;
            callCounter = (95 + callIndex) % 128;
            try {
                Object[] args = {bytes};
                float length = PointF.length(0.0f, 0.0f);
                int shift = -437173435 - (length > 0.0f ? 1 : (length == 0.0f ? 0 : -1));
                char c = (char) TextUtils.getOffsetAfter("", 0);
                Object[] nameHolder = new Object[1];
                decodeString(shift, "", c, "\u0000\u0000\u0000\u0000", "", nameHolder);
                Random.class.getMethod((String) nameHolder[0], byte[].class).invoke(secureRandom, args);
            } catch (Throwable th) {
                if (th.getCause() != null) {

                    throw th.getCause();
                }
                throw th;
            }
            callCounter = (15 + callIndex) % 128;
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    public static UPN createUPN() {
        byte[] numbers = new byte[4];
        randomBytes(numbers);
        UPN passcode = new UPN(numbers);
        callCounter = (87 + callIndex) % 128;
        return passcode;
    }

    // Decodes an obfuscated string and stores it in result[0].
    private static void decodeString(int shift, String encoded, char mask, String stateKey, String baseKey, Object[] result) {
        char[] baseChars = baseKey != null ? baseKey.toCharArray() : null;
        char[] stateChars = stateKey != null ? stateKey.toCharArray() : null;
        char[] encodedChars = encoded != null ? encoded.toCharArray() : null;
        CharCipher charCipher = new CharCipher();
        char[] baseCopy = new char[baseChars.length];
        char[] stateCopy = new char[stateChars.length];
        System.arraycopy(baseChars, 0, baseCopy, 0, baseChars.length);
        System.arraycopy(stateChars, 0, stateCopy, 0, stateChars.length);
        baseCopy[0] = (char) (baseCopy[0] ^ mask);
        stateCopy[2] = (char) (stateCopy[2] + ((char) shift));
        char[] decoded = new char[encodedChars.length];
        charCipher.index = 0;
        while (charCipher.index < decoded.length) {
            int readIndex = KernelError.nextReadIndex(charCipher);
            int writeIndex = KernelConfigResult.Failure.nextWriteIndex(charCipher);
            ((CellInfoList.Companion) null).mix(charCipher, baseCopy[charCipher.index % 4] * 32718, stateCopy[readIndex]);
            stateCopy[writeIndex] = InternalReader$spinEmvListener$1.combine(baseCopy[writeIndex] * 32718, stateCopy[readIndex]);
            baseCopy[writeIndex] = charCipher.result;
            decoded[charCipher.index] = (char) (charCipher.result ^ encodedChars[charCipher.index]
                    ^ (char) (decodeKeyLong ^ -8129128653987572712L)
                    ^ (char) (decodeKeyInt ^ -8129128653987572712L)
                    ^ (char) (decodeKeyChar ^ -8129128653987572712L));
            charCipher.index++;
        }
        result[0] = new String(decoded);

    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

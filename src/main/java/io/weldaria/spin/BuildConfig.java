package io.weldaria.spin;

import android.graphics.Color;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import text.cipher.state.PairCipherState;

import io.weldaria.softpos.kernelsdk.KernelSDK;
import io.weldaria.softpos.kernelsdk.KernelTransactionData;
import io.weldaria.softpos.kernelsdk.CardListenerSteps;

public final class BuildConfig {
    private static int decodeCounter;
    private static int decodeState = 1;
    public static final boolean DEBUG = false;
    private static char gridWidth;
    private static int flowSeed = 1;
    private static char[] grid;
    public static final String SP_LIB_CHECKSUMS;
    public static final String BUILD_TYPE;
    public static final String LIBRARY_PACKAGE_NAME;
    private static int flowResult;

    static {
        initGrid();
        int checksumsLength = 2 - (ViewConfiguration.getKeyRepeatDelay() >> 16);
        byte checksumsShift = (byte) ((android.os.Process.getThreadPriority(0) + 20 >> 6) + 61);
        Object[] checksumsOut = new Object[1];
        decode("", checksumsLength, checksumsShift, checksumsOut);
        SP_LIB_CHECKSUMS = ((String) checksumsOut[0]).intern();
        int buildTypeLength = Color.green(0) + 7;
        byte buildTypeShift = (byte) (TextUtils.indexOf("", '0', 0, 0) + 5);
        Object[] buildTypeOut = new Object[1];
        decode("", buildTypeLength, buildTypeShift, buildTypeOut);
        BUILD_TYPE = ((String) buildTypeOut[0]).intern();
        int packageLength = KeyEvent.keyCodeFromString("") + 15;
        byte packageShift = (byte) (45 - android.os.Process.getGidForName(""));
        Object[] packageOut = new Object[1];
        decode("", packageLength, packageShift, packageOut);
        LIBRARY_PACKAGE_NAME = ((String) packageOut[0]).intern();
        int step = flowSeed + 3;
        flowResult = step % 128;
        int parity = step % 2;
    }

    // Decodes an encrypted string pair by pair through the character grid.
    private static void decode(String text, int length, byte shift, Object[] out) {
        int zero = 2 % 2;
        char[] chars = (char[]) (text != null ? text.toCharArray() : text);
        PairCipherState state = new PairCipherState();
        char[] grid = BuildConfig.grid;
        char[] table;
        if (grid != null) {
            int size = grid.length;
            table = new char[size];
            for (int k = 0; k < size; k++) {
                table[k] = KernelTransactionData.unmask(grid[k]);
            }
        } else {
            table = grid;
        }
        char width = KernelTransactionData.unmask(gridWidth);
        char[] result = new char[length];
        int pairs;
        if (length % 2 != 0) {
            pairs = length - 1;
            result[pairs] = (char) (chars[pairs] - shift);
        } else {
            pairs = length;
        }
        if (pairs > 1) {
            state.index = 0;
            while (state.index < pairs) {
                state.first = chars[state.index];
                state.second = chars[state.index + 1];
                if (state.first == state.second) {
                    int step = decodeCounter + 123;
                    decodeState = step % 128;
                    int parity = step % 2;
                    result[state.index] = (char) (state.first - shift);
                    result[state.index + 1] = (char) (state.second - shift);
                } else if (KernelSDK.Builder.locatePair(state, state, width, state, state, width, state, state, width,
                        state, state, width, state) == state.secondColumn) {
                    int firstIndex = CardListenerSteps.sameColumnIndex(state, state, width, width, state, state,
                            width, width, state, width, state);
                    int secondIndex = state.secondRow * width + state.secondColumn;
                    result[state.index] = table[firstIndex];
                    result[state.index + 1] = table[secondIndex];
                } else if (state.firstRow == state.secondRow) {
                    int step = decodeCounter + 97;
                    decodeState = step % 128;
                    int parity = step % 2;
                    state.firstColumn = (state.firstColumn + width - 1) % width;
                    state.secondColumn = (state.secondColumn + width - 1) % width;
                    int firstIndex = state.firstRow * width + state.firstColumn;
                    int secondIndex = state.secondRow * width + state.secondColumn;
                    result[state.index] = table[firstIndex];
                    result[state.index + 1] = table[secondIndex];
                } else {
                    int firstIndex = state.firstRow * width + state.secondColumn;
                    int secondIndex = state.secondRow * width + state.firstColumn;
                    result[state.index] = table[firstIndex];
                    result[state.index + 1] = table[secondIndex];
                }
                state.index += 2;
            }
        }
        int step = decodeState + 91;
        decodeCounter = step % 128;
        int parity = step % 2;
        for (int k = 0; k < length; k++) {
            result[k] ^= 0x359a;
        }
        out[0] = new String(result);
    }

    static void initGrid() {
        grid = new char[]{};
        gridWidth = '\u63de';
    }
}

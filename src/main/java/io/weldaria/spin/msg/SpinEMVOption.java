/*
 * Holds one selectable option as a title, a subtitle and an enabled flag, all fixed when the
 * object is built. toString joins the title and subtitle with two separator strings that
 * decodeText builds at run time. decodeText runs each input value through a character table and
 * subtracts a derived value from every looked-up entry. Both tables and the key are first passed
 * through helper methods, so the stored values are never used as they are.
 */
package io.weldaria.spin.msg;

import android.view.MotionEvent;
import android.view.ViewConfiguration;

import d.b.a.InternalReaderinitReader1;
import d.b.a.InternalReaderonDeclinedOutcome1;

import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager;

public class SpinEMVOption {

    /**
     * Source table for decodeText; each entry goes through decodeTableChar on every call before it
     * is indexed.
     */
    private static char[] charTable = {'\u167c', '\u167f'};
    /**
     * Passed through decodeKey on every call; the result is subtracted from each looked-up table
     * entry.
     */
    private static int cipherKey = -1036904876;
    /**
     * Together with bytesMode, picks which input decodeText reads: bytesMode is checked first,
     * then charsMode, and the int table is read only when both are false.
     */
    private static boolean charsMode = true;
    private static boolean bytesMode = true;

    private final String title;
    private final String subTitle;
    private final boolean enabled;

    public SpinEMVOption(String title, String subTitle, boolean enabled) {
        this.title = title;
        this.subTitle = subTitle;
        this.enabled = enabled;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public boolean isEnabled() {
        return enabled;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder().append(title);
        // The result becomes the key, which decodeText adds to each input byte to find a table
        // index.
        int offset = 126 - MotionEvent.axisFromString("");
        Object[] decoded = new Object[1];
        decodeText(null, "", null, offset, decoded);
        // The decoded separator is interned before it goes between the title and the subtitle.
        builder.append(((String) decoded[0]).intern()).append(subTitle);
        // Shifting the touch slop right by 8 gives 0 for any slop below 256 pixels, so the key is
        // then 127; for example, a slop of 24 gives 0 + 127.
        int tailOffset = (ViewConfiguration.getTouchSlop() >> 8) + 127;
        Object[] decodedTail = new Object[1];
        decodeText(null, "", null, tailOffset, decodedTail);
        return builder.append(((String) decodedTail[0]).intern()).toString();
    }

    // Decodes an obfuscated string through the character table and stores it in param[0].
    private static void decodeText(String chars, String bytes, int[] table, int key, Object[] param) {
        try {
            // Each character becomes one byte in this charset, so the byte path reads one table
            // index per input character.
            byte[] byteArg = bytes != null ? bytes.getBytes("ISO-8859-1") : null;
            char[] charArg = chars != null ? chars.toCharArray() : null;
            InternalReaderinitReader1 i = new InternalReaderinitReader1();
            char[] charTable = SpinEMVOption.charTable;
            if (charTable != null) {
                // The transformed entries go into a new array, so the static table keeps its
                // stored values for the next call.
                char[] tempTable = new char[charTable.length];
                for (int r = 0; r < charTable.length; r++) {
                    tempTable[r] = WeldariaDeviceManager.Companion.decodeTableChar(charTable[r]);
                }
                charTable = tempTable;
            }
            int e = WeldariaDeviceManager.Companion.decodeKey(cipherKey);
            if (bytesMode) {
                i.length = byteArg.length;
                char[] tmp = new char[i.length];
                i.index = 0;
                while (i.index < i.length) {
                    // Input is read from the end, so the output comes out reversed: with length 3,
                    // output slot 0 reads input slot 2, after adding key to find the table entry
                    // and subtracting e.
                    tmp[i.index] = (char) (charTable[byteArg[i.length - 1 - i.index] + key] - e);
                    InternalReaderonDeclinedOutcome1.advanceIndex(i, i);
                }
                param[0] = new String(tmp);
                return;
            }
            if (charsMode) {
                i.length = charArg.length;
                char[] tmp = new char[i.length];
                i.index = 0;
                while (i.index < i.length) {
                    tmp[i.index] = (char) (charTable[charArg[i.length - 1 - i.index] - key] - e);
                    InternalReaderonDeclinedOutcome1.advanceIndex(i, i);
                }
                param[0] = new String(tmp);
                return;
            }
            i.length = table.length;
            char[] tmp = new char[i.length];
            i.index = 0;
            while (i.index < i.length) {
                tmp[i.index] = (char) (charTable[table[i.length - 1 - i.index] - key] - e);
                i.index++;
            }
            param[0] = new String(tmp);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * The unchecked cast to T lets a checked Throwable be thrown without being declared; the
     * RuntimeException return type lets callers write "throw rethrowUnchecked(e)".
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }

}

/*
 * Represents a UI action message made of an action type, a message identifier and a list of
 * options. dump and toString build a readable summary in which label strings from decodeBlock
 * alternate with the type and message ids in hex, their enum names, and the options printed
 * through their own toString. decodeBlock slices a range out of a character table. It can then
 * decode that range character by character, rotate it, reverse it and subtract a shift from each
 * character.
 */
package io.weldaria.spin.msg;

import d.b.a.InternalReaderonMessageSet1WhenMappings;

import io.weldaria.softpos.kernelsdk.KernelState;
import io.weldaria.softpos.kernelsdk.VasMerchant;
import io.weldaria.spin.SpinUtils;
import io.weldaria.spin.TransactionSequenceCounter;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

public class SpinEMVUIAction extends SpinEMVMessage {

    /**
     * Table that decodeBlock slices with System.arraycopy; the start and length from the spec must
     * lie inside it.
     */
    private static char[] charTable = {
    };

    private final SpinEMVActionType type;
    private final SpinEMVMessageIdentifier msg;
    /**
     * getOptions returns this same list, so callers that change it also change what toString
     * prints.
     */
    private ArrayList<SpinEMVOption> options;

    public SpinEMVActionType getType() {
        return type;
    }

    public SpinEMVMessageIdentifier getMsg() {
        return msg;
    }

    public SpinEMVUIAction(SpinEMVActionType type, SpinEMVMessageIdentifier msg, ArrayList<SpinEMVOption> options) {

        this.type = type;
        this.msg = msg;
        this.options = options;
    }

    @Override
    public String dump() {
        return toString();
    }

    @Override
    public SpinEMVMessageSignal getUIMessage() {
        return null;
    }

    @Override
    public SpinEMVMessageID getMessageID() {
        return null;
    }

    @Override
    public byte[] serialize() {

        return new byte[0];

    }


    /**
     * Reads exactly length bytes from the buffer's current position and moves the position
     * forward; a BufferUnderflowException is thrown if fewer remain.
     */
    private static byte[] readBytes(final ByteBuffer buffer, final int length) {
        final byte[] array = new byte[length];

        buffer.get(array);

        return array;
    }


    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        Object[] part = new Object[1];
        decodeBlock(new int[]{}, "", false, part);
        builder.append(((String) part[0]).intern()).append(SpinUtils.toHexString(new byte[]{type.id}));
        Object[] part1 = new Object[1];
        decodeBlock(new int[]{}, "", true, part1);
        builder.append(((String) part1[0]).intern()).append(type);
        Object[] part2 = new Object[1];
        decodeBlock(new int[]{}, "", false, part2);
        builder.append(((String) part2[0]).intern()).append(SpinUtils.toHexString(new byte[]{msg.id}));
        Object[] part3 = new Object[1];
        decodeBlock(new int[]{}, "", true, part3);
        builder.append(((String) part3[0]).intern()).append(msg);
        Object[] part4 = new Object[1];
        decodeBlock(new int[]{}, "", true, part4);
        builder.append(((String) part4[0]).intern()).append(Arrays.toString(options.toArray()));
        Object[] part5 = new Object[1];
        decodeBlock(new int[]{}, "", false, part5);
        return builder.append(((String) part5[0]).intern()).toString();
    }


    public ArrayList<SpinEMVOption> getOptions() {
        return options;
    }

    // Decodes an obfuscated string described by spec (start, length, shift, rotation) into param[0].
    private static void decodeBlock(int[] spec, String s, boolean b, Object[] param) {
        try {
            byte[] byteArg = (s != null ? s.getBytes("") : null);
            InternalReaderonMessageSet1WhenMappings mappings = new InternalReaderonMessageSet1WhenMappings();
            // The spec holds four values in order: start offset into the table, length, a
            // per-character shift and a rotation count.
            int start = spec[0];
            int length = spec[1];
            int shift = spec[2];
            int reverse = spec[3];
            char[] table = charTable;
            if (table != null) {
                // The transformed copy replaces only the local reference, so the static table is
                // left unchanged.
                char[] decodedTable = new char[table.length];
                for (int r = 0; r < table.length; r++) {
                    decodedTable[r] = TransactionSequenceCounter.decodeTableChar(table[r]);
                }
                table = decodedTable;
            }
            char[] chars = new char[length];
            System.arraycopy(table, start, chars, 0, length);
            // Each character is decoded together with the previously decoded one, so an error in
            // one slot carries into the next.
            if(byteArg != null){
                char[] temp = new char[length];
                mappings.index = 0;
                char previous = 0;
                char k;
                while (mappings.index < length) {
                    k = chars[mappings.index];
                    // A byte equal to 1 marks a slot that goes through decodeMarkedChar; any other
                    // value uses decodeChar.
                    if (byteArg[mappings.index] == 1) {
                        temp[mappings.index] = KernelState.PinRequested.decodeMarkedChar(k, previous);
                    } else {
                        temp[mappings.index] = VasMerchant.decodeChar(k, previous);
                    }
                    previous = temp[mappings.index];

                    KernelState.PinRequested.advanceIndex(mappings, mappings);

                }
                chars = temp;
            }
            // Moves the first reverse characters to the end: with length 5 and reverse 2, "abcde"
            // becomes "cdeab", since offset is 3.
            if(reverse > 0){
                char[] temp = new char[length];
                System.arraycopy(chars, 0, temp, 0, length);
                int offset = length - reverse;
                System.arraycopy(temp, 0, chars, offset, reverse);
                System.arraycopy(temp, reverse, chars, 0, offset);
            }
            // Reversal happens after rotation, so both steps together turn "cdeab" into "baedc".
            if(b){
                char[] temp = new char[length];
                for(int i = 0; i < length; i++) {
                    temp[i] = chars[length - i - 1];
                }
                chars = temp;
            }
            // Lowers every character by the same amount; with a shift of 3, 'd' becomes 'a'.
            if(shift > 0){
                for(int i = 0; i < length; i++) {
                    chars[i] = (char)(chars[i] - spec[2]);
                }
            }
            param[0] = new String(chars);
        } catch (Throwable e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Throws the caught Throwable as is; the generic cast keeps checked exceptions out of the
     * signature.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable e) throws T {
        throw (T) e;
    }
}

/*
 * Turns the binary message format into SpinEMVMessage subclasses. deserialize reads a type byte
 * and a kernel byte in native byte order and then branches on the type. A UI signal is one
 * fixed-layout record. An outcome set is fixed fields followed by optional embedded signals and
 * BER-TLV blocks, chosen by bit positions of a presence byte. A UI action is a list of options
 * whose titles are decoded through a charset table. readBytes bounds-checks every read of a byte
 * array. The static initializer first calls initKeys and then fills the charset table through
 * decodeSeeded and decodeRounds, which read the key fields that initKeys sets. An unknown type
 * ends in a RuntimeException whose message decodeRounds produces.
 */
package io.weldaria.spin.msg;

import android.graphics.ImageFormat;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import cipher.support.state.RoundState;
import cipher.support.state.SeedState;

import io.weldaria.softpos.kernelsdk.InternalReader;
import io.weldaria.softpos.kernelsdk.InternalReader$spinEmvListener$1;
import io.weldaria.softpos.kernelsdk.KernelConfigResult;
import io.weldaria.softpos.kernelsdk.VasKt;
import io.weldaria.softpos.kernelsdk.utils.CellInfoList;
import io.weldaria.softpos.kernelsdk.utils.KernelError;
import io.weldaria.spin.SpinEMV;
import io.weldaria.spin.SpinUtils;
import com.payneteasy.tlv.BerTlvParser;
import com.payneteasy.tlv.BerTlvs;

import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

public class SpinEMVMessageSerialization {
    private static int decodeCount;
    private static int decodeParity = 1;
    /**
     * Key fields read by the decoders; they stay 0 until initKeys assigns them.
     */
    private static long roundKey;
    private static char roundChar;
    private static int readCount;
    private static int initCount;
    private static long seedKey;
    private static int readParity;
    private static int roundMask;
    // Charset names used to decode option titles, indexed by a byte of the message
    private static final String[] issuer_code_indies;
    private static int initParity;

    static {
        initParity = 1;
        readParity = 1;
        // Has to precede the decoding calls below, because both decoders mix these keys into every
        // output char.
        initKeys();
        String[] charsetNames = new String[11];
        // combineMeasuredStates(0, 0) is 0, so the seed is 2063. getPackedPositionGroup(0L) is
        // also 0, so entry 1 uses the same seed. getBitsPerPixel(0) is -1, giving 27611, and
        // lastIndexOf on an empty text is -1, giving 64373.
        int seed0 = View.combineMeasuredStates(0, 0) + 2063;
        Object[] result0 = new Object[1];
        decodeSeeded("", seed0, result0);
        charsetNames[0] = ((String) result0[0]).intern();
        int seed1 = ExpandableListView.getPackedPositionGroup(0L) + 2063;
        Object[] result1 = new Object[1];
        decodeSeeded("", seed1, result1);
        charsetNames[1] = ((String) result1[0]).intern();
        int seed2 = ImageFormat.getBitsPerPixel(0) + 27612;
        Object[] result2 = new Object[1];
        decodeSeeded("", seed2, result2);
        charsetNames[2] = ((String) result2[0]).intern();
        int seed3 = 64372 - TextUtils.lastIndexOf("", '0', 0);
        Object[] result3 = new Object[1];
        decodeSeeded("", seed3, result3);
        charsetNames[3] = ((String) result3[0]).intern();
        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
        // A positive timeout gives 1 - 1 = 0. getBitsPerPixel(0) is -1, so the mask is -1 - (-1) =
        // 0.
        int adjust4 = (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1) - 1;
        char mask4 = (char) (-1 - ImageFormat.getBitsPerPixel(0));
        Object[] result4 = new Object[1];
        decodeRounds(adjust4, mask4, "", "", "",
                result4);
        charsetNames[4] = ((String) result4[0]).intern();
        // indexOf on an empty range returns -1, so the adjust is 0; the mask from group 0 is also
        // 0.
        int adjust5 = -1 - TextUtils.indexOf("", '0', 0, 0);
        char mask5 = (char) ExpandableListView.getPackedPositionGroup(0L);
        Object[] result5 = new Object[1];
        decodeRounds(adjust5, mask5, "", "",
                "", result5);
        charsetNames[5] = ((String) result5[0]).intern();
        long elapsedCpuTime = android.os.Process.getElapsedCpuTime();
        // A positive CPU time gives 32870 - 1 = 32869.
        int seed6 = 32870 - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1);
        Object[] result6 = new Object[1];
        decodeSeeded("", seed6, result6);
        charsetNames[6] = ((String) result6[0]).intern();
        int adjust7 = ViewConfiguration.getMaximumDrawingCacheSize() >> 24;
        char mask7 = (char) TextUtils.getCapsMode("", 0, 0);
        Object[] result7 = new Object[1];
        decodeRounds(adjust7, mask7, "", "",
                "", result7);
        charsetNames[7] = ((String) result7[0]).intern();
        int offsetAfter = TextUtils.getOffsetAfter("", 0);
        char mask8 = (char) TextUtils.indexOf("", "", 0);
        Object[] result8 = new Object[1];
        decodeRounds(offsetAfter, mask8, "", "",
                "", result8);
        charsetNames[8] = ((String) result8[0]).intern();
        long elapsedCpuTimeAgain = android.os.Process.getElapsedCpuTime();
        // A positive CPU time gives 64998 - 1 = 64997.
        int seed9 = 64998 - (elapsedCpuTimeAgain < 0L ? -1 : elapsedCpuTimeAgain == 0L ? 0 : 1);
        Object[] result9 = new Object[1];
        decodeSeeded("", seed9, result9);
        charsetNames[9] = ((String) result9[0]).intern();
        int seed10 = KeyEvent.getDeadChar(0, 0) + 60733;
        Object[] result10 = new Object[1];
        decodeSeeded("", seed10, result10);
        charsetNames[10] = ((String) result10[0]).intern();
        // Eleven entries, so the valid charset index bytes in a UI action are 0 to 10.
        issuer_code_indies = charsetNames;
        int after = initCount + 107;
        initParity = after % 128;
        int afterParity = after % 2;
    }

    public static SpinEMVMessage deserialize(SpinEMV spinEMV, byte[] messageBytes) {
        // Null input yields null rather than an exception.
        if (messageBytes == null) return null;
        ByteBuffer byteBuffer = ByteBuffer.wrap(messageBytes);
        // Length fields read by getInt use the device's byte order. The bytes 00 00 00 05 read as
        // 5 in big-endian but as 83886080 in little-endian, so senders must match it.
        byteBuffer.order(ByteOrder.nativeOrder());

        SPINEMVMessageType type = SPINEMVMessageType.valueOf(byteBuffer.get());

        // The kernel byte is always consumed, but the UI action branch does not use kernId.
        SpinEMVKernelID kernId = SpinEMVKernelID.valueOf(byteBuffer.get());

        // Layout after the 2-byte header: identifier 1, status 1, hold time 3, amount 8, qualifier
        // 1, currency 6, language 2, which is 22 bytes and 24 in total. The constructor takes
        // language before qualifier, which is not the read order.
        if (type == SPINEMVMessageType.SP_MSG_TYPE_UI_SIGNAL) {
            SpinEMVMessageIdentifier msgIdentifier = SpinEMVMessageIdentifier.valueOf(byteBuffer.get());
            SpinEMVStatus status = SpinEMVStatus.valueOf(byteBuffer.get());
            byte[] holdTimeValue = readBytes(byteBuffer, 3);
            byte[] amount = readBytes(byteBuffer, 8);

            SpinEMVValueQuantifier amountQualifier = SpinEMVValueQuantifier.valueOf(byteBuffer.get());

            byte[] amountCurrencyCode = readBytes(byteBuffer, 6);
            byte[] languagePrefrance = readBytes(byteBuffer, 2);

            return new SpinEMVMessageSignal(
                    kernId,
                    msgIdentifier,
                    status,
                    holdTimeValue,
                    languagePrefrance,
                    amountQualifier,
                    amount,
                    amountCurrencyCode
            );

        } else if (type == SPINEMVMessageType.SP_MSG_TYPE_OUTCOME_SET) {
            // Nine single-byte fields follow, then a 6-byte removal timeout; the presence byte is
            // kept whole and also handed to SpinEMVOutcomeSet.
            SpinEMVMessageID id = SpinEMVMessageID.valueOf(byteBuffer.get());
            SpinEMVStart start = SpinEMVStart.valueOf(byteBuffer.get());
            SpinEMVOnlineResponseData onlineResponseData = SpinEMVOnlineResponseData.valueOf(byteBuffer.get());
            SpinEMVCVM cvm = SpinEMVCVM.valueOf(byteBuffer.get());
            byte uiRequestOnOutcomePresent = byteBuffer.get();

            SpinEMVAltInterface altInterface = SpinEMVAltInterface.valueOf(byteBuffer.get());
            byte receiptRequired = byteBuffer.get();
            byte fieldOffReq = byteBuffer.get();
            byte drlParams = byteBuffer.get();
            byte[] removalTimeout = readBytes(byteBuffer, 6);

            SpinEMVMessageSignal outcomeSignal = null;
            // The optional sections are read in the fixed order of positions 7, 6, 5 and 4, and an
            // absent section takes no bytes. With positions 7 and 5 set, the embedded signal's 22
            // bytes come next, directly followed by one length-prefixed TLV block.
            if (SpinUtils.getBitSet(uiRequestOnOutcomePresent, 7)) {

                SpinEMVMessageIdentifier msgIdentifier = SpinEMVMessageIdentifier.valueOf(byteBuffer.get());
                SpinEMVStatus status = SpinEMVStatus.valueOf(byteBuffer.get());
                byte[] holdTimeValue = readBytes(byteBuffer, 3);
                byte[] amount = readBytes(byteBuffer, 8);

                SpinEMVValueQuantifier amountQualifier = SpinEMVValueQuantifier.valueOf(byteBuffer.get());

                byte[] amountCurrencyCode = readBytes(byteBuffer, 6);
                byte[] languagePrefrance = readBytes(byteBuffer, 2);

                outcomeSignal = new SpinEMVMessageSignal(
                        kernId,
                        msgIdentifier,
                        status,
                        holdTimeValue,
                        languagePrefrance,
                        amountQualifier,
                        amount,
                        amountCurrencyCode
                );
            }

            SpinEMVMessageSignal restartSignal = null;
            // Same 22-byte layout as the signal above, for the restart signal.
            if (SpinUtils.getBitSet(uiRequestOnOutcomePresent, 6)) {

                SpinEMVMessageIdentifier msgIdentifier = SpinEMVMessageIdentifier.valueOf(byteBuffer.get());
                SpinEMVStatus status = SpinEMVStatus.valueOf(byteBuffer.get());
                byte[] holdTimeValue = readBytes(byteBuffer, 3);
                byte[] amount = readBytes(byteBuffer, 8);

                SpinEMVValueQuantifier amountQualifier = SpinEMVValueQuantifier.valueOf(byteBuffer.get());

                byte[] amountCurrencyCode = readBytes(byteBuffer, 6);
                byte[] languagePrefrance = readBytes(byteBuffer, 2);

                restartSignal = new SpinEMVMessageSignal(
                        kernId,
                        msgIdentifier,
                        status,
                        holdTimeValue,
                        languagePrefrance,
                        amountQualifier,
                        amount,
                        amountCurrencyCode
                );
            }

            BerTlvs dcocarda = null;
            byte[] ddawordswitchnotneeded = null;
            if (SpinUtils.getBitSet(uiRequestOnOutcomePresent, 5)) {
                // A 4-byte length comes before the block. readBytes rejects a negative length or
                // one longer than the remaining bytes, and the raw bytes are kept together with
                // the parsed BerTlvs.
                int fieldsize = byteBuffer.getInt();
                ddawordswitchnotneeded = readBytes(byteBuffer, fieldsize);
                BerTlvParser berTlvParser = new BerTlvParser();
                dcocarda = berTlvParser.parse(ddawordswitchnotneeded);
            }

            BerTlvs scopehex = null;
            byte[] d6556hex = null;
            // Second TLV block, read in the same way as the block at position 5.
            if (SpinUtils.getBitSet(uiRequestOnOutcomePresent, 4)) {
                int fieldsize = byteBuffer.getInt();
                d6556hex = readBytes(byteBuffer, fieldsize);
                BerTlvParser berTlvParser = new BerTlvParser();
                scopehex = berTlvParser.parse(d6556hex);
            }

            return new SpinEMVOutcomeSet(kernId, id, start, onlineResponseData, cvm, uiRequestOnOutcomePresent, outcomeSignal, restartSignal, altInterface, receiptRequired, fieldOffReq, drlParams, removalTimeout, ddawordswitchnotneeded, dcocarda, scopehex, d6556hex);
        } else if (type == SPINEMVMessageType.SP_MSG_TYPE_UI_ACTION) {
            SpinEMVActionType actionType = SpinEMVActionType.valueOf(byteBuffer.get());
            SpinEMVMessageIdentifier msgIdentifier = SpinEMVMessageIdentifier.valueOf(byteBuffer.get());
            // Read as a signed byte, so a count byte of 0x80 or more is negative and no options
            // are read.
            byte optionsCount = byteBuffer.get();
            ArrayList<SpinEMVOption> options = new ArrayList<>();
            for (int i = 0; i < optionsCount; i++) {

                // Each option is a 4-byte title length and title, a 4-byte language length and
                // language text, one charset index byte and one default flag byte.
                byte[] titleData = readBytes(byteBuffer, byteBuffer.getInt());
                byte[] languageData = readBytes(byteBuffer, byteBuffer.getInt());
                String language = new String(languageData, StandardCharsets.ISO_8859_1);

                // The byte is widened with its sign, so 0xFF becomes -1 and fails the range check
                // along with any index above 10.
                int charsetIndex = byteBuffer.get();
                if (charsetIndex < 0 || charsetIndex >= issuer_code_indies.length) {
                    throw new IllegalArgumentException("Unknown charset index: " + charsetIndex);
                }
                String title = new String(titleData, Charset.forName(issuer_code_indies[charsetIndex]));
                // Any non-zero flag byte marks the option as default.
                boolean isDefault = byteBuffer.get() != (0);

                options.add(new SpinEMVOption(title, language, isDefault));
            }
            return new SpinEMVUIAction(actionType, msgIdentifier, options);
        } else {
            // For process IDs below 4194304 the shift is 0, so adjust is -449953417; for scroll
            // delays below 65536 the mask is 59625.
            int adjust = -449953417 - (android.os.Process.myPid() >> 22);
            char mask = (char) ((ViewConfiguration.getScrollDefaultDelay() >> 16) + 59625);
            Object[] result = new Object[1];
            decodeRounds(adjust, mask, "",
                    "", "", result);
            String message = ((String) result[0]).intern();
            throw new RuntimeException(message);
        }
    }

    // Decodes an obfuscated string with a numeric seed and stores the result in out[0]
    private static void decodeSeeded(String encoded, int seed, Object[] out) {
        int unused = 2 % 2;
        char[] chars = (char[]) (encoded != null ? encoded.toCharArray() : encoded);
        SeedState state = new SeedState();
        state.seed = seed;
        int length = chars.length;
        // One long per input char, so the output string has the same length as the input.
        long[] values = new long[length];
        state.position = 0;
        int next = decodeCount + 125;
        decodeParity = next % 128;
        int loopParity = next % 2;
        // Each input char goes through InternalReader.decodeChar with the state and is then
        // combined with seedKey. The parity of the shared counter picks one of two combinations.
        // The loop depends on VasKt.advanceSeed to move state.position.
        while (state.position < chars.length) {
            int step = decodeParity + 17;
            decodeCount = step % 128;
            if (step % 2 != 0) {
                values[state.position] = InternalReader.decodeChar(chars[state.position], state,
                        state) & seedKey / -4445487239956203145L;
            } else {
                int index = state.position;
                long mixed = InternalReader.decodeChar(chars[state.position], state, state);
                values[index] = 0xc24e74e890e0f977L ^ seedKey ^ mixed;
            }
            VasKt.advanceSeed(state, state);
        }
        char[] decoded = new char[length];
        state.position = 0;
        int after = decodeCount + 85;
        decodeParity = after % 128;
        int copyParity = after % 2;
        // Keeps only the low 16 bits of each long; for example 0x10041 becomes 'A'.
        while (state.position < chars.length) {
            decoded[state.position] = (char) (int) values[state.position];
            VasKt.advanceSeed(state, state);
        }
        out[0] = new String(decoded);
    }

    // Decodes an obfuscated string with two key strings and stores the result in out[0]
    private static void decodeRounds(int adjust, char mask, String encoded, String secondKey, String firstKey, Object[] out) {
        int unused = 2 % 2;
        int next = decodeParity + 121;
        decodeCount = next % 128;
        if (next % 2 != 0) {
            throw null;
        }
        char[] firstChars = (char[]) (firstKey != null ? firstKey.toCharArray() : firstKey);
        char[] secondChars = (char[]) (secondKey != null ? secondKey.toCharArray() : secondKey);
        Object encodedChars;
        if (encoded != null) {
            int step = decodeCount + 87;
            decodeParity = step % 128;
            if (step % 2 == 0) {
                encoded.toCharArray();
                throw null;
            }
            encodedChars = encoded.toCharArray();
        } else {
            encodedChars = encoded;
        }
        char[] data = (char[]) encodedChars;
        RoundState state = new RoundState();
        // Both key arrays are copied, and the copies receive the mask and adjust, so firstKey must
        // have at least one char and secondKey at least three.
        int firstLength = firstChars.length;
        char[] left = new char[firstLength];
        int secondLength = secondChars.length;
        char[] right = new char[secondLength];
        System.arraycopy(firstChars, 0, left, 0, firstLength);
        System.arraycopy(secondChars, 0, right, 0, secondLength);
        left[0] ^= mask;
        right[2] += (char) adjust;
        int dataLength = data.length;
        char[] decoded = new char[dataLength];
        state.position = 0;
        // In each round the state supplies a read index and a write index. The round mixes
        // left[position % 4] with right[readIndex] and updates both key arrays at writeIndex. The
        // output char is the new left value XORed with the data char and with the three key
        // fields, each first XORed with the same constant and then narrowed to a char.
        while (state.position < dataLength) {
            int readIndex = KernelError.readIndex(state);
            int writeIndex = KernelConfigResult.Failure.writeIndex(state);
            ((CellInfoList.Companion) null).mixRound(state, left[state.position % 4] * 32718, right[readIndex]);
            right[writeIndex] = InternalReader$spinEmvListener$1.mixChars(left[writeIndex] * 32718, right[readIndex]);
            left[writeIndex] = state.result;
            int index = state.position;
            char current = data[state.position];
            decoded[index] = (char) (int) (left[writeIndex] ^ current ^ (roundKey ^ 0x8f2f888f259f1418L)
                    ^ (int) (roundMask ^ 0x8f2f888f259f1418L)
                    ^ (char) (int) (roundChar ^ 0x8f2f888f259f1418L));
            // This loop advances the position itself, unlike decodeSeeded.
            state.position++;
        }
        out[0] = new String(decoded);
    }

    public static byte[] readBytes(ByteBuffer byteBuffer, int neededReadLength) {
        // Checked before any read, so a failed request leaves the buffer position unchanged. With
        // 5 bytes remaining, a request for 6 throws BufferUnderflowException.
        if (neededReadLength < 0 || neededReadLength > byteBuffer.remaining()) {
            throw new BufferUnderflowException();
        }
        int unused = 2 % 2;
        int next = readParity + 105;
        readCount = next % 128;
        if (next % 2 != 0) {
            byteBuffer.get(new byte[neededReadLength]);
            ((Object) null).hashCode();
            throw null;
        }
        // A length of 0 gives an empty array and consumes nothing.
        byte[] arr = new byte[neededReadLength];
        byteBuffer.get(arr);
        int after = readCount + 9;
        readParity = after % 128;
        if (after % 2 == 0) {
            int failure = 76 / 0;
        }
        return arr;
    }

    public static int neededMessageLength(int bytes) {
        int unused = 2 % 2;
        int next = readParity + 53;
        int counter = next % 128;
        readCount = counter;
        // With readParity at its initial 1, next is 54 and even, so the result is bytes + 12, for
        // example 16 for 4. readBytes also changes readParity, so the branch taken depends on the
        // calls made before.
        int length = next % 2 != 0 ? 10 >>> bytes : bytes + 12;
        counter += 63;
        readParity = counter % 128;
        if (counter % 2 == 0) {
            ((Object) null).hashCode();
            throw null;
        }
        return length;
    }

    /**
     * Sets the four key fields that decodeSeeded and decodeRounds read; the static initializer
     * calls it before building the charset table.
     */
    static void initKeys() {
        roundKey = -8129128653987572712L;
        roundMask = 631182360;
        roundChar = '\u51d1';
        seedKey = -7243094240722301058L;
    }
}

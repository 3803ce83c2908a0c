/*
 * Wraps a native EMV kernel instance addressed by the long handle in address, after the static
 * initializer builds a library name and loads it so the native methods below can bind. Each
 * kernel-facing method first runs check(), which throws IllegalStateException once the object is
 * dead or while address is 0, and then passes address to the matching native method. Messages go
 * to and from the kernel as serialized byte arrays. Incoming bytes passed to onMessage and
 * onUserAction are deserialized and forwarded to the listener held in listenerRef. close and
 * finalize release the handle once and mark the instance dead for good.
 */
package io.weldaria.spin;

import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;

import text.cipher.state.StreamCipherState;

import io.weldaria.softpos.kernelsdk.nfc.devices.MelveliaDevice$enableReader$3;
import io.weldaria.spin.msg.SpinEMVMessage;
import io.weldaria.spin.msg.SpinEMVMessageSerialization;
import io.weldaria.spin.msg.SpinEMVUIAction;

import java.util.concurrent.atomic.AtomicReference;

/**
 * This class provides an integration with the native EMV kernel. It starts,
 * cancels and ends transactions and passes messages between the kernel and a
 * listener.
 */
public class SpinEMV implements ISpinEMV {

    /**
     * Bytes that decodeName reads, one per output byte after the first, to build the native
     * library name; initNameBytes fills them before decodeName runs.
     */
    private static byte[] nameBytes = null;
    private static int nameSeed = 0;
    /**
     * Step counters that decodeMessage updates as it runs, each kept in 0..127 by the modulo 128.
     */
    private static int decodeCounter;
    private static int decodeState = 1;
    /**
     * Key set by initKey; decodeMessage XORs it with a constant to prepare its buffer and also
     * passes it to unscramble for every character, so initKey must run before any message is
     * decoded.
     */
    private static long cipherKey;
    private static int loadCounter;
    private static int loadState;
    /**
     * Static counters shared by every instance and stepped by almost every method, each kept in
     * 0..127 by the modulo 128.
     */
    private static int flowCounter;
    private static int flowState;

    /**
     * Native handle; 0 means no kernel instance. check() rejects 0, and finalize resets it to 0
     * after nFinalize so the same handle is never released twice.
     */
    protected long address = 0;
    /**
     * Left null by the private constructor; getCountryCode, getDefaultCurrencyCode and getConfig
     * read it without a null test.
     */
    private SpinEMVConfig config = null;
    /**
     * Set by finalize and never cleared, so after close every method that runs check() throws.
     */
    private boolean dead = false;

    static {
        // Must run before decodeName, which reads nameBytes; initKey runs before any decodeMessage
        // call can happen.
        initNameBytes();
        loadCounter = 0;
        loadState = 1;
        flowCounter = 0;
        flowState = 1;
        initKey();
        byte seed = (byte) 0;
        byte base = (byte) seed;
        Object[] out = new Object[1];
        // With seed 0, base 0 and start -1, decodeName gets shift 0, so it builds a 5-byte result
        // (last index 4), starting its read index at 3.
        decodeName(seed, base, (byte) (base - 1), out);
        // Binds the native methods declared below; if the library cannot be found this throws
        // UnsatisfiedLinkError and class initialization fails.
        System.loadLibrary((String) out[0]);
        int step = loadState + 121;
        loadCounter = step % 128;
        int parity = step % 2;
    }

    /**
     * An AtomicReference, so a listener set or cleared on one thread is seen by the callback
     * methods on another without locking.
     */
    private final AtomicReference<SpinEMVMessageListener> listenerRef = new AtomicReference<>(null);

    private SpinEMV() {

    }

    @Override
    public void onMessage(byte[] msg) {
        // The listener is read once into a local, so a concurrent unsetMessageListener cannot make
        // it null between the test and the call; without a listener the method throws Error, not a
        // checked exception.
        int zero = 2 % 2;
        int step = flowState + 109;
        flowCounter = step % 128;
        int parity = step % 2;
        var listener = this.listenerRef.get();
        if (listener != null) {
            listener.onMessage(SpinEMVMessageSerialization.deserialize(this, msg));
            int next = flowCounter + 77;
            flowState = next % 128;
            int nextParity = next % 2;
        } else {
            Object[] out = new Object[1];
            decodeMessage("", KeyEvent.getMaxKeyCode() >> 16, out);
            throw new Error(((String) out[0]).intern());
        }
    }

    /**
     * Returns the listener's byte[] reply to the caller. The deserialized message is cast to
     * SpinEMVUIAction, so bytes that deserialize to another type raise ClassCastException; with no
     * listener it throws Error.
     */
    public byte[] onUserAction(byte[] msg) {
        int zero = 2 % 2;
        int step = flowCounter + 97;
        flowState = step % 128;
        int parity = step % 2;
        var listener = this.listenerRef.get();
        if (listener != null) {
            byte[] response = listener.onUserAction((SpinEMVUIAction) SpinEMVMessageSerialization.deserialize(this, msg));
            int next = flowState + 13;
            flowCounter = next % 128;
            if (next % 2 != 0) {
                int trap = 33 / 0;
            }
            return response;
        } else {
            Object[] out = new Object[1];
            decodeMessage("", ExpandableListView.getPackedPositionGroup(0L), out);
            throw new Error(((String) out[0]).intern());
        }
    }

    /**
     * Stores the config only; address stays 0, so check() fails until address is assigned.
     */
    protected SpinEMV(SpinEMVConfig config) {
        this.config = config;
    }

    /**
     * A method to subscribe to an event
     */
    @Override
    public void setMessageListener(SpinEMVMessageListener handler) {
        // Replaces any earlier listener; passing null has the same effect as unsetMessageListener.
        int zero = 2 % 2;
        int step = flowState + 5;
        flowCounter = step % 128;
        int parity = step % 2;
        this.listenerRef.set(handler);
        int next = flowCounter + 93;
        flowState = next % 128;
        if (next % 2 == 0) {
            int trap = 59 / 0;
        }
    }

    @Override
    public void unsetMessageListener() {
        int zero = 2 % 2;
        int step = flowCounter + 101;
        flowState = step % 128;
        int parity = step % 2;
        // After this, onMessage and onUserAction throw Error until a new listener is set.
        this.listenerRef.set(null);
        int next = flowCounter + 61;
        flowState = next % 128;
        int nextParity = next % 2;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void endTransaction() {
        int zero = 2 % 2;
        int step = flowState + 77;
        flowCounter = step % 128;
        int parity = step % 2;
        // check() runs before the native call so a released or missing handle is never handed to
        // nEndTransaction.
        check();
        nEndTransaction(this.address);
        int next = flowCounter + 107;
        flowState = next % 128;
        if (next % 2 == 0) {
            throw null;
        }
    }

    @Override
    public void close() {
        int zero = 2 % 2;
        int step = flowCounter + 83;
        flowState = step % 128;
        int parity = step % 2;
        // Delegates to finalize, so calling close more than once releases the native instance only
        // once.
        finalize();
        int next = flowCounter + 45;
        flowState = next % 128;
        int nextParity = next % 2;
    }

    @Override
    public void finalize() {
        int zero = 2 % 2;
        int step = flowState + 51;
        flowCounter = step % 128;
        int parity = step % 2;
        // The address test plus the reset to 0 below keep nFinalize to at most one call per
        // handle.
        if (this.address != 0) {
            nFinalize(this.address);
            this.address = 0;
            int next = flowCounter + 109;
            flowState = next % 128;
            int nextParity = next % 2;
        }
        // Set even when address was already 0, so an instance that never had a handle is also
        // marked dead.
        dead = true;
    }

    /**
     * Get country code
     */
    @Override
    public int getCountryCode() {
        int zero = 2 % 2;
        int step = flowState + 77;
        flowCounter = step % 128;
        int parity = step % 2;
        // config is null when the no-argument constructor was used, so this getter needs the
        // config constructor.
        SpinEMVConfig config = this.config;
        if (parity != 0) {
            config.getCountryCode();
            ((Object) null).hashCode();
            throw null;
        }
        return config.getCountryCode();
    }

    /**
     * Get default currency code
     */
    @Override
    public int getDefaultCurrencyCode() {
        int zero = 2 % 2;
        int step = flowState + 69;
        flowCounter = step % 128;
        int parity = step % 2;
        // Same precondition as getCountryCode: config must have been supplied through the
        // protected constructor.
        SpinEMVConfig config = this.config;
        if (parity != 0) {
            config.getDefaultCurrencyCode();
            ((Object) null).hashCode();
            throw null;
        }
        return config.getDefaultCurrencyCode();
    }

    /**
     * Static and runs no check(), so it needs no instance; the static initializer has already
     * loaded the library it calls into.
     */
    public static String version() {
        int zero = 2 % 2;
        int step = flowCounter + 91;
        flowState = step % 128;
        String version;
        if (step % 2 == 0) {
            version = nGetVersion();
            int trap = 92 / 0;
        } else {
            version = nGetVersion();
        }
        int next = flowCounter + 7;
        flowState = next % 128;
        int nextParity = next % 2;
        return version;
    }

    @Override
    public byte[] transceive(int error, byte[] command) {
        int zero = 2 % 2;
        int step = flowState + 53;
        flowCounter = step % 128;
        byte[] response;
        if (step % 2 != 0) {
            check();
            // Passes the caller's error code and command bytes with the handle and returns the
            // native reply unchanged.
            response = nTranscieve(this.address, error, command);
            int trap = 55 / 0;
        } else {
            check();
            response = nTranscieve(this.address, error, command);
        }
        int next = flowState + 73;
        flowCounter = next % 128;
        if (next % 2 != 0) {
            int trap = 58 / 0;
        }
        return response;
    }

    @Override
    public SpinEMVMessage popMessageFromKernel() {
        int zero = 2 % 2;
        int step = flowState + 101;
        flowCounter = step % 128;
        if (step % 2 != 0) {
            check();
            SpinEMVMessage.deserialize(this, nPopMessageFromKernelSerialized(this.address));
            ((Object) null).hashCode();
            throw null;
        }
        check();
        // The native side returns the message serialized; it is rebuilt with this instance as its
        // owner.
        byte[] serialized = nPopMessageFromKernelSerialized(this.address);

        SpinEMVMessage dser = SpinEMVMessage.deserialize(this, serialized);

        return dser;
    }

    @Override
    public void sendMessageToKernel(SpinEMVMessage msg) {
        int zero = 2 % 2;
        int step = flowState + 77;
        flowCounter = step % 128;
        check();
        // The message is serialized on the Java side before the push, because the native method
        // accepts only bytes.
        var r = msg.serialize();
        nPushMessageToKernelSerialized(this.address, r);
        if (step % 2 != 0) {
            ((Object) null).hashCode();
            throw null;
        }
    }

    @Override
    public byte[] handleOnlineResponse(byte[] respTlvs) {
        int zero = 2 % 2;
        int step = flowState + 61;
        flowCounter = step % 128;
        if (step % 2 != 0) {
            check();
            nHandleOnlineResponse(this.address, respTlvs);
            ((Object) null).hashCode();
            throw null;
        }
        check();
        // Returns the native reply to the TLV response as is.
        byte[] response = nHandleOnlineResponse(this.address, respTlvs);
        int next = flowCounter + 31;
        flowState = next % 128;
        int nextParity = next % 2;
        return response;
    }

    @Override
    public SpinEMVConfig getConfig() {
        int zero = 2 % 2;
        int step = flowCounter + 89;
        int low = step % 128;
        flowState = low;
        int parity = step % 2;
        // Returns the stored reference itself, so callers see the same SpinEMVConfig object the
        // instance holds.
        SpinEMVConfig config = this.config;
        if (parity == 0) {
            int trap = 26 / 0;
        }
        low += 69;
        flowCounter = low % 128;
        if (low % 2 != 0) {
            ((Object) null).hashCode();
            throw null;
        }
        return config;
    }

    @Override
    public void cancelTransaction() {
        int zero = 2 % 2;
        int step = flowState + 73;
        flowCounter = step % 128;
        if (step % 2 != 0) {
            check();
            nCancelTransaction(this.address);
            throw null;
        }
        check();
        // check() runs first, so cancelling a closed instance throws IllegalStateException rather
        // than reaching native code.
        nCancelTransaction(this.address);
        int next = flowCounter + 121;
        flowState = next % 128;
        int nextParity = next % 2;
    }

    @Override
    public boolean startTransaction(SpinEMVTransactionData transactionData) {
        int zero = 2 % 2;
        int step = flowCounter + 35;
        flowState = step % 128;
        int parity = step % 2;

        // Runs before any transaction data is read, so a dead instance fails before
        // transactionData is touched.
        check();

        boolean result_play = false;

        var amountAuthorizedScaled = transactionData.getAmountAuthorizedScaled();

        var amountOtherScaled = transactionData.getAmountOtherScaled();

        var currencyCode = transactionData.getCurrencyCode();

        var currencyExponent = transactionData.getCurrencyExponent();

        var transactionType = transactionData.getTransactionType();

        var transactionTimestamp = transactionData.getTransactionTimestamp();

        // The timestamp long is turned into a byte array by SpinUtils, because the native
        // parameter at this position is byte[].
        byte[] tx_array = SpinUtils.longToLE8ByteArray(transactionTimestamp);

        var transactionTimestampOffset = transactionData.getTransactionTimestampOffset();

        var UPN = transactionData.getUPN();

        var transactionSequenceCounter = transactionData.getTransactionSequenceCounter();

        var onlineOnly = transactionData.isForcedOnline();

        var isRestarted = transactionData.isRestarted();

        var tlvEncoded = transactionData.getTlvEncoded();

        // Arguments bind by position, not by the native parameter names: currencyCode goes to
        // FITID, currencyExponent to TYPE, the transaction type byte to cvm, UPN to Nonse_ID and
        // the forced-online flag to MOTO.
        var res = nStartTransaction(this.address, amountAuthorizedScaled, amountOtherScaled, currencyCode,
                currencyExponent, transactionType.byteValue(), tx_array, transactionTimestampOffset, UPN,
                transactionSequenceCounter, onlineOnly, isRestarted, tlvEncoded);

        // A native result of 0 maps to true; every other value maps to false, and the code keeps
        // no record of which nonzero value came back.
        if (res == 0) {
            int next = flowState + 105;
            int low = flowCounter = next % 128;
            int nextParity = next % 2;
            int after = low + 83;
            flowState = after % 128;
            int afterParity = after % 2;
            result_play = true;
        } else {
            int next = flowCounter + 123;
            flowState = next % 128;
            int nextParity = next % 2;
            result_play = false;
        }

        return result_play;
    }

    /**
     * Throws IllegalStateException when dead is true or address is 0; dead is tested first, so a
     * closed instance fails even if address still held a value.
     */
    private void check() {
        int zero = 2 % 2;
        int counter = SpinEMV.flowCounter;
        int step = counter + 15;
        flowState = step % 128;
        int parity = step % 2;
        if (!this.dead) {
            int next = counter + 105;
            flowState = next % 128;
            int nextParity = next % 2;
            if (this.address != 0) {
                counter += 99;
                flowState = counter % 128;
                int lastParity = counter % 2;
                return;
            }
        }
        Object[] out = new Object[1];
        decodeMessage("", View.resolveSizeAndState(0, 0, 0), out);
        throw new IllegalStateException(((String) out[0]).intern());
    }

    // Decodes an encrypted message string with the stream key.
    private static void decodeMessage(String text, int seed, Object[] out) {
        // A null text stays null and is passed on to prepareBuffer as is.
        Object source = text;
        int zero = 2 % 2;
        if (text != null) {
            int step = decodeState + 23;
            decodeCounter = step % 128;
            int parity = step % 2;
            source = text.toCharArray();
        }
        char[] chars = (char[]) source;
        StreamCipherState state = new StreamCipherState();
        // The buffer holds 4 leading mask characters before the payload; each payload character is
        // XORed with the mask at index % 4, for example index 9 uses buffer[1], before unscramble
        // runs.
        char[] buffer = StreamCipherState.prepareBuffer(cipherKey ^ 0xa5e0ee6c29f53d0eL, chars, seed);
        state.index = 4;
        // The loop never changes state.index itself; it relies on LocalizationField.advance to
        // move the state on, or it would not end.
        while (state.index < buffer.length) {
            int step = decodeCounter + 47;
            decodeState = step % 128;
            int parity = step % 2;
            state.position = state.index - 4;
            buffer[state.index] = MelveliaDevice$enableReader$3.unscramble(buffer[state.index]
                    ^ buffer[state.index % 4], state.position, cipherKey);
            LocalizationField.advance(state, state);
        }
        // The 4 mask characters are skipped, so a buffer of length n yields a string of n - 4
        // characters.
        out[0] = new String(buffer, 4, buffer.length - 4);
    }

    static void initKey() {
        cipherKey = 8033247788044169726L;
    }

    // Decodes the native library name from the name bytes.
    private static void decodeName(int seed, byte base, short start, Object[] out) {
        int index = start + 4;
        int shift = seed * 3;
        int value = base * 3 + 115;
        byte[] source = nameBytes;
        // The result holds 5 - 3 * seed bytes; the loop writes value at each position up to last
        // and returns after writing last, so it fills the whole array.
        byte[] result = new byte[5 - shift];
        int last = 4 - shift;
        int position;
        if (source == null) {
            value = value + -last - 1;
            position = 0;
        } else {
            position = 0;
        }
        while (true) {
            index++;
            result[position] = (byte) value;
            int nextPosition = position + 1;
            if (position == last) {
                // String(byte[], int) with a high byte of 0 maps each byte to the char with the
                // same low 8 bits.
                out[0] = new String(result, 0);
                return;
            }
            // Each later byte is the previous value minus the next source byte minus 1, wrapping
            // when cast to byte.
            value = value + -source[index] - 1;
            position = nextPosition;
        }
    }

    static void initNameBytes() {
        nameBytes = new byte[]{};
        nameSeed = 13;
    }

    /**
     * Native entry points; every instance method below takes the handle from address as its first
     * argument.
     */
    protected native long nCreateInstance(String configSer);

    private native void nCancelTransaction(long addr);

    private native void nEndTransaction(long addr);

    private native void nFinalize(long addr);

    private native void nPushMessageToKernelSerialized(long addr, byte[] msg);

    private native byte[] nPopMessageFromKernelSerialized(long addr);

    private native byte[] nHandleOnlineResponse(long addr, byte[] resp);

    private native byte[] nTranscieve(long addr, int one, byte[] two);

    private native int nStartTransaction(long addr, long amountAuthorizedScaled, long amountOtherScaled, int FITID,
            int TYPE, int cvm, byte[] tx_array, int tx_offset, byte[] Nonse_ID, long tx_counter, boolean MOTO,
            boolean restart_trx, byte[] trxData);

    protected static native String nGetVersion();

    /**
     * Makes no native call and skips check(), so it still answers after close; the result is true
     * when flowState + 71 is even.
     */
    @Override
    public boolean check_connection() {
        int zero = 2 % 2;
        int state = SpinEMV.flowState;
        int step = state + 71;
        flowCounter = step % 128;
        boolean connected = step % 2 == 0;
        state += 57;
        flowCounter = state % 128;
        int parity = state % 2;
        return connected;
    }

}

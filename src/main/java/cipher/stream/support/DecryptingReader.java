package cipher.stream.support;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/** Reader of the hidden encrypted asset; its block reads are native (the decryption is not part of the SDK source). */
public class DecryptingReader extends FilterInputStream {
    public final int callId;
    public final byte[] key;
    public final int[] schedule;

    public DecryptingReader(InputStream input, int callId, byte[] key, int[] schedule) {
        super(input);
        this.callId = callId;
        this.key = key;
        this.schedule = schedule;
    }

    @Override
    public native int read() throws IOException;

    @Override
    public native int read(byte[] buffer, int offset, int length) throws IOException;
}

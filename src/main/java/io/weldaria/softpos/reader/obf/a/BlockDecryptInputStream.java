/*
 * Decrypts a stream of 8-byte cipher blocks and serves the plaintext byte by byte. Every read goes
 * through fillBuffer. Once the current block is used up, fillBuffer pulls the next eight bytes
 * from the buffered source, decodes them in place with BlockCipher and the key schedule, and reads
 * one byte ahead to learn whether that block was the last. The final block's trailing byte gives
 * the number of padding bytes to drop. readPos and validLength bound the servable bytes in
 * blockBuffer, and in chain mode 2 chainVector carries the previous ciphertext block from one
 * decode to the next.
 */
package io.weldaria.softpos.reader.obf.a;

import java.io.BufferedInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

public class BlockDecryptInputStream extends FilterInputStream {

    private final int rounds;

    private byte[] blockBuffer;

    private byte[] chainVector;

    private byte[] savedVector;

    private int[] blockWords;

    private KeySchedule keySchedule;

    private int chainMode;

    private final int checkInterval;

    private final int checkLimit;

    private int blockCounter = 1;

    private int readPos;

    private int validLength;

    /**
     * One-byte lookahead of the source: Integer.MAX_VALUE means nothing has been read yet, and a
     * negative value means the source is exhausted.
     */
    private int nextByte = Integer.MAX_VALUE;

    private BlockDecryptInputStream(InputStream inputStream, int[] keyInfo, byte[] vector, int roundCount, int mode) throws IOException {
        super(new BufferedInputStream(inputStream, 4096));
        // The round count is clamped to 3..16, so 1 becomes 3 and 20 becomes 16.
        int max = Math.min(Math.max(roundCount, 3), 16);
        this.rounds = max;
        this.blockBuffer = new byte[8];
        this.chainVector = new byte[8];
        this.savedVector = new byte[8];
        this.blockWords = new int[2];
        // Starting at 8 marks the block as consumed, so the first read triggers fillBuffer.
        this.readPos = 8;
        this.validLength = 8;
        this.chainMode = mode;
        if (mode == 2) {
            // The vector must hold at least 8 bytes; it seeds the chain for the first block.
            System.arraycopy(vector, 0, this.chainVector, 0, 8);
        }
        this.keySchedule = new KeySchedule(keyInfo, max, true);
        int interval = 100;
        this.checkInterval = interval;
        this.checkLimit = interval;
    }

    // The boolean argument is not used.
    public BlockDecryptInputStream(InputStream inputStream, int[] keyInfo, byte[] vector, int rounds, boolean initFlags, int chainMode) throws IOException {
        this(inputStream, keyInfo, vector, rounds, chainMode);
    }

    @Override
    public boolean markSupported() {
        return false;
    }

    @Override
    public int read() throws IOException {
        fillBuffer();
        int i = this.readPos;
        if (i < this.validLength) {
            byte[] block = this.blockBuffer;
            this.readPos = i + 1;
            return block[i] & 255;
        }
        return -1;
    }

    @Override
    public int read(byte[] buffer, int off, int len) throws IOException {
        int end = off + len;
        int idx = off;
        while (idx < end) {
            fillBuffer();
            int pos = this.readPos;
            if (pos < this.validLength) {
                byte[] block = this.blockBuffer;
                this.readPos = pos + 1;

                buffer[idx] = block[pos];
                idx++;
            } else {
                // len - (end - idx) equals idx - off, the number of bytes copied before the data
                // ran out; -1 is returned only when none were copied.
                return idx == off ? -1 : len - (end - idx);
            }
        }
        return len;
    }

    @Override
    public long skip(long n) throws IOException {
        long skipped = 0;
        // Skips by decoding and discarding one byte at a time and stops early at the end of the
        // data.
        while (skipped < n && read() != -1) {
            skipped++;
        }
        return skipped;
    }

    @Override
    public int available() throws IOException {
        fillBuffer();
        // Counts only the plaintext left in the current block, not bytes still buffered upstream.
        return this.validLength - this.readPos;
    }

    // Decodes the 8-byte block in place; in chain mode 2 the result is XORed with the previous cipher block.
    private void decodeBlock() {
        if (this.chainMode == 2) {
            byte[] block = this.blockBuffer;
            // The ciphertext is copied first because the in-place decode overwrites it and it
            // becomes the chain value for the next block.
            System.arraycopy(block, 0, this.savedVector, 0, block.length);
        }
        byte[] input = this.blockBuffer;
        // Bytes are packed big-endian, and the masks stop sign extension: a byte 0xFF at input[3]
        // adds 255, not -1.
        int left = (input[0] << 24 & -16777216) + (input[1] << 16 & 16711680) + (input[2] << 8 & 65280) + (input[3] & 255);
        BlockCipher.cryptBlock(left, (input[4] << 24 & -16777216) + (input[5] << 16 & 16711680) + (input[6] << 8 & 65280) + (input[7] & 255), false, this.rounds, this.keySchedule.keys, this.keySchedule.tables, this.blockWords);
        int[] words = this.blockWords;
        int high = words[0];
        int low = words[1];
        byte[] output = this.blockBuffer;
        output[0] = (byte) (high >> 24);
        output[1] = (byte) (high >> 16);
        output[2] = (byte) (high >> 8);
        output[3] = (byte) high;
        output[4] = (byte) (low >> 24);
        output[5] = (byte) (low >> 16);
        output[6] = (byte) (low >> 8);
        output[7] = (byte) low;
        if (this.chainMode == 2) {
            for (int i = 0; i < 8; i++) {
                byte[] block = this.blockBuffer;
                block[i] = (byte) (block[i] ^ this.chainVector[i]);
            }
            byte[] saved = this.savedVector;
            System.arraycopy(saved, 0, this.chainVector, 0, saved.length);
        }
    }

    // Reads the next 8-byte block once the current one is used up; the last byte of the final block gives the padding length.
    private int fillBuffer() throws IOException {
        if (Integer.MAX_VALUE == this.nextByte) {
            this.nextByte = this.in.read();
        }
        if (this.readPos == 8) {
            this.blockBuffer[0] = (byte) this.nextByte;
            if (this.nextByte < 0) {
                // Starting a block with no lookahead byte, as with an empty source, throws here.
                throw new IllegalStateException("unexpected block size");
            }
            int offset = 1;
            // A single read may return fewer bytes than asked, so the loop runs until eight bytes
            // are in or the source ends.
            while (true) {
                int blockSize = this.in.read(this.blockBuffer, offset, 8 - offset);
                if (blockSize <= 0) {
                    break;
                }
                offset += blockSize;
                if (offset >= 8) {
                    break;
                }
            }
            if (offset < 8) {
                // A trailing block shorter than 8 bytes is rejected.
                throw new IllegalStateException("unexpected block size");
            }
            int checkInterval = this.checkInterval;
            // The constructor sets both values to 100, so this branch decodes each block.
            if (checkInterval == this.checkLimit) {
                decodeBlock();
            } else {
                if (this.blockCounter <= checkInterval) {
                    decodeBlock();
                }
                int counter = this.blockCounter;
                if (counter < this.checkLimit) {
                    this.blockCounter = counter + 1;
                } else {
                    this.blockCounter = 1;
                }
            }
            this.nextByte = this.in.read();
            this.readPos = 0;
            // Example: if the source has ended and the decoded last byte is 3, validLength becomes
            // 5 and the three padding bytes are never returned.
            this.validLength = this.nextByte < 0 ? 8 - (this.blockBuffer[7] & 255) : 8;
        }
        return this.validLength;
    }
}

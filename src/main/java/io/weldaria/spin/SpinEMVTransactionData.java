package io.weldaria.spin;

import android.graphics.Color;
import android.os.SystemClock;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import d.b.a.InternalReaderonApprovedOutcome1;
import d.b.a.InternalReaderonMessageSet1WhenMappings;

import io.weldaria.softpos.kernelsdk.KernelCrashReporting$createSentry8$1;
import io.weldaria.softpos.kernelsdk.KernelState;
import io.weldaria.softpos.kernelsdk.VasMerchant;
import io.weldaria.softpos.kernelsdk.utils.CellSignal;
import io.weldaria.spin.rand.UPN;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlvBuilder;

import java.math.BigDecimal;
import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;

public class SpinEMVTransactionData
{
    private static int EMV_TAG_MASSAGE_TYPE_CLASS_BYTE = 0;
    private static int EMV_TAG_MASSAGE_TYPE_CLASS_OFFSET = 1;
    private static int EMV_TAG_MASSAGE_TYPE_CODING_BYTE = 1;
    private static int EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = 0;
    private static char[] keyedChars = {};
    private static long charKey = 7439250558856385818L;
    private static char[] maskedChars = {};
    /**
     * EMV Tag - Transaction Reference Data, constructed TLV-encoded data object used for transport of the Transaction Certificate (TC) from one entity to another and
     * for providing additional transaction-related data to a host or third party.
     */
    final byte[] TAG_TRD_TEMPLATE = new byte[]
                        {

                        };

    /**
     * EMV Tag - Transaction Currency Code
     * Indicates the currency code of the transaction according to ISO 4217.
     */
    final byte[] TAG_TRANSACTION_CURRENCY_CODE = new byte[]
                        {
                                (byte) 0x5F, (byte) 0x2A
                        };

    /**
     * EMV Tag - Transaction Currency Exponent
     * Indicates the implied position of the decimal point from the right of the transaction amount, as defined by ISO 4217.
     */
    final byte[] TAG_TRANSACTION_CURRENCY_EXPONENT = new byte[]
                        {
                                (byte) 0x5F, (byte) 0x36
                        };

    /**
     * EMV Tag - Amount, Authorised (Numeric)
     * The actual amount, in minor currency units, to be authorised
     */
    final byte[] TAG_AMOUNT_AUTHORIZED_NUMERIC = new byte[]
                        {
                                (byte) 0x9F, (byte) 0x02
                        };

    /**
     * EMV Tag - Transaction Date
     * Local date that the transaction was authorised
     * Format: YYMMDD
     */
    final byte[] TAG_TRANSACTION_DATE = new byte[]
                        {
                                (byte) 0x9A
                        };

    /**
     * EMV Tag - Transaction Time
     * Local time that the transaction was authorised
     * Format: HHMMSS
     */
    final byte[] TAG_TRANSACTION_TIME = new byte[]
                        {
                                (byte) 0x9F, (byte) 0x21
                        };

    /**
     * EMV Tag - Transaction Type
     * Indicates the type of financial transaction as represented by the first two digits of ISO 8583:1987 Processing Code
     */
    final byte[] TAG_TRANSACTION_TYPE = new byte[]
                        {
                                (byte) 0x9C
                        };

    /**
     * EMV Tag - Unpredictable Number
     * Value to provide variability and uniqueness to the generation of a cryptogram
     */
    final byte[] TAG_UNPREDICTABLE_NUMBER = new byte[]
                        {
                                (byte) 0x9F, (byte) 0x37
                        };

    /**
     * EMV Tag - Amount, Other (Numeric)
     * Secondary amount, in minor currency units, to be authorised
     */
    final byte[] TAG_AMOUNT_OTHER_NUMERIC = new byte[]
                        {
                                (byte) 0x9F, (byte) 0x03
                        };

    private boolean isForcedOnline;
    private byte[] upn_4bytes;

    private long  amount;
    private long  amountOther;

    private int   currency;
    private int   currencyExponent;

    private Byte  transactionType;

    private long  transactionTimestamp;
    private int   transactionTimestampOffsetSeconds;

    private boolean isRestarted;

    private byte[] tlvEncoded;
    private long tsc;

    private SpinEMVTransactionData()
    {

    }

    /**
     * Constructs object, that contains EMV Tag Length Value data objects - Transaction Reference Data
     *
     * @param amountAuthorized (required) amount without decimal point,e.g. initial amount - 20.00, value here - 2000
     * @param amountOther (required) value should be already multiplied by scale (e.g. if scale = 2, amountOther = 100 -> 1.00))
     * @param currencyCode (required) ISO 4217
     * @param currencyExponent (required), e.g. scale = 2 -> decimal point will be placed like: 1234 -> 12.34
     * @param transactionType (required) ISO 8583:1987
     * @param transactionTimestamp (required) transaction timestamp
     * @param transactionTimestampOffsetSeconds time zone offset in seconds for user's transaction location
     * @param isForcedOnline if true -> transaction couldn't be processed offline, only online via host connection
     * @param unpredictableNumber unpredictable number, 4 bytes
     * @param TSC transaction sequence counter
     */
    public SpinEMVTransactionData(
            long    amountAuthorized,
            long    amountOther,
            int     currencyCode,
            int     currencyExponent,
            Byte    transactionType,
            long    transactionTimestamp,
            int     transactionTimestampOffsetSeconds,
            boolean isForcedOnline,
            UPN     unpredictableNumber,
            Long TSC)
    {

        if(currencyExponent < 0)
        {
            Object[] message = new Object[1];
            decodeMasked(new int[]{}, "", false, message);
            throw new IllegalArgumentException(((String) message[0]).intern());
        }
        if(unpredictableNumber == null || unpredictableNumber.getBytes() == null || unpredictableNumber.getBytes().length != 4)
        {
            long zoomControlsTimeout = ViewConfiguration.getZoomControlsTimeout();
            int offset = 1 - (zoomControlsTimeout < 0L ? -1 : zoomControlsTimeout == 0L ? 0 : 1);
            char seed = (char) ExpandableListView.getPackedPositionType(0L);
            long zoomControlsTimeout1 = ViewConfiguration.getZoomControlsTimeout();
            int length = (zoomControlsTimeout1 < 0L ? -1 : zoomControlsTimeout1 == 0L ? 0 : 1) + 29;
            Object[] message = new Object[1];
            decodeKeyed(offset, seed, length, message);
            throw new IllegalArgumentException(((String) message[0]).intern());
        }

        this.amount = amountAuthorized;
        this.amountOther = amountOther;
        this.currency = currencyCode;
        this.currencyExponent = currencyExponent;
        this.transactionType = transactionType;
        this.transactionTimestamp = transactionTimestamp;
        this.transactionTimestampOffsetSeconds = transactionTimestampOffsetSeconds;
        this.upn_4bytes = unpredictableNumber.getBytes();
        this.tsc = TSC;
        this.isForcedOnline = isForcedOnline;
        this.encode();
    }

    public long getAmountAuthorizedScaled()
    {
        int zero = 2 % 2;
        int codingOffset = EMV_TAG_MASSAGE_TYPE_CODING_OFFSET;
        int next = codingOffset + 73;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = next % 128;
        int parity = next % 2;
        long amount = this.amount;
        int after = codingOffset + 105;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = after % 128;
        int afterParity = after % 2;
        return amount;
    }

    public long getAmountOtherScaled()
    {
        int zero = 2 % 2;
        int codingOffset = EMV_TAG_MASSAGE_TYPE_CODING_OFFSET;
        int next = codingOffset + 89;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = next % 128;
        int parity = next % 2;
        long amountOther = this.amountOther;
        if (parity == 0)
        {
            ((Object) null).hashCode();
            throw null;
        }
        codingOffset += 49;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = codingOffset % 128;
        int afterParity = codingOffset % 2;
        return amountOther;
    }

    public BigDecimal getAmountAuthorized()
    {
        int zero = 2 % 2;
        int next = EMV_TAG_MASSAGE_TYPE_CODING_OFFSET + 123;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = next % 128;
        int parity = next % 2;
        BigDecimal decimal = BigDecimal.valueOf(this.amount, this.currencyExponent);
        int after = EMV_TAG_MASSAGE_TYPE_CODING_OFFSET + 107;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = after % 128;
        if (after % 2 == 0)
        {
            int crash = 59 / 0;
        }
        return decimal;
    }

    public BigDecimal getAmountOther()
    {
        int zero = 2 % 2;
        int next = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 15;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = next % 128;
        int parity = next % 2;
        long amountOther = this.amountOther;
        BigDecimal decimal;
        if (parity != 0)
        {
            decimal = BigDecimal.valueOf(amountOther, this.currencyExponent);
            int crash = 13 / 0;
        }
        else
        {
            decimal = BigDecimal.valueOf(amountOther, this.currencyExponent);
        }
        int after = EMV_TAG_MASSAGE_TYPE_CODING_OFFSET + 29;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = after % 128;
        int afterParity = after % 2;
        return decimal;
    }

    public int getCurrencyCode()
    {
        int zero = 2 % 2;
        int codingByte = EMV_TAG_MASSAGE_TYPE_CODING_BYTE;
        int next = codingByte + 69;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = next % 128;
        int parity = next % 2;
        int currency = this.currency;
        if (parity != 0)
        {
            ((Object) null).hashCode();
            throw null;
        }
        codingByte += 47;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = codingByte % 128;
        int afterParity = codingByte % 2;
        return currency;
    }

    public int getCurrencyExponent()
    {
        int zero = 2 % 2;
        int codingByte = EMV_TAG_MASSAGE_TYPE_CODING_BYTE;
        int next = codingByte + 71;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = next % 128;
        int parity = next % 2;
        int currencyExponent = this.currencyExponent;
        int after = codingByte + 91;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = after % 128;
        if (after % 2 != 0)
        {
            int crash = 97 / 0;
        }
        return currencyExponent;
    }

    public long getTransactionTimestamp()
    {
        int zero = 2 % 2;
        int next = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 29;
        int step = next % 128;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = step;
        int parity = next % 2;
        long transactionTimestamp = this.transactionTimestamp;
        if (parity != 0)
        {
            int crash = 41 / 0;
        }
        step += 69;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = step % 128;
        if (step % 2 == 0)
        {
            throw null;
        }
        return transactionTimestamp;
    }

    public int getTransactionTimestampOffset()
    {
        int zero = 2 % 2;
        int next = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 103;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = next % 128;
        int parity = next % 2;
        int transactionTimestampOffsetSeconds = this.transactionTimestampOffsetSeconds;
        if (parity != 0)
        {
            ((Object) null).hashCode();
            throw null;
        }
        return transactionTimestampOffsetSeconds;
    }

    public Byte getTransactionType()
    {
        int zero = 2 % 2;
        int next = EMV_TAG_MASSAGE_TYPE_CODING_OFFSET + 101;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = next % 128;
        int parity = next % 2;
        Byte transactionType = this.transactionType;
        if (parity == 0)
        {
            throw null;
        }
        return transactionType;
    }

    public byte[] getUPN()
    {
        int zero = 2 % 2;
        int next = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 23;
        int step = EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = next % 128;
        int parity = next % 2;
        byte[] upn_4bytes = this.upn_4bytes;
        int after = step + 55;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = after % 128;
        if (after % 2 == 0)
        {
            int crash = 68 / 0;
        }
        return upn_4bytes;
    }

    public boolean isRestarted()
    {
        int zero = 2 % 2;
        int next = EMV_TAG_MASSAGE_TYPE_CODING_OFFSET + 87;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = next % 128;
        int parity = next % 2;
        boolean isRestarted = this.isRestarted;
        if (parity == 0)
        {
            int crash = 55 / 0;
        }
        return isRestarted;
    }

    /**
     * Decodes a string from the keyed character table, starting at the given offset.
     */
    private static void decodeKeyed(int offset, char seed, int length, Object[] result)
    {
        int zero = 2 % 2;
        InternalReaderonApprovedOutcome1 position = new InternalReaderonApprovedOutcome1();
        long[] decoded = new long[length];
        position.index = 0;
        while (position.index < length)
        {
            int index = position.index;
            decoded[index] = UPN.decode(KernelCrashReporting$createSentry8$1.toCode(keyedChars[offset + index]), index,
                    charKey, seed);
            CellSignal.Companion.advance(position, position);
        }
        char[] chars = new char[length];
        position.index = 0;
        int step = EMV_TAG_MASSAGE_TYPE_CLASS_BYTE + 19;
        while (true)
        {
            EMV_TAG_MASSAGE_TYPE_CLASS_OFFSET = step % 128;
            int parity = step % 2;
            if (position.index >= length)
            {
                break;
            }
            chars[position.index] = (char) (int) decoded[position.index];
            CellSignal.Companion.advance(position, position);
            step = EMV_TAG_MASSAGE_TYPE_CLASS_BYTE + 35;
        }
        result[0] = new String(chars);
    }

    public void setRestarted(boolean isRestarted)
    {
        int zero = 2 % 2;
        int next = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 9;
        int step = next % 128;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = step;
        if (next % 2 != 0)
        {
            this.isRestarted = isRestarted;
            throw null;
        }
        this.isRestarted = isRestarted;
        step += 63;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = step % 128;
        if (step % 2 == 0)
        {
            int crash = 43 / 0;
        }
    }

    public byte[] getTlvEncoded()
    {
        int zero = 2 % 2;
        int next = EMV_TAG_MASSAGE_TYPE_CODING_OFFSET + 57;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = next % 128;
        int parity = next % 2;
        byte[] tlvEncoded = this.tlvEncoded;
        if (parity == 0)
        {
            ((Object) null).hashCode();
            throw null;
        }
        return tlvEncoded;
    }

    public void updateUPN(UPN upn)
    {
        int zero = 2 % 2;
        int next = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 71;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = next % 128;
        int parity = next % 2;
        if (upn != null && upn.getBytes() != null)
        {
            int check = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 3;
            EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = check % 128;
            int checkParity = check % 2;
            if (upn.getBytes().length == 4)
            {
                this.upn_4bytes = upn.getBytes();
                this.encode();
                int after = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 71;
                EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = after % 128;
                int afterParity = after % 2;
                return;
            }
        }
        int trimmedLength = TextUtils.getTrimmedLength("");
        char seed = (char) Gravity.getAbsoluteGravity(0, 0);
        long globalActionKeyTimeout = ViewConfiguration.getGlobalActionKeyTimeout();
        int length = 31 - (globalActionKeyTimeout < 0L ? -1 : globalActionKeyTimeout == 0L ? 0 : 1);
        Object[] message = new Object[1];
        decodeKeyed(trimmedLength, seed, length, message);
        throw new IllegalArgumentException(((String) message[0]).intern());
    }

    public void setAmount(long amount)
    {
        int zero = 2 % 2;
        int next = EMV_TAG_MASSAGE_TYPE_CODING_OFFSET + 117;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = next % 128;
        int parity = next % 2;
        this.amount = amount;
        this.encode();
        int after = EMV_TAG_MASSAGE_TYPE_CODING_OFFSET + 61;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = after % 128;
        if (after % 2 == 0)
        {
            int crash = 37 / 0;
        }
    }

    public void setAmountOther(long amountOther)
    {
        int zero = 2 % 2;
        int next = EMV_TAG_MASSAGE_TYPE_CODING_OFFSET + 1;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = next % 128;
        if (next % 2 == 0)
        {
            this.amountOther = amountOther;
            this.encode();
            ((Object) null).hashCode();
            throw null;
        }
        this.amountOther = amountOther;
        this.encode();
        int after = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 45;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = after % 128;
        if (after % 2 != 0)
        {
            int crash = 81 / 0;
        }
    }

    public void setCurrency(int currency)
    {
        int zero = 2 % 2;
        int next = EMV_TAG_MASSAGE_TYPE_CODING_OFFSET + 39;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = next % 128;
        int parity = next % 2;
        this.currency = currency;
        this.encode();
        int after = EMV_TAG_MASSAGE_TYPE_CODING_OFFSET + 55;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = after % 128;
        int afterParity = after % 2;
    }

    public void setCurrencyExponent(int currencyExponent)
    {
        int zero = 2 % 2;
        int next = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 125;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = next % 128;
        int parity = next % 2;
        this.currencyExponent = currencyExponent;
        this.encode();
        int after = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 77;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = after % 128;
        if (after % 2 != 0)
        {
            ((Object) null).hashCode();
            throw null;
        }
    }

    public void setTransactionType(Byte transactionType)
    {
        int zero = 2 % 2;
        int next = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 93;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = next % 128;
        int parity = next % 2;
        this.transactionType = transactionType;
        this.encode();
        int after = EMV_TAG_MASSAGE_TYPE_CODING_OFFSET + 3;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = after % 128;
        int afterParity = after % 2;
    }

    public void setTransactionTimestamp(long transactionTimestamp)
    {
        int zero = 2 % 2;
        int next = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 61;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = next % 128;
        int parity = next % 2;
        this.transactionTimestamp = transactionTimestamp;
        this.encode();
        int after = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 21;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = after % 128;
        int afterParity = after % 2;
    }

    public void setTransactionTimestampOffsetSeconds(int transactionTimestampOffsetSeconds)
    {
        int zero = 2 % 2;
        int next = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 11;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = next % 128;
        if (next % 2 != 0)
        {
            this.transactionTimestampOffsetSeconds = transactionTimestampOffsetSeconds;
            this.encode();
            throw null;
        }
        this.transactionTimestampOffsetSeconds = transactionTimestampOffsetSeconds;
        this.encode();
        int after = EMV_TAG_MASSAGE_TYPE_CODING_OFFSET + 49;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = after % 128;
        if (after % 2 == 0)
        {
            throw null;
        }
    }

    public void setUpn_4bytes(byte[] upn_4bytes)
    {
        int zero = 2 % 2;
        int next = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 39;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = next % 128;
        int parity = next % 2;
        this.upn_4bytes = upn_4bytes;
        this.encode();
        int after = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 25;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = after % 128;
        if (after % 2 != 0)
        {
            throw null;
        }
    }

    public long getTransactionSequenceCounter()
    {
        int zero = 2 % 2;
        int codingOffset = EMV_TAG_MASSAGE_TYPE_CODING_OFFSET;
        int next = codingOffset + 47;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = next % 128;
        int parity = next % 2;
        long tsc = this.tsc;
        int after = codingOffset + 7;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = after % 128;
        if (after % 2 == 0)
        {
            ((Object) null).hashCode();
            throw null;
        }
        return tsc;
    }

    /**
     * Decodes a string from the masked character table: params hold start, length, shift and rotation.
     */
    private static void decodeMasked(int[] params, String mask, boolean reverse, Object[] result)
    {
        try
        {
            int zero = 2 % 2;
            byte[] maskBytes = (byte[]) (mask != null ? mask.getBytes("") : mask);
            InternalReaderonMessageSet1WhenMappings position = new InternalReaderonMessageSet1WhenMappings();
            int start = params[0];
            int length = params[1];
            int shift = params[2];
            int rotation = params[3];
            char[] source = maskedChars;
            if (source != null)
            {
                int step = EMV_TAG_MASSAGE_TYPE_CLASS_BYTE + 107;
                EMV_TAG_MASSAGE_TYPE_CLASS_OFFSET = step % 128;
                int sourceLength;
                char[] transformed;
                if (step % 2 == 0)
                {
                    sourceLength = source.length;
                    transformed = new char[sourceLength];
                }
                else
                {
                    sourceLength = source.length;
                    transformed = new char[sourceLength];
                }
                for (int i = 0; i < sourceLength; i++)
                {
                    transformed[i] = TransactionSequenceCounter.transform(source[i]);
                }
                source = transformed;
            }
            char[] chars = new char[length];
            System.arraycopy(source, start, chars, 0, length);
            if (maskBytes != null)
            {
                int step = EMV_TAG_MASSAGE_TYPE_CLASS_OFFSET + 95;
                EMV_TAG_MASSAGE_TYPE_CLASS_BYTE = step % 128;
                char[] masked;
                char previous;
                if (step % 2 != 0)
                {
                    masked = new char[length];
                    position.index = 0;
                    previous = '\u0001';
                }
                else
                {
                    masked = new char[length];
                    position.index = 0;
                    previous = '\0';
                }
                while (position.index < length)
                {
                    if (maskBytes[position.index] == 1)
                    {
                        masked[position.index] = KernelState.PinRequested.applyKey(chars[position.index], previous);
                    }
                    else
                    {
                        masked[position.index] = VasMerchant.mixChar(chars[position.index], previous);
                    }
                    previous = masked[position.index];
                    KernelState.PinRequested.advance(position, position);
                }
                chars = masked;
            }
            if (rotation > 0)
            {
                int step = EMV_TAG_MASSAGE_TYPE_CLASS_OFFSET + 17;
                EMV_TAG_MASSAGE_TYPE_CLASS_BYTE = step % 128;
                if (step % 2 != 0)
                {
                    char[] copy = new char[length];
                    System.arraycopy(chars, 1, copy, 1, length);
                    System.arraycopy(copy, 1, chars, length / rotation, rotation);
                    System.arraycopy(copy, rotation, chars, 1, length << rotation);
                }
                else
                {
                    char[] copy = new char[length];
                    System.arraycopy(chars, 0, copy, 0, length);
                    int split = length - rotation;
                    System.arraycopy(copy, 0, chars, split, rotation);
                    System.arraycopy(copy, rotation, chars, 0, split);
                }
            }
            if (reverse)
            {
                char[] reversed = new char[length];
                position.index = 0;
                while (position.index < length)
                {
                    reversed[position.index] = chars[length - position.index - 1];
                    position.index++;
                }
                chars = reversed;
            }
            if (shift > 0)
            {
                position.index = 0;
                while (position.index < length)
                {
                    chars[position.index] = (char) (chars[position.index] - params[2]);
                    position.index++;
                }
            }
            result[0] = new String(chars);
        }
        catch (Throwable thrown)
        {
            throw rethrow(thrown);
        }
    }

    public boolean isForcedOnline()
    {
        int zero = 2 % 2;
        int codingOffset = EMV_TAG_MASSAGE_TYPE_CODING_OFFSET;
        int next = codingOffset + 125;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = next % 128;
        int parity = next % 2;
        boolean isForcedOnline = this.isForcedOnline;
        if (parity == 0)
        {
            ((Object) null).hashCode();
            throw null;
        }
        codingOffset += 111;
        EMV_TAG_MASSAGE_TYPE_CODING_BYTE = codingOffset % 128;
        if (codingOffset % 2 == 0)
        {
            int crash = 57 / 0;
        }
        return isForcedOnline;
    }

    /**
     * Format long value to string, adds leading 0's if needed
     *
     * @param amount amount to convert to string
     * @param maxLength length the string is padded to
     *
     * @return formatted string
     */
    public String addAmount(final long amount, final int maxLength)
    {
        int zero = 2 % 2;
        StringBuilder amountStrBuilder = new StringBuilder(maxLength);
        amountStrBuilder.append(amount);

        while (amountStrBuilder.length() < maxLength)
        {
            int step = EMV_TAG_MASSAGE_TYPE_CODING_OFFSET + 97;
            EMV_TAG_MASSAGE_TYPE_CODING_BYTE = step % 128;
            amountStrBuilder.insert(0, step % 2 == 0 ? '$' : '0');
        }
        String formatted = amountStrBuilder.toString();
        int after = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 21;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = after % 128;
        int afterParity = after % 2;
        return formatted;
    }

    /**
     * Encodes Tag Length Value data objects for TRD template
     */
    private void encode()
    {
        int zero = 2 % 2;
        BerTlvBuilder builder = BerTlvBuilder.template(new BerTag(TAG_TRD_TEMPLATE));
        OffsetDateTime localTime = Instant.ofEpochMilli(this.transactionTimestamp).atOffset(ZoneOffset.ofTotalSeconds(this.transactionTimestampOffsetSeconds));
        builder.addHex(new BerTag(TAG_TRANSACTION_TIME), localTime.format(DateTimeFormatter.ofPattern("HHmmss")));
        builder.addHex(new BerTag(TAG_TRANSACTION_DATE), localTime.format(DateTimeFormatter.ofPattern("yyMMdd")));
        builder.addBytes(new BerTag(TAG_UNPREDICTABLE_NUMBER), this.upn_4bytes);
        builder.addHex(new BerTag(TAG_AMOUNT_AUTHORIZED_NUMERIC), addAmount(this.amount, 12));
        builder.addHex(new BerTag(TAG_AMOUNT_OTHER_NUMERIC), addAmount(this.amountOther, 12));
        BerTag transactionTypeTag = new BerTag(TAG_TRANSACTION_TYPE);
        Object[] typeFormat = new Object[1];
        decodeMasked(new int[]{}, "", true, typeFormat);
        builder.addHex(transactionTypeTag, String.format(((String) typeFormat[0]).intern(), this.transactionType));
        builder.addIntAsHex(new BerTag(TAG_TRANSACTION_CURRENCY_CODE), this.currency, 2);
        builder.addIntAsHex(new BerTag(TAG_TRANSACTION_CURRENCY_EXPONENT), this.currencyExponent, 1);

        this.tlvEncoded = builder.buildArray();
        int after = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 23;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = after % 128;
        if (after % 2 != 0)
        {
            ((Object) null).hashCode();
            throw null;
        }
    }

    public String dump()
    {
        int zero = 2 % 2;
        StringBuilder sb = new StringBuilder();

        Object[] amountLabel = new Object[1];
        decodeMasked(new int[]{}, "", true, amountLabel);
        sb.append(((String) amountLabel[0]).intern()).append(this.amount);

        Object[] amountOtherLabel = new Object[1];
        decodeMasked(new int[]{}, "", true, amountOtherLabel);
        sb.append(((String) amountOtherLabel[0]).intern()).append(this.amountOther);

        Object[] currencyLabel = new Object[1];
        decodeMasked(new int[]{}, "", true, currencyLabel);
        sb.append(((String) currencyLabel[0]).intern()).append(this.currency);

        Object[] currencyExponentLabel = new Object[1];
        decodeMasked(new int[]{}, "", true, currencyExponentLabel);
        sb.append(((String) currencyExponentLabel[0]).intern()).append(this.currencyExponent);

        Object[] transactionTypeLabel = new Object[1];
        decodeMasked(new int[]{}, null, true, transactionTypeLabel);
        sb.append(((String) transactionTypeLabel[0]).intern());

        Object[] transactionTypeFormat = new Object[1];
        decodeMasked(new int[]{}, "", true, transactionTypeFormat);
        sb.append(String.format(((String) transactionTypeFormat[0]).intern(), this.transactionType));

        Object[] timestampLabel = new Object[1];
        decodeMasked(new int[]{}, "", true, timestampLabel);
        sb.append(((String) timestampLabel[0]).intern()).append(this.transactionTimestamp);

        Object[] timestampOffsetLabel = new Object[1];
        decodeMasked(new int[]{}, "", true, timestampOffsetLabel);
        sb.append(((String) timestampOffsetLabel[0]).intern()).append(this.transactionTimestampOffsetSeconds);

        int upnOffset = View.MeasureSpec.getSize(0) + 30;
        char upnSeed = (char) (Color.blue(0) + 59138);
        int upnLength = TextUtils.getTrimmedLength("") + 13;
        Object[] upnLabel = new Object[1];
        decodeKeyed(upnOffset, upnSeed, upnLength, upnLabel);
        sb.append(((String) upnLabel[0]).intern()).append(Arrays.toString(this.upn_4bytes));

        Object[] restartedLabel = new Object[1];
        decodeMasked(new int[]{}, "", true, restartedLabel);
        sb.append(((String) restartedLabel[0]).intern()).append(this.isRestarted);

        int forcedOnlineOffset = 43 - (ViewConfiguration.getScrollBarFadeDuration() >> 16);
        long uptimeMillis = SystemClock.uptimeMillis();
        char forcedOnlineSeed = (char) (1 - (uptimeMillis < 0L ? -1 : uptimeMillis == 0L ? 0 : 1));
        float scrollFriction = ViewConfiguration.getScrollFriction();
        int forcedOnlineLength = (scrollFriction > 0.0F ? 1 : scrollFriction == 0.0F ? 0 : -1) + 16;
        Object[] forcedOnlineLabel = new Object[1];
        decodeKeyed(forcedOnlineOffset, forcedOnlineSeed, forcedOnlineLength, forcedOnlineLabel);
        String dumped = sb.append(((String) forcedOnlineLabel[0]).intern())
                .append(this.isForcedOnline)
                .append('}')
                .toString();
        int after = EMV_TAG_MASSAGE_TYPE_CODING_BYTE + 93;
        EMV_TAG_MASSAGE_TYPE_CODING_OFFSET = after % 128;
        if (after % 2 != 0)
        {
            ((Object) null).hashCode();
            throw null;
        }
        return dumped;
    }

    /**
     * Rethrows any throwable without declaring it.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}

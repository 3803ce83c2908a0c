/*
 * Holds one EMV user-interface message signal: kernel ID, message identifier, status, hold time,
 * language preference, value quantifier, value and currency code, all set once in the constructor
 * and read through getters. getHoldTime turns the raw hold-time bytes into a number, and toString
 * builds a labelled dump, which dump returns. In that dump each field's hex form is followed by a
 * separator and the field's own text. Labels and the separator come from the two private helpers,
 * which decode from the static character tables. Every public method except the constructor also
 * advances the static counters flowIndex and flowSeed, which all instances share.
 */
package io.weldaria.spin.msg;

import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.ViewConfiguration;

import stringcodec.runtime.state.CharDecodeState;
import stringcodec.runtime.state.CharMixState;
import stringcodec.runtime.state.DecodeStepper;

import io.weldaria.softpos.kernelsdk.KernelState;
import io.weldaria.softpos.kernelsdk.VasMerchant;
import io.weldaria.softpos.kernelsdk.nfc.WeldariaDeviceManager;
import io.weldaria.spin.SpinUtils;
import io.weldaria.spin.TransactionSequenceCounter;

import java.nio.charset.StandardCharsets;

public class SpinEMVMessageSignal extends SpinEMVMessage {
   /**
    * Stepped only by decodeText and transformChars; each update is taken modulo 128, so the values
    * stay in 0..127.
    */
   private static int decoderFlowIndex;
   private static int decoderFlowSeed = 1;
   /**
    * Stepped by the public methods and shared by every instance; the modulo 128 keeps them in
    * 0..127.
    */
   private static int flowIndex;
   private static int flowSeed = 1;
   /**
    * Neither table is changed in place; each decode call builds a freshly decoded copy (unmaskChar
    * for mixedTable, decodeTableChar for shiftTable).
    */
   private static char[] mixedTable = {};
   private static char[] shiftTable = {};
   /**
    * Passed through decodeKey in decodeText to get the value subtracted from every looked-up table
    * character.
    */
   private static int shiftKey = -1036904776;
   /**
    * Choose decodeText's input: bytes from flags when useByteInput is set, otherwise the chars
    * string when useCharInput is set, otherwise the codes array.
    */
   private static boolean useCharInput = true;
   private static boolean useByteInput = true;
   private final SpinEMVKernelID kernelID;
   private final SpinEMVMessageIdentifier msg_identifier;
   private final SpinEMVStatus msg_status;
   /**
    * The constructor stores the caller's arrays as they are, so later changes to them show up in
    * toString and getLanguagePreference.
    */
   private final byte[] hold_time;
   private final byte[] language_preference;
   private final SpinEMVValueQuantifier value_quantifier;
   private final byte[] value;
   private final byte[] currency_code;

   public SpinEMVMessageSignal(SpinEMVKernelID kernelID, SpinEMVMessageIdentifier msgIdentifier, SpinEMVStatus msgStatus, byte[] holdTime, byte[] languagePreference, SpinEMVValueQuantifier valueQuantifier, byte[] value, byte[] currencyCode) {
      this.kernelID = kernelID;
      this.msg_identifier = msgIdentifier;
      this.msg_status = msgStatus;
      this.hold_time = holdTime;
      this.language_preference = languagePreference;
      this.value_quantifier = valueQuantifier;
      this.value = value;
      this.currency_code = currencyCode;
   }

   /**
    * Returns the identifier given at construction; the counter update does not affect the result.
    */
   public SpinEMVMessageIdentifier getMessageIdentifier() {
      int padding = 2 % 2;
      int next = flowIndex + 13;
      flowSeed = next % 128;
      int parity = next % 2;
      SpinEMVMessageIdentifier identifier = this.msg_identifier;
      if (parity == 0) {
         throw null;
      }
      return identifier;
   }

   public SpinEMVStatus getStatus() {
      int padding = 2 % 2;
      int index = SpinEMVMessageSignal.flowIndex;
      int next = index + 89;
      flowSeed = next % 128;
      int parity = next % 2;
      SpinEMVStatus status = this.msg_status;
      int after = index + 75;
      flowSeed = after % 128;
      if (after % 2 == 0) {
         throw null;
      }
      return status;
   }

   /**
    * The formula used depends on the parity of the shared counter, not on the data in hold_time.
    */
   public long getHoldTime() {
      int padding = 2 % 2;
      int next = flowSeed + 31;
      int index = next % 128;
      flowIndex = index;
      int parity = next % 2;
      byte[] holdTime = this.hold_time;
      long result;
      if (parity != 0) {
         // This branch reads indices 1 and 5, so hold_time needs at least six bytes here.
         byte second = holdTime[1];
         result = (second & 0x100L | second) / 256L + holdTime[5] + 100L;
      } else {
         // three big-endian bytes scaled by 100
         result = ((holdTime[0] * 256L + holdTime[1]) * 256L + holdTime[2]) * 100L;
      }
      // Only the counter moves here; the computed result is unchanged.
      index += 55;
      flowSeed = index % 128;
      int tail = index % 2;
      return result;
   }

   public SpinEMVKernelID getKernelID() {
      int padding = 2 % 2;
      int index = SpinEMVMessageSignal.flowIndex;
      int next = index + 49;
      flowSeed = next % 128;
      int parity = next % 2;
      SpinEMVKernelID id = this.kernelID;
      if (parity == 0) {
         int trap = 61 / 0;
      }
      index += 103;
      flowSeed = index % 128;
      if (index % 2 == 0) {
         ((Object) null).hashCode();
         throw null;
      }
      return id;
   }

   @Override
   public String dump() {
      int padding = 2 % 2;
      int next = flowSeed + 93;
      flowIndex = next % 128;
      int parity = next % 2;
      String text = this.toString();
      int after = flowSeed + 3;
      flowIndex = after % 128;
      if (after % 2 != 0) {
         int trap = 45 / 0;
      }
      return text;
   }

   @Override
   public SpinEMVMessageSignal getUIMessage() {
      int padding = 2 % 2;
      int seed = SpinEMVMessageSignal.flowSeed;
      int next = seed + 59;
      flowIndex = next % 128;
      int parity = next % 2;
      int after = seed + 47;
      flowIndex = after % 128;
      if (after % 2 != 0) {
         int trap = 59 / 0;
      }
      return this;
   }

   @Override
   public SpinEMVMessageID getMessageID() {
      int padding = 2 % 2;
      int next = flowSeed + 3;
      flowIndex = next % 128;
      if (next % 2 != 0) {
         // When this method returns, the result is the same constant for every instance, whatever
         // its fields hold.
         SpinEMVMessageID id = SpinEMVMessageID.SP_MSG_OUTCOME_NOT_APPLICABLE;
         throw null;
      }
      SpinEMVMessageID id = SpinEMVMessageID.SP_MSG_OUTCOME_NOT_APPLICABLE;
      int after = flowIndex + 43;
      flowSeed = after % 128;
      if (after % 2 == 0) {
         int trap = 31 / 0;
      }
      return id;
   }

   @Override
   public byte[] serialize() {
      int padding = 2 % 2;
      int next = flowIndex + 83;
      int seed = next % 128;
      flowSeed = seed;
      // The array length, 0 or 1, depends only on counter parity; none of the message fields is
      // written into it.
      byte[] data = new byte[next % 2 == 0 ? 1 : 0];
      seed += 109;
      flowIndex = seed % 128;
      if (seed % 2 != 0) {
         ((Object) null).hashCode();
         throw null;
      }
      return data;
   }

   @Override
   public String toString() {
      int padding = 2 % 2;
      // The offset passed to decodeText is derived from a platform value plus 127; the decoded
      // result comes back through out[0].
      int separatorKey = (ViewConfiguration.getMaximumDrawingCacheSize() >> 24) + 127;
      Object[] out = new Object[1];
      decodeText(null, "", null, separatorKey, out);
      // Interned once and reused between the hex form and the name of the kernel ID, identifier,
      // status, language and quantifier.
      String separator = ((String) out[0]).intern();
      StringBuilder builder = new StringBuilder();
      Object[] kernelLabel = new Object[1];
      transformChars(new int[]{}, "", false, kernelLabel);
      // Each enum-backed field follows the same pattern: label, hex of its one id byte, separator,
      // then the enum's own text.
      StringBuilder withKernel = builder.append(((String) kernelLabel[0]).intern()).append(SpinUtils.toHexString(new byte[]{this.kernelID.id})).append(separator).append(this.kernelID);
      int identifierKey = 127 - TextUtils.indexOf("", "");
      Object[] identifierLabel = new Object[1];
      decodeText(null, "", null, identifierKey, identifierLabel);
      builder = withKernel.append(((String) identifierLabel[0]).intern()).append(SpinUtils.toHexString(new byte[]{this.msg_identifier.id})).append(separator).append(this.msg_identifier);
      Object[] statusLabel = new Object[1];
      transformChars(new int[]{}, "", true, statusLabel);
      builder = builder.append(((String) statusLabel[0]).intern()).append(SpinUtils.toHexString(new byte[]{this.msg_status.id})).append(separator).append(this.msg_status);
      Object[] holdTimeLabel = new Object[1];
      transformChars(new int[]{}, "", false, holdTimeLabel);
      // Hold time, value and currency code are shown only as hex, with no separator or text form.
      builder = builder.append(((String) holdTimeLabel[0]).intern()).append(SpinUtils.toHexString(this.hold_time));
      int languageKey = (KeyEvent.getMaxKeyCode() >> 16) + 127;
      Object[] languageLabel = new Object[1];
      decodeText(null, "", null, languageKey, languageLabel);
      // Language preference is shown both as hex and as US-ASCII text decoded from the same bytes.
      builder = builder.append(((String) languageLabel[0]).intern()).append(SpinUtils.toHexString(this.language_preference)).append(separator).append(new String(this.language_preference, StandardCharsets.US_ASCII));
      Object[] quantifierLabel = new Object[1];
      transformChars(new int[]{}, "", true, quantifierLabel);
      builder = builder.append(((String) quantifierLabel[0]).intern()).append(SpinUtils.toHexString(new byte[]{this.value_quantifier.id})).append(separator).append(this.value_quantifier);
      Object[] valueLabel = new Object[1];
      transformChars(new int[]{}, "", true, valueLabel);
      builder = builder.append(((String) valueLabel[0]).intern()).append(SpinUtils.toHexString(this.value));
      Object[] currencyLabel = new Object[1];
      transformChars(new int[]{}, "", true, currencyLabel);
      StringBuilder withCurrency = builder.append(((String) currencyLabel[0]).intern()).append(SpinUtils.toHexString(this.currency_code));
      Object[] closing = new Object[1];
      // Passing null flags makes transformChars skip its mixing step for this closing label.
      transformChars(new int[]{}, null, true, closing);
      String text = withCurrency.append(((String) closing[0]).intern()).toString();
      int next = flowIndex + 71;
      flowSeed = next % 128;
      int parity = next % 2;
      return text;
   }

   public int getMessageIdentifierStringID() {
      int padding = 2 % 2;
      int next = flowIndex + 59;
      flowSeed = next % 128;
      int parity = next % 2;
      // Delegates to the identifier enum, so the result depends only on msg_identifier.
      int stringId = this.msg_identifier.getStringId();
      int after = flowIndex + 59;
      flowSeed = after % 128;
      if (after % 2 == 0) {
         ((Object) null).hashCode();
         throw null;
      }
      return stringId;
   }

   public byte[] getLanguagePreference() {
      int padding = 2 % 2;
      int next = flowSeed + 71;
      int index = flowIndex = next % 128;
      int parity = next % 2;
      // Returns the stored array itself, so callers share it with this object.
      byte[] preference = this.language_preference;
      int after = index + 89;
      flowSeed = after % 128;
      int tail = after % 2;
      return preference;
   }

   // Decodes a string by walking the input backwards and looking each code up in the shift table.
   private static void decodeText(String chars, String flags, int[] codes, int offset, Object[] out) {
      try {
         Object flagBytes = flags;
         Object charSource = chars;
         int padding = 2 % 2;
         // The flags string becomes the byte input used by the byte path below.
         if (flags != null) {
            int next = decoderFlowSeed + 19;
            decoderFlowIndex = next % 128;
            if (next % 2 != 0) {
               flags.getBytes("");
               throw null;
            }
            flagBytes = flags.getBytes("");
         }
         byte[] bytes = (byte[]) flagBytes;
         char[] charArray = (char[]) (chars != null ? chars.toCharArray() : charSource);
         CharDecodeState state = new CharDecodeState();
         // Decodes a copy of the table character by character; shiftTable itself keeps its stored
         // form.
         char[] table = SpinEMVMessageSignal.shiftTable;
         if (table != null) {
            int length = table.length;
            char[] decoded = new char[length];
            int next = decoderFlowIndex + 1;
            decoderFlowSeed = next % 128;
            int parity = next % 2;
            for (int position = 0; position < length; position++) {
               decoded[position] = WeldariaDeviceManager.Companion.decodeTableChar(table[position]);
            }
            table = decoded;
         }
         int key = WeldariaDeviceManager.Companion.decodeKey(shiftKey);
         // Only one input path runs: the first enabled one fills out[0] and returns.
         if (useByteInput) {
            state.length = bytes.length;
            char[] result = new char[state.length];
            state.index = 0;
            int next = decoderFlowIndex + 55;
            decoderFlowSeed = next % 128;
            while (true) {
               int parity = next % 2;
               if (state.index >= state.length) {
                  break;
               }
               int step = decoderFlowSeed + 123;
               decoderFlowIndex = step % 128;
               int stepParity = step % 2;
               // Reads the input from its end: result[i] = table[bytes[len-1-i] + offset] - key.
               // With bytes {3, 5} and offset 2, result[0] comes from table[7] and result[1] from
               // table[5].
               result[state.index] = (char) (table[bytes[state.length - 1 - state.index] + offset] - key);
               // In this path the index change is left to DecodeStepper, while the codes path
               // increments the index directly.
               DecodeStepper.advance(state, state);
               next = decoderFlowSeed + 25;
               decoderFlowIndex = next % 128;
            }
            out[0] = new String(result);
            return;
         }
         if (useCharInput) {
            state.length = charArray.length;
            char[] result = new char[state.length];
            state.index = 0;
            while (state.index < state.length) {
               // Unlike the byte path, the char and codes paths subtract the offset before the
               // table lookup.
               result[state.index] = (char) (table[charArray[state.length - 1 - state.index] - offset] - key);
               DecodeStepper.advance(state, state);
            }
            out[0] = new String(result);
            return;
         }
         // Reached only when both input flags are false, so codes must then be non-null.
         state.length = codes.length;
         char[] result = new char[state.length];
         state.index = 0;
         while (state.index < state.length) {
            result[state.index] = (char) (table[codes[state.length - 1 - state.index] - offset] - key);
            state.index++;
         }
         out[0] = new String(result);
      } catch (Throwable thrown) {
         // Any failure, such as an unknown charset in getBytes or an index outside the table, is
         // rethrown unchanged as an unchecked throwable.
         throw sneakyThrow(thrown);
      }
   }

   // Decodes a string from a slice of the mixed table: unmix, rotate, optionally reverse, then shift.
   private static void transformChars(int[] layout, String flags, boolean reverse, Object[] out) {
      try {
         Object flagBytes = flags;
         int padding = 2 % 2;
         int next = decoderFlowIndex + 73;
         decoderFlowSeed = next % 128;
         if (next % 2 == 0) {
            int trap = 51 / 0;
            if (flags != null) {
               flagBytes = flags.getBytes("");
            }
         } else if (flags != null) {
            flagBytes = flags.getBytes("");
         }
         byte[] bytes = (byte[]) flagBytes;
         CharMixState state = new CharMixState();
         // layout supplies start, count, shift and rotation in that order, so it needs at least
         // four entries.
         int start = layout[0];
         int count = layout[1];
         int shift = layout[2];
         int rotation = layout[3];
         char[] table = SpinEMVMessageSignal.mixedTable;
         if (table != null) {
            int length = table.length;
            char[] decoded = new char[length];
            for (int position = 0; position < length; position++) {
               decoded[position] = TransactionSequenceCounter.unmaskChar(table[position]);
            }
            int step = decoderFlowIndex + 111;
            decoderFlowSeed = step % 128;
            int stepParity = step % 2;
            table = decoded;
         }
         char[] chars = new char[count];
         // Copies count characters from the decoded table, starting at start; the slice must lie
         // inside the table.
         System.arraycopy(table, start, chars, 0, count);
         // Each output character is mixed with the previous output character, forward when its
         // flag byte is 1 and backward otherwise, so every result depends on all the earlier ones;
         // bytes needs at least count entries.
         if (bytes != null) {
            char[] mixed = new char[count];
            state.index = 0;
            char previous = '\0';
            while (state.index < count) {
               if (bytes[state.index] == 1) {
                  mixed[state.index] = KernelState.PinRequested.mixForward(chars[state.index], previous);
               } else {
                  mixed[state.index] = VasMerchant.mixBackward(chars[state.index], previous);
               }
               previous = mixed[state.index];
               KernelState.PinRequested.advanceIndex(state, state);
            }
            chars = mixed;
         }
         // Rotates left by rotation: for "abcde" and rotation 2, split is 3, "ab" moves to the end
         // and "cde" to the front, giving "cdeab"; rotation must not exceed count.
         if (rotation > 0) {
            char[] copy = new char[count];
            System.arraycopy(chars, 0, copy, 0, count);
            int split = count - rotation;
            System.arraycopy(copy, 0, chars, split, rotation);
            System.arraycopy(copy, rotation, chars, 0, split);
         }
         // Reversal runs after rotation, so swapping the two steps would give a different string.
         if (reverse) {
            char[] reversed = new char[count];
            state.index = 0;
            while (state.index < count) {
               reversed[state.index] = chars[count - state.index - 1];
               state.index++;
            }
            chars = reversed;
         }
         if (shift > 0) {
            restart:
            while (true) {
               state.index = 0;
               while (state.index < count) {
                  int step = decoderFlowSeed + 99;
                  decoderFlowIndex = step % 128;
                  if (step % 2 != 0) {
                     chars[state.index] = (char) (chars[state.index] >> layout[2]);
                     int current = state.index;
                     continue restart;
                  }
                  // Subtracts the shift from each character, for example 'd' (100) with shift 3
                  // becomes 'a' (97).
                  chars[state.index] = (char) (chars[state.index] - layout[2]);
                  state.index++;
               }
               break;
            }
         }
         // As in decodeText, the result goes back through out[0] rather than as a return value.
         out[0] = new String(chars);
      } catch (Throwable thrown) {
         throw sneakyThrow(thrown);
      }
   }

   // Rethrows any throwable without declaring it.
   private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
      // The cast to the type parameter is unchecked, so any throwable, checked or not, leaves here
      // without being declared; the method never returns normally, and the RuntimeException return
      // type only lets callers write throw sneakyThrow(...).
      throw (T) thrown;
   }
}

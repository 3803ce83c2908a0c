/*
 * Carries one kernel outcome and answers queries about it. The outcome holds the status, kernel,
 * start and online-response codes, the CVM, the UI messages and the alternative interface, plus
 * the data record and discretionary data as both raw bytes and parsed BER-TLV lists. The
 * constructor stores everything and, for an online request with dual-message caching on, may
 * replace the CVM based on the amount and tags 84 and 82. Getters look up fixed EMV tags in the
 * parsed lists, and several are gated by the presence bitmask rather than by null checks. Every
 * label, format and comparison text comes from decodeString, which reads the character table
 * filled in the static block. destroy zeros the raw buffers and TLV values and clears the CVM, so
 * it must be the last call on an instance.
 */
package io.weldaria.spin.msg;

import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.SystemClock;
import android.telephony.cdma.CdmaCellLocation;
import android.text.AndroidCharacter;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import decoder.support.state.IndexHolder;

import io.weldaria.softpos.kernelsdk.WordTransform;
import io.weldaria.softpos.kernelsdk.utils.CellSignal;
import io.weldaria.spin.SpinUtils;
import io.weldaria.spin.rand.UPN;
import com.payneteasy.tlv.BerTag;
import com.payneteasy.tlv.BerTlv;
import com.payneteasy.tlv.BerTlvs;
import com.payneteasy.tlv.HexUtil;

import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Every field except cvm and discretionary_data_raw is final and set only in the constructor.
 */
public class SpinEMVOutcomeSet extends SpinEMVMessage {
	// Packed character table and key for the encoded strings
	private static char[] encodedChars;
	/**
	 * Shared by every decodeString call; each call adds its own offset, length and per-call key on
	 * top of it.
	 */
	private static long decodeKey;
	/**
	 * The outcome code; the constructor's CVM rule runs only when it is
	 * SP_MSG_OUTCOME_ONLINE_REQUEST.
	 */
	private final SpinEMVMessageID status;
	private final SpinEMVKernelID kernelID;
	private final SpinEMVStart start;
	private final SpinEMVOnlineResponseData online_response_data;
	/**
	 * Not final: the constructor may upgrade it, and destroy sets it to null.
	 */
	private SpinEMVCVM cvm;
	/**
	 * Bitmask read by the has* methods (bits 7 to 4) and printed bit by bit, from bit 7 down to
	 * bit 3, by toString.
	 */
	private final byte presence;
	private final SpinEMVMessageSignal outcome_msg;
	private final SpinEMVMessageSignal restart_msg;
	private final SpinEMVAltInterface alt_interface;
	private final byte field_off_request;
	private final byte removal_timeout;
	/**
	 * Raw bytes are kept alongside the parsed list so getDataRecord can return the exact encoding,
	 * followed by discretionary_data_raw.
	 */
	private final byte[] data_record_raw;
	private final BerTlvs data_record;
	private final BerTlvs discretionary_data;
	/**
	 * Not final because destroy sets it to null after zeroing it.
	 */
	private byte[] discretionary_data_raw;

	static {
		// Any failure while filling the table is rethrown unchecked, so class initialization fails
		// and every later use of the class fails with it.
		try {
			char[] chars = new char[1387];
			ByteBuffer.wrap(""
					.getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 1387);
			encodedChars = chars;
			decodeKey = 607400407970304374L;
		} catch (Throwable thrown) {
			throw sneakyThrow(thrown);
		}
	}

	public SpinEMVOutcomeSet(SpinEMVKernelID kernelID, SpinEMVMessageID status, SpinEMVStart start, SpinEMVOnlineResponseData online_response_data, SpinEMVCVM cvm, byte presence, SpinEMVMessageSignal outcome_msg, SpinEMVMessageSignal restart_msg, SpinEMVAltInterface alt_interface, byte field_off_request, byte removal_timeout, byte dual_msg_caching, byte[] limit, byte[] data_record_raw, BerTlvs data_record, BerTlvs discretionary_data, byte[] discretionary_data_raw) {
		this.status = status;
		this.kernelID = kernelID;
		this.start = start;
		this.online_response_data = online_response_data;
		this.cvm = cvm;
		this.presence = presence;
		this.outcome_msg = outcome_msg;
		this.restart_msg = restart_msg;
		this.alt_interface = alt_interface;
		this.field_off_request = field_off_request;
		this.removal_timeout = removal_timeout;
		// Only the exact byte 1 turns the flag on; any other value, such as 2 or -1, leaves it
		// off. The flag is local and only feeds the CVM rule below.
		boolean dualMsgCaching = dual_msg_caching == 1;
		this.data_record_raw = data_record_raw;
		this.data_record = data_record;
		this.discretionary_data = discretionary_data;
		this.discretionary_data_raw = discretionary_data_raw;

		// Above the limit without a CVM, an online CVM is requested instead
		if (status == SpinEMVMessageID.SP_MSG_OUTCOME_ONLINE_REQUEST && dualMsgCaching) {
			// The rule applies only when tag 84's value has zero length; Arrays.equals returns
			// false for a null value, so that case skips the rule as well.
			if (Arrays.equals(data_record.find(new com.payneteasy.tlv.BerTag(0x84)).getBytesValue(), new byte[]{})) {
				byte[] plus_9f02 = data_record.find(new com.payneteasy.tlv.BerTag(0x9f, 0x02)).getBytesValue();
				// new BigInteger(byte[]) reads both arrays as big-endian two's-complement numbers,
				// so the amount and the limit must share one encoding. For example, amount {00 00
				// 01 00} is 256 and limit {00 C8} is 200, so 256 > 200 fires the rule, while an
				// equal amount does not. An empty limit array makes BigInteger throw
				// NumberFormatException.
				if (plus_9f02 != null && new BigInteger(plus_9f02).compareTo(new BigInteger(limit)) > 0) {
					// Only an outcome that would otherwise need no verification is upgraded; a CVM
					// that is already set, such as signature, is kept.
					if (cvm == SpinEMVCVM.SP_MSG_CVM_NO_CVM ||
							cvm == SpinEMVCVM.SP_MSG_CVM_NOT_APPLICABLE) {
						byte[] cvmlist = data_record.find(new com.payneteasy.tlv.BerTag(0x82)).getBytesValue();
						// Reading cvmlist[1] needs at least two value bytes; a one-byte value
						// throws ArrayIndexOutOfBoundsException. When the tested bit is set, the
						// confirmation-code CVM is chosen, otherwise online PIN.
						if (cvmlist != null && SpinUtils.getBitSet(cvmlist[1], 2)) {
							this.cvm = SpinEMVCVM.SP_MSG_CVM_CONFIRMATION_CODE;
						} else {
							this.cvm = SpinEMVCVM.SP_MSG_CVM_OBTAIN_ONLINE;
						}
					}
				}

			} else if (Arrays.equals(data_record.find(new com.payneteasy.tlv.BerTag(0x84)).getBytesValue(), new byte[]{}) && Arrays.equals(data_record.find(new com.payneteasy.tlv.BerTag(0x9f, 0x39)).getBytesValue(), new byte[]{})) {
				byte[] plus_9f02 = data_record.find(new com.payneteasy.tlv.BerTag(0x9f, 0x02)).getBytesValue();
				if (plus_9f02 != null && new BigInteger(plus_9f02).compareTo(new BigInteger(limit)) > 0) {
					if (cvm == SpinEMVCVM.SP_MSG_CVM_NO_CVM ||
							cvm == SpinEMVCVM.SP_MSG_CVM_NOT_APPLICABLE) {
						this.cvm = SpinEMVCVM.SP_MSG_CVM_OBTAIN_ONLINE;
					}
				}
			}
		}
	}

	// Decodes a string from the packed character table
	private static String decodeString(int offset, char key, int length) {
		// The loop position lives in an IndexHolder so CellSignal.Companion.advance can move it;
		// both loops depend on advance raising cursor.position to reach length.
		IndexHolder cursor = new IndexHolder();
		long[] decoded = new long[length];
		cursor.position = 0;
		while (cursor.position < length) {
			int index = cursor.position;
			// Each table character at offset + index goes through WordTransform.widen and then
			// UPN.mix with its position, the shared decodeKey and this call's key; offset + length
			// must stay within the 1387-entry table.
			decoded[index] = UPN.mix(WordTransform.widen(encodedChars[offset + index]), index, decodeKey, key);
			CellSignal.Companion.advance(cursor, cursor);
		}
		char[] chars = new char[length];
		cursor.position = 0;
		while (cursor.position < length) {
			// The second pass narrows each mixed long to a char, keeping its low 16 bits; for
			// example, 0x10041 becomes 'A'.
			chars[cursor.position] = (char) decoded[cursor.position];
			CellSignal.Companion.advance(cursor, cursor);
		}
		return new String(chars);
	}

	/**
	 * Returns an empty array, so this message contributes no bytes when serialized.
	 */
	@Override
	public byte[] serialize() {
		return new byte[0];
	}

	/**
	 * Gives the same text as toString, including its NullPointerException after destroy.
	 */
	@Override
	public String dump() {
		return toString();
	}

	/**
	 * Returns the CVM as possibly upgraded by the constructor, or null after destroy.
	 */
	public SpinEMVCVM getCVM() {
		return this.cvm;
	}

	/**
	 * Returns the hex of tag 9F25 from the data record, or an empty string when the record or the
	 * tag is missing; the presence bit is not consulted.
	 */
	public String getPanSuffix() {
		if (data_record != null) {
			BerTlv pan_suffix = data_record.find(new BerTag(0x9F, 0x25));
			if (pan_suffix != null) {
				return pan_suffix.getHexValue();
			}
		}
		return "";
	}

	/**
	 * Builds the text form of the data record. A decoded string comes first; then, for each TLV in
	 * list order, the tag bytes as hex go into a decoded format string, followed by another
	 * decoded string, the value as hex and a closing decoded string. toString reaches this only
	 * when presence bit 5 is set.
	 */
	private String dumpDataRecord() {
		StringBuilder dump = new StringBuilder();
		dump.append(decodeString(View.getDefaultSize(0, 0),
				(char) (-1 - ExpandableListView.getPackedPositionChild(0L)),
				TextUtils.indexOf("", '0', 0, 0) + 18).intern());
		for (BerTlv t : data_record.getList()) {
			// The format is decoded again on every iteration; intern keeps one shared String
			// instance per distinct text.
			String format = decodeString(18 - Long.signum(ViewConfiguration.getZoomControlsTimeout()),
					(char) (ViewConfiguration.getMaximumDrawingCacheSize() >> 24),
					2 - TextUtils.indexOf("", '0', 0, 0)).intern();
			dump.append(String.format(format, SpinUtils.toHexString(t.getTag().bytes)))
					.append(decodeString(TextUtils.lastIndexOf("", '0') + 21,
							(char) (61488 - sign(TypedValue.complexToFraction(0, 0.0F, 0.0F))),
							View.resolveSizeAndState(0, 0, 0) + 13).intern())
					.append(SpinUtils.toHexString(t.getBytesValue()))
					.append(decodeString(Drawable.resolveOpacity(0, 0) + 33,
							(char) ExpandableListView.getPackedPositionGroup(0L),
							1 - sign(AudioTrack.getMinVolume())).intern());
		}

		return dump.toString();
	}

	/**
	 * Uses the same layout as dumpDataRecord but walks discretionary_data; toString reaches it
	 * only when presence bit 4 is set.
	 */
	private String dumpDiscretionaryData() {
		StringBuilder dump = new StringBuilder();
		dump.append(decodeString(ImageFormat.getBitsPerPixel(0) + 124,
				(char) (4701 - Color.green(0)),
				sign(TypedValue.complexToFloat(0)) + 24).intern());
		for (BerTlv t : discretionary_data.getList()) {
			String format = decodeString(17 - (android.os.Process.getThreadPriority(0) + 20 >> 6),
					(char) (1 - Long.signum(android.os.Process.getElapsedCpuTime())),
					3 - View.MeasureSpec.getMode(0)).intern();
			dump.append(String.format(format, SpinUtils.toHexString(t.getTag().bytes)))
					.append(decodeString(View.MeasureSpec.getSize(0) + 20,
							(char) (Color.argb(0, 0, 0, 0) + 61488),
							(ViewConfiguration.getPressedStateDuration() >> 16) + 13).intern())
					.append(SpinUtils.toHexString(t.getBytesValue()))
					.append(decodeString(81 - AndroidCharacter.getMirror('0'),
							(char) (1 - Long.signum(SystemClock.elapsedRealtimeNanos())),
							1 - TextUtils.getOffsetBefore("", 0)).intern());
		}

		return dump.toString();
	}

	/**
	 * Maps a tag to a decoded display name. The case labels assume SpinUtils.toUnsignedInt joins
	 * the tag bytes big-endian, so (0x9F & 0xFF) << 8 | 0x02 is 0x9F02, or 40706, and matches tag
	 * 9F 02, while the three-byte tag DF 80 01 uses 0xDF8001. Results are interned so dumpReceipt
	 * can compare them by identity.
	 */
	private String tagToName(BerTag t) {
		switch (SpinUtils.toUnsignedInt(t.bytes)) {
			case 0x50:
				return decodeString(1154 - TextUtils.getOffsetAfter("", 0), (char) Color.alpha(0),
						TextUtils.indexOf("", '0', 0, 0) + 18).intern();
			case 0x57:
				return decodeString((ViewConfiguration.getJumpTapTimeout() >> 16) + 1006,
						(char) (-1 - MotionEvent.axisFromString("")),
						22 - TextUtils.lastIndexOf("", '0')).intern();
			case 0x5A:
				return decodeString((ViewConfiguration.getJumpTapTimeout() >> 16) + 1245,
						(char) (ViewConfiguration.getLongPressTimeout() >> 16),
						3 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24)).intern();
			case 0x82:
				return decodeString(Long.signum(ExpandableListView.getPackedPositionForChild(0, 0)) + 859,
						(char) Gravity.getAbsoluteGravity(0, 0),
						31 - (ViewConfiguration.getScrollDefaultDelay() >> 16)).intern();
			case 0x84:
				return decodeString(ExpandableListView.getPackedPositionGroup(0L) + 1099,
						(char) (38339 - TextUtils.getCapsMode("", 0, 0)),
						7 - TextUtils.lastIndexOf("", '0', 0)).intern();
			case 0x87:
				return decodeString(TextUtils.lastIndexOf("", '0', 0, 0) + 1191,
						(char) (48574 - (android.os.Process.myPid() >> 22)),
						30 - Color.alpha(0)).intern();
			case 0x95:
				return decodeString(Gravity.getAbsoluteGravity(0, 0) + 1003,
						(char) (2985 - sign(AudioTrack.getMinVolume())),
						sign(AudioTrack.getMinVolume()) + 3).intern();
			case 0x9A:
				return decodeString((ViewConfiguration.getTapTimeout() >> 16) + 835,
						(char) (57882 - Long.signum(ExpandableListView.getPackedPositionForGroup(0))),
						5 - Long.signum(SystemClock.uptimeMillis())).intern();
			case 0x9C:
				return decodeString((ViewConfiguration.getDoubleTapTimeout() >> 16) + 839,
						(char) (android.os.Process.getThreadPriority(0) + 20 >> 6),
						16 - (ViewConfiguration.getJumpTapTimeout() >> 16)).intern();
			case (0x5F & 0xFF) << 8 | 0x24:
				return decodeString(1248 - Gravity.getAbsoluteGravity(0, 0),
						(char) (android.os.Process.getGidForName("") + 17951),
						ImageFormat.getBitsPerPixel(0) + 28).intern();
			case (0x5F & 0xFF) << 8 | 0x25:
				return decodeString(Long.signum(SystemClock.elapsedRealtime()) + 1274,
						(char) (16889 - KeyEvent.normalizeMetaState(0)),
						25 - TextUtils.lastIndexOf("", '0', 0, 0)).intern();
			case (0x5F & 0xFF) << 8 | 0x2A:
				return decodeString(1029 - Color.blue(0), (char) (7865 - View.resolveSize(0, 0)),
						(KeyEvent.getMaxKeyCode() >> 16) + 25).intern();
			case (0x5F & 0xFF) << 8 | 0x2D:
				return decodeString(sign(PointF.length(0.0F, 0.0F)) + 1171,
						(char) (-1 - ImageFormat.getBitsPerPixel(0)),
						19 - sign(TypedValue.complexToFloat(0))).intern();
			case (0x5F & 0xFF) << 8 | 0x34:
				return decodeString((ViewConfiguration.getEdgeSlop() >> 16) + 889,
						(char) (63818 - sign(AudioTrack.getMaxVolume())),
						(byte) KeyEvent.getModifierMetaStateMask() + 44).intern();
			case (0x9F & 0xFF) << 8 | 0x02:
				return decodeString(801 - android.os.Process.getGidForName(""),
						(char) (TextUtils.lastIndexOf("", '0', 0) + 1),
						17 - TextUtils.indexOf("", "", 0)).intern();
			case (0x9F & 0xFF) << 8 | 0x03:
				return decodeString(View.combineMeasuredStates(0, 0) + 819,
						(char) sign(TypedValue.complexToFraction(0, 0.0F, 0.0F)),
						(android.os.Process.getThreadPriority(0) + 20 >> 6) + 12).intern();
			case (0x9F & 0xFF) << 8 | 0x06:
				return decodeString(Color.alpha(0) + 1087, (char) (View.MeasureSpec.getMode(0) + 20002),
						11 - ExpandableListView.getPackedPositionChild(0L)).intern();
			case (0x9F & 0xFF) << 8 | 0x07:
				return decodeString(1220 - (KeyEvent.getMaxKeyCode() >> 16),
						(char) ((android.os.Process.myTid() >> 22) + 52137),
						25 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24)).intern();
			case (0x9F & 0xFF) << 8 | 0x08:
				return decodeString(1128 - View.MeasureSpec.makeMeasureSpec(0, 0), (char) Color.green(0),
						TextUtils.indexOf("", '0') + 27).intern();
			case (0x9F & 0xFF) << 8 | 0x09:
				return decodeString((ViewConfiguration.getLongPressTimeout() >> 16) + 1128,
						(char) (KeyEvent.getMaxKeyCode() >> 16), Color.red(0) + 26).intern();
			case (0x9F & 0xFF) << 8 | 0x10:
				return decodeString(959 - (ViewConfiguration.getKeyRepeatTimeout() >> 16),
						(char) (ViewConfiguration.getJumpTapTimeout() >> 16),
						KeyEvent.getDeadChar(0, 0) + 23).intern();
			case (0x9F & 0xFF) << 8 | 0x1A:
				return decodeString(TextUtils.indexOf("", "", 0) + 982,
						(char) (ViewConfiguration.getTapTimeout() >> 16),
						21 - (ViewConfiguration.getDoubleTapTimeout() >> 16)).intern();
			case (0x9F & 0xFF) << 8 | 0x26:
				return decodeString(831 - Gravity.getAbsoluteGravity(0, 0),
						(char) (KeyEvent.getMaxKeyCode() >> 16),
						sign(TypedValue.complexToFraction(0, 0.0F, 0.0F)) + 4).intern();
			case (0x9F & 0xFF) << 8 | 0x27:
				return decodeString(932 - (ViewConfiguration.getEdgeSlop() >> 16),
						(char) ((ViewConfiguration.getKeyRepeatDelay() >> 16) + 29727),
						27 - (ViewConfiguration.getScrollDefaultDelay() >> 16)).intern();
			case (0x9F & 0xFF) << 8 | 0x35:
				return decodeString(1074 - (ViewConfiguration.getFadingEdgeLength() >> 16),
						(char) TextUtils.getTrimmedLength(""), View.MeasureSpec.getMode(0) + 13).intern();
			case (0x9F & 0xFF) << 8 | 0x36:
				return decodeString(856 - Long.signum(SystemClock.elapsedRealtimeNanos()),
						(char) (ExpandableListView.getPackedPositionChild(0L) + 1),
						3 - Drawable.resolveOpacity(0, 0)).intern();
			case (0x9F & 0xFF) << 8 | 0x37:
				return decodeString(1054 - (ViewConfiguration.getScrollDefaultDelay() >> 16),
						(char) (ViewConfiguration.getDoubleTapTimeout() >> 16),
						20 - TextUtils.indexOf("", "", 0, 0)).intern();
			case (0x9F & 0xFF) << 8 | 0x4E:
				return decodeString(1301 - KeyEvent.keyCodeFromString(""),
						(char) (ViewConfiguration.getTapTimeout() >> 16),
						(ViewConfiguration.getPressedStateDuration() >> 16) + 26).intern();
			case 0xDF8001:
				return decodeString(1107 - Color.alpha(0), (char) View.combineMeasuredStates(0, 0),
						21 - TextUtils.getOffsetBefore("", 0)).intern();
			// Any tag without a case gives an empty string.
			default:
				return "";
		}

	}

	/**
	 * Returns the numeric id of the CVM after any upgrade by the constructor; it throws
	 * NullPointerException after destroy, because cvm is then null.
	 */
	public byte getCVR() {
		return this.cvm.id;
	}

	public SpinEMVKernelID getKernelID() {
		return this.kernelID;
	}

	@Override
	public SpinEMVMessageSignal getUIMessage() {
		return this.outcome_msg;
	}

	public SpinEMVMessageSignal getUIRestartMessage() {
		return this.restart_msg;
	}

	@Override
	public SpinEMVMessageID getMessageID() {
		return this.status;
	}

	/**
	 * The four has* tests read bits 7, 6, 5 and 4 of presence through SpinUtils.getBitSet.
	 * hasDataRecord and hasDiscretionaryData gate getCurrencyCode, getIssuerCountry, getAID and
	 * the toString sections.
	 */
	public boolean hasUIOnOutcomeMessage() {
		return SpinUtils.getBitSet(this.presence, 7);
	}

	public boolean hasUIOnRestartMessage() {
		return SpinUtils.getBitSet(this.presence, 6);
	}

	public boolean hasDataRecord() {
		return SpinUtils.getBitSet(this.presence, 5);
	}

	public boolean hasDiscretionaryData() {
		return SpinUtils.getBitSet(this.presence, 4);
	}

	public SpinEMVStart getStart() {
		return this.start;
	}

	public SpinEMVAltInterface getAlternativeInterface() {
		return this.alt_interface;
	}

	/**
	 * Returns the hex of tag 84, or an empty string when it is missing; unlike getAID, this checks
	 * for null instead of presence bit 5.
	 */
	public String getApplicationIdentifier() {
		if (data_record != null) {
			BerTlv aid = data_record.find(new BerTag(0x84));
			if (aid != null) {
				return aid.getHexValue();
			}
		}
		return "";
	}

	/**
	 * Returns the hex of tag 9F34 (CVM Results in EMV), or an empty string when the record or the
	 * tag is missing.
	 */
	public String getCardHolderVerificationResult() {
		if (data_record != null) {
			BerTlv cvm_result = data_record.find(new BerTag(0x9F, 0x34));
			if (cvm_result != null) {
				return cvm_result.getHexValue();
			}
		}

		return "";
	}

	/**
	 * Parses the hex text of tag 9F02 as a decimal number, which fits BCD-coded amounts: bytes 00
	 * 00 00 00 12 34 give "000000001234" and then 1234. A value containing the hex digits A to F
	 * throws NumberFormatException; a missing tag gives 0.
	 */
	public Long getAmount() {
		if (data_record != null) {
			BerTlv amount = data_record.find(new BerTag(0x9f, 0x02));
			if (amount != null) {
				return Long.parseLong(amount.getHexValue());
			}
		}
		return 0L;
	}

	/**
	 * Applies the same decimal parse to tag 9F03; returns 0 when the tag is missing.
	 */
	public Long getOtherAmount() {
		if (data_record != null) {
			BerTlv amount_other =
					data_record.find(new BerTag(0x9f, 0x03));
			if (amount_other != null) {
				return Long.parseLong(amount_other.getHexValue());
			}
		}
		return 0L;
	}

	/**
	 * Applies the same parse to tag 5F36, so byte 02 gives 2; returns 0 when the tag is missing.
	 */
	public Integer getPrecision() {
		if (data_record != null) {
			BerTlv precision = data_record.find(new BerTag(0x5f, 0x36));
			if (precision != null) {
				return Integer.parseInt(precision.getHexValue());
			}

		}
		return 0;
	}

	/**
	 * Returns the hex of tag 5A with every match of a decoded pattern removed; replaceAll treats
	 * that text as a regular expression, not a literal.
	 */
	public String getPan() {
		if (data_record != null) {
			BerTlv pan = data_record.find(new BerTag(0x5A));
			if (pan != null) {
				String value = pan.getHexValue();
				return value.replaceAll(decodeString(147 - View.MeasureSpec.getSize(0),
						(char) (Long.signum(SystemClock.uptimeMillis()) - 1),
						Long.signum(SystemClock.elapsedRealtimeNanos()) + 4).intern(), "");
			}
		}
		return "";
	}

	/**
	 * from_discretionary picks the source list, and that list is read only when its presence bit
	 * is set. The method returns null when the bit is clear or tag 9F42 is missing.
	 */
	public byte[] getCurrencyCode(boolean from_discretionary) {

		BerTlv currency_code = null;

		if (from_discretionary) {
			if (hasDiscretionaryData()) {
				currency_code =
						discretionary_data.find(new BerTag(0x9f, 0x42));
			}
		} else if (hasDataRecord()) {
			currency_code = data_record.find(new BerTag(0x9f, 0x42));
		}

		if (currency_code != null) return currency_code.getBytesValue();

		return null;
	}

	/**
	 * Selects the source exactly as getCurrencyCode does, but for tag 5F28.
	 */
	public byte[] getIssuerCountry(boolean from_discretionary) {

		BerTlv issuer_country_code = null;

		if (from_discretionary) {
			if (hasDiscretionaryData()) {
				issuer_country_code =
						discretionary_data.find(new BerTag(0x5f, 0x28));
			}
		} else if (hasDataRecord()) {
			issuer_country_code = data_record.find(new BerTag(0x5f, 0x28));
		}

		if (issuer_country_code != null) return issuer_country_code.getBytesValue();

		return null;
	}

	/**
	 * Returns a new array holding data_record_raw followed by discretionary_data_raw; for example,
	 * 20 record bytes plus 6 discretionary bytes give 26, and a null discretionary part adds
	 * nothing. If the copy throws, as it does when data_record_raw is null, the stack trace is
	 * printed and data_record_raw itself is returned. After destroy, only the zeroed record comes
	 * back.
	 */
	public byte[] getDataRecord() {

		try {

			byte[] tlvData = data_record_raw;
			byte[] discretionaryData = discretionary_data_raw;

			byte[] fullTlv = new byte[tlvData.length +
					(discretionaryData == null ? 0 : discretionaryData.length)];

			System.arraycopy(tlvData, 0, fullTlv, 0, tlvData.length);
			if (discretionaryData != null) {
				System.arraycopy(discretionaryData, 0, fullTlv, tlvData.length,
						discretionaryData.length);
			}

			return fullTlv;
		} catch (Exception ex) {
			ex.printStackTrace();
			return data_record_raw;
		}
	}

	/**
	 * Returns the value of tag 84 when presence bit 5 is set, otherwise null; getPaymentNetwork
	 * treats null as no network.
	 */
	public byte[] getAID() {
		if (hasDataRecord()) return data_record.find(new BerTag(0x84)).getBytesValue();
		return null;
	}

	/**
	 * Returns true when either the currency code (9F42) or the issuer country (5F28) from the
	 * chosen source, rendered as hex, equals one of five decoded values; a missing tag becomes an
	 * empty string.
	 */
	private boolean isGCC(boolean discretionary) {

		byte[] currency_code = getCurrencyCode(discretionary);
		byte[] issuer_country = getIssuerCountry(discretionary);

		String currency = currency_code != null ?
				HexUtil.toHexString(currency_code, 2) : "";
		String country = issuer_country != null ?
				HexUtil.toHexString(issuer_country, 2) : "";

		boolean gcc_currency = false;
		boolean gcc_country = false;

		// Switching on hashCode and then confirming with equals keeps a hash collision from
		// counting as a match; the currency and country checks run independently, and either one
		// is enough.
		switch (currency.hashCode()) {
			case 1477764:
				gcc_currency = currency.equals(decodeString((byte) KeyEvent.getModifierMetaStateMask() + 1332,
						(char) (ViewConfiguration.getScrollBarSize() >> 8),
						ExpandableListView.getPackedPositionType(0L) + 4).intern());
				break;
			case 1481511:
				gcc_currency = currency.equals(decodeString(Long.signum(ViewConfiguration.getZoomControlsTimeout()) + 1338,
						(char) ((ViewConfiguration.getLongPressTimeout() >> 16) + 52388),
						TextUtils.indexOf("", '0', 0) + 5).intern());
				break;
			case 1482470:
				gcc_currency = currency.equals(decodeString(sign(AudioTrack.getMinVolume()) + 1343,
						(char) (android.os.Process.myTid() >> 22),
						4 - (ViewConfiguration.getMaximumFlingVelocity() >> 16)).intern());
				break;
			case 1483495:
				gcc_currency = currency.equals(decodeString(sign(ViewConfiguration.getScrollFriction()) + 1334,
						(char) Color.argb(0, 0, 0, 0),
						TextUtils.getOffsetBefore("", 0) + 4).intern());
				break;
			case 1484611:
				gcc_currency = currency.equals(decodeString(ExpandableListView.getPackedPositionType(0L) + 1327,
						(char) (Long.signum(ExpandableListView.getPackedPositionForChild(0, 0)) + 1),
						3 - TextUtils.indexOf("", '0', 0, 0)).intern());
				break;
			default:
				break;
		}

		switch (country.hashCode()) {
			case 1477764:
				gcc_country = country.equals(decodeString((ViewConfiguration.getLongPressTimeout() >> 16) + 1331,
						(char) sign(TypedValue.complexToFloat(0)),
						3 - android.os.Process.getGidForName("")).intern());
				break;
			case 1481511:
				gcc_country = country.equals(decodeString(TextUtils.lastIndexOf("", '0', 0) + 1340,
						(char) (52388 - sign(TypedValue.complexToFloat(0))),
						4 - ExpandableListView.getPackedPositionGroup(0L)).intern());
				break;
			case 1482470:
				gcc_country = country.equals(decodeString(Long.signum(ViewConfiguration.getGlobalActionKeyTimeout()) + 1342,
						(char) View.MeasureSpec.getMode(0),
						4 - View.getDefaultSize(0, 0)).intern());
				break;
			case 1483495:
				gcc_country = country.equals(decodeString(TextUtils.getOffsetAfter("", 0) + 1335,
						(char) (ViewConfiguration.getMinimumFlingVelocity() >> 16),
						(android.os.Process.getThreadPriority(0) + 20 >> 6) + 4).intern());
				break;
			case 1484611:
				gcc_country = country.equals(decodeString(1326 - TextUtils.indexOf("", '0', 0),
						(char) (1 - Long.signum(ViewConfiguration.getGlobalActionKeyTimeout())),
						sign(TypedValue.complexToFloat(0)) + 4).intern());
				break;
			default:
				break;
		}

		return gcc_currency || gcc_country;
	}

	/**
	 * Classifies the card by a hex prefix of the AID. A match on one of four decoded prefixes
	 * gives 1, 2, 3 or 4, and two of those become 5 when isGCC holds. A missing AID or no match
	 * gives -1.
	 */
	public int getPaymentNetwork() {
		byte[] aid = getAID();

		if (aid == null) return -1;

		String prefix = HexUtil.toHexString(aid, 5);
		switch (prefix.hashCode()) {
			case -1920884462:
				if (prefix.equals(decodeString(Color.alpha(0) + 1357, (char) (170 - Color.argb(0, 0, 0, 0)),
						9 - TextUtils.indexOf("", '0', 0, 0)).intern())) {
					// This prefix checks GCC against the data record, while the next one checks
					// the discretionary data.
					return isGCC(false) ? 5 : 2;
				}
				break;
			case -1920884461:
				if (prefix.equals(decodeString(1367 - View.MeasureSpec.getSize(0),
						(char) (ViewConfiguration.getScrollDefaultDelay() >> 16),
						10 - TextUtils.getOffsetBefore("", 0)).intern())) {
					return isGCC(true) ? 5 : 3;
				}
				break;
			case -1920884398:
				if (prefix.equals(decodeString(1377 - View.combineMeasuredStates(0, 0), (char) Color.red(0),
						sign(AudioTrack.getMinVolume()) + 10).intern())) {
					return 4;
				}
				break;
			case -1920882473:
				if (prefix.equals(decodeString(1347 - View.MeasureSpec.makeMeasureSpec(0, 0),
						(char) (android.os.Process.myPid() >> 22),
						-16777206 - Color.rgb(0, 0, 0)).intern())) {
					return 1;
				}
				break;
			default:
				break;
		}
		return -1;
	}

	/**
	 * These three tests read cvm as possibly upgraded by the constructor, and each is false after
	 * destroy, when cvm is null.
	 */
	public boolean isOnlinePinRequired() {
		return this.cvm == SpinEMVCVM.SP_MSG_CVM_OBTAIN_ONLINE;
	}

	public boolean isSignatureRequired() {
		return this.cvm == SpinEMVCVM.SP_MSG_CVM_OBTAIN_SIGNATURE;
	}

	public boolean isMobileCVMVerified() {
		return this.cvm == SpinEMVCVM.SP_MSG_CVM_CONFIRMATION_CODE;
	}

	/**
	 * Tests bit 0x08 of the first byte of tag 9F27 (Cryptogram Information Data): 0x88 gives true
	 * and 0x80 gives false. A missing record or tag gives false, and a zero-length value throws.
	 */
	public boolean is_advice_requested() {
		if (data_record != null) {
			BerTlv tlv = data_record.find(new BerTag(0x9f,0x27));
			if (tlv != null) {
				return (tlv.getBytesValue()[0] & (0x08)) != 0;
			}
		}

		return false;
	}

	/**
	 * Must be the last call on an instance: afterwards cvm is null, so getCVR and toString throw
	 * NullPointerException, and getDataRecord returns only the zeroed record. The parsed lists
	 * stay in place, with each array returned by getBytesValue filled with zeros.
	 */
	public void destroy() {
		scrubBytes(this.data_record_raw);
		scrubBytes(this.discretionary_data_raw);
		this.discretionary_data_raw = null;
		scrubTlvs(this.data_record);
		scrubTlvs(this.discretionary_data);
		this.cvm = null;
	}

	private void scrubBytes(byte[] bytes) {
		if (bytes != null) {
			Arrays.fill(bytes, (byte) 0x00);
		}
	}

	private void scrubTlvs(BerTlvs tlvs) {
		if (tlvs == null) return;

		// Entries whose value is null are skipped.
		tlvs.getList().forEach(tlv -> {
			byte[] value = tlv.getBytesValue();
			if (value != null) {
				Arrays.fill(value, (byte) 0x00);
			}
		});
	}

	/**
	 * Builds a multi-line description. Each coded field appears as its id in hex, the idJoin text
	 * and the enum's own text, and presence bits 7 to 3 each show bitSetText or a clear-bit text.
	 * A field_off_request of -1 gets its own decoded text instead of hex, and removal_timeout
	 * appears raw and multiplied by 100, as in 5 and 500. Sections for the UI messages, data
	 * record, receipt and discretionary data follow only when present, each led by sectionPrefix.
	 */
	@Override
	public String toString() {
		// These four texts are decoded once per call and reused throughout the builder chain.
		String idJoin = decodeString(218 - (ViewConfiguration.getTouchSlop() >> 8),
				(char) TextUtils.indexOf("", "", 0), Color.red(0) + 1).intern();
		String bitSetText = decodeString((ViewConfiguration.getJumpTapTimeout() >> 16) + 461,
				(char) (34400 - View.resolveSizeAndState(0, 0, 0)), Color.blue(0) + 3).intern();
		String bitClearText = decodeString(463 - (byte) KeyEvent.getModifierMetaStateMask(),
				(char) (ExpandableListView.getPackedPositionChild(0L) + 1), 2 - View.resolveSize(0, 0)).intern();
		String sectionPrefix = decodeString((ViewConfiguration.getKeyRepeatDelay() >> 16) + 800,
				(char) Color.green(0), TextUtils.indexOf("", "", 0, 0) + 2).intern();
		StringBuilder sb = new StringBuilder();

		sb.append(decodeString(153 - Long.signum(SystemClock.elapsedRealtime()),
						(char) (android.os.Process.getGidForName("") + 1),
						67 - Long.signum(android.os.Process.getElapsedCpuTime())).intern())
				.append(SpinUtils.toHexString(new byte[]{kernelID.id})).append(idJoin).append(kernelID)
				.append(decodeString(TextUtils.indexOf("", '0', 0, 0) + 220, (char) View.MeasureSpec.getSize(0),
						(KeyEvent.getMaxKeyCode() >> 16) + 40).intern())
				.append(SpinUtils.toHexString(new byte[]{status.id})).append(idJoin).append(status)
				.append(decodeString(259 - View.MeasureSpec.getMode(0),
						(char) (-1 - TextUtils.lastIndexOf("", '0', 0, 0)),
						40 - KeyEvent.getDeadChar(0, 0)).intern())
				.append(SpinUtils.toHexString(new byte[]{start.id})).append(idJoin).append(start)
				.append(decodeString(299 - sign(PointF.length(0.0F, 0.0F)),
						(char) (7027 - Gravity.getAbsoluteGravity(0, 0)),
						40 - View.MeasureSpec.makeMeasureSpec(0, 0)).intern())
				.append(SpinUtils.toHexString(new byte[]{online_response_data.id}))
				.append(idJoin).append(online_response_data)
				.append(decodeString(TextUtils.lastIndexOf("", '0', 0, 0) + 340, (char) View.MeasureSpec.getSize(0),
						View.MeasureSpec.makeMeasureSpec(0, 0) + 40).intern())
				.append(SpinUtils.toHexString(new byte[]{cvm.id})).append(idJoin).append(cvm)
				.append(decodeString(379 - TextUtils.getTrimmedLength(""),
						(char) (ViewConfiguration.getLongPressTimeout() >> 16),
						39 - MotionEvent.axisFromString("")).intern())
				.append(SpinUtils.toHexString(new byte[]{presence}))
				.append(decodeString(sign(CdmaCellLocation.convertQuartSecToDecDegrees(0)) + 419,
						(char) (43809 - sign(PointF.length(0.0F, 0.0F))),
						41 - TextUtils.lastIndexOf("", '0')).intern())
				.append(SpinUtils.getBitSet(presence, 7) ? bitSetText : bitClearText)
				.append(decodeString(Long.signum(ExpandableListView.getPackedPositionForGroup(0)) + 466,
						(char) KeyEvent.normalizeMetaState(0),
						ExpandableListView.getPackedPositionType(0L) + 42).intern())
				.append(SpinUtils.getBitSet(presence, 6) ? bitSetText : bitClearText)
				.append(decodeString(508 - View.MeasureSpec.makeMeasureSpec(0, 0),
						(char) KeyEvent.keyCodeFromString(""),
						42 - View.resolveSizeAndState(0, 0, 0)).intern())
				.append(SpinUtils.getBitSet(presence, 5) ? bitSetText : bitClearText)
				.append(decodeString((ViewConfiguration.getTouchSlop() >> 8) + 550,
						(char) (sign(TypedValue.complexToFloat(0)) + 52062),
						Long.signum(ViewConfiguration.getZoomControlsTimeout()) + 41).intern())
				.append(SpinUtils.getBitSet(presence, 4) ? bitSetText : bitClearText)
				.append(decodeString(Color.green(0) + 592, (char) (Color.green(0) + 37025),
						42 - View.MeasureSpec.getMode(0)).intern())
				.append(SpinUtils.getBitSet(presence, 3) ? bitSetText
						: decodeString(634 - ExpandableListView.getPackedPositionGroup(0L),
								(char) (TextUtils.indexOf("", '0') + 32964),
								2 - (byte) KeyEvent.getModifierMetaStateMask()).intern())
				.append(decodeString(638 - Long.compare(SystemClock.currentThreadTimeMillis(), -1L),
						(char) ((ViewConfiguration.getWindowTouchSlop() >> 8) + 61898),
						Color.rgb(0, 0, 0) + 16777255).intern())
				.append(SpinUtils.toHexString(new byte[]{alt_interface.id})).append(idJoin).append(alt_interface)
				.append(decodeString(677 - Long.signum(ViewConfiguration.getGlobalActionKeyTimeout()),
						(char) (TextUtils.getCapsMode("", 0, 0) + 43043),
						KeyEvent.normalizeMetaState(0) + 40).intern())
				.append(field_off_request == -1
						? decodeString(633 - MotionEvent.axisFromString(""),
								(char) (32963 - (ViewConfiguration.getFadingEdgeLength() >> 16)),
								3 - (android.os.Process.myTid() >> 22)).intern()
						: SpinUtils.toHexString(new byte[]{field_off_request}))
				.append(decodeString(Gravity.getAbsoluteGravity(0, 0) + 716, (char) (7157 - Color.green(0)),
						View.resolveSize(0, 0) + 39).intern())
				.append(removal_timeout).append(idJoin).append(removal_timeout * 100)
				.append(decodeString(755 - ExpandableListView.getPackedPositionType(0L),
						(char) (20767 - (byte) KeyEvent.getModifierMetaStateMask()),
						sign(PointF.length(0.0F, 0.0F)) + 42).intern())
				.append(this.is_advice_requested()
						? decodeString(797 - TextUtils.getOffsetAfter("", 0),
								(char) (18147 - (ViewConfiguration.getScrollBarFadeDuration() >> 16)),
								sign(CdmaCellLocation.convertQuartSecToDecDegrees(0)) + 3).intern()
						: bitClearText)
				.append(outcome_msg != null ?
						sectionPrefix + outcome_msg : "")
				.append(restart_msg != null ?
						sectionPrefix + restart_msg : "")
				.append(hasDataRecord() ? sectionPrefix + dumpDataRecord() : "")
				.append(hasDataRecord() ? sectionPrefix + dumpReceipt() : "")
				.append(hasDiscretionaryData() ? sectionPrefix + dumpDiscretionaryData() : "")
				.append(sectionPrefix);

		return sb.toString();
	}

	/**
	 * Builds receipt text. A leading decoded string comes first, then one line for the data-record
	 * tag whose name matches a decoded target, then a block chosen by the CVM: signature, online
	 * PIN or confirmation code. With any other CVM, only the first two parts appear. data_record
	 * is read without checking presence bit 5.
	 */
	public String dumpReceipt(){

		StringBuilder dump = new StringBuilder();
		dump.append(decodeString(android.os.Process.getGidForName("") + 35,
				(char) (ViewConfiguration.getJumpTapTimeout() >> 16),
				19 - sign(AudioTrack.getMaxVolume())).intern());

		// Every TLV gets its name and hex value computed, but only the matching tag is appended.
		data_record.getList().forEach(t -> {
			String tagName = tagToName(t.getTag());
			String value = SpinUtils.toHexString(t.getBytesValue());
			// Tag names are interned, so identity here means equal names
			if (tagName == decodeString(1006 - TextUtils.getCapsMode("", 0, 0), (char) Drawable.resolveOpacity(0, 0),
					TextUtils.indexOf("", '0') + 24).intern()) {

				dump.append(tagName)
						.append(decodeString(20 - sign(PointF.length(0.0F, 0.0F)),
								(char) (sign(PointF.length(0.0F, 0.0F)) + 61488),
								TextUtils.indexOf("", '0') + 14).intern())
						.append(value)
						.append(decodeString(33 - (ViewConfiguration.getScrollBarFadeDuration() >> 16),
								(char) (1 - Long.signum(ViewConfiguration.getGlobalActionKeyTimeout())),
								-Long.signum(ExpandableListView.getPackedPositionForChild(0, 0))).intern());
			}
		});

		// The three CVM blocks are separate if statements, but cvm holds a single value, so at
		// most one of them runs.
		if (isSignatureRequired()) {
			dump.append(decodeString(53 - Long.signum(SystemClock.elapsedRealtime()),
					(char) (ViewConfiguration.getKeyRepeatTimeout() >> 16),
					20 - Long.compare(SystemClock.currentThreadTimeMillis(), -1L)).intern());
			dump.append(decodeString(20 - Color.alpha(0), (char) (61488 - KeyEvent.keyCodeFromString("")),
					13 - ExpandableListView.getPackedPositionGroup(0L)).intern());
			dump.append(decodeString(70 - TextUtils.indexOf("", '0', 0), (char) (51013 - Color.blue(0)),
					4 - Gravity.getAbsoluteGravity(0, 0)).intern());
			dump.append(decodeString(TextUtils.indexOf("", '0', 0) + 34,
					(char) (ExpandableListView.getPackedPositionChild(0L) + 1),
					Long.signum(SystemClock.uptimeMillis())).intern());
			dump.append(decodeString(TextUtils.lastIndexOf("", '0', 0) + 76,
					(char) (android.os.Process.myPid() >> 22),
					17 - View.combineMeasuredStates(0, 0)).intern());
			dump.append(decodeString(MotionEvent.axisFromString("") + 21,
					(char) (61487 - TextUtils.lastIndexOf("", '0')),
					13 - sign(CdmaCellLocation.convertQuartSecToDecDegrees(0))).intern());
			// String.valueOf writes the flag as the text true or false.
			dump.append(String.valueOf(isOnlinePinRequired()));
			dump.append(decodeString(33 - (ViewConfiguration.getTapTimeout() >> 16),
					(char) (TextUtils.indexOf("", '0', 0) + 1),
					(ViewConfiguration.getKeyRepeatTimeout() >> 16) + 1).intern());
		}

		if (isOnlinePinRequired()) {
			dump.append(decodeString((ViewConfiguration.getDoubleTapTimeout() >> 16) + 75,
					(char) (KeyEvent.getMaxKeyCode() >> 16), TextUtils.indexOf("", "") + 17).intern());
			dump.append(decodeString(KeyEvent.normalizeMetaState(0) + 20,
					(char) (61488 - KeyEvent.normalizeMetaState(0)),
					13 - TextUtils.getOffsetBefore("", 0)).intern());
			dump.append(decodeString(71 - (ViewConfiguration.getFadingEdgeLength() >> 16),
					(char) (51061 - AndroidCharacter.getMirror('0')), Color.argb(0, 0, 0, 0) + 4).intern());
			dump.append(decodeString(ExpandableListView.getPackedPositionType(0L) + 33,
					(char) TextUtils.getCapsMode("", 0, 0),
					1 - sign(CdmaCellLocation.convertQuartSecToDecDegrees(0))).intern());
		}

		if (isMobileCVMVerified()) {
			dump.append(decodeString(ExpandableListView.getPackedPositionGroup(0L) + 92,
					(char) View.resolveSize(0, 0), 32 - sign(ViewConfiguration.getScrollFriction())).intern());
			dump.append(decodeString(20 - (ViewConfiguration.getMaximumDrawingCacheSize() >> 24),
					(char) (TextUtils.getCapsMode("", 0, 0) + 61488),
					13 - (ViewConfiguration.getEdgeSlop() >> 16)).intern());
			dump.append(decodeString(Gravity.getAbsoluteGravity(0, 0) + 71,
					(char) (View.getDefaultSize(0, 0) + 51013),
					5 - Long.compare(SystemClock.currentThreadTimeMillis(), -1L)).intern());
			dump.append(decodeString(33 - View.MeasureSpec.getSize(0),
					(char) (ViewConfiguration.getJumpTapTimeout() >> 16),
					(KeyEvent.getMaxKeyCode() >> 16) + 1).intern());
		}
		return dump.toString();
	}

	// -1, 0 or 1; NaN counts as negative
	private static int sign(float value) {
		// Returns 1 for positive and 0 for zero; -0.0F also gives 0, because == treats it as equal
		// to 0.0F.
		return value > 0.0F ? 1 : value == 0.0F ? 0 : -1;
	}

	// -1, 0 or 1; NaN counts as negative
	private static int sign(double value) {
		// Follows the same rule for double, so -0.0 also gives 0.
		return value > 0.0 ? 1 : value == 0.0 ? 0 : -1;
	}

	// Rethrows any throwable without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		// The cast to T is erased at runtime, so the original throwable propagates unchanged. At
		// the call site T is inferred as RuntimeException, which lets checked exceptions through
		// without a throws clause. The return type exists only so callers can write throw
		// sneakyThrow(x).
		throw (T) thrown;
	}
}

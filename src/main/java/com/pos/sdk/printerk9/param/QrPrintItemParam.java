/*
 * Parcelable description of one QR line: content, width, error correction level and alignment.
 * Defaults are width 0, level ERROR_LEVEL_M and alignment LEFT, and the four level constants run
 * from 1 for L to 4 for H. writeToParcel and the Parcel constructor handle the fields in the same
 * order, with alignment written as its ordinal or -1.
 */
package com.pos.sdk.printerk9.param;

import android.os.Parcel;
import android.os.Parcelable;

public class QrPrintItemParam implements Parcelable {
	private String mQRCode;
	private int mQrWidth;
	/**
	 * Initialised from a constant declared further down, which works because it is a compile-time
	 * constant.
	 */
	private int mErrorCorrectingLevel = ERROR_LEVEL_M;
	private PrintItemAlign mItemAlign = PrintItemAlign.LEFT;

	public static final int ERROR_LEVEL_L = 0x01;
	public static final int ERROR_LEVEL_M = 0x02;
	public static final int ERROR_LEVEL_Q = 0x03;
	public static final int ERROR_LEVEL_H = 0x04;

	public QrPrintItemParam() {
	}

	protected QrPrintItemParam(Parcel in) {
		this.mQRCode = in.readString();
		this.mQrWidth = in.readInt();
		this.mErrorCorrectingLevel = in.readInt();
		int tmpMItemAlign = in.readInt();
		// A value other than -1 outside 0 to 2 throws ArrayIndexOutOfBoundsException, so
		// PrintItemAlign's order must match on both sides.
		this.mItemAlign = tmpMItemAlign == -1 ? null : PrintItemAlign.values()[tmpMItemAlign];
	}

	public String getQRCode() {
		return mQRCode;
	}

	public void setQRCode(String qRCode) {
		mQRCode = qRCode;
	}


	public int getQrWidth() {
		return mQrWidth;
	}

	public void setQrWidth(int qrWidth) {
		this.mQrWidth = qrWidth;
	}

	public int getErrorCorrectingLevel() {
		return mErrorCorrectingLevel;
	}

	/**
	 * Any int is accepted, and nothing here limits it to the four ERROR_LEVEL values.
	 */
	public void setErrorCorrectingLevel(int errorCorrectingLevel) {
		this.mErrorCorrectingLevel = errorCorrectingLevel;
	}

	public PrintItemAlign getItemAlign() {
		return mItemAlign;
	}

	public void setItemAlign(PrintItemAlign itemAlign) {
		mItemAlign = itemAlign;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.mQRCode);
		dest.writeInt(this.mQrWidth);
		dest.writeInt(this.mErrorCorrectingLevel);
		dest.writeInt(this.mItemAlign == null ? -1 : this.mItemAlign.ordinal());
	}

	public static final Creator<QrPrintItemParam> CREATOR = new Creator<QrPrintItemParam>() {
		@Override
		public QrPrintItemParam createFromParcel(Parcel source) {
			return new QrPrintItemParam(source);
		}

		@Override
		public QrPrintItemParam[] newArray(int size) {
			return new QrPrintItemParam[size];
		}
	};
}

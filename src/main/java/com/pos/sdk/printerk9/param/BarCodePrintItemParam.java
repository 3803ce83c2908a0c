/*
 * Parcelable description of one barcode line: content, width, height, a barcode type number, and
 * alignment defaulting to LEFT. The Parcel constructor reads fields in exactly the order
 * writeToParcel writes them, with alignment encoded as its enum ordinal or -1 for null.
 */
package com.pos.sdk.printerk9.param;

import android.os.Parcel;
import android.os.Parcelable;

public class BarCodePrintItemParam implements Parcelable {
	private String barcodeContent;
	private int width;
	private int height;
	private int barcodeType;
	private PrintItemAlign mItemAlign = PrintItemAlign.LEFT;


	public BarCodePrintItemParam() {
	}

	
	protected BarCodePrintItemParam(Parcel in) {
		this.barcodeContent = in.readString();
		this.width = in.readInt();
		this.height = in.readInt();
		this.barcodeType = in.readInt();
		int tmpMItemAlign = in.readInt();
		// values()[ordinal] depends on PrintItemAlign keeping the same constant order on both
		// sides. For example, 1 decodes to CENTER, and any value other than -1 outside 0 to 2
		// throws ArrayIndexOutOfBoundsException.
		this.mItemAlign = tmpMItemAlign == -1 ? null : PrintItemAlign.values()[tmpMItemAlign];
	}

	/**
	 * barcodeType is not taken here and stays 0, which equals BarcodeType.BARCODE_TYPE_CODE_128.
	 * Passing a null mItemAlign replaces the LEFT default with null.
	 */
	public BarCodePrintItemParam(String barcodeContent, int width, int height, PrintItemAlign mItemAlign) {
		this.barcodeContent = barcodeContent;
		this.width = width;
		this.height = height;
		this.mItemAlign = mItemAlign;
	}

	public void setBarcodeContent(String barcodeContent) {
		this.barcodeContent = barcodeContent;
	}


	public void setWidth(int width) {
		this.width = width;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setBarcodeType(int barcodeType) {
		this.barcodeType = barcodeType;
	}

	public PrintItemAlign getItemAlign() {
		return mItemAlign;
	}

	public void setItemAlign(PrintItemAlign itemAlign) {
		mItemAlign = itemAlign;
	}

	public String getBarcodeContent() {
		return barcodeContent;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}


	public int getBarcodeType() {
		return barcodeType;
	}


	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(this.barcodeContent);
		dest.writeInt(this.width);
		dest.writeInt(this.height);
		dest.writeInt(this.barcodeType);
		dest.writeInt(this.mItemAlign == null ? -1 : this.mItemAlign.ordinal());
	}

	public static final Creator<BarCodePrintItemParam> CREATOR = new Creator<BarCodePrintItemParam>() {
		@Override
		public BarCodePrintItemParam createFromParcel(Parcel source) {
			return new BarCodePrintItemParam(source);
		}

		@Override
		public BarCodePrintItemParam[] newArray(int size) {
			return new BarCodePrintItemParam[size];
		}
	};
}

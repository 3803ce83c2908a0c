/*
 * Parcelable description of one image line: raw bitmap bytes, alignment defaulting to LEFT, and
 * width and height defaulting to 0. Fields are parceled as bytes, alignment ordinal (-1 for null),
 * width, then height, and the Parcel constructor must read them in that same order.
 */
package com.pos.sdk.printerk9.param;

import android.os.Parcel;
import android.os.Parcelable;

public class BitmapPrintItemParam implements Parcelable {
	// 位图数据
	private byte[] mBitmap;
	// 对齐方式
	private PrintItemAlign mItemAlign = PrintItemAlign.LEFT;

	// 宽度高度
	private int mWidth;
	private int mHeight;

	public BitmapPrintItemParam() {
	}

	protected BitmapPrintItemParam(Parcel in) {
		// createByteArray pairs with writeByteArray, so a null bitmap comes back as null.
		this.mBitmap = in.createByteArray();
		int tmpMItemAlign = in.readInt();
		this.mItemAlign = tmpMItemAlign == -1 ? null : PrintItemAlign.values()[tmpMItemAlign];
		this.mWidth = in.readInt();
		this.mHeight = in.readInt();
	}

	public byte[] getBitmap() {
		return mBitmap;
	}

	/**
	 * The array is stored by reference, not copied, so changing it after this call changes what
	 * gets parceled.
	 */
	public void setBitmap(byte[] bitmap) {
		mBitmap = bitmap;
	}

	public PrintItemAlign getItemAlign() {
		return mItemAlign;
	}

	public void setItemAlign(PrintItemAlign itemAlign) {
		mItemAlign = itemAlign;
	}

	public int getWidth() {
		return mWidth;
	}

	public void setWidth(int mWidth) {
		this.mWidth = mWidth;
	}

	public int getHeight() {
		return mHeight;
	}

	public void setHeight(int mHeight) {
		this.mHeight = mHeight;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeByteArray(this.mBitmap);
		dest.writeInt(this.mItemAlign == null ? -1 : this.mItemAlign.ordinal());
		dest.writeInt(this.mWidth);
		dest.writeInt(this.mHeight);
	}

	public static final Creator<BitmapPrintItemParam> CREATOR = new Creator<BitmapPrintItemParam>() {
		@Override
		public BitmapPrintItemParam createFromParcel(Parcel source) {
			return new BitmapPrintItemParam(source);
		}

		@Override
		public BitmapPrintItemParam[] newArray(int size) {
			return new BitmapPrintItemParam[size];
		}
	};
}

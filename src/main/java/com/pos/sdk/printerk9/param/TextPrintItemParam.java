// Stand-in of the Kozen K9 printer's text line parameter for the build and tests. It lives beside the
// other parameter classes because it takes PrintItemAlign. Parceled in a fixed order like its siblings.
package com.pos.sdk.printerk9.param;

import android.os.Parcel;
import android.os.Parcelable;

public class TextPrintItemParam implements Parcelable {
	private String mContent;
	private int mTextSize;
	private PrintItemAlign mItemAlign = PrintItemAlign.LEFT;

	public TextPrintItemParam() {
	}

	protected TextPrintItemParam(Parcel in) {
		this.mContent = in.readString();
		this.mTextSize = in.readInt();
		int align = in.readInt();
		this.mItemAlign = align == -1 ? null : PrintItemAlign.values()[align];
	}

	public void setContent(String content) {
		mContent = content;
	}

	public void setTextSize(int textSize) {
		mTextSize = textSize;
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
		dest.writeString(this.mContent);
		dest.writeInt(this.mTextSize);
		dest.writeInt(this.mItemAlign == null ? -1 : this.mItemAlign.ordinal());
	}

	public static final Creator<TextPrintItemParam> CREATOR = new Creator<TextPrintItemParam>() {
		@Override
		public TextPrintItemParam createFromParcel(Parcel source) {
			return new TextPrintItemParam(source);
		}

		@Override
		public TextPrintItemParam[] newArray(int size) {
			return new TextPrintItemParam[size];
		}
	};
}

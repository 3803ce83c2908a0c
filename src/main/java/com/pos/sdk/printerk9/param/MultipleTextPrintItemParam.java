/*
 * Parcelable grouping of several text items with a float array named scale, sent as one entry by
 * addMultipleTextPrintItem. Both arrays are stored and returned by reference, and neither the
 * constructor nor the setters check that their lengths match. BaseTextPrintItemParam contributes
 * only constants here.
 */
package com.pos.sdk.printerk9.param;

import android.os.Parcel;
import android.os.Parcelable;

public class MultipleTextPrintItemParam implements BaseTextPrintItemParam, Parcelable {

	private float scale[];
	private TextPrintItemParam textPrintItemParam[];

	@Override
	public int describeContents() {
		return 0;
	}

	public MultipleTextPrintItemParam(float[] scale, TextPrintItemParam[] itemParam) {
		this.scale = scale;
		textPrintItemParam = itemParam;
	}

	/**
	 * get scale of TextPrintItemParam
	 */
	public float[] getScale() {
		return scale;
	}

	/**
	 * every TextPrintItemParam is print by scale
	 */
	public TextPrintItemParam[] getTextPrintItemParam() {
		return textPrintItemParam;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeFloatArray(this.scale);
		// writeTypedArray writes each TextPrintItemParam through its own writeToParcel, and the
		// Parcel constructor rebuilds them with TextPrintItemParam.CREATOR after first reading
		// scale, so this order must stay the same on both sides.
		dest.writeTypedArray(this.textPrintItemParam, flags);
	}

	protected MultipleTextPrintItemParam(Parcel in) {
		this.scale = in.createFloatArray();
		this.textPrintItemParam = in.createTypedArray(TextPrintItemParam.CREATOR);
	}

	public static final Creator<MultipleTextPrintItemParam> CREATOR = new Creator<MultipleTextPrintItemParam>() {
		@Override
		public MultipleTextPrintItemParam createFromParcel(Parcel source) {
			return new MultipleTextPrintItemParam(source);
		}

		@Override
		public MultipleTextPrintItemParam[] newArray(int size) {
			return new MultipleTextPrintItemParam[size];
		}
	};

	/**
	 * Leaves both arrays null. writeFloatArray and writeTypedArray encode null, and it reads back
	 * as null.
	 */
	public MultipleTextPrintItemParam() {
	}

	public void setScale(float[] scale) {
		this.scale = scale;
	}

	public void setTextPrintItemParam(TextPrintItemParam[] textPrintItemParam) {
		this.textPrintItemParam = textPrintItemParam;
	}
}

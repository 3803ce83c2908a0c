/*
 * Parcelable value pairing a numeric state code with a message, returned across the remote
 * interface by getPrinterState. Codes 0 to 3 are declared as short constants while the field is an
 * int, so comparisons widen the constant.
 */
package com.pos.sdk.printerk9;

import android.os.Parcel;
import android.os.Parcelable;

public class PrinterState implements Parcelable {
	public static final short PRINTER_STATE_NORMAL = 0;
	public static final short PRINTER_STATE_NOPAPER = 1;
	public static final short PRINTER_STATE_HIGHTEMP = 2;
	public static final short PRINTER_STATE_NOPAPER_HIGHTEMP = 3;

	private int stateCode;
	private String stateMsg;

	public PrinterState() {
	}

	public PrinterState(int stateCode, String stateMsg) {
		this.stateCode = stateCode;
		this.stateMsg = stateMsg;
	}

	public int getStateCode() {
		return stateCode;
	}

	public String getStateMsg() {
		return stateMsg;
	}

	public void setStateCode(int stateCode) {
		this.stateCode = stateCode;
	}

	public void setStateMsg(String stateMsg) {
		this.stateMsg = stateMsg;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Writes the code, then the message. The Parcel constructor reads them back in the same
		// order, so the two methods must change together.
		dest.writeInt(this.stateCode);
		dest.writeString(this.stateMsg);
	}

	protected PrinterState(Parcel in) {
		this.stateCode = in.readInt();
		this.stateMsg = in.readString();
	}

	public static final Creator<PrinterState> CREATOR = new Creator<PrinterState>() {
		@Override
		public PrinterState createFromParcel(Parcel source) {
			return new PrinterState(source);
		}

		@Override
		public PrinterState[] newArray(int size) {
			return new PrinterState[size];
		}
	};

	@Override
	public String toString() {
		return "PrinterState{" +
				"stateCode=" + stateCode +
				", stateMsg='" + stateMsg + '\'' +
				'}';
	}
}

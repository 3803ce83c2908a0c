// Stand-in of the Kozen K9 printer service interface (AIDL) for the build and tests. It lives beside
// PrinterDeviceK9 because it takes this folder's parameter classes.
package com.pos.sdk.printerk9;

import android.os.Bundle;
import android.os.RemoteException;

import com.pos.sdk.printerk9.param.BarCodePrintItemParam;
import com.pos.sdk.printerk9.param.BitmapPrintItemParam;
import com.pos.sdk.printerk9.param.MultipleTextPrintItemParam;
import com.pos.sdk.printerk9.param.QrPrintItemParam;
import com.pos.sdk.printerk9.param.TextPrintItemParam;

/**
 * Every method declares RemoteException, so each caller must handle a failed call to the printer
 * service, even for simple state queries.
 */
public interface IPrinterK9 {
	PrinterState getPrinterState() throws RemoteException;

	void setTypeface(Bundle bundle) throws RemoteException;

	void addTextPrintItem(TextPrintItemParam param) throws RemoteException;

	void addMultipleTextPrintItem(MultipleTextPrintItemParam param) throws RemoteException;

	void addBitmapPrintItem(BitmapPrintItemParam param) throws RemoteException;

	void addBarCodePrintItem(BarCodePrintItemParam param) throws RemoteException;

	void addQrPrintItemParam(QrPrintItemParam param) throws RemoteException;

	boolean clearBufferArea() throws RemoteException;

	/**
	 * Returns nothing, so the print outcome can only reach the caller through the listener.
	 */
	void print(Bundle config, IPrinterResultListener listener) throws RemoteException;

	/**
	 * Like print, reports only through the listener.
	 */
	void printLabel(Bundle config, IPrinterResultListener listener) throws RemoteException;

	boolean isPrinterBusy() throws RemoteException;

	boolean isLabelMode() throws RemoteException;
}

/*
 * Wraps a printer interface whose calls can throw RemoteException and offers chainable methods to
 * queue text, multi-column text, bitmap, barcode and QR items, then starts a normal or label print
 * job whose outcome is reported to an IPrinterResultListener. The convenience overloads build a
 * fresh param object, set only the given fields and leave the rest at that class's defaults before
 * forwarding it. Each method after the constructor catches the exception from its remote call,
 * prints the stack trace and falls back to returning this, null or false, so callers never see the
 * failure thrown.
 */
package com.pos.sdk.printerk9;

import android.os.Bundle;
import android.os.RemoteException;

import com.pos.sdk.printerk9.param.BarCodePrintItemParam;
import com.pos.sdk.printerk9.param.BitmapPrintItemParam;
import com.pos.sdk.printerk9.param.MultipleTextPrintItemParam;
import com.pos.sdk.printerk9.param.PrintItemAlign;
import com.pos.sdk.printerk9.param.QrPrintItemParam;
import com.pos.sdk.printerk9.param.TextPrintItemParam;

import java.util.Objects;

public class PrinterDeviceK9 {
	/**
	 * Never null, because the constructor rejects null, so no method checks it again.
	 */
	private final IPrinterK9 mPrinter;

	public PrinterDeviceK9(IPrinterK9 printer) {
		// requireNonNull throws NullPointerException here at construction rather than at the first
		// printer call.
		mPrinter = Objects.requireNonNull(printer);
	}

	/**
	 * Returns null instead of throwing when the remote call fails, so callers must check for null
	 * before reading the state code.
	 */
	public PrinterState getPrinterState() {
		try {
			return mPrinter.getPrinterState();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 指定字库
	 *
	 * @param bundle
	 *            字库设置
	 */
	public PrinterDeviceK9 setTypeface(Bundle bundle) {
		try {
			// A failed call is only logged and this is still returned, so the caller cannot tell
			// from the result whether the typeface was set.
			mPrinter.setTypeface(bundle);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * 添加一行文本打印的数据项
	 **/
	public PrinterDeviceK9 addTextPrintItem(TextPrintItemParam textPrintItemParam) {
		try {
			mPrinter.addTextPrintItem(textPrintItemParam);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * 添加一行文本打印的数据项 使用默认格式
	 **/
	public PrinterDeviceK9 addTextPrintItem(String msg) {
		try {
			// Only the content is set, so size, alignment and every other field keep
			// TextPrintItemParam's own defaults.
			TextPrintItemParam textPrintItemParam = new TextPrintItemParam();
			textPrintItemParam.setContent(msg);
			mPrinter.addTextPrintItem(textPrintItemParam);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * 添加一行文本打印的数据项 使用默认格式
	 * 
	 * @param textSize
	 *            默认文字大小
	 */
	public PrinterDeviceK9 addTextPrintItem(String msg, int textSize) {
		try {
			TextPrintItemParam textPrintItemParam = new TextPrintItemParam();
			textPrintItemParam.setContent(msg);
			textPrintItemParam.setTextSize(textSize);
			mPrinter.addTextPrintItem(textPrintItemParam);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * 添加一行文本打印的数据项 使用默认格式
	 * 
	 * @param textSize
	 *            默认文字大小
	 * @param itemAlign
	 *            本行的格式
	 */
	public PrinterDeviceK9 addTextPrintItem(String msg, int textSize, PrintItemAlign itemAlign) {
		try {
			TextPrintItemParam textPrintItemParam = new TextPrintItemParam();
			textPrintItemParam.setContent(msg);
			textPrintItemParam.setTextSize(textSize);
			// A null itemAlign is passed through unchanged, and no check is made here.
			textPrintItemParam.setItemAlign(itemAlign);
			mPrinter.addTextPrintItem(textPrintItemParam);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * The arrays inside the param are forwarded as they are, with no check on their lengths.
	 */
	public PrinterDeviceK9 addMultipleTextPrintItem(MultipleTextPrintItemParam mutipleTextPrintItemParam) {
		try {
			mPrinter.addMultipleTextPrintItem(mutipleTextPrintItemParam);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * 添加一行图片打印数据项
	 **/
	public PrinterDeviceK9 addBitmapPrintItem(BitmapPrintItemParam bitmapPrintItemParam) {
		try {
			mPrinter.addBitmapPrintItem(bitmapPrintItemParam);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * 添加一行图片打印数据项 使用默认格式
	 * 
	 * @param bitmapData
	 *            位图数据
	 */
	public PrinterDeviceK9 addBitmapPrintItem(byte[] bitmapData) {
		try {
			BitmapPrintItemParam bitmapPrintItemParam = new BitmapPrintItemParam();
			// Width and height stay 0 and alignment stays LEFT, the field defaults of
			// BitmapPrintItemParam.
			bitmapPrintItemParam.setBitmap(bitmapData);
			mPrinter.addBitmapPrintItem(bitmapPrintItemParam);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * 添加一行图片打印数据项
	 */
	public PrinterDeviceK9 addBitmapPrintItem(byte[] bitmapData, PrintItemAlign itemAlign) {
		try {
			BitmapPrintItemParam bitmapPrintItemParam = new BitmapPrintItemParam();
			bitmapPrintItemParam.setBitmap(bitmapData);
			bitmapPrintItemParam.setItemAlign(itemAlign);
			mPrinter.addBitmapPrintItem(bitmapPrintItemParam);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * 添加一行条码打印数据项
	 **/
	public PrinterDeviceK9 addBarCodePrintItem(BarCodePrintItemParam barCodePrintItemParam) {
		try {
			mPrinter.addBarCodePrintItem(barCodePrintItemParam);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return this;
	}

	/***
	 * 添加一行条码打印数据项 使用默认格式 <br>
	 *
	 * @param barCode
	 *            要打印的条码内容
	 */
	public PrinterDeviceK9 addBarCodePrintItem(String barCode) {
		try {
			// Width and height stay 0, the type stays 0, which is BARCODE_TYPE_CODE_128, and
			// alignment stays LEFT, all from BarCodePrintItemParam's field defaults.
			BarCodePrintItemParam barCodePrintItemParam = new BarCodePrintItemParam();
			barCodePrintItemParam.setBarcodeContent(barCode);
			mPrinter.addBarCodePrintItem(barCodePrintItemParam);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return this;
	}

	/***
	 * 添加一行条码打印数据项 使用默认格式 <br>
	 * 
	 * @param barCode
	 *            要打印的条码内容
	 * @param align
	 *            对齐方式
	 */
	public PrinterDeviceK9 addBarCodePrintItem(String barCode, PrintItemAlign align) {
		try {
			BarCodePrintItemParam barCodePrintItemParam = new BarCodePrintItemParam();
			barCodePrintItemParam.setBarcodeContent(barCode);
			barCodePrintItemParam.setItemAlign(align);
			mPrinter.addBarCodePrintItem(barCodePrintItemParam);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * 添加一行QRCode打印数据项
	 **/
	public PrinterDeviceK9 addQrPrintItemParam(QrPrintItemParam qrPrintItemParam) {
		try {
			mPrinter.addQrPrintItemParam(qrPrintItemParam);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return this;
	}

	/***
	 * 添加一行QR打印数据项 使用默认格式 <br>
	 *
	 * @param qrCode
	 *            要打印的QR内容
	 */
	public PrinterDeviceK9 addQrPrintItemParam(String qrCode) {
		try {
			// QR width stays 0, error level stays ERROR_LEVEL_M (2) and alignment stays LEFT.
			QrPrintItemParam qrPrintItemParam = new QrPrintItemParam();
			qrPrintItemParam.setQRCode(qrCode);
			mPrinter.addQrPrintItemParam(qrPrintItemParam);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return this;
	}

	/***
	 * 添加一行QR打印数据项 <br>
	 *
	 * @param qrCode
	 *            要打印的QR内容
	 * @param align
	 *            对齐方式
	 */
	public PrinterDeviceK9 addQrPrintItemParam(String qrCode, PrintItemAlign align) {
		try {
			QrPrintItemParam qrPrintItemParam = new QrPrintItemParam();
			qrPrintItemParam.setQRCode(qrCode);
			qrPrintItemParam.setItemAlign(align);
			mPrinter.addQrPrintItemParam(qrPrintItemParam);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return this;
	}

	/***
	 * 添加一行QR打印数据项 <br>
	 *
	 * @param qrCode
	 *            要打印的QR内容
	 * @param qrWidth
	 *            宽度
	 * @param align
	 *            对齐方式
	 */
	public PrinterDeviceK9 addQrPrintItemParam(String qrCode, int qrWidth, PrintItemAlign align) {
		try {
			QrPrintItemParam qrPrintItemParam = new QrPrintItemParam();
			qrPrintItemParam.setQRCode(qrCode);
			// qrWidth is stored as given, with no range check here.
			qrPrintItemParam.setQrWidth(qrWidth);
			qrPrintItemParam.setItemAlign(align);
			mPrinter.addQrPrintItemParam(qrPrintItemParam);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return this;
	}

	/**
	 * 清空数据缓存区
	 * 
	 * @return True if buffer clear success, otherwise false returned.
	 */
	public boolean clearBufferArea() {
		try {
			// A result of false covers both a failure reported by the printer and a
			// RemoteException, so the two cannot be told apart from the return value.
			return mPrinter.clearBufferArea();
		} catch (RemoteException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 开始打印
	 * 
	 * @param config
	 *            打印配置
	 **/
	public void print(Bundle config, IPrinterResultListener listener) {
		try {
			// Catches every Exception, not only RemoteException. If the call throws, this method
			// does not notify the listener, so a caller that waits only on the listener gets no
			// result.
			mPrinter.print(config, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 开始标签打印
	 *
	 * @param config
	 *            打印配置
	 **/
	public void printLabel(Bundle config, IPrinterResultListener listener) {
		try {
			// Handles failures the same way as print: any exception is logged, and the listener is
			// not called from here.
			mPrinter.printLabel(config, listener);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检查打印机是否正在工作
	 * 
	 * @return True if printer is working, otherwise false returned
	 */
	public boolean isPrinterWorking() {
		try {
			// Delegates to isPrinterBusy. A failed call returns false, which reads the same as an
			// idle printer.
			return mPrinter.isPrinterBusy();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * 检查是否为标签打印模式
	 *
	 * @return True if printer is in label mode, otherwise false returned
	 */
	public boolean isLabelMode() {
		try {
			// A failed call also returns false, which is the same result as normal, non-label
			// mode.
			return mPrinter.isLabelMode();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

}

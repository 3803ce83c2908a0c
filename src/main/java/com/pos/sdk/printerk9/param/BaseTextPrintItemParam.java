/*
 * Holds only constants: printer config tag keys and barcode type numbers.
 */
package com.pos.sdk.printerk9.param;

public interface BaseTextPrintItemParam {
	public interface PrinterConfigTag {
		/**
		 * Each tag's string value is the same text as its constant's name.
		 */
		public static final String TAG_PRINT_TYPEFACE_EN = "TAG_PRINT_TYPEFACE_EN";
		public static final String TAG_PRINT_TYPEFACE_CN = "TAG_PRINT_TYPEFACE_CN";
		public static final String TAG_PRINT_GRAY = "TAG_PRINT_GRAY";
	}

	public interface BarcodeType {
		/**
		 * Each type is the previous one plus one, so the values run from 0 to 8; for example,
		 * BARCODE_TYPE_EAN_13 is 3. Inserting a constant in the chain shifts every later number.
		 */
		public static final int BARCODE_TYPE_CODE_128 = 0;
		public static final int BARCODE_TYPE_UPC_A = BARCODE_TYPE_CODE_128 + 1;
		public static final int BARCODE_TYPE_UPC_E = BARCODE_TYPE_UPC_A + 1;
		public static final int BARCODE_TYPE_EAN_13 = BARCODE_TYPE_UPC_E + 1;
		public static final int BARCODE_TYPE_EAN_8 = BARCODE_TYPE_EAN_13 + 1;
		public static final int BARCODE_TYPE_CODE_39 = BARCODE_TYPE_EAN_8 + 1;
		public static final int BARCODE_TYPE_ITF = BARCODE_TYPE_CODE_39 + 1;
		public static final int BARCODE_TYPE_CODABAR = BARCODE_TYPE_ITF + 1;
		public static final int BARCODE_TYPE_CODE_93 = BARCODE_TYPE_CODABAR + 1;
	}
}

// Stand-in of the Kozen POS SDK's contact card reader for the build and tests.
package com.pos.sdk.cardreader;

public class PosIccCardReader extends PosCardReader {
}

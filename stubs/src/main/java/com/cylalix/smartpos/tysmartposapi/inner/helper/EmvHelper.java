// Stand-in of the Tianyu smart-POS SDK's EMV helper for the build and tests. The vendor's EMV kernel is
// not part of the stand-in: emvProcess answers -1 (EMV processing failed).
package com.cylalix.smartpos.tysmartposapi.inner.helper;

import android.content.Context;

import com.cylalix.smartpos.tysmartposapi.base.DeviceApi;
import com.cylalix.smartpos.tysmartposapi.base.TerminalApi;

public class EmvHelper {
    public EmvHelper(DeviceApi deviceApi, TerminalApi terminalApi, Context context) {
    }

    public int emvProcess(int contactless, int amount, String time) {
        return -1;
    }
}

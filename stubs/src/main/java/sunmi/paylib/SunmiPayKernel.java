// Stand-in of the Sunmi pay SDK's SunmiPayKernel for the build and tests: initPaySDK() connects at once
// and hands out the stand-in card reader service.
package sunmi.paylib;

import android.content.Context;

import com.sunmi.pay.hardware.aidlv2.readcard.ReadCardOptV2;

public class SunmiPayKernel {
    private static SunmiPayKernel instance;

    public ReadCardOptV2 mReadCardOptV2;

    public interface ConnectCallback {
        void onConnectPaySDK();

        void onDisconnectPaySDK();
    }

    public static synchronized SunmiPayKernel getInstance() {
        if (instance == null) instance = new SunmiPayKernel();
        return instance;
    }

    public void initPaySDK(Context context, ConnectCallback callback) {
        if (mReadCardOptV2 == null) mReadCardOptV2 = new ReadCardOptV2();
        callback.onConnectPaySDK();
    }
}

// Stand-in of the Dspread QPOS SDK's service listener for the build and tests.
package com.dspread.xpos;

public abstract class CQPOSService {
    public abstract void onReturnNFCApduResult(boolean isSuccess, String response, int length);

    public abstract void onRequestQposConnected();

    public abstract void onRequestQposDisconnected();

    public abstract void onReturnPowerOnNFCResult(boolean isSuccess, String error, String data, int length);

    public abstract void onReturnPowerOffNFCResult(boolean isSuccess);

    public abstract void onError(QPOSService.Error error);
}

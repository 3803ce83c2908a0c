// Stand-in of the Dspread QPOS SDK's QPOSService for the build and tests. A plain USB reader: openUsb()
// connects it; powerOnNFC() waits for a card, presentCard() reports the power-on to the listener;
// sendApduByNFC() records every APDU (hex) it was sent and answers through the listener with the
// responses queued on it; a second power-on while one is waiting reports DEVICE_BUSY.
package com.dspread.xpos;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Handler;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;

public class QPOSService {
    public enum CommunicationMode { USB_OTG_CDC_ACM }

    public enum UsbOTGDriver { CDCACM }

    public enum Error { DEVICE_BUSY }

    private static QPOSService instance;

    public final List<String> sent = new ArrayList<>();
    public final Deque<String> responses = new ArrayDeque<>();
    private CQPOSService listener;
    private Handler handler;
    private boolean waitingForCard;
    private boolean cardPowered;

    public static synchronized QPOSService getInstance(CommunicationMode mode) {
        if (instance == null) instance = new QPOSService();
        return instance;
    }

    public void setUsbSerialDriver(UsbOTGDriver driver) {
    }

    public void setConext(Context context) {
    }

    public void initListener(Handler handler, CQPOSService listener) {
        this.handler = handler;
        this.listener = listener;
    }

    public void openUsb(UsbDevice device) {
        post(() -> listener.onRequestQposConnected());
    }

    public void powerOnNFC(int mode, int timeoutMs) {
        if (waitingForCard) {
            post(() -> listener.onError(Error.DEVICE_BUSY));
            return;
        }
        waitingForCard = true;
    }

    public void presentCard() {
        if (!waitingForCard) return;
        waitingForCard = false;
        cardPowered = true;
        post(() -> listener.onReturnPowerOnNFCResult(true, null, null, 0));
    }

    public void powerOffNFC(int timeout) {
        waitingForCard = false;
        cardPowered = false;
        post(() -> listener.onReturnPowerOffNFCResult(true));
    }

    public void resetQPosStatus() {
        waitingForCard = false;
    }

    public synchronized void sendApduByNFC(String apduHex, int timeout) {
        sent.add(apduHex);
        String answer = cardPowered ? responses.poll() : null;
        if (answer == null) post(() -> listener.onReturnNFCApduResult(false, "", 0));
        else post(() -> listener.onReturnNFCApduResult(true, answer, answer.length() / 2));
    }

    private void post(Runnable event) {
        if (listener == null) return;
        if (handler != null) handler.post(event);
        else event.run();
    }
}

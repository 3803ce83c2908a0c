// Stand-in of the Feitian smart-POS library's ServiceManager for the build and tests: the POS service
// of one terminal. bindPosServer() connects at once; the EMV binder runs card searches: tapCard(),
// insertCard() and swipeCard() report to the listener of the running search. The readers record the
// APDUs they were sent (NfcReader, IcReader).
package com.ftpos.library.smartpos.servicemanager;

import android.content.Context;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;

import com.ftpos.apiservice.aidl.IServiceManager;
import com.ftpos.apiservice.aidl.emv.IEMV;
import com.ftpos.apiservice.aidl.emv.ISearchCardListener;

public class ServiceManager {
    /** Model code of the stand-in terminal. */
    public static final int DEVICE_MODEL = 0;
    private static EmvService emv;
    private static boolean bound;

    public static synchronized void bindPosServer(Context context, OnServiceConnectCallback callback) {
        bound = true;
        callback.onSuccess();
    }

    public static synchronized boolean checkServiceManager(Context context) { return bound; }

    public static int getDeviceModel() { return DEVICE_MODEL; }

    public static synchronized IServiceManager getServiceManager(Context context) {
        if (!bound) return null;
        return ServiceManager::emvService;
    }

    public static synchronized EmvService emvService() {
        if (emv == null) emv = new EmvService();
        return emv;
    }

    public static class EmvService extends Binder implements IEMV {
        private ISearchCardListener listener;

        @Override
        public synchronized void searchCard(Bundle options, ISearchCardListener listener) { this.listener = listener; }

        public void tapCard() {
            ISearchCardListener target = take();
            if (target != null) target.onCardTapped();
        }

        public void insertCard() {
            ISearchCardListener target = take();
            if (target != null) target.onCardInsert();
        }

        public void swipeCard(Bundle tracks) {
            ISearchCardListener target = take();
            if (target != null) target.onCardSwiped(tracks);
        }

        private synchronized ISearchCardListener take() {
            ISearchCardListener target = listener;
            listener = null;
            return target;
        }
    }
}

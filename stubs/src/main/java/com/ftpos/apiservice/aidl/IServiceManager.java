// Stand-in of the Feitian POS service's service manager (an AIDL interface) for the build and tests.
package com.ftpos.apiservice.aidl;

import android.os.IBinder;
import android.os.RemoteException;

public interface IServiceManager {
    IBinder getEmv() throws RemoteException;
}

// Stand-in of the Feitian POS service's EMV interface (an AIDL interface) for the build and tests.
package com.ftpos.apiservice.aidl.emv;

import android.os.Bundle;
import android.os.IBinder;

public interface IEMV {
    void searchCard(Bundle options, ISearchCardListener listener);

    abstract class Stub {
        /** The binder of the stand-in service is the service itself. */
        public static IEMV asInterface(IBinder binder) {
            return binder instanceof IEMV ? (IEMV) binder : null;
        }
    }
}

// Stand-in of the Melvelia base SDK's magnetic stripe reader for the build and tests: swipe() hands the
// tracks to the listener of a running swipe wait with result 1.
package com.melvelia.basesdk.device.msr;

public class MSRDevice {
    private OnMSRCardHandlerListener listener;

    public synchronized void listenForSwipe(OnMSRCardHandlerListener listener, int timeoutMs) { this.listener = listener; }

    public void swipe(MSRTrackData tracks) {
        OnMSRCardHandlerListener target;
        synchronized (this) {
            target = listener;
            listener = null;
        }
        if (target != null) target.handleCardReaderResult(1, tracks);
    }
}

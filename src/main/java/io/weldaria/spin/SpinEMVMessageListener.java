/*
 * Callback pair: onUserAction answers a SpinEMVUIAction with a byte array, while onMessage
 * receives SpinEMVMessage notifications.
 */
package io.weldaria.spin;

import io.weldaria.spin.msg.SpinEMVMessage;
import io.weldaria.spin.msg.SpinEMVUIAction;

public interface SpinEMVMessageListener {
    byte[] onUserAction(SpinEMVUIAction spinEMVUIAction);

    void onMessage(SpinEMVMessage spinEMVMessage);
}

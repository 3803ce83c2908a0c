/*
 * Base type for parsed messages: each subclass serializes itself and reports its ID, its UI signal
 * and a text dump. The static deserialize hands the bytes to
 * SpinEMVMessageSerialization.deserialize and returns whatever subclass instance it builds.
 */
package io.weldaria.spin.msg;

import io.weldaria.spin.SpinEMV;

public abstract class SpinEMVMessage {
    private static int trailCounter = 1;
    private static int leadCounter;

    protected SpinEMVMessage() {}

    public abstract byte [] serialize();
    public abstract SpinEMVMessageSignal getUIMessage();
    public abstract SpinEMVMessageID getMessageID();
    public static SpinEMVMessage deserialize(SpinEMV spinEMV, byte [] messageBytes){
        int unused = 2 % 2;
        int lead = leadCounter + 9;
        trailCounter = lead % 128;
        int unusedParity = lead % 2;
        // Gives null for null input; a malformed buffer can throw from the parser.
        SpinEMVMessage message = SpinEMVMessageSerialization.deserialize(spinEMV, messageBytes);
        int trail = trailCounter + 107;
        leadCounter = trail % 128;
        if (trail % 2 != 0) {
            throw null;
        }
        return message;
    }
    public abstract String dump();
}

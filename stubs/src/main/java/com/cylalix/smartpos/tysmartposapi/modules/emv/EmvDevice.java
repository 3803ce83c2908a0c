// Stand-in of the Tianyu smart-POS SDK's EMV data store for the build and tests: the TLV data objects of
// the last EMV run, by tag; getTlv answers the encoded tag-length-value, null when absent.
package com.cylalix.smartpos.tysmartposapi.modules.emv;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class EmvDevice {
    public final Map<Integer, byte[]> values = new HashMap<>();

    public byte[] getTlv(int tag) {
        byte[] value = values.get(tag);
        if (value == null) return null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (tag > 0xFF) out.write(tag >> 8);
        out.write(tag & 0xFF);
        out.write(value.length);
        out.write(value, 0, value.length);
        return out.toByteArray();
    }

    public byte[] getTlvList(int[] tags) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int tag : tags) {
            byte[] tlv = getTlv(tag);
            if (tlv != null) out.write(tlv, 0, tlv.length);
        }
        return out.toByteArray();
    }
}

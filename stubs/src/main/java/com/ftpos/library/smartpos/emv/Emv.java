// Stand-in of the Feitian smart-POS library's EMV module for the build and tests.
package com.ftpos.library.smartpos.emv;

import android.content.Context;

public class Emv {
    private static Emv instance;

    public static synchronized Emv getInstance(Context context) {
        if (instance == null) instance = new Emv();
        return instance;
    }
}

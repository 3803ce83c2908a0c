// Stand-in of the Feitian smart-POS library's magnetic stripe reader for the build and tests.
package com.ftpos.library.smartpos.magreader;

import android.content.Context;

public class MagReader {
    private static MagReader instance;

    public static synchronized MagReader getInstance(Context context) {
        if (instance == null) instance = new MagReader();
        return instance;
    }
}

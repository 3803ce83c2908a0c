// Stand-in of the Feitian smart-POS library's service connect callback for the build and tests.
package com.ftpos.library.smartpos.servicemanager;

public interface OnServiceConnectCallback {
    void onSuccess();

    void onFail(int code);
}

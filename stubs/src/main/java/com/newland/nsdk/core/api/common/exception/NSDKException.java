// Stand-in of the Newland NSDK's exception (with an SDK error code) for the build and tests.
package com.newland.nsdk.core.api.common.exception;

public class NSDKException extends Exception {
    private final int code;

    public NSDKException(String message) {
        this(-1, message);
    }

    public NSDKException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() { return code; }
}

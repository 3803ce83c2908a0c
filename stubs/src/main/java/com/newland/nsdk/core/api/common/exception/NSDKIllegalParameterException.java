// Stand-in of the Newland NSDK's illegal-parameter exception for the build and tests.
package com.newland.nsdk.core.api.common.exception;

public class NSDKIllegalParameterException extends NSDKException {
    public NSDKIllegalParameterException(String message) {
        super(message);
    }
}

// Stand-in of the Tianyu smart-POS SDK's command response (status word and data) for the build and tests.
package com.cylalix.smartpos.tysmartposapi.inner.model;

public class CommandResponseData {
    private final int statusCode;
    private final Object data;

    public CommandResponseData(int statusCode, Object data) {
        this.statusCode = statusCode;
        this.data = data;
    }

    public int getStatusCode() { return statusCode; }

    public Object getData() { return data; }
}

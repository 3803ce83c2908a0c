// Stand-in of the Tianyu smart-POS SDK's OperationResult for the build and tests: a status code
// (0 = success) and the answer as a hex string.
package com.cylalix.smartpos.tysmartposapi;

public class OperationResult {
    private int statusCode;
    private String data;

    public int getStatusCode() { return statusCode; }

    public void setStatusCode(int statusCode) { this.statusCode = statusCode; }

    public String getData() { return data; }

    public void setData(String data) { this.data = data; }
}

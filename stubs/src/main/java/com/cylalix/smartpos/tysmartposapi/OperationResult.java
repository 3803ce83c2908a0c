// Stand-in of the Tianyu smart-POS SDK's OperationResult for the build and tests: a status code
// (0 = success) and the answer as a hex string. It starts as 1, "no response obtained", until the
// reader sets it.
package com.cylalix.smartpos.tysmartposapi;

public class OperationResult {
    private int statusCode = 1;
    private String data;

    public int getStatusCode() { return statusCode; }

    public void setStatusCode(int statusCode) { this.statusCode = statusCode; }

    public String getData() { return data; }

    public void setData(String data) { this.data = data; }
}

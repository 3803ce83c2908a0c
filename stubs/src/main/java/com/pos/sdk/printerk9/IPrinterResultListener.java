// Stand-in of the Kozen K9 printer service's result listener (AIDL) for the build and tests; the
// project only passes it through to the service.
package com.pos.sdk.printerk9;

public interface IPrinterResultListener {
}

// Stand-in of the Newland NSDK's APN manager interface for the build and tests.
package com.newland.nsdk.core.api.internal.apnmanager;

import com.newland.nsdk.core.api.common.exception.NSDKException;

import java.util.List;

public interface APNManager {
    int add(APNProfile apn) throws NSDKException;

    List<APNProfile> getAllAPNs() throws NSDKException;

    List<APNProfile> getCurrentAPNs() throws NSDKException;

    APNProfile getDefault() throws NSDKException;

    void remove(int id) throws NSDKException;

    void setDefault(int id) throws NSDKException;
}

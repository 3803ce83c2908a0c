package com.dorvovan.oaf.apiv3.emv;

/**
 * Completion callback that reports a status code together with the data returned.
 */
public interface GoogleSmartTapVasListener {
    /**
     * Service status
     * @param status status code
     * @param data returned data
     */
    void onFinish(int status,
            byte[] data);
}

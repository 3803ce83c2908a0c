package io.weldaria.spin;

import io.weldaria.spin.msg.SpinEMVMessage;

public interface ISpinEMV {
    /**
     * Checks the connection.
     *
     * @return return true or false
     */
    public boolean check_connection();

    /**
     * It initiates a transaction.
     *
     * @param transactionData an instance of {@link SpinEMVTransactionData} used
     *                        to encode transaction parameters
     */
    public boolean startTransaction(SpinEMVTransactionData transactionData);

    /**
     * Sending messages to the kernel
     *
     * @param msg an instance of {@link SpinEMVMessage} used
     */
    public void sendMessageToKernel(SpinEMVMessage msg);

    /**
     * Popping messages from the kernel
     */
    public SpinEMVMessage popMessageFromKernel();

    /**
     * Passes the online authorization response to the kernel.
     *
     * @param respTlvs the TLV encoded response
     */
    public byte[] handleOnlineResponse(byte[] respTlvs);

    public void setMessageListener(SpinEMVMessageListener handler);

    public void unsetMessageListener();

    public void onMessage(byte[] msg);

    public int getCountryCode();

    public int getDefaultCurrencyCode();

    public void endTransaction();

    public SpinEMVConfig getConfig();

    public byte[] transceive(int error, byte[] command);

    public void close();

    public void cancelTransaction();

}

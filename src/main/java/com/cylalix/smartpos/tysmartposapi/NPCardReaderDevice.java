/*
 * Single card-reader front end that turns CardReaderDevice calls into calls on a CardReaderHelper
 * for magnetic-stripe, contact IC, contactless, PSAM and Mifare work, and on an EmvHelper for chip
 * transactions. Most methods share one result mapping: bad arguments give 2, no helper response
 * gives 1, a 0x9000 status gives 0, and any other status is passed back unchanged. Card reading
 * opens the chosen channels and then polls the volatile flags mCardFound and mIsReadCardCanceled
 * every 10 ms until one is set or a timeout in seconds runs out. cancelReadCard and stopSearchCard
 * end such a wait from another thread by raising the cancel flag and closing every channel.
 * readCardInfo then either reads magnetic track data or runs the EMV flow, fills the shared
 * mCardInfo, and reports the outcome through both the listener and the return value.
 */
package com.cylalix.smartpos.tysmartposapi;

import android.os.SystemClock;

import com.cylalix.smartpos.tysmartposapi.base.BasePos;
import com.cylalix.smartpos.tysmartposapi.ccid.listener.TYCardSearchedListener;
import com.cylalix.smartpos.tysmartposapi.inner.helper.CardReaderHelper;
import com.cylalix.smartpos.tysmartposapi.inner.helper.EmvHelper;
import com.cylalix.smartpos.tysmartposapi.inner.model.CommandResponseData;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardInfo;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardReaderDevice;
import com.cylalix.smartpos.tysmartposapi.modules.cardreader.CardReaderListener;
import com.cylalix.smartpos.tysmartposapi.utils.GPMethods;
import com.cylalix.smartpos.tysmartposapi.utils.TYLog;

import java.util.Arrays;
import java.util.Locale;

public class NPCardReaderDevice extends BasePos implements CardReaderDevice {
    private final String TAG = NPCardReaderDevice.class.getSimpleName();

    /**
     * The one shared instance, created lazily by getInstance. Every caller shares its helpers,
     * flags and mCardInfo.
     */
    private static NPCardReaderDevice cardReaderDevice = null;
    private final EmvHelper mEmvHelper;
    private final CardReaderHelper mCardReaderHelper;

    /**
     * The constructor is private, so instances come only from getInstance. Both helpers are built
     * from the device and terminal APIs that BasePos supplies once super() has run.
     */
    private NPCardReaderDevice() {
        super();
        mCardReaderHelper = new CardReaderHelper(getDeviceApi(), getTerminalApi());
        mEmvHelper = new EmvHelper(getDeviceApi(), getTerminalApi(), getContext());
    }

    public static NPCardReaderDevice getInstance() {

        // The unlocked check skips the lock once the instance exists. The second check, made under
        // the class lock, stops two threads that both saw null from each building their own
        // instance.
        if (cardReaderDevice == null) {
            synchronized (NPCardReaderDevice.class) {
                if (cardReaderDevice == null) {
                    cardReaderDevice = new NPCardReaderDevice();
                }
            }
        }
        return cardReaderDevice;
    }

    /**
     * Closes only the contactless channel, which is the third flag of closeReader. The magnetic
     * and IC channels are left in whatever state they are in.
     */
    public void closeNFC() {
        mCardReaderHelper.closeReader(false, false, true);
    }

    /**
     * Opens only the contactless channel, the counterpart of closeNFC. The other channels are not
     * touched.
     */
    public void openNFC() {
        mCardReaderHelper.openReader(false, false, true);

    }


    /**
     * These flags choose which channels readCardInfo opens at the start and closes at the end.
     * startSearchCard ignores them and uses its own arguments instead. All three default to true.
     */
    @Override
    public void setReadCardConfig(boolean allowMsr, boolean allowIc, boolean allowRf) {
        mAllowMsr = allowMsr;
        mAllowIc = allowIc;
        mAllowRf = allowRf;
    }

    /**
     * The first element of object, when present, carries the key index for track encryption. It
     * may be a String, or a byte[] that is converted to hex.
     */
    @Override
    public CardInfo readCard(String strMoney, String strTime,
                             byte cardInfoEntryMode, byte nTimeOut,
                             CardReaderListener cardReaderListener, Object... object) {
        return readCardInfo(strMoney, strTime, cardInfoEntryMode, nTimeOut, cardReaderListener, object);
    }

    /**
     * This method is not synchronized, so it can run while readCardInfo holds the lock. Setting
     * the flag makes that method's polling loop exit as cancelled, and closing all three channels
     * stops the hardware search. The method returns false only if closeReader throws.
     */
    @Override
    public boolean cancelReadCard() {
        try {
            if (null != mCardReaderHelper) {
                mIsReadCardCanceled = true;
                mCardReaderHelper.closeReader(true, true, true);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;

    }

    /**
     * Returns 0x30 on timeout and 0x40 on cancel. Otherwise it returns the code from
     * checkCardStatus for the card that was found. Each call starts from a fresh mCardInfo with
     * both flags cleared, so state from an earlier search cannot end this one at once.
     */
    @Override
    public int startSearchCard(boolean allowMsr, boolean allowIc, boolean allowRf, int timeouts) {
        mCardInfo = new CardInfo();
        mCardFound = false;
        mIsReadCardCanceled = false;

        if (null != mCardReaderHelper) {
            mCardReaderHelper.openReader(allowMsr, allowIc, allowRf);
        }

        // elapsedRealtime is a monotonic clock, so changing the wall clock neither shortens nor
        // stretches this wait.
        long curTime = SystemClock.elapsedRealtime();
        while (true) {
            //Timeout process
            long now = SystemClock.elapsedRealtime();
            // timeouts is in seconds, and zero or a negative value means wait with no limit. For
            // example, timeouts = 5 returns 0x30 once 5000 ms have passed. Because the timeout is
            // checked before mCardFound, a card found in the same pass as the deadline still
            // reports a timeout.
            if ((timeouts > 0) && (now - curTime >= timeouts * 1000)) {
                return 0x30; //return timeout code;
            }
            if (mCardFound) {
                break;
            }
            if (mIsReadCardCanceled) {
                return 0x40;//return cancel
            }

            try {
                // An interrupt is logged and then ignored, so the loop keeps polling. Only the
                // timeout, a found card or a cancel ends it.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        //find card;
        String cardType = mCardInfo.getCardType();
        int cardStatus = mCardInfo.getCardStatus();
        // The type and status come from the mCardInfo created at the start of this call.
        // checkCardStatus turns them into a single code.
        return checkCardStatus(cardType, cardStatus);
    }

    /**
     * Raises the cancel flag even when there is no helper. The result reflects closeReader alone:
     * 0 when it reports success, and 1 when it fails or no helper exists.
     */
    @Override
    public int stopSearchCard() {
        mIsReadCardCanceled = true;
        boolean bReturn = false;
        if (null != mCardReaderHelper) {
            bReturn = mCardReaderHelper.closeReader(true, true, true);
        }
        if (!bReturn) {
            return 1;
        }
        return 0;

    }

    /**
     * Reads magnetic data without the polling wait. It assumes the stripe was already detected,
     * for example by startSearchCard. It reuses mCardInfo rather than replacing it, so fields from
     * an earlier read that are not overwritten here stay in the returned object.
     */
    @Override
    public CardInfo getMagCardData(Object... object) {
        com.cylalix.smartpos.tysmartposapi.inner.model.CardInfo cardInfo = null;
        String keyIndex = null;
        // Only the first extra argument is looked at. A String is used as is, and a byte[] becomes
        // its hex string. Any other type, or no argument at all, leaves keyIndex null.
        if (object != null && object.length > 0) {
            Object tmp = object[0];
            if (tmp instanceof String) {
                keyIndex = (String) tmp;
            } else if (tmp instanceof byte[]) {
                byte[] tmpKeyIndex = (byte[]) tmp;
                keyIndex = GPMethods.bytesToHexString(tmpKeyIndex);
            }
        }
        if (mCardReaderHelper != null) {
            cardInfo = mCardReaderHelper.subCommonGetMscData(keyIndex, (byte) 0);
        }
        // A read counts as a success only when a card number came back. A non-null helper result
        // with no number takes the failure branch, which sets codes 01/04.
        if (cardInfo != null && cardInfo.getCardNumber() != null) {
            TYLog.e(TAG, "成功获取磁条卡数据");
            // mCardInfo is null only if no search or read has run yet on this instance.
            if (mCardInfo == null) {
                mCardInfo = new CardInfo();
            }
            mCardInfo.setCardNo(cardInfo.getCardNumber());
            mCardInfo.setCardValidThru(cardInfo.getExpiryDate());
            mCardInfo.setEncTrack1(cardInfo.getEncTrack1Ex());
            mCardInfo.setEncTrack2(cardInfo.getEncTrack2Ex());
            mCardInfo.setEncTrack3(cardInfo.getEncTrack3Ex());
            mCardInfo.setResponseCode("00");
            mCardInfo.setResponseStatus("00");
            mCardInfo.setServiceCode(cardInfo.getServiceCode());
        } else {
            TYLog.e(TAG, "磁条卡信息读取失败");
            if (mCardInfo == null) {
                mCardInfo = new CardInfo();
            }
            mCardInfo.setResponseCode("01");
            mCardInfo.setResponseStatus("04");
        }
        return mCardInfo;
    }

    /**
     * On status 0x9000 the ATR string is returned as data with status 0. Any other status is
     * copied as is. With no helper response, the result is returned without this method setting a
     * status.
     */
    @Override
    public OperationResult powerOn() {
        OperationResult operationResult = new OperationResult();
        CommandResponseData commandresponse = null;
        if (mCardReaderHelper != null) {
            commandresponse = mCardReaderHelper.powerOn();
        }
        if (commandresponse != null) {
            int statusCode = commandresponse.getStatusCode();
            // 0x9000 is the ISO 7816 success status word. It is normalised to 0 here, as in the
            // other wrappers.
            if (statusCode == 0x9000) {
                String atr = (String) commandresponse.getData();
                TYLog.d(TAG, "atr = " + atr);
                operationResult.setStatusCode(0);
                operationResult.setData(atr);
            } else {
                operationResult.setStatusCode(statusCode);
            }

        }
        return operationResult;
    }

    /**
     * Follows the usual mapping: 0 when the helper reports 0x9000, the raw status when it reports
     * anything else, and 1 when there is no response.
     */
    @Override
    public int powerOff() {
        CommandResponseData commandresponse = null;
        if (mCardReaderHelper != null) {
            commandresponse = mCardReaderHelper.powerOff();
        }
        if (commandresponse != null) {
            int statusCode = commandresponse.getStatusCode();
            if (statusCode == 0x9000) {
                return 0;
            } else {
                return statusCode;
            }
        }
        return 1;
    }

    /**
     * Same mapping as powerOff, applied to the helper's halt response.
     */
    @Override
    public int halt() {
        CommandResponseData commandresponse = null;
        if (mCardReaderHelper != null) {
            commandresponse = mCardReaderHelper.halt();
        }
        if (commandresponse != null) {
            int statusCode = commandresponse.getStatusCode();
            if (statusCode == 0x9000) {
                return 0;
            } else {
                return statusCode;
            }
        }
        return 1;
    }

    /**
     * Same mapping as powerOff, applied to the helper's active response.
     */
    @Override
    public int active() {
        CommandResponseData commandresponse = null;
        if (mCardReaderHelper != null) {
            commandresponse = mCardReaderHelper.active();
        }
        if (commandresponse != null) {
            int statusCode = commandresponse.getStatusCode();
            if (statusCode == 0x9000) {
                return 0;
            } else {
                return statusCode;
            }
        }
        return 1;
    }

    /**
     * Checks for a contact IC card using the usual mapping.
     */
    @Override
    public int isCardExists() {
        CommandResponseData commandResponse = null;
        if (mCardReaderHelper != null) {
            commandResponse = mCardReaderHelper.isCardExists();
            // If the first check reports 0x6A81, the IC channel alone is opened, the check is
            // repeated, and the channel is closed again. The second response then decides the
            // result.
            if (commandResponse != null && commandResponse.getStatusCode() == 0x6A81) {
                mCardReaderHelper.openReader(false, true, false);
                commandResponse = mCardReaderHelper.isCardExists();
                mCardReaderHelper.closeReader(false, true, false);
            }
        }
        if (commandResponse != null) {
            int statusCode = commandResponse.getStatusCode();
            if (statusCode == 0x9000) {
                return 0;
            } else {
                return statusCode;
            }
        }
        return 1;
    }

    /**
     * Contactless presence is judged by asking for the card's ATR. The RF channel is opened just
     * for this request and closed again straight after, so an RF channel that was already open is
     * left closed when this returns.
     */
    @Override
    public int isRfCardExists() {
        CommandResponseData commandResponse = null;
        if (mCardReaderHelper != null) {
            mCardReaderHelper.openReader(false, false, true);
            commandResponse = mCardReaderHelper.getRfCardATR();
            mCardReaderHelper.closeReader(false, false, true);
        }
        if (commandResponse != null) {
            int statusCode = commandResponse.getStatusCode();
            if (statusCode == 0x9000) {
                return 0;
            } else {
                return statusCode;
            }
        }
        return 1;
    }

    /**
     * An empty or null APDU gives status 2 without reaching the helper. On 0x9000 the response
     * string is returned as data with status 0. Any other status is passed through with no data.
     */
    @Override
    public OperationResult transmitIC(byte[] apdu) {
        OperationResult operationResult = new OperationResult();
        if (apdu == null || apdu.length == 0) {
            operationResult.setStatusCode(2);
            return operationResult;
        }
        CommandResponseData commandResponse = null;

        if (mCardReaderHelper != null) {
            commandResponse = mCardReaderHelper.transmitIC(apdu);
        }
        if (commandResponse != null) {
            int statusCode = commandResponse.getStatusCode();
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);
                operationResult.setData((String) commandResponse.getData());
            } else {
                operationResult.setStatusCode(statusCode);
            }
        }
        return operationResult;
    }

    /**
     * Contactless counterpart of transmitIC, with the same checks and the same result mapping.
     */
    @Override
    public OperationResult transmitRF(byte[] bytes) {
        OperationResult operationResult = new OperationResult ();
        if (bytes == null || bytes.length == 0) {
            operationResult.setStatusCode(2);
            return operationResult;
        }
        CommandResponseData commandResponse = null;
        if (mCardReaderHelper != null) {
            commandResponse = mCardReaderHelper.transmitRF(bytes);
        }
        if (commandResponse != null) {
            int statusCode = commandResponse.getStatusCode();
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);
                operationResult.setData((String) commandResponse.getData());
            } else {
                operationResult.setStatusCode(statusCode);
            }
        }
        return operationResult;
    }

    /**
     * Only slots 1, 2 and 3 are accepted; anything else returns 2 before the helper is called.
     */
    @Override
    public int openPSAMCard(int slot) {
        if (slot != 0x01 && slot != 0x02 && slot != 0x03) {
            TYLog.e(TAG, "openPSAMCard param error !");
            return 2;
        }
        CommandResponseData commandResponse = null;
        if (mCardReaderHelper != null) {
            commandResponse = mCardReaderHelper.openPSAMCard(slot);
        }
        if (commandResponse != null) {
            int statusCode = commandResponse.getStatusCode();
            if (statusCode == 0x9000) {
                return 0;
            } else {
                return statusCode;
            }
        }
        return 1;
    }

    /**
     * Uses the same slot rule and result mapping as openPSAMCard.
     */
    @Override
    public int closePSAMCard(int slot) {
        if (slot != 0x01 && slot != 0x02 && slot != 0x03) {
            TYLog.e(TAG, "closePSAMCard params error !");
            return 2;
        }
        CommandResponseData commandResponse = null;
        if (mCardReaderHelper != null) {
            commandResponse = mCardReaderHelper.closePSAMCard(slot);
        }
        if (commandResponse != null) {
            int statusCode = commandResponse.getStatusCode();
            if (statusCode == 0x9000) {
                return 0;
            } else {
                return statusCode;
            }
        }
        return 1;
    }

    /**
     * The slot must be 1 to 3 and the APDU must be non-empty, otherwise the result is status 2. On
     * 0x9000 the response string is returned as data with status 0.
     */
    @Override
    public OperationResult transmitPSAM(int slot, byte[] apduInfo) {
        OperationResult operationResult = new OperationResult();
        if ((slot != 1 && slot != 2 && slot != 3) || apduInfo == null || apduInfo.length == 0) {
            TYLog.e(TAG, "closePSAMCard params error !");
            operationResult.setStatusCode(2);
            return operationResult;
        }
        CommandResponseData commandResponse = null;
        if (mCardReaderHelper != null) {
            commandResponse = mCardReaderHelper.transmitPSAM(slot, apduInfo);
        }
        if (commandResponse != null) {
            int statusCode = commandResponse.getStatusCode();
            if (statusCode == 0x9000) {
                operationResult.setStatusCode(0);
                operationResult.setData((String) commandResponse.getData());
            } else {
                operationResult.setStatusCode(statusCode);
            }
        }
        return operationResult;
    }

    /**
     * The last argument to verifyKey selects the key: 0 here and 1 in verifyKeyB. A negative
     * block, or a null or empty key, returns 2.
     */
    @Override
    public int verifyKeyA(int block, byte[] keypwd) {
        if (block < 0 || keypwd == null || keypwd.length == 0) {
            TYLog.e(TAG, "verifyKeyA params error !");
            return 2;
        }
        CommandResponseData commandResponse = null;
        if (mCardReaderHelper != null) {
            commandResponse = mCardReaderHelper.verifyKey(block, keypwd, 0);
        }
        if (commandResponse != null) {
            int statusCode = commandResponse.getStatusCode();
            if (statusCode == 0x9000) {
                return 0;
            } else {
                return statusCode;
            }
        }

        return 1;
    }

    /**
     * Identical to verifyKeyA except that it passes 1 as the key selector.
     */
    @Override
    public int verifyKeyB(int block, byte[] keypwd) {
        if (block < 0 || keypwd == null || keypwd.length == 0) {
            TYLog.e(TAG, "verifyKeyA params error !");
            return 2;
        }
        CommandResponseData commandResponse = null;
        if (mCardReaderHelper != null) {
            commandResponse = mCardReaderHelper.verifyKey(block, keypwd, 1);
        }
        if (commandResponse != null) {
            int statusCode = commandResponse.getStatusCode();
            if (statusCode == 0x9000) {
                return 0;
            } else {
                return statusCode;
            }
        }
        return 1;
    }

    /**
     * Unlike transmitIC, the helper's status is copied unchanged, so a successful read reports
     * 0x9000 rather than 0. The data is copied whatever the status is.
     */
    @Override
    public OperationResult readBlock(int block, int blockNum) {
        OperationResult operationResult = new OperationResult();
        if (block < 0 || blockNum < 0) {
            TYLog.e(TAG, "readBlock params error !");
            operationResult.setStatusCode(2);
            return operationResult;
        }
        CommandResponseData commandResponse = null;
        if (mCardReaderHelper != null) {
            commandResponse = mCardReaderHelper.readBlock(block, blockNum);
        }
        if (commandResponse != null) {
            operationResult.setStatusCode(commandResponse.getStatusCode());
            operationResult.setData((String) commandResponse.getData());
        }
        return operationResult;
    }

    /**
     * A negative block or count, or null or empty data, returns 2. Otherwise the usual mapping
     * applies.
     */
    @Override
    public int writeBlock(int block, int blockNum, byte[] writeData) {
        if (block < 0 || blockNum < 0 || writeData == null || writeData.length == 0) {
            TYLog.e(TAG, "writeBlock params error !");
            return 2;
        }
        CommandResponseData commandResponse = null;
        if (mCardReaderHelper != null) {
            commandResponse = mCardReaderHelper.writeBlock(block, blockNum, writeData);
        }
        if (commandResponse != null) {
            int statusCode = commandResponse.getStatusCode();
            if (statusCode == 0x9000) {
                return 0;
            } else {
                return statusCode;
            }
        }
        return 1;
    }

    /**
     * Uses the same argument checks and mapping as writeBlock, but goes through the helper's
     * writeValue.
     */
    @Override
    public int writeValue(int block, int blockNum, byte[] writeData) {
        if (block < 0 || blockNum < 0 || writeData == null || writeData.length == 0) {
            TYLog.e(TAG, "writeValue params error !");
            return 2;
        }
        CommandResponseData commandResponse = null;
        if (mCardReaderHelper != null) {
            commandResponse = mCardReaderHelper.writeValue(block, blockNum, writeData);
        }
        if (commandResponse != null) {
            int statusCode = commandResponse.getStatusCode();
            if (statusCode == 0x9000) {
                return 0;
            } else {
                return statusCode;
            }
        }
        return 1;
    }

    /**
     * Like readBlock, it passes the raw status and data through, so success shows as 0x9000.
     */
    @Override
    public OperationResult readValue(int block, int blockNum) {
        OperationResult operationResult = new OperationResult();
        if (block < 0 || blockNum < 0) {
            TYLog.e(TAG, "readValue params error !");
            operationResult.setStatusCode(2);
            return operationResult;
        }
        CommandResponseData commandResponse = null;
        if (mCardReaderHelper != null) {
            commandResponse = mCardReaderHelper.readValue(block, blockNum);
        }
        if (commandResponse != null) {
            operationResult.setStatusCode(commandResponse.getStatusCode());
            operationResult.setData((String) commandResponse.getData());
        }
        return operationResult;
    }

    /**
     * A negative value is rejected with 2, while zero is accepted and passed on.
     */
    @Override
    public int increaseValue(int block, int blockNum, int value) {
        if (block < 0 || blockNum < 0 || value < 0) {
            TYLog.e(TAG, "increaseValue params error !");
            return 2;
        }
        CommandResponseData commandResponse = null;
        if (mCardReaderHelper != null) {
            commandResponse = mCardReaderHelper.increaseValue(block, blockNum, value);
        }
        if (commandResponse != null) {
            int statusCode = commandResponse.getStatusCode();
            if (statusCode == 0x9000) {
                return 0;
            } else {
                return statusCode;
            }
        }
        return 1;
    }

    /**
     * Uses the same checks as increaseValue and passes the amount to the helper's decreaseValue.
     */
    @Override
    public int decreaseValue(int block, int blockNum, int value) {
        if (block < 0 || blockNum < 0 || value < 0) {
            TYLog.e(TAG, "decreaseValue params error !");
            return 2;
        }
        CommandResponseData commandResponse = null;
        if (mCardReaderHelper != null) {
            commandResponse = mCardReaderHelper.decreaseValue(block, blockNum, value);
        }
        if (commandResponse != null) {
            int statusCode = commandResponse.getStatusCode();
            if (statusCode == 0x9000) {
                return 0;
            } else {
                return statusCode;
            }
        }
        return 1;
    }

    /**
     * Passes the raw status and data through as readBlock does. Only a negative block is rejected.
     */
    @Override
    public OperationResult readMifareUltralightCard(int block) {
        OperationResult operationResult = new OperationResult();
        if (block < 0) {
            TYLog.e(TAG, "readMifareUltralightCard params error !");
            operationResult.setStatusCode(2);
            return operationResult;
        }
        CommandResponseData commandResponse = null;
        if (mCardReaderHelper != null) {
            commandResponse = mCardReaderHelper.readMifareUltralightCard(block);
        }
        if (commandResponse != null) {
            operationResult.setStatusCode(commandResponse.getStatusCode());
            operationResult.setData((String) commandResponse.getData());
        }
        return operationResult;
    }

    /**
     * A negative block, or null or empty data, returns 2. Otherwise the usual mapping applies.
     */
    @Override
    public int writeMifareUltralightCard(int block, byte[] writeData) {
        if (block < 0 || writeData == null || writeData.length == 0) {
            TYLog.e(TAG, "writeMifareUltralightCard params error !");
            return 2;
        }
        CommandResponseData commandResponse = null;
        if (mCardReaderHelper != null) {
            commandResponse = mCardReaderHelper.writeMifareUltralightCard(block, writeData);
        }
        if (commandResponse != null) {
            int statusCode = commandResponse.getStatusCode();
            if (statusCode == 0x9000) {
                return 0;
            } else {
                return statusCode;
            }
        }
        return 1;
    }

    /**
     * These are the channel choices from setReadCardConfig, read by readCardInfo when it opens and
     * closes the reader.
     */
    private boolean mAllowMsr = true;
    private boolean mAllowIc = true;
    private boolean mAllowRf = true;
    /**
     * Both flags are volatile because one thread polls them while another, such as a caller of
     * cancelReadCard, writes them. Without volatile, the polling loops might never see the change.
     */
    private volatile boolean mIsReadCardCanceled = false;//搜卡停止(被动停止)
    private volatile boolean mCardFound = false;         //搜到卡
    /**
     * The card record shared by startSearchCard, readCardInfo and getMagCardData. Each read call
     * replaces or updates this same object and returns it.
     */
    private CardInfo mCardInfo;
    private final Object cardDetectLock = new Object();

    /**
     * 获取卡信息
     */
    private synchronized CardInfo readCardInfo(String strMoney, String strTime,
                                               byte cardInfoEntryMode, byte timeouts,
                                               CardReaderListener cardReaderListener, Object... object) {
        // Response code 00 means success and 01 means failure. The failure statuses are 01
        // timeout, 02 cancelled, 03 no card type, 04 magnetic read failed, 05 EMV failed, 06 bad
        // amount, 07 bad time, 08 reader would not open, 09 unexpected flag state and 10
        // exception. Because the method is synchronized, overlapping reads on this instance queue
        // up rather than share mCardInfo.
        mCardInfo = new CardInfo();
        // 检查金额
        if (strMoney.length() > 12) {
            // An amount longer than 12 characters is rejected with 06 before any reader is
            // touched. The listener is not called on this path.
            TYLog.e(TAG, "传入的交易金额长度不对！");
            mCardInfo.setResponseCode("01");
            mCardInfo.setResponseStatus("06");
            return mCardInfo;
        }
        // 检查时间
        if (strTime.length() != 14) {
            // The time string must be exactly 14 characters long, otherwise 07 is returned. As
            // with the amount check, the listener is not told.
            TYLog.e(TAG, "传入的交易时间不对！");
            mCardInfo.setResponseCode("01");
            mCardInfo.setResponseStatus("07");
            return mCardInfo;
        }

        try {

            mCardFound = false;
            // The cancel flag is raised while the reader is being reset, so a startSearchCard loop
            // running on another thread stops. It is lowered again only after the open succeeds.
            mIsReadCardCanceled = true;

            if (null != mCardReaderHelper) {
                // Closing first means the open below starts from closed channels, even if an
                // earlier read left them open.
                mCardReaderHelper.closeReader(mAllowMsr, mAllowIc, mAllowRf);
            }
            if (null != mCardReaderHelper) {
                // A failed open reports 08 and returns at once. The closing steps at the end of
                // the method do not run on this path, and the cancel flag stays raised.
                if (!mCardReaderHelper.openReader(mAllowMsr, mAllowIc, mAllowRf)) {
                    mCardInfo.setResponseCode("01");
                    mCardInfo.setResponseStatus("08");
                    if (cardReaderListener != null)
                        cardReaderListener.onReadCard(mCardInfo);
                    return mCardInfo;
                }
            }
            mIsReadCardCanceled = false;
            // This loop uses the wall clock, unlike startSearchCard. The timeout is a byte of
            // seconds, so it is at most 127 s. A value of zero or below times out almost at once,
            // because the elapsed time only has to exceed timeouts * 1000.
            long curTime = System.currentTimeMillis();
            boolean isTimeOut = false;
            while (!isTimeOut && !mCardFound && !mIsReadCardCanceled) {
                long now = System.currentTimeMillis();
                if (now - curTime > timeouts * 1000) {
                    isTimeOut = true;
                } else {
                    Thread.sleep(10);
                }
            }
            // A timeout is checked first, then cancel, then a found card. That order decides which
            // status wins if more than one flag is true.
            if (isTimeOut) {
                TYLog.e(TAG, "刷卡超时");
                mCardInfo.setResponseCode("01");
                mCardInfo.setResponseStatus("01");
                if (cardReaderListener != null)
                    cardReaderListener.onReadCard(mCardInfo);
            } else if (mIsReadCardCanceled) {
                TYLog.e(TAG, "刷卡取消");
                mCardInfo.setResponseCode("01");
                mCardInfo.setResponseStatus("02");
                if (cardReaderListener != null)
                    cardReaderListener.onReadCard(mCardInfo);
            } else if (mCardFound) {
                com.cylalix.smartpos.tysmartposapi.inner.model.CardInfo cardInfo = null;
                CommandResponseData commandResponse =null;
                String keyIndex = null;
                // The key index is taken the same way as in getMagCardData: a String as is, a
                // byte[] as hex, and anything else as null.
                if (object != null && object.length > 0) {
                    Object tmp = object[0];
                    if (tmp instanceof String) {
                        keyIndex = (String) tmp;
                    } else if (tmp instanceof byte[]) {
                        byte[] tmpKeyIndex = (byte[]) tmp;
                        keyIndex = GPMethods.bytesToHexString(tmpKeyIndex);
                    }
                }
                String cardTypeT = mCardInfo.getCardType();
                TYLog.i(TAG, "寻到卡");

                // The listener learns the card type before any data is read. Cancel is checked
                // again straight after, so a cancel made during that callback, or at the same
                // moment, stops the read here with 02.
                if (cardReaderListener != null) {
                    cardReaderListener.onReadCardType(mCardInfo);
                }
                if (mIsReadCardCanceled) {
                    TYLog.e(TAG, "刷卡取消");
                    mCardInfo.setResponseCode("01");
                    mCardInfo.setResponseStatus("02");
                    if (cardReaderListener != null)
                        cardReaderListener.onReadCard(mCardInfo);
                    return mCardInfo;
                }
                // A type string other than null, 01, 02 or 03 matches none of these branches.
                // mCardInfo is then returned with no response code set here, and onReadCard is not
                // called.
                if (cardTypeT == null) {
                    TYLog.e(TAG, "获取卡片类型失败");
                    mCardInfo.setResponseCode("01");
                    mCardInfo.setResponseStatus("03");
                    if (cardReaderListener != null)
                        cardReaderListener.onReadCard(mCardInfo);
                } else if (cardTypeT.equals("01")) {
                    TYLog.i(TAG, "准备读取磁条卡信息");
                    if (mCardReaderHelper != null) {
                        // The magnetic path reads, encrypts and fills the fields exactly as
                        // getMagCardData does, but it also calls onReadCard.
                        cardInfo = mCardReaderHelper.subCommonGetMscData(keyIndex, (byte) 0);
                    }
                    if (cardInfo != null && cardInfo.getCardNumber() != null) {
                        TYLog.i(TAG, "成功获取磁条卡数据");
                        mCardInfo.setCardNo(cardInfo.getCardNumber());
                        mCardInfo.setCardValidThru(cardInfo.getExpiryDate());
                        mCardInfo.setEncTrack1(cardInfo.getEncTrack1Ex());
                        mCardInfo.setEncTrack2(cardInfo.getEncTrack2Ex());
                        mCardInfo.setEncTrack3(cardInfo.getEncTrack3Ex());
                        mCardInfo.setResponseCode("00");
                        mCardInfo.setResponseStatus("00");
                        mCardInfo.setServiceCode(cardInfo.getServiceCode());
                    } else {
                        TYLog.e(TAG, "磁条卡信息读取失败");
                        mCardInfo.setResponseCode("01");
                        mCardInfo.setResponseStatus("04");
                    }
                    if (cardReaderListener != null) {
                        cardReaderListener.onReadCard(mCardInfo);
                    }
                } else if (cardTypeT.equals("02") || cardTypeT.equals("03")) {
                    if (cardTypeT.equals("02")) {
                        TYLog.i(TAG, "准备读取IC卡信息");
                    } else if (cardTypeT.equals("03")) {
                        TYLog.i(TAG, "准备读取非接卡信息");
                    }

                    int emvResult = -1;
                    TYLog.i(TAG, "before process");
                    TYLog.i(TAG, "cardType:" + cardTypeT + "\namount:" + strMoney + "\ntradeTime:" + strTime);

                    if (null != mEmvHelper) {
                        // Only types 02 and 03 reach this point, so the card counts as contactless
                        // exactly when the type is 03. It is passed to the EMV flow as 1, and
                        // contact is passed as 0.
                        boolean isContactlessCard = !cardTypeT.equals("02");    //非接
                        // The amount must parse as a plain int. A non-numeric value or one above
                        // the int range throws, and the catch below turns that into status 10.
                        int result = mEmvHelper.emvProcess(isContactlessCard ? 1 : 0, Integer.parseInt(strMoney), strTime);
                        emvResult = result;
                    } else {
                        TYLog.e(TAG, "EmvHelper is null!");
                    }

                    TYLog.i(TAG, "emv result:" + emvResult);
                    TYLog.i(TAG, "after process");

                    // The EMV flow counts as successful when it returns either 0 or 1. emvResult
                    // stays -1 when there is no EMV helper, which leads to status 05.
                    if (emvResult == 0 || emvResult == 1) {
                        // The values of these tags are fetched as one TLV list and stored,
                        // hex-encoded, as the IC data field 55 of the card record.
                        int[] tagList = {0x9f26, 0x9f37, 0x9f36, 0x82, 0x9f10, 0x95, 0x9f33, 0x9f02, 0x9a, 0x9c, 0x5f2a, 0x9f27, 0x9f1a, 0x9f03};
                        byte[] icDataTLV55 = getEMVDevice().getTlvList(tagList);
                        byte[] tlvTrackByte = getEMVDevice().getTlv(0x57);
                        byte[] tlvCardSequence = getEMVDevice().getTlv(0x5F34);
                        byte[] tlvCardNumber = getEMVDevice().getTlv(0x5A);
                        byte[] tlvCardHolder = getEMVDevice().getTlv(0x5F20);
                        // The first four hex characters, which are two bytes, are dropped so that
                        // only the value after the leading tag and length bytes remains.
                        String tracks2 = GPMethods.bytesToHexString(tlvTrackByte).substring(4);

                        if (tracks2 != null) {
                            if (mCardReaderHelper != null)
                                commandResponse = mCardReaderHelper.subCommonEncTrack2Data(keyIndex, tracks2);

                            if (commandResponse != null) {
                                TYLog.i(TAG, "statusCode:" + commandResponse.getStatusCode());
                            }
                            // Encrypted track 2 data is set only when the helper answers 0x9000.
                            // If encryption fails, the read still ends as a success, just with no
                            // encrypted track.
                            if (commandResponse != null && commandResponse.getStatusCode() == 0x9000) {
                                String encTracks2 = (String) commandResponse.getData();
                                TYLog.i(TAG, "encTracks2:" + encTracks2);
                                mCardInfo.setEncTrack2(encTracks2);
                            }
                        }

                        // The first two bytes are removed in the same way. A trailing F pad digit
                        // is then stripped, for example "1234F" becomes "1234".
                        String cardNumber = (GPMethods.bytesToHexString(tlvCardNumber)).substring(4);
                        if (cardNumber != null && cardNumber.toUpperCase(Locale.getDefault()).endsWith("F")) {
                            cardNumber = cardNumber.substring(0, cardNumber.length() - 1);
                        }
                        mCardInfo.setCardNo(cardNumber);

                        String temp = GPMethods.bytesToHexString(icDataTLV55);
                        mCardInfo.setIcData55(temp);
                        // The first three bytes are skipped and the remaining bytes are read as an
                        // integer. An odd-length result is left-padded with a zero, so a value of
                        // 1 becomes "01".
                        if (tlvCardSequence != null && tlvCardSequence.length > 3) {
                            String seqNumber = "";
                            seqNumber = seqNumber
                                    + GPMethods.bytes2Int(Arrays.copyOfRange(tlvCardSequence, 3, tlvCardSequence.length));
                            if (seqNumber.length() % 2 == 1) {
                                seqNumber = "0" + seqNumber;
                            }
                            mCardInfo.setCardSequence(seqNumber);
                        }
                        // The expiry is taken as the four characters after the first lowercase "d"
                        // in the hex track string. For example, "1234d5678..." gives "5678". A
                        // track with no "d" throws, which ends in status 10.
                        String temp1 = tracks2.split("d")[1];
                        String cardValidThru = temp1.substring(0, 4);
                        mCardInfo.setCardValidThru(cardValidThru);
                        TYLog.i(TAG, "card type:" + mCardInfo.getCardType());
                        mCardInfo.setResponseCode("00");
                        mCardInfo.setResponseStatus("00");     //读取芯片信息成功
                        // The holder name's value bytes start after a three-byte header and are
                        // decoded as GBK text.
                        if (tlvCardHolder != null && tlvCardHolder.length > 3) {
                            mCardInfo.setCardHolderName(new String(Arrays.copyOfRange(tlvCardHolder, 3, tlvCardHolder.length), "GBK"));
                        }
                    } else {
                        TYLog.e(TAG, "emv流程失败");
                        mCardInfo.setResponseCode("01");
                        mCardInfo.setResponseStatus("05");       //EMV处理失败

                    }
                    // onReadCard is called once for both the success and failure outcomes of the
                    // chip path.
                    if (cardReaderListener != null) {
                        cardReaderListener.onReadCard(mCardInfo);
                    }

                }
            } else {
                // This branch can be reached only if another thread changes the flags between the
                // end of the loop and these checks. It reports 09.
                TYLog.d(TAG, "未知情况");
                mCardInfo.setResponseCode("01");
                mCardInfo.setResponseStatus("09");
                if (cardReaderListener != null)
                    cardReaderListener.onReadCard(mCardInfo);
            }
        } catch (Exception e) {
            // Any exception in the steps above, including parsing and substring errors, is
            // reported as 10 through both the listener and the return value.
            mCardInfo.setResponseCode("01");
            mCardInfo.setResponseStatus("10");
            if (cardReaderListener != null)
                cardReaderListener.onReadCard(mCardInfo);
            e.printStackTrace();
        }
        // The cancel flag is raised before the channels are closed, so any search still waiting on
        // another thread stops instead of running on with closed channels.
        mIsReadCardCanceled = true;
        if (null != mCardReaderHelper) {
            mCardReaderHelper.closeReader(mAllowMsr, mAllowIc, mAllowRf);
        }
        return mCardInfo;
    }


    /**
     * The result depends on the lowest four bits of the status, and on the card type only for 02
     * and 03. For example, type 02 with status 0x11 gives 17 % 16 = 1, which maps to 16. Type 03
     * with status 2 gives 32. Type 01, unknown types, other remainders and negative statuses all
     * give 0.
     */
    private int checkCardStatus(String cardType, int cardStatus) {
        int ret = 0;

        if ("01".equals(cardType)) {

        }
        if ("02".equals(cardType)) {
            // Contact card, type 02: remainder 0 gives 17, 1 gives 16 and 3 gives 18.
            switch (cardStatus % 16) {
                case 0:
                    ret = 17;
                    break;
                case 1:
                    ret = 16;
                    break;
                case 3:
                    ret = 18;
                    break;
                default:
                    break;
            }
        }
        if ("03".equals(cardType)) {
            // Contactless card, type 03: remainder 0 gives 33 and 2 gives 32.
            switch (cardStatus % 16) {
                case 0:
                    ret = 33;
                    break;
                case 2:
                    ret = 32;
                default:
                    break;
            }
        }
        return ret;
    }

    /**
     * Closes each selected channel directly through the device API, bypassing CardReaderHelper.
     * The flag order here is IC, contactless, magnetic, which is not the magnetic, IC, contactless
     * order used by openReader. Nothing happens when there is no device API.
     */
    private void closeChannel(boolean bic, boolean bNfc, boolean bMag) {
        if (null != getDeviceApi()) {
            if (bic) {
                TYLog.i(TAG, "Close IC");
                getDeviceApi().closeIC();
            }
            if (bNfc) {
                TYLog.i(TAG, "Close RF");
                getDeviceApi().closeNFC();
            }

            if (bMag) {
                TYLog.i(TAG, "Close MAG");
                getDeviceApi().closeMsc();
            }
        }
    }


    // 用于回调设备寻卡状态
    public void setOnCardSearchListener(TYCardSearchedListener cardSearchedListener) {
        // Nothing is stored in this class. The listener is handed to mCardReaderHelper, which is
        // the object that keeps it.
        mCardReaderHelper.setCardSearchedListener(cardSearchedListener);
    }


}

/*
 * Holds only integer constants, 0 through 12, each naming an item to read from a card, plus a
 * count of those items.
 */
package com.newland.nsdk.core.api.internal.emvl2.type;

public class icc_getdata {
    private icc_getdata() {
        // Throwing here means even a reflective call to this private constructor fails, so no
        // instance ever exists.
        throw new IllegalStateException("Utility class");
    }

    public static final int ATC = 0;
    public static final int LASTONLINE_ATC = 1;
    public static final int PWD_RETRY = 2;
    public static final int LOG_FMT = 3;
    public static final int EC_BALANCE = 4; // 电子现金余额
    public static final int EC_RESET_THRESHOLD = 5; //  电子现金重置阈值
    public static final int RF_BALANCE = 6; //  qPBOC 卡片余额
    public static final int EC_BALANCE_LIMIT = 7; //  电子现金余额上限
    public static final int EC_SINGLE_AMOUNT_LIMIT = 8; //  电子现金单笔交易限额
    public static final int EC_LOAD_LOG_FMT = 9; //  电子现金圈存日志格式
    public static final int EC_BALANCE_SEC = 10; //  电子现金第二币种余额
    public static final int EC_APPCURR_CODE = 11; // 应用货币代码
    public static final int EC_SECCURR_CODE = 12; // 辅助货币代码
    /**
     * Equals 13, the number of codes above and one past the highest code, 12.
     */
    public static final int GETDATA_TOTAL = 13;
}

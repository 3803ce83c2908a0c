package com.melvelia.basesdk.device.emv;

import com.melvelia.basesdk.device.msr.MSRTrackData;

import java.util.List;

/**
 * Callbacks with a body are optional to override; the abstract ones must be implemented by every
 * listener.
 */
public abstract class EMVTransListener {

    /** 提示类型 */
    public static final int PROMPT_TYPE_ICC_WAIT = 0;      // 等待中...
    /**
     * These codes, together with the wait value above, are the type argument passed to
     * onShowPrompt.
     */
    public static final int PROMPT_TYPE_ICC_OFFLINE_PIN_ERR = 1;   // 脱机PIN错误
    public static final int PROMPT_TYPE_ICC_OFFLINE_PIN_SUC = 2;   // 脱机PIN正确
    public static final int PROMPT_TYPE_ICC_INPUT_PIN_AGAIN = 3;   // 请再次输入PIN

    /** 参考类型 */
    public static final int REFER_TYPE_ICC = 0;        // ICC refer
    /**
     * These codes are the type argument passed to onEmvProcessRefer.
     */
    public static final int REFER_TYPE_ISSUER = 1;     // Issuer refer

    /** 找到磁条卡回调 */
    public void onFindMagCard(MSRTrackData trackData) {}

    /** 找到CPU卡回调
     * @param channelType 识别到的卡片通道类型
     */
    public void onFindCPUCard(int channelType) {}

    /** 读卡错误 */
    public void onReadCardError(int error) {}

    /** 候选应用选择 */
    public abstract int onWaitAppSelect(List<AIDSelect> list);

    /** 中断交易数据恢复 */
    public abstract int onTornTransRecoverData(TornTransData data);

    /** 持卡人认证 */
    public abstract int onCredentialVerify();

    /**
     * 密码获取
     * @param isOnLine 联机/脱机类型
     * @param keyIndex 密钥索引
     * @param pin 消息内容
     */
    public abstract PINResult onInputPwd(int isOnLine, int keyIndex, byte[] pin);

    /** 显示提示，类型见 PROMPT_TYPE_* */
    public abstract int onShowPrompt(int type);

    /**
     * 参考处理
     * @param type 参考类型
     *             {@link #REFER_TYPE_ICC}
     *             {@link #REFER_TYPE_ISSUER}
     */
    public abstract int onEmvProcessRefer(int type);

    /** 交易结果通知 */
    public abstract void onTransResult(int result);

    /** 应用选择之前需要应用配置TLV项 */
    public int onAppConfigTagSets() {return 1;}

    /** PayPass 标签检查 */
    public int onTagCheckAfterAppDataRead() {return 1;}

    /** 移除非触点卡 */
    public abstract int onRFCardRemove();

    /** 通知用户在GPO之前对终端附加行为做选择 */
    public int onDiscoverDPasOperatorSpecProcessBeforeGPO() {
        // This hook and the two below return 1 when not overridden, the same default as
        // onAppConfigTagSets and onTagCheckAfterAppDataRead.
        return 1;
    }

    /** 通知用户做终端附加 extended log 选择 */
    public int onDiscoverOperatorSpecExtendLog() {
        return 1;
    }

    /** 通知用户做交易结束提示行为选择 */
    public int onDiscoverOperatorSpecPostComplete() {
        return 1;
    }
}

package com.newland.nsdk.core.internal;

/**
 * NULL is a constant, not a null reference; the pressed key comes from the result's key data.
 */
public enum PinEntryEvent {
    PIN,// 返回密文密码
    BACKSPACE,// 退格事件
    CLEAR,// 清空事件
    ENTER,// enter事件
    ESC,// 取消事件
    NULL,// null事件 需要配合KeyData使用 可获取具体的按键值
    TOO_SHORT,// 密码输入太短
    TOO_LONG,// 密码输入太长

    ADA_ON,// 开启ADA
    ADA_OFF,// 关闭ADA
    SLID_LEFT,// 左滑动banner
    SLID_RIGHT,// 右滑动banner
    SLID_UP,// 上滑动banner
    SLID_DOWN,// 下滑动banner
    SLID_NUMKEY,// 切换到数字键盘
    SLID_ENTER,// 确定事件
    SLID_CANCEL,// 取消事件
    SLID_BACKSPACE,// 数字键盘的退格事件
    SLID_NO_DIGIT;// 密码为空

}

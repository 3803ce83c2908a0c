package com.newland.nsdk.core.internal;

/**
 * 设备属性表
 */
public enum DeviceProperty {
    // =============== 出厂设置显示屏===============//
    PANEL_FACTORY(0),
    // 背投显示屏ID
    PANEL_ID(1),
    // 背投显示屏名称
    PANEL_NAME(2),
    // 显示屏分辨率
    PANEL_RESOLUTION(3),
    // 停启背投显示屏功能
    PANEL_STATE(4),

    // =============== 出厂设置触摸屏===============//
    // 模组I2C 地址
    TOUCHSCREEN_I2C_ADDR(5),
    // 模组固件版本CFG
    TOUCHSCREEN_IC_CFG_VERSION(6),
    // 模组名称
    TOUCHSCREEN_NAME(7),
    // 模组复位
    TOUCHSCREEN_RESET(8),
    // 模组分辨率
    TOUCHSCREEN_RESOLUTION(9),
    // 模组Sensor信息
    TOUCHSCREEN_SENSOR_INFO(10),
    // 模组自定义按键
    TOUCHSCREEN_CUSTOM_KEY(11),
    TOUCHSCREEN_ONLINE_UPGRADE(12),
    // 触摸屏Disable
    TOUCHSCREEN_CTL_DISABLE_TP(13),

    // =============== OTG 控制===============//
    OTG_CTL_USB_MODE(14),

    // =============== BMS 控制===============//
    BMS_PROTECTED_CHG_ENABLE(15),
    BMS_PROTECTED_CHG_CAP(16),
    BMS_PROTECTED_RECHG_CAP(17),

    // =============== 音频控制===============//
    AUDIO_CTRL_ENABLE(18),

    // =============== 摄像头设置===============//
    BACK_CAMERA_NAME(19),
    FRONT_CAMERA_NAME(20),

    // =============== 串口管理===============//
    SERIAL_DEV_PORT(21),

    // =============== 接口管理===============//
    // CMDLINE
    CMDLINE(22),

    // =============== nand 信息===============//
    // MMC0 CID
    MMC0_CID(23),

    // =============== usb接口控制===============//
    USB_SERIAL(24),

    // =============== 触摸屏功能开关===============//
    // 触摸模组是否支持特殊手势
    TOUCHSCREEN_SUPPORT_GESTURE(25),
    TOUCHSCREEN_D_WAKEUP_EN(26),
    TOUCHSCREEN_RAW_TEST(27),
    TOUCHSCREEN_DEBUG_LEVEL(28),

    // =============== 读取系统相关的cpu使用率===============//
    PROC_STAT(29),

    // =============== eMMC flash信息===============//
    // MMC0 MANFID
    MMC0_MANFID(30),
    // MMC0 NAME
    MMC0_NAME(31),
    // MMC0 LIFE_TIME
    MMC0_LIFE_TIME(32),
    // MMC0 FWREV
    MMC0_FWREV(33),

    // =============== 双屏===============//
    SECONDARY_PANEL_FACTORY(34),
    // 背投显示屏ID
    SECONDARY_PANEL_ID(35),
    // 背投显示屏名称
    SECONDARY_PANEL_NAME(36),
    // 显示屏分辨率
    SECONDARY_PANEL_RESOLUTION(37),
    // 模组固件版本CFG
    SECONDARY_TOUCHSCREEN_IC_CFG_VERSION(38),
    // 模组名称
    SECONDARY_TOUCHSCREEN_NAME(39),
    // 模组分辨率
    SECONDARY_TOUCHSCREEN_RESOLUTION(40),
    // 模组Sensor信息
    SECONDARY_TOUCHSCREEN_SESOR_INFO(41),

    // =============== 屏幕背光设置===============//
    NL_PANEL0_BACKLIGHT(42),

    // =============== emmc changePassword===============//
    MMC_SET_PASSWORD(43),

    // =============== emmc verifyPassword===============//
    MMC_VERIFY_PASSWORD(44),

    // =============== emmc clearPassword===============//
    MMC_CLEAR_PASSWORD(45),

    // =============== emmc forceErasePassword===============//
    MMC_FORCE_ERASE_PASSWORD(46),

    // =============== lcd heater加热控制===============//
    LCD_HEATER_ENABLE(47),

    // =============== lcd heater强制加热控制===============//
    LCD_HEATER_FORCE_ENABLE(48),

    // =============== lcd heater控制加热的温度===============//
    LCD_HEATER_TEMP(49),

    // =============== 发送系统数据到232进行调试===============//
    WAKEUP_RS232(50),

    // =============== key_code===============//
    KEY_CODE(51),

    // =============== usb设备工作模式切换===============//
    USB_SWITCH(52),

    // =============== ethernet控制===============//
    ETH_POWER_CTRL(53),

    // =============== 窗口化灯控制===============//
    BMS_LED_ENABLE(54),

    // =============== ToF 指令唤醒功能有效===============//
    TOF_WAKEUP_ENABLE(55),

    // =============== BATTERY ===============//

    // BHD_RECHARGE
    BHD_RECHARGE_CTRL_ENABLE(73),

    // 电池控制
    NEWLAND_CHG_CAP(74),
    NEWLAND_RECHG_CAP(75),

    // 电池健康度
    BATTERY_HEALTH_CLEAR_ERROR(76),
    BATTERY_HEALTH_STATE_HEX(77),
    BATTERY_HEALTH_STATE_STRING(78);


    /**
     * Code sent for each property; only the constructor sets it. It is not the ordinal: codes 56
     * to 72 are skipped, so from BHD_RECHARGE_CTRL_ENABLE on, ordinal() and getValue() differ
     * (ordinal 56, code 73).
     */
    private int value;

    /**
     * Nothing checks that codes are unique. Two constants with the same value could not be told
     * apart once turned into an int, so give each new entry a fresh code.
     */
    DeviceProperty(int value) {
        this.value = value;
    }

    /**
     * Use this, never ordinal(), to identify a property. Reordering or inserting constants changes
     * ordinals but leaves these codes unchanged.
     */
    public int getValue() {
        return value;
    }


}

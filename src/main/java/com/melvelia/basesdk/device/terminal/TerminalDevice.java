/*
 * Declares the device-control operations a terminal implementation must provide: the terminal
 * spec, reboot and shutdown, silent app install and uninstall, reading and setting the system
 * clock, status bar control and a secondary-screen image. The reboot, shutdown, install, uninstall
 * and set-time calls return a boolean, while the status bar and secondary-screen calls return
 * nothing.
 */
package com.melvelia.basesdk.device.terminal;

import android.graphics.Bitmap;

public abstract class TerminalDevice  {
    public abstract TerminalSpec getTerminalSpec();
    /**
     * 自动重启接口
     */
    public abstract boolean reboot();

    /**
     * 静默安装接口
     */
    public abstract boolean silentInstall(String apkPath);
    /**
     * 静默卸载接口
     * @param packageName 需要卸载的应用包名
     */
    public abstract boolean silentUninstall(String packageName);
    /**
     * 设置系统时间
     * @param mills 毫秒
     */
    public abstract boolean setDeviceTime(long mills);
    /**
     * 获取系统时间
     */
    public abstract long getDeviceTime();

    /** 设置状态栏 */
    public abstract void setStatusBarStatus(int visible);
    /** 启用/关闭状态栏 */
    public abstract void setStatusBarEnable(boolean enable);
    /** 显示页码点标识 */
    public abstract void updateStatusBarPageIndicatorState(boolean state);
    public abstract void updateStatusBarPageIndicatorData(int itemCount, int index);
    /**
     * 自动关机接口
     */
    public abstract boolean shutdown();

    /** 副屏设置图片 */
    public abstract void showSecondaryScreen(Bitmap logo);
}

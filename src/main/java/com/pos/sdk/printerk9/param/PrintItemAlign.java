package com.pos.sdk.printerk9.param;

/**
 * 一行数据打印时的对齐模式，所有模式默认左对齐
 */
public enum PrintItemAlign {
	/**
	 * 左对齐
	 */
	LEFT,
	/**
	 * 居中对齐
	 */
	CENTER,
	/**
	 * 右对齐
	 */
	RIGHT;
}

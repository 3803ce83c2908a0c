/*
 * Holds one PIN-entry outcome: a PinEntryEvent, key, PIN and extra byte arrays, and an int status,
 * each stored by its setter and returned unchanged by its getter.
 */
package com.newland.nsdk.core.internal;

public class PinEntryResult {
	private PinEntryEvent event;
	private byte[] keyData;
	private byte[] pinData;
	private byte[] extraData;
	/**
	 * Reads as 0 until setStatus is called.
	 */
	private int status;

	public void setStatus(int status) {
		this.status = status;

	}

	public void setKeyData(byte[] keyData) {
		this.keyData = keyData;

	}

	public void setExtraData(byte[] extraData) {
		this.extraData = extraData;

	}

	public int getStatus() {
		return this.status;
	}

	public PinEntryEvent getEvent() {
		return this.event;
	}

	public byte[] getPinData() {
		return this.pinData;
	}

	public byte[] getKeyData() {
		return this.keyData;
	}

	public byte[] getExtraData() {
		return this.extraData;
	}

	public void setEvent(PinEntryEvent event) {
		this.event = event;

	}

	public void setPinData(byte[] pinData) {
		this.pinData = pinData;

	}

}

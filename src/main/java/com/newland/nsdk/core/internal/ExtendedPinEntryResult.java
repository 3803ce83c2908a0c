/*
 * Holds one extended PIN-entry outcome: a PinEntryEvent, key and PIN byte arrays, an
 * ExtendedEvent, a TouchState and an int status, each stored by its setter and returned as is by
 * its getter.
 */
package com.newland.nsdk.core.internal;

import com.newland.nsdk.core.api.internal.pinentry.ExtendedEvent;
import com.newland.nsdk.core.api.internal.pinentry.TouchState;

public class ExtendedPinEntryResult {
	private PinEntryEvent event;
	private byte[] keyData;
	private byte[] pinData;
	private ExtendedEvent extraEvent;
	private TouchState touchState;
	/**
	 * Reads as 0 until setStatus is called, and the object fields read as null until set.
	 */
	private int status;

	public void setEvent(PinEntryEvent event) {
		this.event = event;
	}

	/**
	 * The array reference is kept as given, so later changes to it by the caller show through
	 * getKeyData.
	 */
	public void setKeyData(byte[] keyData) {
		this.keyData = keyData;
	}

	public byte[] getKeyData() {
		return this.keyData;
	}

	public PinEntryEvent getEvent() {
		return this.event;
	}

	public int getStatus() {
		return this.status;
	}

	public TouchState getTouchState() {
		return touchState;
	}

	public void setPinData(byte[] pinData) {
		this.pinData = pinData;
	}

	public byte[] getPinData() {
		return this.pinData;
	}

	public ExtendedEvent getExtraEvent() {
		return extraEvent;
	}

	public void setExtraEvent(ExtendedEvent event) {
		this.extraEvent = event;
	}

	public void setTouchState(TouchState touchState) {
		this.touchState = touchState;
	}

	public void setStatus(int status) {
		this.status = status;
	}

}

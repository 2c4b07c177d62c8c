package com.sl.fnble;

import org.json.JSONObject;

/**
 * Base of BleObj: the label's MAC, the session state and the reply map. state stays 1 until
 * BleCore has run all the queued commands, which sets it to 0.
 */
public class BleBase {
	protected String mac = "";
	protected int state = 1;
	protected JSONObject json = new JSONObject();

	public JSONObject getJson() {
		return json;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}
}

/*
 * Holds one scanned device's MAC, RSSI, hex advertisement record and last-report time, and mirrors
 * some of these values into a JSONObject. setMac and setRssi write both the field and the json;
 * the protected save methods let the package and subclasses add further keys. Custom writeObject
 * and readObject carry json as text after the default fields.
 */
package com.sl.fnble;

import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class BleScanObj implements Serializable {

	private String mac = "";
	private String name = "";
	private int rssi = 0;
	private String record = "";

	// JSONObject is not Serializable, so json is written as its text.
	private transient JSONObject json = new JSONObject();
	public JSONObject getJson(){
		return json;
	}

	/**
	 * The json text is written after the default fields, so readObject must read it in the same
	 * order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		out.writeObject(json.toString());
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		try {
			json = new JSONObject((String) in.readObject());
		} catch (JSONException e) {
			// Malformed text fails deserialization instead of leaving json null.
			throw new InvalidObjectException(e.getMessage());
		}
	}

	// 扫描时间
	private long time = 0;
	public BleScanObj() {}

	public String getMac() {
		return mac;
	}

	public String getName() {
		return name;
	}

	public String getRecord() {
		return record;
	}

	public int getRssi() {
		return rssi;
	}

	public long getTime() {
		return time;
	}

	/**
	 * A JSONException is printed and swallowed, so a rejected put just leaves the key unset.
	 */
	protected void saveB(String key,boolean val){
		try {
			json.put(key,val);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * org.json rejects NaN and infinite doubles, so such a value is never stored.
	 */
	protected void saveD(String key,double val){
		try {
			json.put(key,val);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void saveI(String key,int val){
		try {
			json.put(key,val);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	protected void saveS(String key,String val){
		try {
			json.put(key,val);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}



	public void setMac(String mac) {
		saveS("mac",mac);
		this.mac = mac;
	}

	public void setName(String name) {
		// Unlike setMac and setRssi, setName and setRecord change only the field and not json.
		this.name = name;
	}

	public void setRecord(String record) {
		this.record = record;
	}

	public void setRssi(int rssi) {
		this.rssi = rssi;
		saveI("rssi",rssi);
	}

	public void setTime(long time) {
		this.time = time;
	}

}

package com.sl.fnble;

/**
 * One command to send. serial defaults to six zero characters and timeout to 24.
 */
public class Packet {

	private byte[] data;
	private String serial = "000000";
	private byte cmd;
	private int index = 0;
	private int timeout = 24;//超时时间
	private int status = 0;
	
	public void resetCmd(byte cmd) {
	}
	
	public void setCmd(byte cmd) {
		this.cmd = cmd;
	}

	public void setIndex(int index) {
		this.index = index;
	}

	public int getStatus() {
		return status;
	}

	public String getSerial() {
		return serial;
	}

	public byte getCmd() {
		return cmd;
	}

	// The picture header carries the slot cmd; the frame type (0x27/0x60) is the outer frame's.
	public byte getDataCmd() {
		return cmd;
	}

	public int getIndex() {
		return index;
	}

	public void setSerial(String serial) {
		this.serial = serial;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * Requires setData first, since data is null until then.
	 */
	public int getDataLength() {
		return data.length;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	/**
	 * The array is stored as given, so later changes by the caller show through.
	 */
	public void setData(byte[] data) {
		this.data = data;
	}
	
	public byte[]  getData() {
		return data;
	}
	
	public int getTimeout() {
		return timeout;
	}

	// The picture path passes its block count as the timeout.
	public int getBlockCount() {
		return timeout;
	}
}

/*
 * Static byte helpers for the frame protocol: one shared sequence counter, an XOR checksum, hex
 * conversion both ways, and frame building in the layout cmd, seq, payload, checksum.
 */
package com.sl.fnble;

import java.util.Locale;

public class FrameUtil {

	private static byte seq = 0;

	/**
	 * The counter is shared by buildFrame and ChunkSender trailers; the first call returns 1.
	 */
	protected static byte nextSeq() {

		if(seq < 0xff)
			seq++;
		else
			seq = 0;
		return seq;
	}

	protected static String toHex(byte[] bytes) {
		String str = "";
		for (int i = 0; i < bytes.length; i++) {
			// Each byte becomes two digits plus a space, e.g. {0x0a, 0xff} gives "0A FF ".
			str = str + String.format("%02x ", bytes[i]);
		}
		return str.toUpperCase(Locale.getDefault());
	}

	protected static byte checksum(final byte[] bytes) {
		int checksum = 0;
		for (int i = 0; i < bytes.length; i++) {
			checksum = checksum ^ bytes[i];
		}
		return (byte) checksum;
	}

	protected static byte[] buildFrame(byte cmd, byte[] data) {

		byte[] frame = null;
		byte seq = nextSeq();
		if (data == null) {
			byte[] bytes = new byte[] {cmd, seq, 0 };
			// The checksum is computed while its own slot is 0, so it is the XOR of the other
			// bytes. Example: cmd 0x01, seq 0x05, data {0x10} gives {01, 05, 10, 14}.
			bytes[2] = checksum(bytes);
			frame = bytes;
		} else {
			byte[] bytes = new byte[data.length + 3];
			bytes[0] = cmd;
			bytes[1] = seq;
			System.arraycopy(data, 0, bytes, 2, data.length);

			bytes[bytes.length - 1] = 0;
			bytes[bytes.length - 1] = checksum(bytes);

			frame = bytes;
		}

		return frame;
	}


	public static byte[] fromHex(String hex)
	{
		hex = hex.toLowerCase(Locale.getDefault());
		// Characters are read in pairs and an odd last character is ignored, e.g. "0aFF" gives
		// {0x0a, 0xff}.
		byte[] binary = new byte[hex.length()/2];
		for(int i=0; i<binary.length; i++) {
			binary[i] = (byte)(((byte)(Character.digit(hex.charAt(2*i), 16) & 0xff) << 4)|(byte)(Character.digit(hex.charAt(2*i+1), 16) & 0xff));
		}
		return binary;
	}
}

/*
 * Splits a buffer into blocks of a chosen size, and each block into pieces of at most 20 bytes for
 * sending. setBuffer sets the block size and the first block. nextChunk hands out the pieces, then
 * a 6-byte trailer that ends the block and sets waiting. onResponse moves to the next block on a
 * confirmation, or allows one resend of the current block.
 */
package com.sl.fnble;

import java.util.Arrays;

public class ChunkSender {

	private byte[] buffer = null;
	private byte[] chunk = null;
	private int offset = 0;
	private int total = 0;
	private int pos = 0;
	public boolean waiting = false;

	private int retries = 0;

	public ChunkSender() {

	}

	public void reset() {
		offset = total = pos = 0;
		chunk = buffer = null;
		waiting = false;
	}

	public byte[] nextChunk() {

		if (chunk == null)
			return null;
		// Example with total 45: calls return bytes 0-20, 20-40 and 40-45, then the trailer; pos
		// stays 45, so further calls repeat the trailer.
		if ((total - pos) >= 20) {
			byte[] temp = Arrays.copyOfRange(chunk, pos, (pos + 20));
			pos += 20;
			waiting = false;
			return temp;
		} else if ((total - pos) < 20 && pos != total) {
			byte[] temp = Arrays.copyOfRange(chunk, pos, total);
			pos = total;
			waiting = false;
			return temp;
		} else {
			byte[] temp = new byte[6];

			temp[0] = 0x2a;
			temp[1] = FrameUtil.nextSeq();
			temp[2] = (byte) ((total & 0xff00) >> 8);
			temp[3] = (byte) (total & 0x00ff);
			// Byte 4 is the XOR of the whole block; byte 5 is computed while it is still 0, so it
			// is the XOR of bytes 0-4.
			temp[4] = FrameUtil.checksum(chunk);
			temp[5] = FrameUtil.checksum(temp);

			waiting = true;
			return temp;
		}
	}

	/**
	 * offset is added to here and not set, so reset must run before setBuffer is used with a new
	 * buffer. Example: a 100-byte buffer with size 40 gives a first block of bytes 0-40 and offset
	 * 40.
	 */
	public void setBuffer(byte[] buffer, int size) {
		this.buffer = buffer;
		if(size < 0)
			total = 0;
		else
			total = size;

		if(total != 0 && buffer.length > total){
			chunk = Arrays.copyOfRange(this.buffer, 0, total);
			offset += total;
		} else {
			// 块大小为0或不小于缓存时，整个缓存作为一块
			chunk = this.buffer;
			total = this.buffer.length;
			offset = total;
		}
	}

	public boolean onResponse(byte[] rsp) {
		
		// A response needs at least 3 bytes; a 0 at index 2 means the block was confirmed.
		boolean isConfirm = rsp[2] == 0;

		if (isConfirm) {
			retries = 0;
			pos = 0;
			
			if(offset >= buffer.length){
				chunk = null;
				return true;
			}

			// Continuing the example: the next confirm gives block 40-80; then only 20 bytes
			// remain, so the block is 80-100 with total 20; the confirm after that sets chunk to
			// null and nextChunk returns null.
			if((buffer.length - offset) >= total)	{
				chunk = Arrays.copyOfRange(buffer,  offset, offset + total);
				offset += total;
			}
			else {
				chunk = Arrays.copyOfRange(buffer, offset, buffer.length);
				total = buffer.length - offset;
				offset = buffer.length;
			}
			
			return true;
		}

		// A single retry rewinds pos to resend the same block; a second failure in a row returns
		// false. A confirm clears retries.
		if (retries < 1) {
			retries += 1;
			pos = 0;
			return true;
		}
		return false;
	}
}

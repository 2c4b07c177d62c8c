/*
 * Wraps Android's IsoDep for one kind of tag and sends it bulk data in APDU-sized pieces. fromTag
 * accepts only tags that support IsoDep and whose UID starts with 0x1D. connect must come before
 * any write, because IsoDep needs an open link; it also probes an application select. Each write
 * method sends a header frame and then the payload in chunks, returning 0 on success, 100 when the
 * link throws, 101 for a reply of the wrong length and 102 for a non-success status word. Some
 * methods also return tag status bytes directly. Because Java bytes are signed, 90 00 appears as
 * -112, 0 and 6A xx as 106, xx.
 */
package com.sl.nfc;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.util.Log;

import com.sl.fnnfc.comm.HexUtil;
import com.sl.fnnfc.comm.NfcObj;
import com.sl.fnnfc.comm.ResponseBuilder;

import java.io.IOException;
import java.util.Arrays;
import java.util.Locale;

@SuppressLint("NewApi")
@TargetApi(10)
public class Fm327Dep {
    private static final Boolean DEBUG = false;
    IsoDep isoDep;
    /**
     * Set by connect: true only when the select command got exactly 90 00.
     */
    public boolean hasPApdu;

    private Fm327Dep(IsoDep isoDep) {
        this.isoDep = isoDep;
    }

    @SuppressLint("NewApi")
    public static Fm327Dep fromTag(Tag tag) {
        if (!Arrays.asList(tag.getTechList()).contains("android.nfc.tech.IsoDep"))
            return null;

        byte[] id = tag.getId();
        if (id.length < 1)
            return null;
        if (id[0] != 0x1d)//uid 第一位为0x1D
            return null;

        return new Fm327Dep(IsoDep.get(tag));
    }

    public boolean isConnected() {
        return this.isoDep.isConnected();
    }

    /**
     * XOR of every byte, e.g. {0x01, 0x02, 0x04} gives 0x07. sendBlock runs it over a header whose
     * last byte is still 0, and XOR with 0 leaves the sum unchanged.
     */
    private byte checksum(byte[] data) {
        int sum = 0;
        for (int i = 0; i < data.length; i++) sum ^= data[i];

        return (byte) sum;
    }

    @SuppressLint("NewApi")
    public void connect() throws IOException {
        if (DEBUG) {
            Log.w("Nfc_FM327Dep", "connect FM327Dep");
        }
        this.isoDep.connect();
        byte[] CMD_SELECT_DDF = {
                (byte) 0xd0, (byte) 0xd3, 'A', 'B', //AID
                0x00 // length
        };
        byte[] RSP_DDF_SELECTED = {(byte) 0x90, 0};
        byte[] DDF_ResponseFromPICC = {};
        try {
            DDF_ResponseFromPICC = this.isoDep.transceive(CMD_SELECT_DDF);
        } catch (IOException ex) {
        }

        this.hasPApdu = Arrays.equals(RSP_DDF_SELECTED, DDF_ResponseFromPICC);
        if (DEBUG) {
            Log.w("Nfc_FM327Dep", HexUtil.toHexString(CMD_SELECT_DDF));
            Log.w("Nfc_FM327Dep", HexUtil.toHexString(RSP_DDF_SELECTED));
            Log.w("Nfc_FM327Dep", HexUtil.toHexString(DDF_ResponseFromPICC));
            Log.w("Nfc_FM327Dep", "mHasPAPDU " + this.hasPApdu);
        }
    }

    @SuppressLint("NewApi")
    @TargetApi(10)
    public int writeData(byte[] data, byte type, String name, String pwd) {
        // Six bytes of each frame are reserved, and the chunk is capped at 240; e.g. a maximum
        // transceive length of 261 gives 255, which is cut to 240.
        int DATA_PER_APDU = this.isoDep.getMaxTransceiveLength() - 6;
        if (DEBUG) {
            Log.w("Nfc_FM327Dep", "DATA_PER_APDU: " + DATA_PER_APDU + " ==> DATA_PER_APDU = 240");
        }
        if ( DATA_PER_APDU > 240) {
            DATA_PER_APDU = 240;
        }
        this.isoDep.setTimeout(25 * 1000);
        if (DEBUG) {
            Log.w("Nfc_FM327Dep", "数据长度" + data.length);
        }
        // The header carries the total data length and type; pwd is sent as its bytes in the
        // platform default charset.
        byte[] header = NfcInter.GetNfcCmd5(NfcObj.Esl_Type,0x1e, pwd.getBytes(), data.length, type);
        if (DEBUG) {
            Log.w("Nfc_FM327Dep", "生成数据 ");
            Log.w("Nfc_FM327Dep", "S; " + HexUtil.toHexString(header));
        }
        byte[] response = null;
        // Tries the header up to ten times. A 6A 04 reply waits 50 ms before retrying, other
        // non-success words retry at once, and 90 00 ends the loop early.
        for (int error = 0; error < 10; error++) {
            try {
                response = this.isoDep.transceive(header);
            } catch (IOException ex) {
                ex.printStackTrace();
                return 100;
            }
            if (DEBUG) {
                Log.w("Nfc_FM327Dep", "R: " + HexUtil.toHexString(response));
            }
            if (response == null) {
                return 100;
            }
            if (response.length != 2) {
                return 101;
            }
            if ((response[0] != -112) || (response[1] != 0)) {
                if ((response[0] == -112) && (response[1] == 9)) {
                    return 9;
                }
                if ((response[0] == -112) && (response[1] == 2)) {
                    return 2;
                }
                if ((response[0] == 106) && (response[1] == 4)) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                    }
                }
            } else {
                break;
            }
        }
        if (DEBUG) {
            Log.w("Nfc_FM327Dep", "收到数据 " + HexUtil.toHexString(response));
        }
        // If all ten attempts failed, the last reply is checked here and the call gives 102.
        if ((response.length != 2) || (response[0] != -112) || (response[1] != 0)) {
            return 102;
        }
        if (DEBUG) {
                Log.w("Nfc_FM327Dep", "发送数据");
        }
        int offset = 0;
        int i = 0;
        // Example with a 240-byte chunk size: 500 bytes go as 240, 240 and 20, numbered 0, 1 and
        // 2.
        while (offset < data.length) {
            int currentLength;
            if (data.length - offset > DATA_PER_APDU) {
                currentLength = DATA_PER_APDU;
            } else {
                currentLength = data.length - offset;
            }
            //都要加12 去除

            if(currentLength + 12 > 255){
                currentLength = currentLength - 12;
            }
            offset += currentLength;
            byte[] currentData = Arrays.copyOfRange(data, offset - currentLength, offset);
            //传入数据，块号
            byte[] command = NfcInter.GetNfcCmd5(NfcObj.Esl_Type, 0x96, currentData, i, 0);
            i++;
            byte[] result = null;
            try {
                result = this.isoDep.transceive(command);
            } catch (IOException ex) {
                ex.printStackTrace();
                return 100;
            }
            if (result == null) {
                return 100;
            }
            // A chunk reply may carry bytes before its status word, so only the last two bytes are
            // checked, and at least six bytes are required.
            if (result.length < 6) {
                return 101;
            }
            // 6A 02 rewinds offset and block number so the same chunk is sent again.
            if ((result[(result.length - 2)] == 106) && (result[(result.length - 1)] == 2)) {
                offset -= currentLength;
                i--;
            } else if ((result[(result.length - 2)] != -112) || (result[(result.length - 1)] != 0)) {
                return 102;
            }
        }
        return 0;
    }

    /**
     * Sends a fixed-format upload without the native library: a 7-byte start frame 20 95 carrying
     * the total length, data frames 20 96 of up to 200 bytes, then an end frame 20 97. Each frame
     * expects exactly 90 00.
     */
    public int writeGpio(byte[] data,boolean isFirstBlock) {
        byte[] result;
        this.isoDep.setTimeout(25 * 1000);
        // 第一个指令 第 2， 3， 4， 5 位要传入总长度
        int dataLen = data.length;
        //转入一个指令  len 第 2， 3， 4， 5 为数据长度 为了该为4个字节 dataLen 要 >> 24,16,8 不能>> 32, 16 8
        byte[] command = new byte[7];
        command[0] = 0x20;
        command[1] = (byte)0x95;
        // Big-endian length, e.g. 1000 bytes gives 00 00 03 E8.
        command[2] = (byte)((dataLen>>24) & 0xff) ;
        command[3] =(byte)( (dataLen>>16) & 0xff) ;
        command[4] = (byte) ((dataLen>>8) & 0xff);
        command[5] = (byte) (dataLen & 0xff);
        // The last byte is 01 for the first block and 00 for any later block.
        if(isFirstBlock){
            command[6] = 0x01;
        }else {
            command[6] = 0x00;
        }
        Log.e("Nfc_FM327Dep", HexUtil.toHexString(command));
        try {
            result = this.isoDep.transceive(command);
        } catch (IOException ex) {
            ex.printStackTrace();
            return 100;
        }
        Log.e("Nfc_FM327Dep", HexUtil.toHexString(result));
        if (result == null) {
            return 100;
        }
        if (result.length != 2) {
            return 101;
        }
        if ((result[0] != -112) || (result[1] != 0)) {
            // Returns the raw second status byte as a signed value, so 6A 82 gives -126; a second
            // byte of 0, as in 6D 00, gives 102.
            return result [1] != 0 ? result [1] : 102;
        }
        int offset = 0;
        while (offset < data.length) {
            int currentLength;
            // Example: 450 bytes are sent as 200, 200 and 50.
            if(data.length - offset > 200){
                currentLength = 200;
            }else {
                currentLength = data.length - offset;
            }
            if(currentLength + 12 > 255){
                currentLength = currentLength - 12;
            }
            offset += currentLength;
            byte[] currentData = Arrays.copyOfRange(data, offset - currentLength, offset);
            // Frame layout: 20 96, one length byte, then the chunk itself.
            byte[] writecommand = new byte[currentData.length + 3];
            writecommand[0] = 32;
            writecommand[1] = -106;
            writecommand[2] = (byte)(currentLength & 0xff);
            for (int i = 0; i < currentLength; i++) {
                writecommand[i + 3] = currentData[i];
            }

            try {
                result = this.isoDep.transceive(writecommand);
            } catch (IOException ex) {
                ex.printStackTrace();
                return 100;
            }
            if (result == null) {
                return 100;
            }
            if (result.length != 2) {
                return 101;
            }
            if ((result[0] != -112) || (result[1] != 0)) {
                return 102;
            }
        }
        // End frame 20 97; -105 is 0x97 as a signed byte.
        byte[] dynCMD_DATA_SEND_END = {0x20, -105};
        Log.e("Nfc_FM327Dep", HexUtil.toHexString(dynCMD_DATA_SEND_END));
        try {
            result = this.isoDep.transceive(dynCMD_DATA_SEND_END);
        } catch (IOException ex) {
            ex.printStackTrace();
            return 100;
        }
        if (result == null) {
            return 100;
        }
        Log.e("Nfc_FM327Dep", HexUtil.toHexString(result));
        if (result.length != 2) {
            return 101;
        }
        if ((result[0] != -112) || (result[1] != 0)) {
            return 102;
        }
        return 0;
    }


    /**
     * Returns the raw reply, status word included, or null when the link throws. No status check
     * is made.
     */
    public byte[] transceive(byte[] commandToPICC) {
        if (DEBUG) {
            Log.w("Nfc_FM327Dep", "S:" + HexUtil.toHexString(commandToPICC));
        }
        byte[] responseFromPICC = null;
        try {
            responseFromPICC = this.isoDep.transceive(commandToPICC);
        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }

        if (DEBUG) {
            Log.w("Nfc_FM327Dep", "R:" + HexUtil.toHexString(responseFromPICC));
        }

        return responseFromPICC;
    }

    /**
     * Writes one NfcOTA block. First comes a 10-byte header: d1 23, the block number, the four
     * address bytes decoded from the eight-character label, the two-byte big-endian payload length
     * and an XOR checksum of the first nine bytes. The payload then follows in d1 24 frames. Only
     * the low 8 bits of the block number are kept.
     */
    public int sendBlock(ResponseBuilder item) {
        int DATA_PER_APDU = 240;
        if (DEBUG) {
            Log.w("Nfc_FM327Dep", "DATA_PER_APDU: " + DATA_PER_APDU + " ==> DATA_PER_APDU = 240");
        }

        if (DEBUG) {
            Log.w("Nfc_FM327Dep", "setTimeout");
        }

        byte[] byBlockAdrr = hexToBytes(item.getLabel());
        int blockNumber = item.getCode();
        byte[] objectData = hexToBytes(item.getContent());

        byte[] cmdBlockHead_FileStart = {
                (byte) 0xd1, 0x23, //CMD
                (byte) blockNumber, //block Num
                byBlockAdrr[0], byBlockAdrr[1], byBlockAdrr[2], byBlockAdrr[3],
                (byte) (objectData.length >> 8), (byte) objectData.length,
                0x00 // checksum
        };
        if (DEBUG) {
            Log.w("Nfc_FM327Dep", HexUtil.toHexString(cmdBlockHead_FileStart));
        }
        cmdBlockHead_FileStart[9] = checksum(cmdBlockHead_FileStart);
        if (DEBUG) {
            Log.w("Nfc_FM327Dep", HexUtil.toHexString(cmdBlockHead_FileStart));
        }
        byte[] result = null;
        // Uses the same ten-try header loop as writeData, with a 50 ms pause on 6A 04, but returns
        // no special status codes.
        for (int error = 0; error < 10; error++) {
            try {
                result = this.isoDep.transceive(cmdBlockHead_FileStart);
            } catch (IOException ex) {
                ex.printStackTrace();
                return 100;
            }
            if (result.length != 2) {
                return 101;
            }

            if ((result[0] == -112) && (result[1] == 0)) {
                break;
            }
            if ((result[0] == 106) && (result[1] == 4)) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
            }
        }
        if (DEBUG) {
            Log.w("Nfc_FM327Dep", HexUtil.toHexString(result));
        }
        if ((result.length != 2) || (result[0] != -112) || (result[1] != 0)) {
            return 102;
        }

        int offset = 0;
        // Example: a 512-byte payload goes as 240, 240 and 32.
        while (offset < objectData.length) {
            int currentLength;

            if ((objectData.length - offset) > DATA_PER_APDU) {
                currentLength = DATA_PER_APDU;
            } else {
                currentLength = objectData.length - offset;
            }

            //都要加12 去除
            if(currentLength + 12 > 255){
                currentLength = currentLength - 12;
            }
            offset += currentLength;
            byte[] currentData = Arrays.copyOfRange(objectData, offset - currentLength, offset);

            // Frame layout: d1 24, then the XOR of the chunk's bytes in place of the 00, then the
            // chunk length and the data.
            byte[] _cmd = {(byte) 0xd1, 0x24, 0x00, (byte) currentLength};
            byte[] cmd = new byte[(_cmd.length + currentData.length)];
            System.arraycopy(_cmd, 0, cmd, 0, _cmd.length);
            System.arraycopy(currentData, 0, cmd, _cmd.length, currentData.length);
            cmd[2] = checksum(currentData);

            try {
                result = this.isoDep.transceive(cmd);
            } catch (IOException ex) {
                ex.printStackTrace();
                return 100;
            }
            if ((result.length != 2) || (result[0] != -112) || (result[1] != 0)) {
                return 102;
            }
        }
        return 0;
    }

    /**
     * Turns two hex characters into each byte, e.g. "08000000" gives {0x08, 0x00, 0x00, 0x00}. An
     * odd trailing character is dropped by the integer division.
     */
    private byte[] hexToBytes(String hexString) {
        String hexChars = hexString.toLowerCase(Locale.getDefault());
        byte[] byteArray = new byte[hexChars.length() / 2];
        int charIndex = 0;
        for (int i = 0; i < byteArray.length; i++) {
            byteArray[i] = (byte) ((byte) (Character.digit(hexChars.charAt(charIndex), 16) & 0xFF) << 4 | (byte) (Character
                    .digit(hexChars.charAt(charIndex + 1), 16) & 0xFF));
            charIndex += 2;
        }
        return byteArray;
    }
}

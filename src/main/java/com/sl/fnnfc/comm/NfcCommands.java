/*
 * Builds ticket-info frames, exchanges them through Fm327Dep.transceive and checks the replies.
 * writeTicketInfo packs NfcObj fields into 16 bytes; readTicketInfo unpacks the same layout from
 * the reply into NfcObj through save. Both return 0 on success and 100 when transceive returns
 * null.
 */
package com.sl.fnnfc.comm;

import com.sl.nfc.Fm327Dep;

// 已知命令报文
public class NfcCommands {

    // 直接传用户定义的数据
    protected static int sendRaw(Fm327Dep fm,
                          byte[] dat,
                          byte type,
                          String name,
                          String pwd) {
        // Passes everything straight to writeData and returns its result unchanged.
        return fm.writeData(dat, type, name, pwd);
    }

    // 写入城市、线路等信息
    protected static int writeTicketInfo(Fm327Dep fm,
                                       NfcObj nfcObj) {
        // 准备基建数据
        byte[] dat = new byte[16];
        // Layout: command 0x30 0x79, city (2 bytes), line (1), train_code (4), carry_code (4),
        // then train_no, carry_no and ring_no, filling all 16 bytes.
        int ptr = 0;
        // 命令部分
        dat[ptr++] = (byte)0x30;
        dat[ptr++] = (byte)0x79;
        // 城市代码
        String city = "0000" + nfcObj.city;
        // The city is zero-padded and its last four characters read as hex: "755" becomes "0755",
        // giving the bytes 0x07, 0x55.
        byte[] cby = HexUtil.parseHex(city.substring(city.length() - 4));
        dat[ptr++] = cby[0];
        dat[ptr++] = cby[1];
        // 线路编号
        dat[ptr++] = (byte)(nfcObj.line & 0xff);
        // train_code，高位在前
        int dump = nfcObj.train_code;
        dat[ptr++] = (byte)((dump >> 0x18) & 0xff);
        dat[ptr++] = (byte)((dump >> 0x10) & 0xff);
        dat[ptr++] = (byte)((dump >> 0x08) & 0xff);
        dat[ptr++] = (byte)(dump & 0xff);
        // carry_code，高位在前
        dump = nfcObj.carry_code;
        dat[ptr++] = (byte)((dump >> 0x18) & 0xff);
        dat[ptr++] = (byte)((dump >> 0x10) & 0xff);
        dat[ptr++] = (byte)((dump >> 0x08) & 0xff);
        dat[ptr++] = (byte)(dump & 0xff);
        dat[ptr++] = (byte)(nfcObj.train_no & 0xff);
        dat[ptr++] = (byte)(nfcObj.carry_no & 0xff);
        dat[ptr++] = (byte)(nfcObj.ring_no & 0xff);
        // 发送报文
        byte income[] = fm.transceive(dat);
        // No reply gives 100; any reply other than exactly 0x90 0x00 gives 101.
        if (income == null)
            return 100;
        if (income.length != 2)
            return 101;
        if (income[0] != (byte)0x90 || income[1] != 0)
            return 101;
        // income[1] is known to be 0 here, so success returns 0.
        return income[1];
    }

    // 读取城市、线路等信息
    protected static int readTicketInfo(Fm327Dep fm, NfcObj nfcObj) {
        // 准备报文
        byte[] dat = new byte[] {(byte)0x30, (byte)0x7a};
        // 发送报文
        byte income[] = fm.transceive(dat);
        // The reads below reach index 15, so a matching reply must carry at least 16 bytes.
        if (income == null)
            return 100;
        // 检查回复报文
        if (income[0] != (byte)0x30 || income[1] != (byte)0x7a)
            return 2; // 回复是其他的数据
        // 提取返回的信息，并保存到NfcObj
        String sector;
        // The two city bytes come back as four lowercase hex digits, reversing the write: 0x07,
        // 0x55 gives "0755".
        sector = String.format("%02x", income[2]);
        sector += String.format("%02x", income[3]);
        nfcObj.save(NfcKey.Ring_City, sector);
        // Single bytes are saved as unsigned decimal text, so 0xC8 becomes "200".
        sector = "" + (income[4] & 0xff);
        nfcObj.save(NfcKey.Ring_Line, sector);
        int dump = 0x00;
        // Rebuilds the big-endian int; a first byte of 0x80 or more yields a negative decimal
        // string.
        dump = (dump << 0x08) | (income[5] & 0xff);
        dump = (dump << 0x08) | (income[6] & 0xff);
        dump = (dump << 0x08) | (income[7] & 0xff);
        dump = (dump << 0x08) | (income[8] & 0xff);
        nfcObj.save(NfcKey.Ring_Train_Code, "" + dump);
        dump = 0x00;
        dump = (dump << 0x08) | (income[9] & 0xff);
        dump = (dump << 0x08) | (income[10] & 0xff);
        dump = (dump << 0x08) | (income[11] & 0xff);
        dump = (dump << 0x08) | (income[12] & 0xff);
        nfcObj.save(NfcKey.Ring_Carry_Code, "" + dump);
        sector = "" + (income[13] & 0xff);
        nfcObj.save(NfcKey.Ring_Train_no, sector);
        sector = "" + (income[14] & 0xff);
        nfcObj.save(NfcKey.Ring_Carry_no, sector);
        sector = "" + (income[15] & 0xff);
        nfcObj.save(NfcKey.Ring_no, sector);
        // 完事
        return 0;
    }
}

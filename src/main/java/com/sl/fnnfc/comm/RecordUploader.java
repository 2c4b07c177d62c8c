/*
 * Uploads ResponseBuilder packets: a 0xD1 0x22 start frame carrying the count, one sendBlock per
 * packet in list order, then a 0xD1 0x25 end frame; any failure stops the sequence.
 */
package com.sl.fnnfc.comm;

import com.sl.nfc.Fm327Dep;

import java.util.List;

// 处理批量发送帧的逻辑
public class RecordUploader {

    // 上传结果集
    protected static int uploadRecords(Fm327Dep fm, List<ResponseBuilder> packets) {
        // 发送请求帧
        int cnt = packets.size();
        int blockResult = 0;
        // An empty list returns 200 before anything is sent.
        if (cnt == 0)
            return 200;
        byte[] dat = new byte[] {(byte)0xD1, (byte)0x22, 0x03, 0};
        dat[2] = (byte)cnt;
        byte[] income = fm.transceive(dat);
        if (income == null)
            return 100;
        // 检查回复状态
        if (income[1] != 0)
            return 201;
        // 开始发送结果集
        for (ResponseBuilder up : packets) {
            // 发送数据块
            blockResult = fm.sendBlock(up);
            // A nonzero sendBlock result is returned at once, skipping later packets and the end
            // frame.
            if (blockResult != 0)
                return blockResult;
        }
        // 发送结束帧
        income = fm.transceive(new byte[]{(byte)0xD1, (byte)0x25, (byte)0x00, (byte)0x00});
        if (income == null)
            return 202;
        if (income[1] != 0)
            return 203;
        return 0;
    }
}

package com.sl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.sl.comm.ScreenType;
import com.sl.fnnfc.comm.NfcCallBack;
import com.sl.fnnfc.comm.NfcOTA;
import com.sl.fnnfc.comm.NfcObj;
import com.sl.fnnfc.comm.NfcThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.label.FakeLabel;

/**
 * The label maker's SDK as a caller uses it on its own, through the label stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkCallsTest
{
    /** L4: an Intel HEX image in two segments, parsed by NfcOTA and sent block by block over NFC. */
    @Test
    public void updatesFirmwareFromIntelHexOverNfc() throws Exception
    {
        // the SDK's thread sets up its handler once started; a caller waits before the first command
        NfcThread nfc = NfcThread.getIntance(RuntimeEnvironment.getApplication());
        Thread.sleep(200);
        File hex = File.createTempFile("firmware", ".hex");
        Files.write(hex.toPath(), Arrays.asList(":020000040800F2", ":10000000000102030405060708090A0B0C0D0E0F78",
                ":10001000101112131415161718191A1B1C1D1E1F68", ":020000040801F1", ":08000000A5A5A5A5A5A5A5A5D0", ":00000001FF"));
        FakeLabel label = new FakeLabel("A4:C1:38:00:44:55", ScreenType.S800X480C7);
        label.tap();

        final BlockingQueue<String> events = new ArrayBlockingQueue<>(4);
        NfcObj nfcObj = new NfcObj();
        nfcObj.setOTAData(new NfcOTA(hex.getPath()).getOTABlock());
        nfc.setCallBack(new NfcCallBack()
        {
            public void Init_SUCC() { events.add("init"); }
            public void Init_FAIL() { events.add("init failed"); }
            public void Train_SUCC() { events.add("sent"); }
            public void Train_FAIL() { events.add("failed"); }
        });
        nfc.setNfcObj(nfcObj);
        nfc.setTag(label.getTag());
        nfc.Init_CMD();
        assertEquals("init", events.poll(5, TimeUnit.SECONDS));
        nfc.Train_CMD();
        assertEquals("sent", events.poll(5, TimeUnit.SECONDS));

        Map<Integer, byte[]> firmware = label.getFirmware();
        assertEquals(2, firmware.size());
        byte[] first = new byte[32];
        for (int i = 0; i < 32; i++)
            first[i] = (byte) i;
        assertArrayEquals(first, firmware.get(0x08000000));
        byte[] second = new byte[8];
        Arrays.fill(second, (byte) 0xA5);
        assertArrayEquals(second, firmware.get(0x08010000));
    }
}

/*
 * Drives the SDK's NFC and BLE entry points directly against a FakeLabel. The firmware test writes
 * an Intel HEX file and has NfcOTA split it into blocks. It sends those blocks in an NFC session
 * whose callbacks report into a queue, then compares the label's stored firmware byte for byte.
 * The scan test lets BleScan find a label in range and round-trips one result through Java
 * serialization. It then turns Bluetooth off and checks that a new scan does not start.
 */
package com.sl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.galnevia.sevencolor.AppDriver;
import com.sl.comm.ScreenType;
import com.sl.fnble.BleScan;
import com.sl.fnble.BleScanCallBack;
import com.sl.fnble.BleScanObj;
import com.sl.fnnfc.comm.NfcCallBack;
import com.sl.fnnfc.comm.NfcOTA;
import com.sl.fnnfc.comm.NfcObj;
import com.sl.fnnfc.comm.NfcThread;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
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
        // The shared NfcThread comes from getIntance. Its callback, object and tag are all set
        // before any command is sent.
        NfcThread nfc = NfcThread.getIntance(RuntimeEnvironment.getApplication());
        // A real file is needed, since NfcOTA is built from a path.
        File hex = File.createTempFile("firmware", ".hex");
        Files.write(hex.toPath(), Arrays.asList(":020000040800F2", ":10000000000102030405060708090A0B0C0D0E0F78",
                ":10001000101112131415161718191A1B1C1D1E1F68", ":020000040801F1", ":08000000A5A5A5A5A5A5A5A5D0", ":00000001FF"));
        FakeLabel label = new FakeLabel("A4:C1:38:00:44:55", ScreenType.S800X480C7);
        label.tap();

        // The callbacks add to this queue, and each poll waits up to 5 s; a poll that times out
        // returns null, so a missing or wrong event fails the matching assertEquals.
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
        // Init_CMD must report init before Train_CMD is called; the second poll then expects the
        // send of every block to end in Train_SUCC.
        nfc.Init_CMD();
        assertEquals("init", events.poll(5, TimeUnit.SECONDS));
        nfc.Train_CMD();
        assertEquals("sent", events.poll(5, TimeUnit.SECONDS));

        // The firmware is keyed by start address. The expected map has two entries, one per
        // segment of the file: 32 bytes counting 0 to 31 at 0x08000000, and 8 bytes of 0xA5 at
        // 0x08010000.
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

    /**
     * A scan finds the label and its result serializes whole; with Bluetooth off, starting or
     * stopping a scan does nothing.
     */
    @Test
    public void scansWhileBluetoothIsOnAndNotWhileOff() throws Exception
    {
        AppDriver.bluetoothOn();
        FakeLabel label = new FakeLabel("A4:C1:38:00:44:66", ScreenType.S800X480C7);
        label.putInRange();
        final List<BleScanObj> found = new ArrayList<>();
        BleScan scan = BleScan.getInstance(RuntimeEnvironment.getApplication());
        scan.setOnScanCallBack(new BleScanCallBack()
        {
            public void ScanResult(BleScanObj device) { found.add(device); }
            public void OnErr(int error) { }
        });
        scan.scanDevice();
        // Polls until the callback has added at least one result, failing after 5 s.
        AppDriver.waitFor("the label's advert", () -> !found.isEmpty(), 5000);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The first result must write and read back through Java serialization and give an equal
        // JSON form, so every field it carries must serialize.
        new ObjectOutputStream(bytes).writeObject(found.get(0));
        BleScanObj copy = (BleScanObj) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(found.get(0).getJson().toString(), copy.getJson().toString());

        // Always-available BLE scanning is turned off before the adapter is disabled, so the
        // shadow adapter does not still report scanning as possible while Bluetooth is off.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setBleScanAlwaysAvailable(false);
        BluetoothAdapter.getDefaultAdapter().disable();
        // Stopping first ends any scan still running from above; the fresh scanDevice call must
        // then leave isScan false.
        scan.stopScanDevice();
        scan.scanDevice();
        assertFalse(scan.isScan());
    }
}

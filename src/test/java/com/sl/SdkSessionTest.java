/*
 * Runs command sessions against FakeLabel through the SDK's BLE and NFC classes and checks what
 * the label keeps. One test writes network, server, display and power settings over a BLE
 * connection, then reads them back in a separate NFC session. Another writes and reads ticket info
 * over NFC, after first showing that a read before any write fails with an error code. A third
 * checks the byte layout of the Bluetooth close-time command. The nfcSession helper runs one NFC
 * session and returns its outcome as a string.
 */
package com.sl;

import static org.junit.Assert.assertEquals;

import android.bluetooth.BluetoothAdapter;

import com.galnevia.sevencolor.AppDriver;
import com.sl.comm.ScreenType;
import com.sl.fnble.BleCore;
import com.sl.fnble.BleCoreCallBack;
import com.sl.fnble.BleObj;
import com.sl.fnnfc.comm.NfcCallBack;
import com.sl.fnnfc.comm.NfcObj;
import com.sl.fnnfc.comm.NfcThread;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import stub.label.FakeLabel;

/**
 * L2/L3: command sessions a caller runs with the SDK on its own, over BLE (BleCore + BleObj) and
 * NFC (NfcThread + NfcObj), through the label stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class SdkSessionTest
{
    /** Settings written in a BLE session are kept by the label and read back over NFC. */
    @Test
    public void bleSessionWritesSettingsThatNfcReadsBack() throws Exception
    {
        // The adapter is switched on first so that connect can reach the label in range.
        BluetoothAdapter.getDefaultAdapter().enable();
        FakeLabel label = new FakeLabel("A4:C1:38:00:77:88", ScreenType.S800X480C7);
        label.putInRange();
        String nfcLabel = "desk-7/room-12/floor-3/north-wing/building-A/campus-east";
        BleObj bleObj = new BleObj();
        bleObj.setMac(label.getMac());
        // These setters give the settings sent in the single session below; the NFC read further
        // down checks every one of them.
        bleObj.setCmdSetAP("shop-ap", "secret12");
        bleObj.setCmdSetServer("server.example", "6001");
        bleObj.setEslDef(3);
        bleObj.setCmdPowerInterval(4, 100, 22, 30, 5, 1);
        bleObj.setNfcLabel(nfcLabel);

        final BleCore core = new BleCore(RuntimeEnvironment.getApplication());
        final List<String> events = new ArrayList<>();
        core.setOnBleCoreCallBack(new BleCoreCallBack()
        {
            // sendCmd is called from the Connect callback, so the commands go out only once the
            // link is up.
            public void Connect() { core.sendCmd(); }
            public void TrainsSucc() { events.add("sent"); }
            public void TrainsFail(int errCode) { events.add("failed " + errCode); }
            public void DisConnect(int errCode) { events.add("disconnected"); }
        });
        core.setBleObj(bleObj);
        core.connect();
        // Waits up to 10 s for the first event of any kind; the next line then requires it to be
        // the send, with no failure or disconnect before it.
        AppDriver.waitFor("the BLE session", () -> !events.isEmpty(), 10000);
        assertEquals("[sent]", events.toString());
        // The BLE link is closed before the NFC session, so the read-back goes over NFC alone.
        core.disConnect();

        NfcObj nfcObj = new NfcObj();
        // Each call here sets up one read, matching one group of settings written above.
        nfcObj.setCmdGetAP0();
        nfcObj.setCmdGetServerConfig();
        nfcObj.getEslDef();
        nfcObj.setCmdBlePowerState();
        nfcObj.GetNfcLabel();
        // Afterwards, getJson on the same NfcObj holds every value read in that session.
        assertEquals("sent", nfcSession(label, nfcObj));
        JSONObject read = nfcObj.getJson();
        assertEquals("shop-ap", read.getString("wifi_name"));
        assertEquals("secret12", read.getString("wifi_pwd"));
        assertEquals("server.example", read.getString("server_ip"));
        assertEquals("6001", read.getString("server_port"));
        assertEquals(3, read.getInt("esldef"));
        // 160 is checked as the label reports it; it is not one of the arguments passed to
        // setCmdPowerInterval above.
        assertEquals(160, read.getInt("ble_broadcast"));
        assertEquals(22, read.getInt("ble_starth"));
        // The long label must come back whole.
        assertEquals(nfcLabel, read.getString("nfclabel"));
    }

    /** The Bluetooth close time goes to the label as start hour and minute, end hour and minute. */
    @Test
    public void bleCloseTimeFrameCarriesTheEndMinute()
    {
        BleObj bleObj = new BleObj();
        bleObj.setCmdBleClose(22, 15, 6, 30);
        // getCmdData is not public, so it is called through reflection to get the raw frame.
        byte[] frame = ReflectionHelpers.callInstanceMethod(bleObj, "getCmdData");
        // copyOfRange stops before index 6, so bytes 2 to 5 are compared: start hour, start
        // minute, end hour, end minute. The first two bytes are not checked.
        assertEquals("[22, 15, 6, 30]", Arrays.toString(Arrays.copyOfRange(frame, 2, 6)));
    }

    /** Ticket info cannot be read before it is written; once written it reads back as sent. */
    @Test
    public void nfcSessionWritesAndReadsTicketInfo() throws Exception
    {
        FakeLabel label = new FakeLabel("A4:C1:38:00:99:AA", ScreenType.S600X448);
        NfcObj before = new NfcObj();
        before.setCmdGetLocal();
        // No ticket info has been written to this label yet, so the read fails and the error info
        // is 122-2.
        assertEquals("failed", nfcSession(label, before));
        assertEquals("122-2", before.getErr_info());

        NfcObj nfcObj = new NfcObj();
        // The write and the read are set on one NfcObj and run in one session, so the read sees
        // the values just written.
        nfcObj.setCmdSetLocal("21", "3", "123456", "7788", "12", "4", "2");
        nfcObj.setCmdGetLocal();
        assertEquals("sent", nfcSession(label, nfcObj));
        // The city written as 21 comes back as 0021, padded to four digits; the key names are
        // spelled as the label's JSON gives them.
        assertEquals("{\"city\":\"0021\",\"line\":\"3\",\"train_code\":\"123456\",\"carry_code\":\"7788\","
                + "\"train_no\":\"12\",\"carray_no\":\"4\",\"ring_no\":\"2\"}", nfcObj.getJson().toString());
    }

    /**
     * Runs one NFC session with a fresh tap. It replaces the callback on the shared NfcThread,
     * sets the object and tag, and asserts that Init_CMD reports init within 5 s. It then sends
     * Train_CMD and returns the next event: sent, failed, or null if none comes within 5 s.
     */
    private static String nfcSession(FakeLabel label, NfcObj nfcObj) throws InterruptedException
    {
        NfcThread nfc = NfcThread.getIntance(RuntimeEnvironment.getApplication());
        final BlockingQueue<String> events = new ArrayBlockingQueue<>(4);
        nfc.setCallBack(new NfcCallBack()
        {
            public void Init_SUCC() { events.add("init"); }
            public void Init_FAIL() { events.add("init failed"); }
            public void Train_SUCC() { events.add("sent"); }
            public void Train_FAIL() { events.add("failed"); }
        });
        label.tap();
        nfc.setNfcObj(nfcObj);
        nfc.setTag(label.getTag());
        nfc.Init_CMD();
        assertEquals("init", events.poll(5, TimeUnit.SECONDS));
        nfc.Train_CMD();
        return events.poll(5, TimeUnit.SECONDS);
    }
}

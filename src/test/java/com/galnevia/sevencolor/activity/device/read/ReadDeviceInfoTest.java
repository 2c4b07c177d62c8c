/*
 * Robolectric tests open the read-label screen from Settings and read a label by NFC tap and by QR
 * scan over Bluetooth. They check the shown MAC, version, battery and authorisation text and the
 * local database row, then clear the label. A second test covers a label of another screen size
 * and a password-locked label. Each test turns on NFC and Bluetooth before creating labels.
 */
package com.galnevia.sevencolor.activity.device.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.galnevia.sevencolor.AppDriver;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.SettingActivityNew;
import com.galnevia.sevencolor.activity.Simple.MapActivity;
import com.galnevia.sevencolor.activity.qrcode.CaptureActivity;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBEsl;
import com.galnevia.sevencolor.obj.EslObj;
import com.galnevia.sevencolor.utils.BmpUtil;
import com.sl.comm.ScreenType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.camera.ShadowQrCamera;
import stub.label.FakeLabel;

/**
 * J19: the Settings tab's "read label" screen reads one label by NFC tap or QR scan, and clears it.
 */
@RunWith(RobolectricTestRunner.class)
public class ReadDeviceInfoTest
{
    /**
     * The battery changes between the two reads, from 3.75 shown as 60% to 4.05 shown as 90%. The
     * new value therefore proves that the BLE read refreshed the screen instead of leaving the NFC
     * values in place.
     */
    @Test
    public void readsByNfcAndByQrThenClears() throws Exception
    {
        AppDriver.nfcOn();
        AppDriver.bluetoothOn();
        FakeLabel label = new FakeLabel("A4:C1:38:00:22:33", ScreenType.S800X480C7);
        label.setBattery(3.75);
        label.putInRange();
        ReadDeviceInfoActivity read = openRead();

        AppDriver.nfcTap(read, label.tap());
        AppDriver.waitFor("the NFC read", () -> AppDriver.text(read, R.id.text_mac).equals(label.getMac()), 20000);
        assertEquals(label.getVersion(), AppDriver.text(read, R.id.text_version));
        assertEquals("60%", AppDriver.text(read, R.id.text_batter));
        assertEquals(read.getString(R.string.esl_isauth), AppDriver.text(read, R.id.text_auth));
        // The NFC read also stores the label's version in the local DB row for its MAC.
        assertEquals(label.getVersion(), DBEsl.queryByMac(DB.getInstance(read), label.getMac()).getSVersion());

        label.setBattery(4.05);
        scan(read, label);
        AppDriver.waitFor("the BLE read", () -> AppDriver.text(read, R.id.text_batter).equals("90%"), 10000);
        assertEquals("12", AppDriver.text(read, R.id.text_version));

        // A message is written into the label's DB row so that the clear can be seen to reset it
        // to "".
        EslObj row = DBEsl.queryByMac(DB.getInstance(read), label.getMac());
        row.setInfo_MSG1("Ada Lovelace");
        DBEsl.update(DB.getInstance(read), row);
        Thread.sleep(1000);
        AppDriver.click(read, R.id.btn_clear);
        AppDriver.waitFor("the clear", () -> AppDriver.alertMessage().equals(label.getMac() + read.getString(R.string.ble_clear_succ)), 20000);
        // The label's two pictures must equal the app's clean bitmaps for variants "A" and "B",
        // each first reduced by AppDriver.sevenColours.
        assertTrue(AppDriver.sevenColours(BmpUtil.getCleanBmp(read, label.getMac(), ScreenType.S800X480C7, 0, "A")).sameAs(label.getShown(0)));
        assertTrue(AppDriver.sevenColours(BmpUtil.getCleanBmp(read, label.getMac(), ScreenType.S800X480C7, 0, "B")).sameAs(label.getShown(1)));
        assertEquals("", DBEsl.queryByMac(DB.getInstance(read), label.getMac()).getInfo_MSG1());
    }

    /**
     * A label of the other size is refused by the NFC check and dropped from the scan, which
     * times out; a clear that the locked label refuses is reported.
     */
    @Test
    public void refusesTheOtherSizeAndReportsAFailedClear() throws Exception
    {
        AppDriver.nfcOn();
        AppDriver.bluetoothOn();
        // small is 600x448, unlike the 800x480 labels the screen reads. locked is given a
        // password: its NFC read still succeeds, but its clear is refused.
        FakeLabel small = new FakeLabel("A4:C1:38:00:60:03", ScreenType.S600X448);
        small.putInRange();
        FakeLabel locked = new FakeLabel("A4:C1:38:00:77:02", ScreenType.S800X480C7);
        locked.setPassword("654321");
        locked.putInRange();
        ReadDeviceInfoActivity read = openRead();

        AppDriver.nfcTap(read, small.tap());
        AppDriver.waitFor("the NFC check", () -> AppDriver.alertMessage().equals(small.getMac() + read.getString(R.string.esl_sizediff)), 20000);
        // The refused label never fills the MAC field.
        assertEquals("", AppDriver.text(read, R.id.text_mac));
        scan(read, small);
        // The QR scan of the refused label ends with the esl_notable toast and leaves the battery
        // field empty.
        AppDriver.waitFor("the scan to time out", () -> read.getString(R.string.esl_notable).equals(AppDriver.toastText()), 10000);
        assertEquals("", AppDriver.text(read, R.id.text_batter));

        AppDriver.nfcTap(read, locked.tap());
        AppDriver.waitFor("the NFC read", () -> AppDriver.text(read, R.id.text_mac).equals(locked.getMac()), 20000);
        Thread.sleep(1000);
        AppDriver.click(read, R.id.btn_clear);
        AppDriver.waitFor("the clear", () -> AppDriver.alertMessage().equals(locked.getMac() + read.getString(R.string.nfc_savedata)
                + read.getString(R.string.nfc_err_pwd)), 20000);
        // The refused clear leaves nothing at the locked label's picture index 1.
        assertNull(locked.getPicture(1));
    }

    private static ReadDeviceInfoActivity openRead()
    {
        MapActivity map = AppDriver.signInNewAccount();
        SettingActivityNew settings = AppDriver.settings(map);
        AppDriver.click(settings, R.id.btn_device_read);
        return AppDriver.follow(settings, ReadDeviceInfoActivity.class, 2000);
    }

    private static void scan(ReadDeviceInfoActivity read, FakeLabel label) throws Exception
    {
        // Pauses a second, taps the QR icon, lets the camera shadow show the label's MAC, and
        // hands the capture result back to the read screen.
        Thread.sleep(1000);
        AppDriver.click(read, R.id.image_scan_qr);
        CaptureActivity capture = AppDriver.follow(read, CaptureActivity.class, 2000);
        ShadowQrCamera.showQr(label.getMac());
        AppDriver.returnResult(read, capture);
    }
}

/*
 * Tests DeviceListActivity, the nearby-label list opened from the settings screen, in one long
 * flow. The flow scans, counts, sorts, renames and searches, then runs batch lock, unlock,
 * force-unlock and clear in selection mode. The field list is set once the screen opens, and every
 * helper reads it. tap waits just over a second before each click because the screen ignores
 * faster taps. batch records the current alert, taps, and returns the next alert's message. row
 * polls until the label's row appears, and qr decodes a label picture with ZXing.
 */
package com.galnevia.sevencolor.activity.device.clean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galnevia.sevencolor.AppDriver;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.BasicSettingActivity;
import com.galnevia.sevencolor.activity.SettingActivityNew;
import com.galnevia.sevencolor.activity.Simple.MapActivity;
import com.galnevia.sevencolor.view.Config;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sl.comm.ScreenType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import stub.label.FakeLabel;

@RunWith(RobolectricTestRunner.class)
public class DeviceListTest {
    /**
     * Assigned in the test once the screen opens; tap, batch and row all use it, so they work only
     * after that point.
     */
    private DeviceListActivity list;

    /**
     * Scans (the label of the other size is left out), counts, sorts locked first, renames a label
     * on the server and finds it by the name; then, in selection mode, locks two free labels with
     * the account password, unlocks one, force-unlocks a stranger's label after the server's
     * check, and clears it to its MAC QR picture.
     */
    @Test
    public void looksAfterNearbyLabels() throws Exception {
        AppDriver.bluetoothOn();
        FakeLabel a = new FakeLabel("A4:C1:38:18:00:01", ScreenType.S800X480C7);
        FakeLabel b = new FakeLabel("A4:C1:38:18:00:02", ScreenType.S800X480C7);
        FakeLabel c = new FakeLabel("A4:C1:38:18:00:03", ScreenType.S800X480C7);
        // c is locked with a password other than the account's, so it is the "stranger's" label
        // that is force-unlocked later.
        c.setPassword("999999");
        for (FakeLabel label : new FakeLabel[]{a, b, c, new FakeLabel("A4:C1:38:18:00:04", ScreenType.S600X448)})
            label.putInRange();
        MapActivity map = AppDriver.signInNewAccount();
        SettingActivityNew settings = AppDriver.settings(map);
        AppDriver.click(settings, R.id.btn_basic_setting);
        AppDriver.click(AppDriver.follow(settings, BasicSettingActivity.class, 5000), R.id.my_check);
        AppDriver.click(settings, R.id.btn_device_list);
        list = AppDriver.follow(settings, DeviceListActivity.class, 5000);
        tap(R.id.btn_scan);
        AppDriver.waitFor("the scan", () -> !list.stopDialog.isShowing(), 20000);
        // The expected text is esl_result formatted with 3, 1 and 2: three counted labels, which
        // fit c as the one locked label and a and b as the two free ones.
        assertEquals(list.getString(R.string.esl_result, 3, 1, 2), batch(R.id.btn_count));
        tap(R.id.btn_sort);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals(c.getMac(), ((TextView) AppDriver.row(list, R.id.rcv_devicelist, 0).findViewById(R.id.mac)).getText());

        // Outside selection mode, a tap on a row opens the rename dialog.
        row(b).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((TextView) rename.findViewById(R.id.notify_input)).setText("Desk 2");
        rename.findViewById(R.id.notify_yes).performClick();
        // The row's text gets " (Desk 2)" appended once the server has accepted the name; the test
        // polls for up to 10 seconds.
        AppDriver.waitFor("the new name", () -> ((TextView) row(b).findViewById(R.id.mac)).getText().toString().endsWith("(Desk 2)"), 10000);
        assertTrue(AppDriver.server("GET", "/esl/name/list?token=" + Config.getInstance().getToken(), null).toString().contains("Desk 2"));
        AppDriver.type(list, R.id.edit_search, "Desk");
        // The pause lets the search filter apply before the count is read; clearing the search
        // afterwards brings back every row.
        AppDriver.idle(600);
        assertEquals(1, ((RecyclerView) list.findViewById(R.id.rcv_devicelist)).getAdapter().getItemCount());
        AppDriver.type(list, R.id.edit_search, "");
        AppDriver.idle(600);

        tap(R.id.btn_select);
        assertEquals(View.VISIBLE, list.findViewById(R.id.btn_bind).getVisibility());
        row(a).performClick();
        row(b).performClick();
        batch(R.id.btn_bind);
        // The lock password is the first six characters of the account's ESL password.
        String password = Config.getInstance().getEsl_pwd().substring(0, 6);
        assertEquals(password, a.getPassword());
        assertEquals(password, b.getPassword());
        // Tapping a again deselects it, so the unbind applies to b alone: b returns to "000000"
        // and a keeps the account password.
        row(a).performClick();
        batch(R.id.btn_unbind);
        assertEquals("000000", b.getPassword());
        assertEquals(password, a.getPassword());
        row(b).performClick();
        row(c).performClick();
        batch(R.id.btn_key);
        // The force-unlock resets c to "000000" even though its password was not the account's.
        assertEquals("000000", c.getPassword());
        batch(R.id.btn_clear);
        // After the clear, both picture slots hold a QR code that decodes to the label's own MAC.
        assertEquals(c.getMac(), qr(c.getShown(0)));
        assertEquals(c.getMac(), qr(c.getShown(1)));
    }

    /** Taps a button of the screen, which takes a tap only a second after the last one. */
    private void tap(int id) throws InterruptedException {
        // 1050 ms is just over the one-second gap the screen needs between taps.
        Thread.sleep(1050);
        AppDriver.click(list, id);
    }

    /** Taps a button and returns the message of the summary it leads to. */
    private String batch(int id) throws InterruptedException {
        // The alert showing before the tap is recorded, so the wait, of up to 60 seconds, accepts
        // only a new alert with a message.
        android.app.AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        tap(id);
        AppDriver.waitFor("the summary", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null, 60000);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    /** The label's row; looked for again while a server reply re-orders the list under the search. */
    private View row(FakeLabel label) {
        View[] found = new View[1];
        AppDriver.waitFor(label.getMac() + "'s row", () -> {
            int count = ((RecyclerView) list.findViewById(R.id.rcv_devicelist)).getAdapter().getItemCount();
            for (int i = 0; i < count; i++) {
                View row = AppDriver.row(list, R.id.rcv_devicelist, i);
                if (((TextView) row.findViewById(R.id.mac)).getText().toString().startsWith(label.getMac()))
                    return (found[0] = row) != null;
            }
            return false;
        }, 10000);
        return found[0];
    }

    private static String qr(Bitmap picture) throws Exception {
        // The ARGB pixels feed a luminance source; decode throws if no QR code is found, which
        // fails the test.
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels)))).getText();
    }
}

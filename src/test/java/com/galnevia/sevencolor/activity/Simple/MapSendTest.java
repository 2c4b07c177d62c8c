/*
 * Tests that the main map screen writes its preview to a fake seven-colour label, and that it
 * refuses or reports labels it cannot write. The tests use simulated Bluetooth and NFC and drive
 * the app through AppDriver. Each test signs in a fresh account and fills the message fields. It
 * then reaches the label in one of two ways: scanAndSend returns the label's MAC from the QR
 * capture screen and starts a BLE session, or an NFC tap passes the label directly. Results are
 * read from the latest alert message, the label's stored pictures and the app's database.
 */
package com.galnevia.sevencolor.activity.Simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.Spinner;

import com.galnevia.sevencolor.AppDriver;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.qrcode.CaptureActivity;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBEsl;
import com.galnevia.sevencolor.view.Config;
import com.sl.comm.ScreenType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import stub.camera.ShadowQrCamera;
import stub.label.FakeLabel;

/**
 * J6: the main screen writes its preview to one label, by QR scan then BLE, or by NFC tap.
 */
@RunWith(RobolectricTestRunner.class)
public class MapSendTest
{
    /** Native graphics, so that the previews hold the drawn template and text. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void sendsThePreviewByQrAndBleThenByNfc() throws Exception
    {
        AppDriver.nfcOn();
        AppDriver.bluetoothOn();
        // An 800x480 seven-colour label; putInRange makes it reachable over BLE, while NFC reaches
        // it only through label.tap().
        FakeLabel label = new FakeLabel("A4:C1:38:00:11:22", ScreenType.S800X480C7);
        label.putInRange();
        MapActivity map = AppDriver.signInNewAccount();
        AppDriver.type(map, R.id.et_amsg1, "Ada Lovelace");
        AppDriver.type(map, R.id.et_amsg3, "Engineer");
        scanAndSend(map, label);
        // The preview is reduced to seven colours before it is compared, because the label stores
        // that reduced picture; both picture slots, 0 and 1, must match it.
        assertTrue(AppDriver.sevenColours(preview(map)).sameAs(label.getShown(0)));
        assertTrue(AppDriver.sevenColours(preview(map)).sameAs(label.getShown(1)));
        assertTrue(AppDriver.alertMessage().endsWith(map.getString(R.string.esl_trainend)));
        // The first picture is kept so that the NFC write can later be shown to replace it.
        Bitmap first = label.getShown(0);

        AppDriver.type(map, R.id.et_amsg1, "Grace Hopper");
        // The pause sits between typing and the tap so that the NFC write carries the preview
        // drawn from the new name.
        AppDriver.idle(100);
        AppDriver.nfcTap(map, label.tap());
        // The NFC write runs asynchronously, so the test polls for up to 20 seconds until the
        // alert reads exactly train_succ.
        AppDriver.waitFor("the NFC write", () -> AppDriver.alertMessage().equals(map.getString(R.string.train_succ)), 20000);
        assertTrue(AppDriver.sevenColours(preview(map)).sameAs(label.getShown(0)));
        // A changed slot 0 shows that NFC wrote a new picture and did not leave the BLE one in
        // place.
        assertFalse(first.sameAs(label.getShown(0)));
        // The database record found by the label's MAC holds the new first message, so the write
        // also updated the stored label info.
        assertEquals("Grace Hopper", DBEsl.queryByMac(DB.getInstance(map), label.getMac()).getInfo_MSG1());
    }

    /** A label of the other screen size or not authorised is refused before any picture is sent. */
    @Test
    public void refusesALabelThatIsNotThisSevenColourSize() throws Exception
    {
        AppDriver.nfcOn();
        AppDriver.bluetoothOn();
        // small has the other screen size and is in range. foreign has the right size but is
        // unauthorised and is never put in range, so only an NFC tap reaches it.
        FakeLabel small = new FakeLabel("A4:C1:38:00:60:01", ScreenType.S600X448);
        small.putInRange();
        FakeLabel foreign = new FakeLabel("A4:C1:38:00:60:02", ScreenType.S800X480C7);
        foreign.setAuthorised(false);
        MapActivity map = AppDriver.signInNewAccount();
        // The refusal text is the label's MAC followed directly by the esl_sizediff string.
        String sizeDiffers = small.getMac() + map.getString(R.string.esl_sizediff);

        scanAndSend(map, small);
        // startsWith allows the BLE summary to carry more text; the alert itself is passed as the
        // failure message.
        assertTrue(AppDriver.alertMessage(), AppDriver.alertMessage().startsWith(sizeDiffers));
        AppDriver.nfcTap(map, small.tap());
        AppDriver.waitFor("the NFC check", () -> AppDriver.alertMessage().equals(sizeDiffers), 20000);
        AppDriver.nfcTap(map, foreign.tap());
        AppDriver.waitFor("the NFC check", () -> AppDriver.alertMessage().equals(map.getString(R.string.esl_noauth)), 20000);
        // An empty slot 1 on either label means no picture was sent before the refusal.
        assertNull(small.getPicture(1));
        assertNull(foreign.getPicture(1));
    }

    /** A locked label refuses the picture over BLE; a label taken away mid-write over NFC keeps none. */
    @Test
    public void reportsAWriteTheLabelFails() throws Exception
    {
        AppDriver.nfcOn();
        AppDriver.bluetoothOn();
        FakeLabel label = new FakeLabel("A4:C1:38:00:77:01", ScreenType.S800X480C7);
        // The label's password is not the one the app uses for it, so the BLE write below fails
        // with nfc_savedata followed by nfc_err_pwd.
        label.setPassword("654321");
        label.putInRange();
        MapActivity map = AppDriver.signInNewAccount();
        scanAndSend(map, label);
        assertEquals(map.getString(R.string.nfc_savedata) + map.getString(R.string.nfc_err_pwd), AppDriver.alertMessage());

        // The password is reset so that the NFC attempt passes the password check and fails only
        // because the label leaves during the write.
        label.setPassword("000000");
        label.leaveAfter(100);
        AppDriver.nfcTap(map, label.tap());
        AppDriver.waitFor("the NFC write", () -> AppDriver.alertMessage().endsWith(map.getString(R.string.nfc_err_dis)), 20000);
        assertNull(label.getPicture(1));
    }

    /** A group whose members were removed elsewhere after the group list came shows no member. */
    @Test
    public void showsNoMemberOfAGroupEmptiedElsewhere() throws Exception
    {
        MapActivity map = AppDriver.signInNewAccount();
        String token = Config.getInstance().getToken();
        // Creates on the server a group named Crew with one member, Ann, using the signed-in
        // account's token.
        String room = AppDriver.server("POST", "/room/add", new JSONObject().put("token", token)
                .put("name", "Crew").put("msg1_name", "Name")).getString("room_id");
        String member = AppDriver.server("POST", "/participant/add", new JSONObject().put("token", token)
                .put("room_id", room).put("msg1", "Ann")).getString("id");
        Thread.sleep(1000);
        AppDriver.click(map, R.id.btn_update);
        Spinner rooms = map.findViewById(R.id.sp_ginfo);
        // Waits until the spinner holds two entries, the count it reaches once the update has
        // brought in the new group.
        AppDriver.waitFor("the group", () -> rooms.getCount() == 2, 5000);
        // The member is removed on the server after the app has fetched the group list, so the
        // app's view of the group is now out of date.
        AppDriver.server("POST", "/participant/remove", new JSONObject().put("token", token).put("id", member));
        // Text is typed first so that an empty field afterwards shows that selecting the group
        // cleared it.
        AppDriver.type(map, R.id.et_amsg1, "Ada");
        rooms.setSelection(1);
        AppDriver.waitFor("the members", () -> AppDriver.text(map, R.id.et_amsg1).isEmpty(), 5000);
        // "0/0" in the page counter means the group shows no member.
        assertEquals("0/0", AppDriver.text(map, R.id.text_page));
    }

    /**
     * Opens the QR capture screen, makes it read the label's MAC, and returns its result to the
     * map screen, which then runs the BLE session; the method returns once that session shows a
     * new alert with a message.
     */
    private static void scanAndSend(MapActivity map, FakeLabel label) throws Exception
    {
        Thread.sleep(1000);
        AppDriver.click(map, R.id.image_scan_qr);
        CaptureActivity capture = AppDriver.follow(map, CaptureActivity.class, 2000);
        ShadowQrCamera.showQr(label.getMac());
        // The alert showing before the result is returned is recorded, so the wait compares by
        // identity and does not mistake an older alert for this session's.
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        AppDriver.returnResult(map, capture);
        AppDriver.waitFor("the BLE session", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null, 20000);
    }

    private static Bitmap preview(MapActivity map)
    {
        // Reads the bitmap shown in img_item0, the preview compared against the label; the cast
        // requires the view to hold a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) map.findViewById(R.id.img_item0)).getDrawable()).getBitmap();
    }
}

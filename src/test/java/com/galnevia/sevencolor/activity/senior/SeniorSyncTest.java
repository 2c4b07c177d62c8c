/*
 * Exercises the second tab, which shows one member of a chosen info group at a time. It writes the
 * current member's card to a label either by NFC tap or by QR scan and Bluetooth, and then hands
 * over to bulk send. openWithGroup signs in a new account, creates a room and its members on the
 * server and picks it. pickTemplate chooses the first side-A template, and chooseGroup runs a hook
 * between the group list loading and the tap. Taps go through tap, which sleeps past the
 * double-tap guard, and write results are read from the newest AlertDialog's message.
 */
package com.galnevia.sevencolor.activity.senior;

import static com.galnevia.sevencolor.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.support.v7.widget.RecyclerView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.InfoGroup.GroupSelectActivity;
import com.galnevia.sevencolor.activity.Simple.MapActivity;
import com.galnevia.sevencolor.activity.qrcode.CaptureActivity;
import com.galnevia.sevencolor.activity.template.StyleListActivity;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBEsl;
import com.galnevia.sevencolor.obj.RoomList;
import com.galnevia.sevencolor.obj.RoomObj;
import com.galnevia.sevencolor.obj.UserObj;
import com.galnevia.sevencolor.view.Config;
import com.sl.comm.ScreenType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.util.List;
import java.util.concurrent.Callable;

import stub.camera.ShadowQrCamera;
import stub.label.FakeLabel;

@RunWith(RobolectricTestRunner.class)
public class SeniorSyncTest
{
    /** Signs in, makes a group of members on the server, and opens the second tab with it picked. */
    private static SeniorSyncActivity openWithGroup(String... names) throws Exception
    {
        MapActivity map = signInNewAccount();
        String token = Config.getInstance().getToken();
        // The room is named after the member count, so the first test can check that the picked
        // name is "class 3".
        String room = server("POST", "/room/add", new JSONObject().put("token", token).put("name", "class " + names.length)
                .put("msg1_name", "name")).getString("room_id");
        for (String name : names)
            server("POST", "/participant/add", new JSONObject().put("token", token).put("room_id", room).put("msg1", name));
        click(map, R.id.tab_senior_sync);
        SeniorSyncActivity senior = follow(map, SeniorSyncActivity.class, 5000);
        click(senior, R.id.tv_selectgroup);
        GroupSelectActivity select = follow(senior, GroupSelectActivity.class, 5000);
        List<RoomObj> rooms = RoomList.getInstance().getList();
        // A new account has only this room, so the wait needs exactly one row with its id before
        // row 0 is clicked.
        waitFor("the group list", () -> rooms.size() == 1 && rooms.get(0).getRoom_id().equals(room), 10000);
        clickRow(select, R.id.rcv_groupselect, R.id.ll_item0);
        returnResult(senior, select);
        // The page label "1/n" shows that the members have arrived and the first one is current.
        waitFor("the members", () -> text(senior, R.id.text_page).equals("1/" + names.length), 10000);
        return senior;
    }

    /** Picks the first template for side A. */
    private static void pickTemplate(SeniorSyncActivity senior) throws InterruptedException
    {
        tap(senior, R.id.img_show_style_a);
        StyleListActivity list = follow(senior, StyleListActivity.class, 5000);
        clickRow(list, R.id.rcv_stylelist, R.id.ll_list);
        returnResult(senior, list);
    }

    /** Picks a group in the group list; meanwhile runs once the list has come, before the tap. */
    private static void chooseGroup(SeniorSyncActivity senior, String room, Callable<?> meanwhile) throws Exception
    {
        tap(senior, R.id.tv_selectgroup);
        GroupSelectActivity select = follow(senior, GroupSelectActivity.class, 5000);
        waitFor("the group list", () -> RoomList.getInstance().get(room) != null, 10000);
        meanwhile.call();
        // Uses the room's index in the shared RoomList as the adapter position of its row.
        int at = RoomList.getInstance().getList().indexOf(RoomList.getInstance().get(room));
        row(select, R.id.rcv_groupselect, at).findViewById(R.id.ll_item0).performClick();
        returnResult(senior, select);
    }

    /**
     * Waits until row 0 of the list is laid out, clicks the given child view in that row, then
     * idles 100 ms.
     */
    private static void clickRow(Activity activity, int list, int item)
    {
        RecyclerView view = activity.findViewById(list);
        waitFor("the rows", () -> view.findViewHolderForAdapterPosition(0) != null, 10000);
        view.findViewHolderForAdapterPosition(0).itemView.findViewById(item).performClick();
        idle(100);
    }

    /**
     * Returns the newest AlertDialog's message as a string, or null if no dialog has been shown;
     * the waits compare it with success strings.
     */
    private static String dialogText()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Waits past the screens' double-tap guard (FinalUtils.isFastClick), then taps. */
    private static void tap(Activity activity, int id) throws InterruptedException
    {
        Thread.sleep(600);
        click(activity, id);
    }

    @Test
    public void sendsTheCurrentMembersCardByNfcAndQrThenGoesToBulkSend() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        // Hardware flag, system feature and enabled state together give the screen a present,
        // enabled NFC adapter; Bluetooth is enabled for the later QR write.
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        SeniorSyncActivity senior = openWithGroup("Ada", "Bob", "Cyd");
        pickTemplate(senior);
        assertEquals("class 3", text(senior, R.id.tv_selectgroup));
        // Advancing to member 2 of 3 makes Bob the card that the NFC tap writes.
        tap(senior, R.id.show_next);
        assertEquals("2/3", text(senior, R.id.text_page));

        FakeLabel tapped = new FakeLabel("A4:C1:38:00:19:01", ScreenType.S800X480C7);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Delivers the tag the way foreground NFC dispatch does: the activity is paused, receives
        // the new intent carrying the tap, then resumes.
        instrumentation.callActivityOnPause(senior);
        instrumentation.callActivityOnNewIntent(senior, tapped.tap());
        instrumentation.callActivityOnResume(senior);
        waitFor("the NFC write", () -> senior.getString(R.string.train_succ).equals(dialogText()), 20000);
        // takeAway ends the tap before the check; the local label row must record Bob as the
        // member written.
        tapped.takeAway();
        assertEquals("Bob", DBEsl.queryByMac(DB.getInstance(app), tapped.getMac()).getInfo_MSG1());

        FakeLabel scanned = new FakeLabel("A4:C1:38:00:19:02", ScreenType.S800X480C7);
        scanned.putInRange();
        // Next moves to member 3. The QR scan then returns the label's MAC and the card goes over
        // Bluetooth, whose success dialog reads the MAC followed by the success string.
        tap(senior, R.id.show_next);
        tap(senior, R.id.image_scan_qr);
        CaptureActivity capture = follow(senior, CaptureActivity.class, 5000);
        ShadowQrCamera.showQr(scanned.getMac());
        returnResult(senior, capture);
        waitFor("the BLE write", () -> (scanned.getMac() + senior.getString(R.string.ble_train_succ)).equals(dialogText()), 20000);
        scanned.outOfRange();
        assertNotNull(scanned.getShown(0));

        tap(senior, R.id.btn_next);
        DInfoActivity bulk = follow(senior, DInfoActivity.class, 5000);
        // Bulk send lists one row per group member, three here.
        assertEquals(3, ((RecyclerView) bulk.findViewById(R.id.group_info_list)).getAdapter().getItemCount());
    }

    /**
     * A group choice the server refuses (the sign-in has expired) can be made again; the new group
     * needs its own template; a group emptied elsewhere still takes the picture.
     */
    @Test
    public void anotherGroupIsChosenAgainAfterARefusalAndTakesItsOwnTemplate() throws Exception
    {
        nfcOn();
        SeniorSyncActivity senior = openWithGroup("Ada", "Bob");
        pickTemplate(senior);
        UserObj user = Config.getInstance().getUserObj();
        String token = user.getToken();
        // A second group, crew, gets one member whose id is kept so it can be removed later.
        String crew = server("POST", "/room/add", new JSONObject().put("token", token).put("name", "crew")
                .put("msg1_name", "name")).getString("room_id");
        String cyd = server("POST", "/participant/add", new JSONObject().put("token", token).put("room_id", crew)
                .put("msg1", "Cyd")).getString("id");
        // While the list is open, the token is swapped for an invalid one so the group load is
        // refused. The real token is restored before the refusal toast, starting with 605, is
        // awaited.
        chooseGroup(senior, crew, () -> { user.setToken("expired"); return null; });
        user.setToken(token);
        waitFor("the refusal", () -> toastText() != null && toastText().startsWith("605"), 10000);
        // The second choice removes crew's only member on the server before the tap, so the group
        // loads empty: the page shows 0/0 while the name is still crew.
        chooseGroup(senior, crew, () -> server("POST", "/participant/remove", new JSONObject().put("token", token).put("id", cyd)));
        waitFor("the emptied group", () -> text(senior, R.id.text_page).equals("0/0"), 10000);
        assertEquals("crew", text(senior, R.id.tv_selectgroup));

        FakeLabel label = new FakeLabel("A4:C1:38:00:19:03", ScreenType.S800X480C7);
        // A tap before a template is picked for the new group shows the choose-template toast, and
        // getPicture(1) stays null.
        nfcTap(senior, label.tap());
        assertEquals(senior.getString(R.string.choose_style), toastText());
        assertNull(label.getPicture(1));
        pickTemplate(senior);
        nfcTap(senior, label.tap());
        waitFor("the NFC write", () -> senior.getString(R.string.train_succ).equals(dialogText()), 20000);
        label.takeAway();
        // Once a template is picked, the same label gets a picture even though the group has no
        // members.
        assertNotNull(label.getPicture(1));
    }

    @Test
    public void pagesWithinTheGroupOnlyOnceATemplateIsChosen() throws Exception
    {
        SeniorSyncActivity senior = openWithGroup("Ada", "Bob");
        // Without a template, next only shows the select-template toast and the page stays at 1/2.
        tap(senior, R.id.show_next);
        assertEquals(senior.getString(R.string.esl_sel_temp), toastText());
        assertEquals("1/2", text(senior, R.id.text_page));
        pickTemplate(senior);
        // Previous on the first member stays at 1/2, and two nexts stop at 2/2 rather than going
        // past the last member.
        tap(senior, R.id.show_previous);
        assertEquals("1/2", text(senior, R.id.text_page));
        tap(senior, R.id.show_next);
        tap(senior, R.id.show_next);
        assertEquals("2/2", text(senior, R.id.text_page));
    }
}

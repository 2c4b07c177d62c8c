/*
 * Checks that the bulk-send screen pairs an info group's members with labels by saved position,
 * first for scanned labels and then for a device group. Setup goes through the stub server: a room
 * with three members, a saved physical order, and a device group holding one absent MAC. It then
 * goes through the app's screens: device sort, the second tab's group and template choice, and the
 * Next button. The send helper checks all rows and sends, returning the summary's MACs so each
 * check is one string compare.
 */
package com.galnevia.sevencolor.activity.senior;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.widget.Spinner;
import android.widget.TextView;

import com.galnevia.sevencolor.AppDriver;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.InfoGroup.GroupSelectActivity;
import com.galnevia.sevencolor.activity.SettingActivityNew;
import com.galnevia.sevencolor.activity.Simple.MapActivity;
import com.galnevia.sevencolor.activity.order.DeviceSortActivity;
import com.galnevia.sevencolor.activity.template.StyleListActivity;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBEsl;
import com.galnevia.sevencolor.obj.RoomList;
import com.galnevia.sevencolor.view.Config;
import com.sl.comm.ScreenType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.label.FakeLabel;

@RunWith(RobolectricTestRunner.class)
public class DInfoTest {
    /**
     * The three labels put in range; their array indexes are reused for the saved order, the
     * device group and the expected member of each label.
     */
    private static final String[] MACS = {"A4:C1:38:09:00:01", "A4:C1:38:09:00:02", "A4:C1:38:09:00:03"};

    /**
     * An info group's members go to the scanned labels in the saved order (member i to label i),
     * then to a device group's labels in the group's order, where an absent label keeps its row
     * (and its member) but is not sent to.
     */
    @Test
    public void sendsEachMemberToItsLabelInTheSavedOrder() throws Exception {
        AppDriver.bluetoothOn();
        FakeLabel[] labels = new FakeLabel[3];
        for (int i = 0; i < 3; i++)
            (labels[i] = new FakeLabel(MACS[i], ScreenType.S800X480C7)).putInRange();
        MapActivity map = AppDriver.signInNewAccount();
        String token = Config.getInstance().getToken();
        String room = AppDriver.server("POST", "/room/add", new JSONObject().put("token", token)
                .put("name", "Staff").put("msg1_name", "Name")).getString("room_id");
        for (String name : new String[]{"Ann", "Bob", "Cy"})
            AppDriver.server("POST", "/participant/add", new JSONObject().put("token", token).put("room_id", room).put("msg1", name));
        // the physical order: labels 3, 1, 2; a device group: label 2, an absent label, label 1
        AppDriver.server("POST", "/esl/upload/all", new JSONObject().put("token", token).put("size", "800").put("color", 7)
                .put("esls", esls(MACS[2], MACS[0], MACS[1])));
        // The nanoTime suffix gives the device group an id that does not repeat between runs in
        // one process.
        String group = "G" + System.nanoTime();
        AppDriver.server("POST", "/esl/group/create", new JSONObject().put("token", token).put("name", "Row")
                .put("group_id", group).put("size", "800").put("color", 7));
        // The device group's order is MACS[1], an absent MAC ending 09, then MACS[0], numbered 1
        // to 3.
        AppDriver.server("POST", "/esl/upload", new JSONObject().put("token", token).put("group_id", group)
                .put("esls", esls(MACS[1], "A4:C1:38:09:00:09", MACS[0])));

        SettingActivityNew settings = AppDriver.settings(map);
        AppDriver.click(settings, R.id.btn_device_sort);
        DeviceSortActivity sort = AppDriver.follow(settings, DeviceSortActivity.class, 5000);
        AppDriver.row(sort, R.id.rececle_device, 2);
        sort.finish();
        AppDriver.click(settings, R.id.tab_senior_sync);
        SeniorSyncActivity senior = AppDriver.follow(settings, SeniorSyncActivity.class, 5000);
        AppDriver.click(senior, R.id.tv_selectgroup);
        GroupSelectActivity select = AppDriver.follow(senior, GroupSelectActivity.class, 5000);
        AppDriver.waitFor("the groups", () -> RoomList.getInstance().get(room) != null, 10000);
        AppDriver.row(select, R.id.rcv_groupselect, 0).performClick();
        AppDriver.returnResult(senior, select);
        AppDriver.waitFor("the members", () -> AppDriver.text(senior, R.id.text_page).equals("1/3"), 10000);
        // The sleep lets the screens' double-tap guard pass before the next tap, as in
        // SeniorSyncTest's tap helper.
        Thread.sleep(600);
        AppDriver.click(senior, R.id.img_show_style_a);
        StyleListActivity styles = AppDriver.follow(senior, StyleListActivity.class, 5000);
        AppDriver.row(styles, R.id.rcv_stylelist, 0).performClick();
        AppDriver.returnResult(senior, styles);
        Thread.sleep(600);
        AppDriver.click(senior, R.id.btn_next);
        DInfoActivity send = AppDriver.follow(senior, DInfoActivity.class, 5000);

        AppDriver.waitFor("the scan", () -> !send.dialog.isShowing(), 20000);
        // The summary lists MACs in send order, which must be the saved physical order MACS[2],
        // MACS[0], MACS[1].
        assertEquals("\n" + MACS[2] + "\n" + MACS[0] + "\n" + MACS[1], send(send));
        DB db = DB.getInstance(send);
        // Worked pairing: the saved order is MACS[2], MACS[0], MACS[1], so Ann, Bob and Cy land on
        // them in turn; read back by MACS index, this gives Bob, Cy, Ann.
        String[] first = {"Bob", "Cy", "Ann"};
        for (int i = 0; i < 3; i++)
            assertEquals(first[i], DBEsl.queryByMac(db, MACS[i]).getInfo_MSG1());
        // A non-null getShown(0) means each fake label received a picture.
        for (FakeLabel label : labels)
            assertNotNull(label.getShown(0));

        ((Spinner) send.findViewById(R.id.sp_dgroup)).setSelection(1);
        AppDriver.waitFor("the device group", () -> ((TextView) AppDriver.row(send, R.id.group_info_list, 1)
                .findViewById(R.id.device_id)).getText().toString().equals("A4:C1:38:09:00:09"), 10000);
        // Only the two present labels are sent, in group order. The absent label keeps row 1 and
        // with it Bob, so MACS[1] gets Ann and MACS[0] gets Cy.
        assertEquals("\n" + MACS[1] + "\n" + MACS[0], send(send));
        assertEquals("Ann", DBEsl.queryByMac(db, MACS[1]).getInfo_MSG1());
        assertEquals("Cy", DBEsl.queryByMac(db, MACS[0]).getInfo_MSG1());
    }

    /** Checks every online row and sends; returns the MACs of the summary in its order. */
    private static String send(DInfoActivity send) {
        AppDriver.click(send, R.id.all_check);
        AppDriver.click(send, R.id.top_icon);
        // Stripping the " sent" suffixes leaves newline-prefixed MACs, matching the expected
        // strings above.
        return AppDriver.confirmAndWaitForSummary().replaceAll(" sent", "");
    }

    /**
     * Builds an upload list of the given MACs with colour 7, numbered from "1" as strings in
     * argument order.
     */
    private static JSONArray esls(String... macs) throws Exception {
        JSONArray esls = new JSONArray();
        for (int i = 0; i < macs.length; i++)
            esls.put(new JSONObject().put("mac", macs[i]).put("color", 7).put("number", "" + (i + 1)));
        return esls;
    }
}

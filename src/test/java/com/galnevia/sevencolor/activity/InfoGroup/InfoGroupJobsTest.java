/*
 * Robolectric tests drive info groups, which the server calls rooms, and their members through the
 * app's screens, then compare what the screens did with the server's records. Helpers build groups
 * straight on the server with room(), read them back with rooms() and members(), and move through
 * the UI with row(), confirm(), touch() and openMembers(). Each test signs in a new account before
 * it creates any group. The tests cover creating and deleting a group, the four-character limit on
 * field names, choosing a group for a style, reordering, editing and deleting members, search, and
 * adding members one at a time and from an xlsx workbook.
 */
package com.galnevia.sevencolor.activity.InfoGroup;

import static com.galnevia.sevencolor.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.SettingActivityNew;
import com.galnevia.sevencolor.activity.Simple.MapActivity;
import com.galnevia.sevencolor.activity.InfoGroup.excel.ExcelManagerActivity;
import com.galnevia.sevencolor.activity.senior.SeniorSyncActivity;
import com.galnevia.sevencolor.activity.template.StyleCreateActivity;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.db.DBStaff;
import com.galnevia.sevencolor.obj.InfoObj;
import com.galnevia.sevencolor.obj.ScreenEnum;
import com.galnevia.sevencolor.utils.FolderInfo;
import com.galnevia.sevencolor.view.Config;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Info groups (J15), their members (J16) and adding members (J17), from the settings tab on. */
@RunWith(RobolectricTestRunner.class)
public class InfoGroupJobsTest {

    /**
     * Puts the token from Config into the body, which changes the caller's object, then posts it.
     * The test fails unless result_code is 200, with the whole reply as the message.
     */
    private static JSONObject post(String path, JSONObject body) throws Exception {
        JSONObject reply = server("POST", path, body.put("token", Config.getInstance().getToken()));
        assertEquals(reply.toString(), 200, reply.getInt("result_code"));
        return reply;
    }

    /** A group made on the server (as another device of the same account would), with members. */
    private static String room(String name, String[] fields, String[]... members) throws Exception {
        // Field names go into 1-based keys, one for each entry: fields {"Name","Post"} give
        // msg1_name=Name and msg2_name=Post.
        JSONObject room = new JSONObject().put("name", name);
        for (int i = 0; i < fields.length; i++)
            room.put("msg" + (i + 1) + "_name", fields[i]);
        // The room_id from the reply is needed for every participant added below.
        String id = post("/room/add", room).getString("room_id");
        for (String[] member : members) {
            JSONObject body = new JSONObject().put("room_id", id);
            // Each member's values map to msg1, msg2 and so on, in the same order as the fields.
            for (int i = 0; i < member.length; i++)
                body.put("msg" + (i + 1), member[i]);
            post("/participant/add", body);
        }
        return id;
    }

    /**
     * Reads page 0 with up to 100 groups per page. optJSONArray returns null when result_msg is
     * missing or is not an array.
     */
    private static JSONArray rooms() {
        return server("GET", "/room/query?token=" + Config.getInstance().getToken() + "&page=0&perPage=100", null)
                .optJSONArray("result_msg");
    }

    /** One field of the group's members, in the server's order. */
    private static String members(String roomId, String field) throws Exception {
        // Reads up to 100 participants of the given room, starting at page 1.
        JSONArray list = server("GET", "/participant/query?token=" + Config.getInstance().getToken()
                + "&room_id=" + roomId + "&page=1&perPage=100", null).getJSONArray("result_msg");
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.length(); i++)
            names.append(i == 0 ? "" : ",").append(list.getJSONObject(i).getString(field));
        return names.toString();
    }

    private static String textIn(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * RecyclerView binds rows on a later layout pass, so this idles about 20 ms at a time until a
     * view holder exists for the position, for at most 5000 ms, then returns that row's itemView.
     */
    private static View row(RecyclerView list, int position) {
        waitFor("row " + position, () -> {
            idle(20);
            return list.findViewHolderForAdapterPosition(position) != null;
        }, 5000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * Clicks the given button of the most recent AlertDialog, then idles so the work the click
     * queued can run.
     */
    private static void confirm(int button) {
        ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(button).performClick();
        idle(20);
    }

    /** Settings, the group list, then the first group's members. */
    private static GroupInfoActivity openMembers(SettingActivityNew settings) {
        // Only the first row of the group list is tapped, so tests that call this set up a single
        // group.
        click(settings, R.id.btn_group_manage);
        GroupListActivity groups = follow(settings, GroupListActivity.class, 2000);
        row(groups.findViewById(R.id.rcv_grouplist), 0).findViewById(R.id.ll_item0).performClick();
        return follow(groups, GroupInfoActivity.class, 2000);
    }

    /** The user leaves the screen: it is paused, stopped and destroyed. */
    private static void leave(Activity activity) {
        // Pause, stop and destroy are driven in that order, so a reply that comes back later finds
        // a destroyed activity.
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnStop(activity);
        instrumentation.callActivityOnDestroy(activity);
    }

    private static void touch(View view, int action, float y) {
        // Down time and event time are the same, x is fixed at 20 and meta state is 0; only y
        // changes between calls. The idle afterwards lets the list handle the gesture.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, 20, y, 0));
        idle(20);
    }

    @Test
    public void groupListCreatesAndDeletesAGroup() throws Exception {
        SettingActivityNew settings = settings(signInNewAccount());
        click(settings, R.id.btn_group_manage);
        GroupListActivity groups = follow(settings, GroupListActivity.class, 2000);
        // top_icon opens the create popup, and the popup is read through the activity's
        // popupWindow field.
        click(groups, R.id.top_icon);
        View popup = groups.popupWindow.getContentView();
        // Items 4 and 5 are ticked before their names are typed, and the server then holds all
        // five field names.
        popup.findViewById(R.id.chk_item4).performClick();
        popup.findViewById(R.id.chk_item5).performClick();
        // typed[0] is the group name; typed[1] to typed[5] go to et_item1 to et_item5, and then to
        // msg1_name to msg5_name on the server.
        String[] typed = {"Staff", "Name", "Post", "Team", "Room", "Tel"};
        int[] ids = {R.id.et_groupname, R.id.et_item1, R.id.et_item2, R.id.et_item3, R.id.et_item4, R.id.et_item5};
        for (int i = 0; i < ids.length; i++)
            ((TextView) popup.findViewById(ids[i])).setText(typed[i]);
        popup.findViewById(R.id.btn_sure).performClick();
        GroupInfoActivity info = follow(groups, GroupInfoActivity.class, 5000);
        assertEquals("Staff", text(info, R.id.tv_groupname));
        JSONObject room = rooms().getJSONObject(0);
        for (int i = 1; i <= 5; i++)
            assertEquals(typed[i], room.getString("msg" + i + "_name"));

        click(settings, R.id.btn_group_manage);
        groups = follow(settings, GroupListActivity.class, 2000);
        // The row's image opens a delete confirmation, which is accepted on the next line.
        row(groups.findViewById(R.id.rcv_grouplist), 0).findViewById(R.id.img_item0).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        // The delete finishes asynchronously, so the server is polled until no group is left.
        waitFor("the group to go", () -> rooms().length() == 0, 5000);
    }

    @Test
    public void createGroupFormKeepsFieldNamesToFourCharacters() throws Exception {
        // This path reaches the create form from the senior sync tab's group picker rather than
        // from settings.
        MapActivity map = signInNewAccount();
        map.findViewById(R.id.tab_senior_sync).performClick();
        SeniorSyncActivity sync = follow(map, SeniorSyncActivity.class, 2000);
        click(sync, R.id.tv_selectgroup);
        GroupSelectActivity select = follow(sync, GroupSelectActivity.class, 2000);
        click(select, R.id.top_icon);
        CreateGroupActivity create = follow(select, CreateGroupActivity.class, 2000);
        // Item 3 is ticked but never named, and the server stores an empty msg3_name for it.
        click(create, R.id.chk_item3);
        type(create, R.id.et_groupname, "Visitors");
        type(create, R.id.et_item1, "Address");
        type(create, R.id.et_item2, "Firm");
        // "Address" is cut to its first four characters, "Addr", and the checkbox label shows the
        // same text.
        assertEquals("Addr", text(create, R.id.et_item1));
        assertEquals("Addr", ((CheckBox) create.findViewById(R.id.chk_item1)).getText().toString());
        click(create, R.id.btn_sure);
        GroupInfoActivity info = follow(create, GroupInfoActivity.class, 5000);
        assertEquals("Visitors", text(info, R.id.tv_groupname));
        JSONObject room = rooms().getJSONObject(0);
        assertEquals("Addr", room.getString("msg1_name"));
        assertEquals("", room.getString("msg3_name"));
    }

    @Test
    public void groupStyleChoosesOnlyAGroupWithMembers() throws Exception {
        MapActivity map = signInNewAccount();
        // full has one member and "Empty" has none. The order of the two rows is not fixed, so
        // emptyAt works it out below.
        String full = room("Guests", new String[]{"Name"}, new String[]{"Ann"});
        room("Empty", new String[]{"Name"});
        SettingActivityNew settings = settings(map);
        click(settings, R.id.btn_group_style);
        GroupSelectActivity select = follow(settings, GroupSelectActivity.class, 2000);
        RecyclerView list = select.findViewById(R.id.rcv_groupselect);
        // Waits until the second row is bound, so that both groups can be read.
        row(list, 1);
        // emptyAt is 0 when the first row shows "Empty" and 1 otherwise, so 1 - emptyAt is the row
        // of the group with a member.
        int emptyAt = textIn(row(list, 0), R.id.tv_item0).equals("Empty") ? 0 : 1;
        row(list, emptyAt).findViewById(R.id.ll_item0).performClick();
        assertEquals(select.getString(R.string.group_info_empty), toastText());
        // An empty group gives a toast and starts no activity.
        assertNull(shadowOf(select).getNextStartedActivity());
        row(list, 1 - emptyAt).findViewById(R.id.ll_item0).performClick();
        Intent next = shadowOf(select).getNextStartedActivity();
        assertEquals(StyleCreateActivity.class.getName(), next.getComponent().getClassName());
        DB db = DB.getInstance(select);
        // The chosen room id is stored in DBInfo as room_curr, keyed by the type of the screen
        // size saved under "screensize".
        assertEquals(full, DBInfo.getString(db, ScreenEnum.byType(DBInfo.getInt(db, 0, "screensize", 0)).type, "room_curr", ""));
    }

    @Test
    public void membersAreListedReorderedEditedAndDeleted() throws Exception {
        MapActivity map = signInNewAccount();
        // The three members are stored in the order Ann, Bob, Cid.
        String id = room("Crew", new String[]{"Name", "Post"},
                new String[]{"Ann", "Cook"}, new String[]{"Bob", "Pilot"}, new String[]{"Cid", "Guard"});
        GroupInfoActivity info = openMembers(settings(map));
        RecyclerView list = info.findViewById(R.id.rcv_infolist);
        // Row text is the field name, a colon, two spaces and the value.
        assertEquals("Post:  Guard", textIn(row(list, 2), R.id.tv_item2));

        // Drag the first row below the second: a long press, then moves.
        View first = row(list, 0);
        // from is the vertical centre of the first row, and to is 1.2 row heights lower, inside
        // the second row, so the drop puts Ann after Bob.
        float from = first.getTop() + first.getHeight() / 2f;
        float to = from + first.getHeight() * 1.2f;
        touch(list, MotionEvent.ACTION_DOWN, from);
        // Holding the touch down for 700 ms without moving counts as a long press, which starts
        // the drag.
        idle(700);
        // The row is moved in two steps, halfway and then to the target.
        touch(list, MotionEvent.ACTION_MOVE, (from + to) / 2);
        touch(list, MotionEvent.ACTION_MOVE, to);
        touch(list, MotionEvent.ACTION_UP, to);
        // A tap on the dropped row at once, before the rows are bound again, opens that member.
        row(list, 1).findViewById(R.id.ll_item0).performClick();
        // Looking up the Info_id extra in DBStaff shows that position 1 already opens Ann, even
        // though the rows have not been bound again yet.
        String tapped = shadowOf(info).getNextStartedActivity().getStringExtra("Info_id");
        assertEquals("Ann", DBStaff.queryByInfoId(DB.getInstance(info), tapped).getMsg(1));
        idle(500);
        // On the server the order must become Bob,Ann,Cid.
        waitFor("the order to reach the server", () -> members(id, "msg1").equals("Bob,Ann,Cid"), 5000);

        List<InfoObj> local = new ArrayList<>();
        // The local staff rows are reloaded until Bob comes first, so the positions used below
        // match the new order.
        waitFor("the local rows to follow the server's order", () -> {
            local.clear();
            DBStaff.queryByRoomID(DB.getInstance(info), id, local);
            return local.get(0).getMsg(1).equals("Bob");
        }, 5000);
        // Position 1 is now Ann, so changing her post from Cook to Chef gives Pilot,Chef,Guard in
        // server order.
        row(list, 1).findViewById(R.id.ll_item0).performClick();
        EditInfoActivity edit = follow(info, EditInfoActivity.class, 2000);
        assertEquals("Post", text(edit, R.id.text_mark_2));
        // The group has two fields, so the third input is hidden.
        assertEquals(View.GONE, edit.findViewById(R.id.edit_msg_3).getVisibility());
        type(edit, R.id.edit_msg_2, "Chef");
        // A short visit to another app keeps the typed text.
        InstrumentationRegistry.getInstrumentation().callActivityOnStop(edit);
        InstrumentationRegistry.getInstrumentation().callActivityOnStart(edit);
        assertEquals("Chef", text(edit, R.id.edit_msg_2));
        click(edit, R.id.btn_add);
        // The editor finishes once the save is done, so the server is read only after that.
        waitFor("the edit to be saved", edit::isFinishing, 5000);
        assertEquals("Pilot,Chef,Guard", members(id, "msg2"));

        // Position 2 is Cid, so the list Bob,Ann is left.
        row(list, 2).findViewById(R.id.img_item0).performClick();
        confirm(DialogInterface.BUTTON_POSITIVE);
        waitFor("the member to go", () -> members(id, "msg1").equals("Bob,Ann"), 5000);
    }

    @Test
    public void searchMatchesAnyField() throws Exception {
        MapActivity map = signInNewAccount();
        room("Club", new String[]{"Name", "Post", "Team"},
                new String[]{"Ann", "Cook", "Red"}, new String[]{"Bob", "Pilot", "Blue"});
        GroupInfoActivity info = openMembers(settings(map));
        RecyclerView list = info.findViewById(R.id.rcv_infolist);
        // Waits until both members are bound before filtering.
        row(list, 1);
        type(info, R.id.edit_search, "Blue");
        idle(300);
        // "Blue" appears only in Bob's Team field, so the filter must look beyond the name field.
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Name:  Bob", textIn(row(list, 0), R.id.tv_item1));
        type(info, R.id.edit_search, "Cook");
        idle(300);
        assertEquals("Name:  Ann", textIn(row(list, 0), R.id.tv_item1));
        // An empty search brings both members back.
        type(info, R.id.edit_search, "");
        idle(300);
        assertEquals(2, list.getAdapter().getItemCount());
    }

    /** A one-sheet workbook with inline-string cells, as a spreadsheet program saves one. */
    private static File workbook(String name, String[]... rows) throws Exception {
        // The workbook goes into Config's group folder, where the spreadsheet picker later lists
        // files.
        File dir = new File(Config.getInstance().getGroupdir());
        dir.mkdirs();
        File file = new File(dir, name);
        // Each row becomes a <row> with one inline-string cell per value. The cell text is
        // appended as it is, so values must not hold XML special characters.
        StringBuilder sheet = new StringBuilder("<worksheet xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"><sheetData>");
        for (String[] row : rows) {
            sheet.append("<row>");
            for (String cell : row)
                sheet.append("<c t=\"inlineStr\"><is><t>").append(cell).append("</t></is></c>");
            sheet.append("</row>");
        }
        // Three zip entries are written: the content types, the workbook and the sheet. The
        // sheet's closing tags are appended here.
        String[][] entries = {
                {"[Content_Types].xml", "<Types xmlns=\"http://schemas.openxmlformats.org/package/2006/content-types\"/>"},
                {"xl/workbook.xml", "<workbook xmlns=\"http://schemas.openxmlformats.org/spreadsheetml/2006/main\"/>"},
                {"xl/worksheets/sheet1.xml", sheet.append("</sheetData></worksheet>").toString()}};
        // Try-with-resources closes the zip, which writes its central directory, before the file
        // is used.
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (String[] entry : entries) {
                zip.putNextEntry(new ZipEntry(entry[0]));
                zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        return file;
    }

    @Test
    public void membersAreAddedOneByOneAndFromASpreadsheet() throws Exception {
        MapActivity map = signInNewAccount();
        String id = room("Team", new String[]{"Name", "Post"});
        // The first row repeats the field names. The final check shows that only Dan and Eve are
        // added from the sheet.
        workbook("team.xlsx", new String[]{"Name", "Post"}, new String[]{"Dan", "Cook"}, new String[]{"Eve", "Pilot"});
        GroupInfoActivity info = openMembers(settings(map));

        click(info, R.id.top_icon);
        CreateInfoActivity add = follow(info, CreateInfoActivity.class, 2000);
        // mFragments index 0 is the single-member form and index 1 is the batch form, which is
        // opened by tab_batch below.
        View single = add.mFragments.get(0).getView();
        assertEquals(View.GONE, single.findViewById(R.id.layout_msg_3).getVisibility());
        ((TextView) single.findViewById(R.id.edit_msg_1)).setText("Ann");
        ((TextView) single.findViewById(R.id.edit_msg_2)).setText("Chef");
        single.findViewById(R.id.btn_add).performClick();
        // The answer to the add appears as an alert dialog, so the test waits until one is
        // showing.
        waitFor("the add to be answered", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 5000);
        assertEquals("Ann", members(id, "msg1"));
        // The negative button closes the add screen.
        confirm(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(add.isFinishing());

        // Leaving before the reply comes: the member is still stored, with no dialog on the closed screen.
        click(info, R.id.top_icon);
        add = follow(info, CreateInfoActivity.class, 2000);
        ((TextView) add.mFragments.get(0).getView().findViewById(R.id.edit_msg_1)).setText("Bea");
        add.mFragments.get(0).getView().findViewById(R.id.btn_add).performClick();
        // The screen is left straight after the tap, before the reply arrives.
        leave(add);
        List<InfoObj> local = new ArrayList<>();
        waitFor("the local row", () -> {
            local.clear();
            DBStaff.queryByRoomID(DB.getInstance(info), id, local);
            // Two local rows, Ann and Bea, show that the second add was stored even though its
            // screen was destroyed.
            return local.size() == 2;
        }, 5000);

        click(info, R.id.top_icon);
        add = follow(info, CreateInfoActivity.class, 2000);
        click(add, R.id.tab_batch);
        View batch = add.mFragments.get(1).getView();
        // With the app's folder gone, the picker opens on an empty folder.
        File root = new File(Config.getInstance().getGroupdir()).getParentFile();
        File moved = new File(root.getPath() + ".moved");
        assertTrue(root.renameTo(moved));
        batch.findViewById(R.id.layout_add_excel).performClick();
        ListView none = follow(add, ExcelManagerActivity.class, 2000).findViewById(R.id.folder_list);
        // With the folder gone the picker list holds exactly one entry.
        assertEquals(1, none.getCount());
        // The folder is restored before the picker is opened again.
        assertTrue(moved.renameTo(root));
        batch.findViewById(R.id.layout_add_excel).performClick();
        ExcelManagerActivity excel = follow(add, ExcelManagerActivity.class, 2000);
        ListView files = excel.findViewById(R.id.folder_list);
        for (int i = 0; i < files.getCount(); i++)
            if (((FolderInfo) files.getItemAtPosition(i)).getFolderName().equals("team.xlsx"))
                shadowOf(files).performItemClick(i);
        click(excel, R.id.btn_folder_comfirm);
        // returnResult hands the picker's result back to the add screen, as happens when the
        // picker closes.
        returnResult(add, excel);
        // Once a file has been chosen, the batch add button is enabled.
        assertTrue(batch.findViewById(R.id.btn_add).isEnabled());
        batch.findViewById(R.id.btn_add).performClick();
        waitFor("the upload", add::isFinishing, 10000);
        // Ann and Bea come from the single adds, then Dan and Eve from the sheet, in server order.
        assertEquals("Ann,Bea,Dan,Eve", members(id, "msg1"));
    }
}

/*
 * Covers Settings' template jobs against the stub server: listing, refreshing, deleting and
 * picking templates; creating one from an info group; editing and resaving one; drawing a template
 * to a bitmap; and editing default field names. Static helpers drive the UI as a user would. row
 * finds a list row by its text by scrolling each position into view, drag sends a four-step touch
 * move, pull fires the refresh listener by reflection, and press clicks a button of the newest
 * dialog. serverStyles reads the stub's full state and keeps one user's templates, so saved fields
 * can be checked as JSON.
 */
package com.galnevia.sevencolor.activity.template;

import static com.galnevia.sevencolor.AppDriver.click;
import static com.galnevia.sevencolor.AppDriver.follow;
import static com.galnevia.sevencolor.AppDriver.returnResult;
import static com.galnevia.sevencolor.AppDriver.server;
import static com.galnevia.sevencolor.AppDriver.settings;
import static com.galnevia.sevencolor.AppDriver.toastText;
import static com.galnevia.sevencolor.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.text.Layout;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.galnevia.sevencolor.AppDriver;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.Temp.StyleObj;
import com.galnevia.sevencolor.Temp.StyleObjItem;
import com.galnevia.sevencolor.Temp.StyleUtil;
import com.galnevia.sevencolor.activity.InfoGroup.GroupSelectActivity;
import com.galnevia.sevencolor.activity.SettingActivityNew;
import com.galnevia.sevencolor.activity.Simple.MapActivity;
import com.galnevia.sevencolor.activity.bgmanager.StyleBgActivity;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.db.DBStaff;
import com.galnevia.sevencolor.db.DBStyle;
import com.galnevia.sevencolor.obj.InfoObj;
import com.galnevia.sevencolor.obj.RoomList;
import com.galnevia.sevencolor.view.Config;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class TemplateJobsTest
{
    /** The list row showing the given name, scrolled into view; null if none. */
    public static View row(RecyclerView list, String name)
    {
        return row(list, R.id.tv_item0, name);
    }

    /**
     * Scrolls to each position in turn and idles the main looper so its holder is bound, returning
     * the first row whose textId view equals name. It returns null after the last position, and at
     * once for an empty list.
     */
    public static View row(RecyclerView list, int textId, String name)
    {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
        {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper();
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(i);
            if (holder != null && name.equals(((TextView) holder.itemView.findViewById(textId)).getText().toString()))
                return holder.itemView;
        }
        return null;
    }

    /** A finger drag across the view, as a person pulls or moves something. */
    public static void drag(View view, float fromX, float fromY, float toX, float toY)
    {
        // All events share down time t; the four moves are 20 ms apart and the up comes at t+100.
        // Worked step: dragging from (200,200) to (260,240), step 2 moves to (230,220).
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        for (int step = 1; step <= 4; step++)
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * step, MotionEvent.ACTION_MOVE,
                    fromX + (toX - fromX) * step / 4, fromY + (toY - fromY) * step / 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        // Idles 500 ms after the up so the view can handle the finished gesture.
        AppDriver.idle(500);
    }

    /**
     * A pull on the list: the spinner shows and the screen's refresh listener runs (what the
     * layout does once its pull animation ends; Robolectric runs no view animations).
     */
    public static void pull(SwipeRefreshLayout layout) throws Exception
    {
        // The listener is a private field, so it is read by reflection. Calling
        // setRefreshing(true) first means a later wait on isRefreshing() turning false sees the
        // screen end the refresh.
        java.lang.reflect.Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        layout.setRefreshing(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh();
    }

    public static void press(int button)
    {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    public static String raw(int id)
    {
        InputStream in = RuntimeEnvironment.getApplication().getResources().openRawResource(id);
        // The \A delimiter makes the Scanner return the whole resource as one token; on an empty
        // resource next() throws NoSuchElementException.
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }

    /** The editor's background button, then a pick in the background list (J13's pick mode). */
    static void pickBackground(Activity editor, String name)
    {
        click(editor, R.id.btn_bgbmp);
        StyleBgActivity backgrounds = follow(editor, StyleBgActivity.class, 5000);
        RecyclerView pictures = backgrounds.findViewById(R.id.rcv_bg);
        // The background list counts as loaded once it holds three entries.
        waitFor("the backgrounds", () -> pictures.getAdapter().getItemCount() == 3, 10000);
        row(pictures, name).findViewById(R.id.rl_item0).performClick();
        returnResult(editor, backgrounds);
    }

    public static String login(String[] account) throws Exception
    {
        // Signs in on the stub server directly and returns the token, so data owned by the account
        // can be seeded before the app signs in.
        return server("POST", "/user/login", new JSONObject().put("user", account[0])
                .put("passwd", account[1])).getString("token");
    }

    public static JSONArray serverStyles(String user) throws Exception
    {
        // /stub/state returns every stored template; only those whose @owner equals user are kept,
        // in the stub's order.
        JSONArray all = server("GET", "/stub/state", null).getJSONObject("result_msg").getJSONArray("styles");
        JSONArray mine = new JSONArray();
        for (int i = 0; i < all.length(); i++)
            if (user.equals(all.getJSONObject(i).optString("@owner")))
                mine.put(all.getJSONObject(i));
        return mine;
    }

    /**
     * J10: a template saved on the server comes down at sign-in, one saved later comes with a
     * refresh, one is deleted; pick mode returns the choice.
     */
    @Test
    public void browsePickAndDeleteTemplates() throws Exception
    {
        String[] account = AppDriver.newAccount();
        String token = login(account);
        // Two templates are saved before the app signs in: Menu from one raw style and Small from
        // another, and only Menu should be listed at 800x480.
        JSONObject style = new JSONObject(raw(R.raw.style8_2))
                .put("_id", "B20240101101010").put("temp_name", "Menu").put("token", token).put("color", 7);
        server("POST", "/style/save", style);
        server("POST", "/style/save", new JSONObject(raw(R.raw.style1)).put("_id", "B20240101101011")
                .put("temp_name", "Small").put("token", token).put("color", 7));

        MapActivity map = AppDriver.signIn(account[0], account[1], R.id.btn_800);
        SettingActivityNew set = settings(map);
        click(set, R.id.btn_style_manage);
        StyleListActivity manage = follow(set, StyleListActivity.class, 5000);
        RecyclerView list = manage.findViewById(R.id.rcv_stylelist);
        assertEquals("three built-in 800x480 templates and the synced one", 4, list.getAdapter().getItemCount());
        assertNull("a 600x448 template is not listed at 800x480", row(list, "Small"));
        server("POST", "/style/save", new JSONObject(raw(R.raw.style8_2)).put("_id", "B20240101101012")
                .put("temp_name", "Late").put("token", token).put("color", 7));
        SwipeRefreshLayout fresh = manage.findViewById(R.id.style_fresh);
        // Late is saved after the list has loaded, so it appears only after the pull's refresh,
        // taking the count from 4 to 5.
        pull(fresh);
        waitFor("the refresh", () -> !fresh.isRefreshing(), 10000);
        assertEquals(5, list.getAdapter().getItemCount());
        assertNotNull(row(list, "Late"));

        // A built-in template's delete icon shows a refusal message, and its row stays.
        row(list, "Default 1").findViewById(R.id.img_item0).performClick();
        assertEquals(manage.getString(R.string.style_no_del), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertNotNull(row(list, "Default 1"));

        // Deleting Menu removes it from the list, the local table and the server, leaving Small
        // and Late on the server with Small first.
        row(list, "Menu").findViewById(R.id.img_item0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the delete", () -> list.getAdapter().getItemCount() == 4, 10000);
        assertNull(DBStyle.queryByTempId(DB.getInstance(manage), "B20240101101010"));
        JSONArray left = serverStyles(account[0]);
        assertEquals(2, left.length());
        assertEquals("Small", left.getJSONObject(0).getString("temp_name"));

        // A delete that the server refuses (here it no longer has the template) leaves the row.
        server("POST", "/style/remove", new JSONObject().put("token", Config.getInstance().getToken())
                .put("id", "B20240101101012"));
        row(list, "Late").findViewById(R.id.img_item0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        waitFor("the refusal", () -> String.valueOf(toastText()).contains("no such template"), 10000);
        assertFalse("the deleting notice goes", ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(row(list, "Late"));

        // The map's template button opens the same list in pick mode. There the delete icon is
        // gone and a row click returns the choice, stored for size 800 under tempa_id.
        click(map, R.id.img_item0);
        StyleListActivity pick = follow(map, StyleListActivity.class, 5000);
        RecyclerView choices = pick.findViewById(R.id.rcv_stylelist);
        assertEquals(View.GONE, row(choices, "Default 2").findViewById(R.id.img_item0).getVisibility());
        row(choices, "Default 2").findViewById(R.id.ll_list).performClick();
        returnResult(map, pick);
        assertEquals("20220818145006A", DBInfo.getString(DB.getInstance(map), 800, "tempa_id", ""));
    }

    /** J11: a new template labelled from an info group, one field restyled and moved, a background picked, saved. */
    @Test
    public void createTemplateFromGroup() throws Exception
    {
        String[] account = AppDriver.newAccount();
        String token = login(account);
        String room = server("POST", "/room/add", new JSONObject().put("token", token).put("name", "Shop")
                .put("msg1_name", "Product").put("msg2_name", "Price")).getString("room_id");
        for (String[] member : new String[][]{{"Green tea, large", "3.50"}, {"Tea", "12.75 EUR"}})
            server("POST", "/participant/add", new JSONObject().put("token", token).put("room_id", room)
                    .put("msg1", member[0]).put("msg2", member[1]));
        MapActivity map = AppDriver.signIn(account[0], account[1], R.id.btn_800);
        SettingActivityNew set = settings(map);
        click(set, R.id.btn_style_manage);
        StyleListActivity list = follow(set, StyleListActivity.class, 5000);
        click(list, R.id.top_icon);
        StyleCreateActivityNew editor = follow(list, StyleCreateActivityNew.class, 5000);
        // Before a group is chosen, the field labels come from the default names (the second is
        // Company), and the fifth field is visible.
        RadioButton second = editor.findViewById(R.id.rbt_msg2);
        assertEquals("Company", second.getText().toString());
        assertEquals(View.VISIBLE, editor.findViewById(R.id.rbt_msg5).getVisibility());

        waitFor("the groups", () -> RoomList.getInstance().isExit(room) != null, 10000);
        click(editor, R.id.group_spinner);
        // Item 1 of the group dialog is this room; its two labels replace the defaults, and the
        // third field hides since the room names only two.
        ShadowAlertDialog.getLatestAlertDialog().getListView().performItemClick(null, 1, 1);
        waitFor("the group's labels", () -> "Price".equals(second.getText().toString()), 10000);
        assertEquals(View.GONE, editor.findViewById(R.id.rbt_msg3).getVisibility());
        List<InfoObj> stored = new ArrayList<>();
        // Choosing the group also stores its two members in the local table.
        DBStaff.queryByRoomID(DB.getInstance(editor), room, stored);
        assertEquals("the group's members stay stored here", 2, stored.size());

        // The second field is restyled: red, size one step up, fake bold flipped, and a font
        // picked by name from the spinner's adapter.
        click(editor, R.id.rbt_msg2);
        click(editor, R.id.rbt_color_red);
        click(editor, R.id.btn_font_size_add);
        click(editor, R.id.chb_FakeBold);
        Spinner fonts = editor.findViewById(R.id.sp_temp_font);
        fonts.setSelection(((ArrayAdapter<String>) fonts.getAdapter()).getPosition("隶书"));
        AppDriver.idle(100);
        // Drags on the edit view by (60, 40); the saved x is later checked as the raw template's x
        // plus 60.
        drag(editor.findViewById(R.id.styleedit), 200, 200, 260, 240);

        pickBackground(editor, "默认背景3");

        AppDriver.type(editor, R.id.et_style_name, "Price tag");
        click(editor, R.id.top_icon);
        waitFor("the save", () -> "template saved".equals(toastText()), 10000);
        AppDriver.idle(500);
        assertTrue(editor.isFinishing());

        // The new template is the account's only one on the server. enalbe_msg 3 is fields 1 and 2
        // enabled, with bits 1 and 2 as in setEnMark(1 << (field - 1)), and msg_2 holds the second
        // member's Price.
        JSONObject saved = serverStyles(account[0]).getJSONObject(0);
        assertEquals("Price tag", saved.getString("temp_name"));
        assertEquals(room, saved.getString("room_id"));
        assertEquals("AC78004800000006", saved.getString("pic_id"));
        assertEquals(3, saved.getInt("enalbe_msg"));
        JSONObject field = saved.getJSONObject("msg_2");
        assertEquals("12.75 EUR", field.getString("value"));
        assertEquals(2, field.getInt("text_color"));
        assertEquals("隶书", field.getString("text_font_name"));
        JSONObject before = new JSONObject(raw(R.raw.style8_1)).getJSONObject("msg_2");
        // Expected values derive from the raw template the editor starts from: size plus one, bold
        // negated, and x plus the drag's 60.
        assertEquals(before.getInt("text_size") + 1, field.getInt("text_size"));
        assertEquals(!before.getBoolean("text_fakebold"), field.getBoolean("text_fakebold"));
        assertEquals(before.getInt("x") + 60, field.getInt("x"));
        StyleObj local = DBStyle.queryByTempId(DB.getInstance(map), saved.getString("_id"));
        assertEquals(saved.toString(), "Price tag", local.getName());

        // The older editor, still reached through Settings' group template button, takes the picked group's labels.
        click(set, R.id.btn_group_style);
        GroupSelectActivity groups = follow(set, GroupSelectActivity.class, 5000);
        RecyclerView groupRows = groups.findViewById(R.id.rcv_groupselect);
        waitFor("the groups", () -> groupRows.getAdapter().getItemCount() == 1, 10000);
        row(groupRows, "Shop").findViewById(R.id.ll_item0).performClick();
        // Picking the group row opens the older editor directly, which must show Price as the
        // second label and hide the third field.
        StyleCreateActivity older = follow(groups, StyleCreateActivity.class, 5000);
        assertEquals("Price", AppDriver.text(older, R.id.rbt_msg2));
        assertEquals(View.GONE, older.findViewById(R.id.rbt_msg3).getVisibility());
    }

    /** J12: a template opened from the list for editing is renamed, given a new background and saved twice. */
    @Test
    public void editRenameAndResaveTemplate() throws Exception
    {
        String[] account = AppDriver.newAccount();
        MapActivity map = AppDriver.signIn(account[0], account[1], R.id.btn_800);
        SettingActivityNew set = settings(map);
        click(set, R.id.btn_style_manage);
        StyleListActivity list = follow(set, StyleListActivity.class, 5000);
        RecyclerView rows = list.findViewById(R.id.rcv_stylelist);
        // The img_item2 icon opens the row for editing, and the editor starts with the template's
        // current name.
        row(rows, "Default 3").findViewById(R.id.img_item2).performClick();
        StyleEditActivity editor = follow(list, StyleEditActivity.class, 5000);
        assertEquals("Default 3", AppDriver.text(editor, R.id.et_style_name));
        pickBackground(editor, "默认背景2");
        // Two saves: renamed to Lobby with the new background, then reopened from the renamed row
        // and renamed to Lobby 2.
        save(list, editor, "Lobby");
        row(rows, "Lobby").findViewById(R.id.img_item2).performClick();
        save(list, follow(list, StyleEditActivity.class, 5000), "Lobby 2");

        // Both saves keep the built-in template's id, so the server holds one template with the
        // last name and the background from the first save.
        JSONArray saved = serverStyles(account[0]);
        assertEquals(1, saved.length());
        assertEquals("20220818145007A", saved.getJSONObject(0).getString("_id"));
        assertEquals("Lobby 2", saved.getJSONObject(0).getString("temp_name"));
        assertEquals("AC78004800000005", saved.getJSONObject(0).getString("pic_id"));
        StyleObj local = DBStyle.queryByTempId(DB.getInstance(map), "20220818145007A");
        assertEquals("Lobby 2", local.getName());
        assertEquals("AC78004800000005", local.getPicId());
        assertNotNull(row(rows, "Lobby 2"));
    }

    /**
     * Types the name, saves, waits until the editor is finishing, then calls onStart on the list
     * so it reloads as it would on return.
     */
    static void save(StyleListActivity list, StyleEditActivity editor, String name)
    {
        AppDriver.type(editor, R.id.et_style_name, name);
        click(editor, R.id.top_icon);
        waitFor("the save", editor::isFinishing, 10000);
        list.onStart(); // back on the list
    }

    /** Rendering: each enabled field is drawn inside its own rectangle, a disabled one not at all. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void renderedTemplatePlacesEachEnabledField()
    {
        // NATIVE graphics mode gives real pixels. Each pass enables one field by its bit (e.g.
        // field 3 is mark 4), draws it and requires every non-white pixel inside x..w, y..h, where
        // w and h act as the right and bottom edges, with at least one such pixel.
        StyleObj style = new StyleObj();
        style.setList_font(new java.util.ArrayList<>());
        style.setStyleValue(raw(R.raw.style8_1));
        Bitmap white = Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        style.setBgBmp(white);
        for (int field = 1; field <= 5; field++)
        {
            style.setEnMark(1 << (field - 1));
            style.setItemValue(field, "Field " + field);
            StyleObjItem item = style.getItemObj(field);
            Bitmap shown = StyleUtil.getBmp(style);
            int inside = 0;
            for (int y = 0; y < 480; y++)
                for (int x = 0; x < 800; x++)
                    if (shown.getPixel(x, y) != Color.WHITE)
                    {
                        assertTrue("field " + field + " drew at " + x + "," + y,
                                x >= item.x && x <= item.w && y >= item.y && y <= item.h);
                        inside++;
                    }
            assertTrue("field " + field + " drew nothing", inside > 0);
        }
        // Mark 0 enables no field, so the drawn bitmap must equal the white background.
        style.setEnMark(0);
        Bitmap none = StyleUtil.getBmp(style);
        assertTrue(none.sameAs(white));
    }

    /** A long value shrinks to its field's width; more lines than the field holds make it taller below its top. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void valueFitsItsField()
    {
        StyleObj style = new StyleObj();
        style.setList_font(new ArrayList<>());
        style.setStyleValue(raw(R.raw.style8_1));
        StyleObjItem item = style.getItemObj(1); // 160..760 wide, 40..150 high, size 80
        // The true flag makes the value fit: its width at the field's size must not exceed w - x,
        // which is 600 here.
        style.setItemValue(1, "Green tea, large and sweet", true);
        TextPaint paint = new TextPaint();
        paint.setTextSize(item.size);
        assertTrue(Layout.getDesiredWidth("Green tea, large and sweet", paint) <= item.w - item.x);

        // Three lines need at least 3 * 80 = 240 px, more than the 110 px field, so the field
        // grows downward while its top stays at 40.
        style.setItemValue(1, "Tea\nCoffee\nJuice", true);
        assertEquals(40, item.y);
        assertTrue(item.h - item.y >= 3 * item.size);
    }

    /** J23: the default names of the five info fields are edited; a cleared one takes its hint; a new template takes them. */
    @Test
    public void setDefaultFieldNames()
    {
        // The cleared second name falls back to its hint, Company; both names are kept in Config
        // and shown again when the screen reopens.
        SettingActivityNew set = settings(AppDriver.signInNewAccount());
        click(set, R.id.btn_temp_mark);
        TempMarkActivity marks = follow(set, TempMarkActivity.class, 5000);
        AppDriver.type(marks, R.id.et_mark1, "Guest");
        AppDriver.type(marks, R.id.et_mark2, "");
        click(marks, R.id.btn_save);
        assertTrue(marks.isFinishing());
        assertEquals("Guest", Config.getInstance().getInfo_label1());
        assertEquals("Company", Config.getInstance().getInfo_label2());

        click(set, R.id.btn_temp_mark);
        TempMarkActivity again = follow(set, TempMarkActivity.class, 5000);
        assertEquals("Guest", AppDriver.text(again, R.id.et_mark1));
        assertEquals("Company", AppDriver.text(again, R.id.et_mark2));

        click(set, R.id.btn_style_manage);
        StyleListActivity list = follow(set, StyleListActivity.class, 5000);
        // A new template takes the edited names as its field labels.
        click(list, R.id.top_icon);
        StyleCreateActivityNew editor = follow(list, StyleCreateActivityNew.class, 5000);
        assertEquals("Guest", AppDriver.text(editor, R.id.rbt_msg1));
        assertEquals("Company", AppDriver.text(editor, R.id.rbt_msg2));
        AppDriver.restartApp(); // the next test's install has no saved names
    }
}

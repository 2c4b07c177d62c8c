/*
 * Tests StyleBgActivity, the background manager opened from the settings screen. upload posts a
 * PNG to the server as multipart form data, the way another client of the account would, and
 * returns the new picture's id. onServer checks the stub server's state for that id. openSynced
 * opens the manager and waits until the sync lists five rows: three built-in backgrounds and the
 * two uploads. The positive button deletes a background on the server and hides it here; the
 * neutral button removes it only here, both from the database and as a file.
 */
package com.galnevia.sevencolor.activity.bgmanager;

import static com.galnevia.sevencolor.AppDriver.click;
import static com.galnevia.sevencolor.AppDriver.follow;
import static com.galnevia.sevencolor.AppDriver.server;
import static com.galnevia.sevencolor.AppDriver.waitFor;
import static com.galnevia.sevencolor.activity.template.TemplateJobsTest.press;
import static com.galnevia.sevencolor.activity.template.TemplateJobsTest.row;
import static com.galnevia.sevencolor.AppDriver.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galnevia.sevencolor.AppDriver;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.SettingActivityNew;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBPic;
import com.galnevia.sevencolor.view.Config;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class StyleBgTest
{
    /** A background uploaded by another client of the account (multipart part "image"); returns its id. */
    static String upload(String token, String name) throws Exception
    {
        // The name goes into the query unencoded, so callers pass plain words such as "Sea"; size
        // 800 and color 7 are query parameters.
        HttpURLConnection conn = (HttpURLConnection) new URL(AppDriver.SERVER + "/picture/upload?token=" + token
                + "&desc=" + name + "&size=800&color=7").openConnection();
        conn.setDoOutput(true);
        // The boundary b0 must match the "--b0" markers written into the body below.
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=b0");
        try (OutputStream out = conn.getOutputStream();
             InputStream png = RuntimeEnvironment.getApplication().getResources().openRawResource(R.raw.pic_21))
        {
            // The part is named "image" and its filename is the name with ".png" added.
            out.write(("--b0\r\nContent-Disposition: form-data; name=\"image\"; filename=\"" + name
                    + ".png\"\r\nContent-Type: image/png\r\n\r\n").getBytes(StandardCharsets.UTF_8));
            byte[] buffer = new byte[8192];
            // The stream is copied in 8 KiB chunks until read returns -1 at its end.
            for (int n; (n = png.read(buffer)) > 0; )
                out.write(buffer, 0, n);
            // The closing boundary ends with "--", which marks the end of the multipart body.
            out.write("\r\n--b0--\r\n".getBytes(StandardCharsets.UTF_8));
        }
        // The "\\A" delimiter makes next() return the whole response body, parsed as JSON for its
        // "id" field.
        return new JSONObject(new Scanner(conn.getInputStream(), "UTF-8").useDelimiter("\\A").next()).getString("id");
    }

    static boolean onServer(String id) throws Exception
    {
        // The stub server lists every stored picture under result_msg.pictures; the loop returns
        // true on the first entry whose id matches.
        JSONArray all = server("GET", "/stub/state", null).getJSONObject("result_msg").getJSONArray("pictures");
        for (int i = 0; i < all.length(); i++)
            if (id.equals(all.getJSONObject(i).getString("id")))
                return true;
        return false;
    }

    /** J13: the manager syncs the account's backgrounds, deletes one on the server, one only here; built-in ones stay. */
    @Test
    public void syncAndDeleteBackgrounds() throws Exception
    {
        SettingActivityNew set = settings(AppDriver.signInNewAccount());
        // The uploads use the token of the account just signed in, so the manager's sync sees them
        // as the account's own.
        String sea = upload(Config.getInstance().getToken(), "Sea");
        String hill = upload(Config.getInstance().getToken(), "Hill");
        StyleBgActivity manager = openSynced(set);
        RecyclerView list = manager.findViewById(R.id.rcv_bg);
        DB db = DB.getInstance(manager);
        // The database row holds the local path of the downloaded file; the file must exist after
        // the sync.
        File hillFile = new File(DBPic.queryByPicId(db, hill).getSave_url());
        assertTrue("downloaded", hillFile.isFile());

        // Deleting a built-in background is refused with the bg_no_del alert, and no confirmation
        // is shown.
        row(list, "默认背景2").findViewById(R.id.img_item0).performClick();
        assertEquals(manager.getString(R.string.bg_no_del),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        row(list, "Sea").findViewById(R.id.img_item0).performClick();
        press(DialogInterface.BUTTON_POSITIVE);
        // The server delete is asynchronous: the row count drops from 5 to 4 only once the server
        // answers.
        waitFor("the server delete", () -> list.getAdapter().getItemCount() == 4, 10000);
        assertFalse(onServer(sea));
        // After a server delete the database keeps the row with show set to 0 rather than removing
        // it.
        assertEquals("kept, hidden", 0, DBPic.queryByPicId(db, sea).getShow());

        row(list, "Hill").findViewById(R.id.img_item0).performClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        // The local delete runs at once, with no wait: 4 rows become 3, and the database row and
        // the file both go.
        assertEquals(3, list.getAdapter().getItemCount());
        assertNull(DBPic.queryByPicId(db, hill));
        assertFalse(hillFile.exists());
        // Even so, the background remains on the server.
        assertTrue("a local delete leaves the server alone", onServer(hill));
    }

    /** A local delete tapped while the server still removes another background leaves that removal to its own background. */
    @Test
    @org.robolectric.annotation.Config(qualifiers = "h1600dp") // every row on screen at once
    public void deleteHereWhileTheServerRemovesAnother() throws Exception
    {
        SettingActivityNew set = settings(AppDriver.signInNewAccount());
        String sea = upload(Config.getInstance().getToken(), "Sea");
        String hill = upload(Config.getInstance().getToken(), "Hill");
        StyleBgActivity manager = openSynced(set);
        RecyclerView list = manager.findViewById(R.id.rcv_bg);
        // The delete buttons are taken from the row views on screen, so all five rows must be laid
        // out; this is why the screen is 1600dp tall.
        View seaDelete = null, hillDelete = null;
        for (int i = 0; i < list.getChildCount(); i++)
        {
            View row = list.getChildAt(i);
            String name = ((TextView) row.findViewById(R.id.tv_item0)).getText().toString();
            if (name.equals("Sea")) seaDelete = row.findViewById(R.id.img_item0);
            if (name.equals("Hill")) hillDelete = row.findViewById(R.id.img_item0);
        }

        seaDelete.performClick();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the main looper one task at a time only until the dialog closes, so the server's
        // answer to the Sea delete is still pending when Hill is deleted.
        while (confirm.isShowing()) // the tap's own messages only, before the server's answer
            shadowOf(Looper.getMainLooper()).runOneTask();
        hillDelete.performClick();
        press(DialogInterface.BUTTON_NEUTRAL);
        DB db = DB.getInstance(manager);
        // The Sea removal still finishes on its own, setting show to 0, even though the local
        // delete ran in between.
        waitFor("the server delete", () -> DBPic.queryByPicId(db, sea).getShow() == 0, 10000);
        assertFalse(onServer(sea));
        assertNull(DBPic.queryByPicId(db, hill));
        // Five rows less Sea and Hill leaves 3.
        assertEquals(3, list.getAdapter().getItemCount());
    }

    /** Opens the background manager from the settings and waits until its sync lists the two uploads beside the three built-in ones. */
    private static StyleBgActivity openSynced(SettingActivityNew set) throws Exception
    {
        click(set, R.id.btn_bg_manage);
        StyleBgActivity manager = follow(set, StyleBgActivity.class, 5000);
        RecyclerView list = manager.findViewById(R.id.rcv_bg);
        // Five rows: three built-in backgrounds plus the two uploads.
        waitFor("the sync", () -> list.getAdapter().getItemCount() == 5, 10000);
        return manager;
    }
}

/*
 * Drives the device-ordering screen end to end under Robolectric, using fake labels in range and
 * the app's stub server. The test seeds one saved position on the server, opens the screen from
 * Settings, scans, reorders through the screen's drag callback, saves, reopens and clears. After
 * each step it checks the screen's list, the server's stored order and the local sort table
 * against each other. The macs helper reduces the screen's label list to MAC strings, so orders
 * compare as plain lists.
 */
package com.galnevia.sevencolor.activity.order;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;

import com.galnevia.sevencolor.AppDriver;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.SettingActivityNew;
import com.galnevia.sevencolor.activity.Simple.MapActivity;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBEslSort;
import com.galnevia.sevencolor.obj.EslObj;
import com.galnevia.sevencolor.view.Config;
import com.sl.comm.ScreenType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

import stub.label.FakeLabel;

@RunWith(RobolectricTestRunner.class)
public class DeviceSortTest {
    /**
     * Opens on the saved order, scans the seven-colour labels of the chosen size (adding those not
     * in it), drags the first to the end, saves the order (server and local table numbered by
     * position), loads it again on return, and clears it.
     */
    @Test
    public void scansDragsSavesLoadsAndClearsTheOrder() throws Exception {
        AppDriver.bluetoothOn();
        // Three 800x480 seven-colour labels are put in range, and a fourth of another screen type,
        // so a scan at the chosen size should leave the fourth out.
        for (String mac : new String[]{"A4:C1:38:21:00:01", "A4:C1:38:21:00:02", "A4:C1:38:21:00:03"})
            new FakeLabel(mac, ScreenType.S800X480C7).putInRange();
        new FakeLabel("A4:C1:38:21:00:04", ScreenType.S600X448).putInRange();
        MapActivity map = AppDriver.signInNewAccount();
        // Seeds the server with a one-entry order (label 03 at number 1) before the screen opens,
        // so the first wait expects exactly one saved row.
        AppDriver.server("POST", "/esl/upload/all", new JSONObject().put("token", Config.getInstance().getToken())
                .put("size", "800").put("color", 7).put("esls", new JSONArray()
                        .put(new JSONObject().put("mac", "A4:C1:38:21:00:03").put("color", 7).put("number", "1"))));
        SettingActivityNew settings = AppDriver.settings(map);
        AppDriver.click(settings, R.id.btn_device_sort);
        DeviceSortActivity sort = AppDriver.follow(settings, DeviceSortActivity.class, 5000);
        AppDriver.waitFor("the saved order", () -> sort.list_esl.size() == 1, 10000);
        AppDriver.click(sort, R.id.btn_scan);
        // The scan is over once its progress dialog closes; 03 is already listed, so only 01 and
        // 02 are added and the count reaches 3, with the 600x448 label skipped.
        AppDriver.waitFor("the scan", () -> !sort.dialog.isShowing(), 20000);
        assertEquals(3, sort.list_esl.size());
        List<String> order = macs(sort.list_esl);
        // The expected order moves the first MAC to the end, e.g. [03, 01, 02] becomes [01, 02,
        // 03].
        order.add(order.remove(0));
        RecyclerView list = sort.recyclerView;
        RecyclerView.ViewHolder first = list.getChildViewHolder(AppDriver.row(sort, R.id.rececle_device, 0));
        // Calls the screen's touch-helper callback directly, onMove from row 0 to row 2 and then
        // clearView as a drop would, instead of dispatching touch events.
        sort.callBack.onMove(list, first, list.getChildViewHolder(AppDriver.row(sort, R.id.rececle_device, 2)));
        sort.callBack.clearView(list, first);
        assertEquals(order, macs(sort.list_esl));

        AppDriver.click(sort, R.id.btn_sort);
        // Confirms the save dialog; a toast ending in ": 3" marks that three labels were saved.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the save", () -> String.valueOf(AppDriver.toastText()).endsWith(": 3"), 10000);
        JSONArray saved = AppDriver.server("GET", "/esl/query/all?color=7&size=800&token=" + Config.getInstance().getToken(), null).optJSONArray("data");
        DB db = DB.getInstance(sort);
        // Position i in the dragged order must carry number i+1 both on the server and in the
        // local table for size 800.
        for (int i = 0; i < 3; i++) {
            assertEquals(order.get(i), saved.optJSONObject(i).optString("mac"));
            assertEquals(i + 1, saved.optJSONObject(i).optInt("number"));
            assertEquals(i + 1, DBEslSort.getSortNumber(db, 800, order.get(i)));
        }

        // Reopening from Settings makes the screen load the order again, and it must equal the
        // dragged one.
        sort.finish();
        AppDriver.click(settings, R.id.btn_device_sort);
        DeviceSortActivity again = AppDriver.follow(settings, DeviceSortActivity.class, 5000);
        AppDriver.waitFor("the saved order", () -> macs(again.list_esl).equals(order), 10000);
        // The select-all button followed by its confirmation clears the order, after which the
        // server query must return no rows.
        AppDriver.click(again, R.id.btn_selectAll);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the clear", () -> again.list_esl.isEmpty(), 10000);
        assertEquals(0, AppDriver.server("GET", "/esl/query/all?color=7&size=800&token=" + Config.getInstance().getToken(), null).optJSONArray("data").length());
    }

    /**
     * Maps the labels to their MACs in list order, so two lists are equal only with the same MACs
     * in the same positions.
     */
    private static List<String> macs(List<EslObj> list) {
        List<String> macs = new ArrayList<>();
        for (EslObj esl : list)
            macs.add(esl.getMac());
        return macs;
    }
}

/*
 * Robolectric tests drive the device-group screens through AppDriver. They sign in, open the group
 * list from Settings, and add labels by QR scan, NFC tap and Bluetooth scan. They then tick rows,
 * clean the ticked labels and save. FakeLabel objects are then asked what pictures they show, and
 * AppDriver.server reads back the stored group. Every server query uses size 800 and colour 7,
 * which matches what rowOnServer creates, so the same queries see groups made by the app and by
 * the helper.
 */
package com.galnevia.sevencolor.activity.device.group;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.galnevia.sevencolor.AppDriver;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.SettingActivityNew;
import com.galnevia.sevencolor.activity.Simple.MapActivity;
import com.galnevia.sevencolor.activity.qrcode.CaptureActivity;
import com.galnevia.sevencolor.view.Config;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sl.comm.ScreenType;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import stub.camera.ShadowQrCamera;
import stub.label.FakeLabel;

@RunWith(RobolectricTestRunner.class)
public class DeviceGroupTest {
    /**
     * Collects labels by QR, NFC (the one of the other size is refused, one is then out of range)
     * and scan, numbers them in the order they are ticked, cleans them to their MAC QR pictures
     * (the absent one is reported failed) and saves the group.
     */
    @Test
    public void createsAGroupFromQrNfcAndScannedLabels() throws Exception {
        // Makes the device report NFC hardware, the NFC system feature and an enabled default
        // adapter before any screen opens, so that NFC taps can be delivered.
        Application app = RuntimeEnvironment.getApplication();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        // The three in-range labels get MACs ending :01, :02 and :03. small and away are only ever
        // tapped over NFC and are never put in range, so the later cleaning cannot reach away, and
        // the summary reports it as failed.
        FakeLabel[] labels = inRange("A4:C1:38:20:01:0", 3);
        FakeLabel small = new FakeLabel("A4:C1:38:20:01:09", ScreenType.S600X448);
        FakeLabel away = new FakeLabel("A4:C1:38:20:01:04", ScreenType.S800X480C7);
        DeviceGroupActivity groups = openGroups(AppDriver.signInNewAccount());
        AppDriver.click(groups, R.id.top_icon);
        CreateDeviceGroupActivity create = AppDriver.follow(groups, CreateDeviceGroupActivity.class, 5000);
        AppDriver.click(create, R.id.image_scan_qr);
        CaptureActivity capture = AppDriver.follow(create, CaptureActivity.class, 5000);
        // The camera shadow shows labels[1]'s MAC as the QR content, and the capture result is
        // handed back to the create screen.
        ShadowQrCamera.showQr(labels[1].getMac());
        AppDriver.returnResult(create, capture);
        AppDriver.nfcTap(create, labels[2].tap());
        // The count reads 2 once the QR label and the tapped label are both listed.
        AppDriver.waitFor("the NFC label", () -> AppDriver.text(create, R.id.tv_eslcount).equals("2"), 10000);
        labels[2].takeAway();
        AppDriver.nfcTap(create, away.tap());
        AppDriver.waitFor("the second NFC label", () -> AppDriver.text(create, R.id.tv_eslcount).equals("3"), 10000);
        away.takeAway();
        AppDriver.nfcTap(create, small.tap());
        // The refusal is an alert whose message starts with the 600x448 label's MAC.
        // String.valueOf turns a null message into "null", so startsWith is never called on null
        // while the wait polls.
        AppDriver.waitFor("the refusal", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()).startsWith(small.getMac()), 10000);
        small.takeAway();
        AppDriver.click(create, R.id.btn_update);
        // The scan keeps create.dialog showing until it ends. After that, labels[0], which is
        // reached only over Bluetooth, has a row that the ticking below can find.
        AppDriver.waitFor("the scan", () -> !create.dialog.isShowing(), 20000);
        // Ticking numbers rows in tick order: labels[2] gets 1, away 2, labels[0] 3 and labels[1]
        // 4, which is why labels[0] must show "3". order is the ticked list without away, that is,
        // the labels the cleaning can reach.
        FakeLabel[] order = {labels[2], labels[0], labels[1]};
        FakeLabel[] ticked = {labels[2], away, labels[0], labels[1]};
        for (FakeLabel label : ticked)
            row(create, label).findViewById(R.id.chb_item0).performClick();
        assertEquals("3", ((TextView) row(create, labels[0]).findViewById(R.id.text_number)).getText());

        // After cleaning, each reached label's first shown picture must decode as a QR of its own
        // MAC. away shows nothing, and the summary names it followed by the failure text.
        String summary = batch(create, R.id.btn_map);
        for (FakeLabel label : order)
            assertEquals(label.getMac(), qr(label.getShown(0)));
        assertTrue(summary, summary.contains(away.getMac() + create.getString(R.string.ble_train_fail)));
        assertNull(away.getShown(0));
        // Naming the group and tapping top_icon saves it. The screen finishing marks the save as
        // done, and its result is handed back to the group list, which should then list "Hall"
        // first.
        AppDriver.type(create, R.id.et_groupname, "Hall");
        AppDriver.click(create, R.id.top_icon);
        AppDriver.waitFor("the save", create::isFinishing, 10000);
        AppDriver.returnResult(groups, create);
        AppDriver.waitFor("the new group", () -> firstName(groups).equals("Hall"), 10000);
        // The saved members come back in tick order and include away, even though its cleaning
        // failed.
        JSONArray saved = AppDriver.server("GET", "/esl/query?token=" + Config.getInstance().getToken() + "&group_id="
                + group(0).getString("group_id"), null).getJSONArray("result_msg");
        for (int i = 0; i < ticked.length; i++)
            assertEquals(ticked[i].getMac(), saved.getJSONObject(i).getString("mac"));
    }

    /**
     * Loads a group's members, scans, drops one member and adds a new label at the end, cleans
     * the labels in range, saves it under a new name, then deletes it.
     */
    @Test
    public void editsRenamesAndDeletesAGroup() throws Exception {
        // Members :01 and :02 go to the server with numbers 1 and 2. :03 is in range but is not a
        // member.
        FakeLabel[] labels = inRange("A4:C1:38:20:02:0", 3);
        MapActivity map = AppDriver.signInNewAccount();
        String token = Config.getInstance().getToken();
        String id = rowOnServer(token, new JSONArray()
                .put(new JSONObject().put("mac", labels[0].getMac()).put("number", "1"))
                .put(new JSONObject().put("mac", labels[1].getMac()).put("number", "2")));
        DeviceGroupActivity groups = openGroups(map);
        AppDriver.waitFor("the group", () -> firstName(groups).equals("Row"), 10000);
        AppDriver.row(groups, R.id.rcv_devicegroup, 0).performClick();
        GroupDeviceListActivity edit = AppDriver.follow(groups, GroupDeviceListActivity.class, 5000);
        AppDriver.waitFor("the members", () -> AppDriver.text(edit, R.id.tv_eslcount).equals("2"), 10000);
        tap(edit, R.id.btn_update);
        AppDriver.waitFor("the scan", () -> !edit.dialog.isShowing(), 20000);
        // Ticking the loaded labels[0] drops it. Ticking the new labels[2] adds it after the
        // remaining member, so it is numbered 2.
        row(edit, labels[0]).findViewById(R.id.chb_item0).performClick();
        row(edit, labels[2]).findViewById(R.id.chb_item0).performClick();
        assertEquals("2", ((TextView) row(edit, labels[2]).findViewById(R.id.text_number)).getText());
        batch(edit, R.id.btn_map);
        // The dropped member gets no picture. labels[2]'s QR is read from its picture at index 1.
        assertNull(labels[0].getShown(0));
        assertEquals(labels[2].getMac(), qr(labels[2].getShown(1)));
        AppDriver.type(edit, R.id.et_groupname, "Row 2");
        tap(edit, R.id.top_icon);
        AppDriver.waitFor("the save", edit::isFinishing, 10000);
        AppDriver.returnResult(groups, edit);
        AppDriver.waitFor("the renamed group", () -> firstName(groups).equals("Row 2"), 10000);
        // The rename keeps the group id from rowOnServer. The server still holds two members, with
        // labels[2] second.
        JSONArray saved = AppDriver.server("GET", "/esl/query?token=" + token + "&group_id=" + id, null).getJSONArray("result_msg");
        assertEquals(2, saved.length());
        assertEquals(labels[2].getMac(), saved.getJSONObject(1).getString("mac"));

        // Deleting the first row and confirming should empty the account's 800/colour-7 group list
        // on the server, which the wait polls.
        AppDriver.row(groups, R.id.rcv_devicegroup, 0).findViewById(R.id.img_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppDriver.waitFor("the delete", () -> AppDriver.server("GET", "/esl/group/query?color=7&size=800&token=" + token, null)
                .getJSONArray("data").length() == 0, 10000);
    }

    /** Members that the server lists without numbers are all loaded. */
    @Test
    public void loadsMembersWithoutNumbers() throws Exception {
        // These members carry only a mac and no number field. The count reaching 2 shows that both
        // still load.
        MapActivity map = AppDriver.signInNewAccount();
        rowOnServer(Config.getInstance().getToken(), new JSONArray()
                .put(new JSONObject().put("mac", "A4:C1:38:20:03:01"))
                .put(new JSONObject().put("mac", "A4:C1:38:20:03:02")));
        DeviceGroupActivity groups = openGroups(map);
        AppDriver.waitFor("the group", () -> firstName(groups).equals("Row"), 10000);
        AppDriver.row(groups, R.id.rcv_devicegroup, 0).performClick();
        GroupDeviceListActivity edit = AppDriver.follow(groups, GroupDeviceListActivity.class, 5000);
        AppDriver.waitFor("the members", () -> AppDriver.text(edit, R.id.tv_eslcount).equals("2"), 10000);
    }

    /**
     * Each MAC is the prefix with i+1 appended, so prefix ":0" with count 3 gives :01 to :03. A
     * count above 9 would append two digits. Every label is 800x480 seven-colour and is put in
     * range after Bluetooth is on.
     */
    private static FakeLabel[] inRange(String macPrefix, int count) {
        AppDriver.bluetoothOn();
        FakeLabel[] labels = new FakeLabel[count];
        for (int i = 0; i < count; i++)
            (labels[i] = new FakeLabel(macPrefix + (i + 1), ScreenType.S800X480C7)).putInRange();
        return labels;
    }

    /** Creates the account's group "Row" (800x480, seven colours) on the server with these members; returns its id. */
    private static String rowOnServer(String token, JSONArray esls) throws Exception {
        // "G" plus System.nanoTime gives each created group its own id. The string size "800" and
        // colour 7 match the query strings used by group and the delete check.
        String id = "G" + System.nanoTime();
        AppDriver.server("POST", "/esl/group/create", new JSONObject().put("token", token).put("name", "Row")
                .put("group_id", id).put("size", "800").put("color", 7));
        AppDriver.server("POST", "/esl/upload", new JSONObject().put("token", token).put("group_id", id).put("esls", esls));
        return id;
    }

    private static DeviceGroupActivity openGroups(MapActivity map) {
        SettingActivityNew settings = AppDriver.settings(map);
        AppDriver.click(settings, R.id.btn_device_group);
        return AppDriver.follow(settings, DeviceGroupActivity.class, 5000);
    }

    /**
     * Returns "" when the first row has no text_name view, so waitFor polls again instead of
     * failing on null.
     */
    private static String firstName(DeviceGroupActivity groups) {
        TextView name = AppDriver.row(groups, R.id.rcv_devicegroup, 0).findViewById(R.id.text_name);
        return name == null ? "" : name.getText().toString();
    }

    /**
     * index counts the token's 800/colour-7 groups in the server's order. The first test reads
     * index 0 after creating one group for the account it just signed in.
     */
    private static JSONObject group(int index) throws Exception {
        return AppDriver.server("GET", "/esl/group/query?color=7&size=800&token=" + Config.getInstance().getToken(), null)
                .getJSONArray("data").getJSONObject(index);
    }

    /** Taps a button of a screen that takes a tap only a second after the last one. */
    private static void tap(android.app.Activity activity, int id) throws InterruptedException {
        // 1050 ms is just over the one-second gap the screen needs between taps.
        Thread.sleep(1050);
        AppDriver.click(activity, id);
    }

    /** Cleans the numbered labels and returns the summary. */
    private static String batch(android.app.Activity activity, int id) throws InterruptedException {
        tap(activity, id);
        return AppDriver.confirmAndWaitForSummary();
    }

    private static View row(android.app.Activity activity, FakeLabel label) {
        // Rows are searched by index, and the first whose mac text starts with the label's MAC
        // wins, so extra text after the MAC still matches. If no row matches, an AssertionError
        // naming the MAC is thrown.
        int count = ((RecyclerView) activity.findViewById(R.id.rcv_devicelist)).getAdapter().getItemCount();
        for (int i = 0; i < count; i++) {
            View row = AppDriver.row(activity, R.id.rcv_devicelist, i);
            if (((TextView) row.findViewById(R.id.mac)).getText().toString().startsWith(label.getMac()))
                return row;
        }
        throw new AssertionError("no row of " + label.getMac());
    }

    private static String qr(Bitmap picture) throws Exception {
        // The bitmap's ARGB pixels are copied row by row, with the stride equal to the width, then
        // passed to ZXing through RGBLuminanceSource and HybridBinarizer. A picture with no
        // readable QR makes decode throw, which fails the test.
        int[] pixels = new int[picture.getWidth() * picture.getHeight()];
        picture.getPixels(pixels, 0, picture.getWidth(), 0, 0, picture.getWidth(), picture.getHeight());
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(picture.getWidth(), picture.getHeight(), pixels)))).getText();
    }
}

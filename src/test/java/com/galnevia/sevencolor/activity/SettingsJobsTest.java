/*
 * Robolectric tests drive the Settings tab. They check that each button starts the expected
 * screen, that each basic-settings entry opens, that the encryption and style switches survive an
 * app restart, that the help screen's links work, and that the new-version notice behaves as
 * expected. The map field holds the current main screen: settings() signs in a new account and
 * sets it, settingsTab() opens Settings from it, and toMain() goes back and replaces it. Screen
 * starts are checked either through Robolectric's record of the next started activity or by
 * following the activity with AppDriver.follow.
 */
package com.galnevia.sevencolor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.galnevia.sevencolor.AppDriver;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.InfoGroup.GroupListActivity;
import com.galnevia.sevencolor.activity.InfoGroup.GroupSelectActivity;
import com.galnevia.sevencolor.activity.Simple.MapActivity;
import com.galnevia.sevencolor.activity.bgmanager.StyleBgActivity;
import com.galnevia.sevencolor.activity.device.clean.DeviceListActivity;
import com.galnevia.sevencolor.activity.device.group.DeviceGroupActivity;
import com.galnevia.sevencolor.activity.device.read.ReadDeviceInfoActivity;
import com.galnevia.sevencolor.activity.floyd.FloydActivity;
import com.galnevia.sevencolor.activity.order.DeviceSortActivity;
import com.galnevia.sevencolor.activity.senior.SeniorSyncActivity;
import com.galnevia.sevencolor.activity.tablebind.MainActivity;
import com.galnevia.sevencolor.activity.template.StyleListActivity;
import com.galnevia.sevencolor.activity.template.TempMarkActivity;
import com.galnevia.sevencolor.activity.welcome.DirectionsActivity;
import com.galnevia.sevencolor.activity.welcome.NavigationActivity;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.obj.ScreenEnum;
import com.sl.comm.ScreenType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;


import stub.label.FakeLabel;

/** The Settings tab and the screens it starts: basic settings, About, help, the new-version notice. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    /**
     * Set by settings() and toMain(). settingsTab() reads it, so one of those, or a direct
     * assignment, must come first.
     */
    private MapActivity map;

    /** The Settings tab, opened from the main screen. */
    private SettingActivityNew settingsTab() {
        return AppDriver.settings(map);
    }

    /** A new account signed in, on its main screen's Settings tab. */
    private SettingActivityNew settings() {
        map = AppDriver.signInNewAccount();
        return settingsTab();
    }

    /** Back to the main screen by its tab, which checks the version again. */
    private void toMain(SettingActivityNew settings) {
        AppDriver.click(settings, R.id.tab_primary_sync);
        map = AppDriver.follow(settings, MapActivity.class, 2000);
    }

    /**
     * Clicks the button and takes the next started Intent from the shadow. The test fails if that
     * intent targets another class, or if no activity was started and the intent is null.
     */
    private static Intent opened(Activity from, int button, Class<?> expected) {
        AppDriver.click(from, button);
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** A tap a second after the last one (the label list takes quicker taps as one). */
    private static void tap(Activity activity, int button) throws InterruptedException {
        // The one-second sleep makes each tap count on its own.
        Thread.sleep(1000);
        AppDriver.click(activity, button);
    }

    private static BasicSettingActivity basicSettings(SettingActivityNew settings) {
        AppDriver.click(settings, R.id.btn_basic_setting);
        return AppDriver.follow(settings, BasicSettingActivity.class, 2000);
    }

    @Test
    public void settingsTabReachesEachScreen() {
        SettingActivityNew settings = settings();
        // Each pair is a button id and the activity class that the button must start.
        Object[][] screens = {{R.id.btn_style_manage, StyleListActivity.class}, {R.id.btn_bg_manage, StyleBgActivity.class},
                {R.id.btn_group_manage, GroupListActivity.class}, {R.id.btn_floyd, FloydActivity.class},
                {R.id.btn_device_list, DeviceListActivity.class}, {R.id.btn_device_read, ReadDeviceInfoActivity.class},
                {R.id.btn_device_group, DeviceGroupActivity.class}, {R.id.btn_device_sort, DeviceSortActivity.class},
                {R.id.btn_font_bank, TTfManagerActivity.class}, {R.id.btn_temp_mark, TempMarkActivity.class},
                {R.id.btn_help, HelpActivity.class}, {R.id.btn_basic_setting, BasicSettingActivity.class}};
        for (Object[] screen : screens) {
            // No extras: the template and background lists open in their manage mode.
            assertNull(opened(settings, (Integer) screen[0], (Class<?>) screen[1]).getExtras());
        }
        // Group style opens the same group picker as the senior sync path, but with isSet true.
        assertTrue(opened(settings, R.id.btn_group_style, GroupSelectActivity.class).getBooleanExtra("isSet", false));
        opened(settings, R.id.tab_senior_sync, SeniorSyncActivity.class);
        opened(settings, R.id.tab_primary_sync, MapActivity.class);
        // The main-screen tab finishes Settings as it switches.
        assertTrue(settings.isFinishing());
    }

    @Test
    public void basicSettingsOpenEachEntry() {
        BasicSettingActivity basic = basicSettings(settings());
        // The guide opens again (status 1) with its picture.
        AppDriver.click(basic, R.id.btn_set_help);
        NavigationActivity guide = AppDriver.follow(basic, NavigationActivity.class, 2000);
        // The guide is checked to have received status 1.
        assertEquals(1, guide.getIntent().getIntExtra("status", -1));
        assertNotNull(((ImageView) guide.findViewById(R.id.show_img)).getDrawable());
        opened(basic, R.id.btn_instructions, DirectionsActivity.class);
        opened(basic, R.id.btn_set_pwd, PwdChangeActivity.class);
        opened(basic, R.id.btn_set_info, UserInfoActivity.class);
        AppDriver.click(basic, R.id.btn_bind);
        // The bind entry is followed rather than only checked, with a 10 s limit.
        AppDriver.follow(basic, MainActivity.class, 10000);
        AppDriver.click(basic, R.id.btn_about);
        AboutActivityBasic about = AppDriver.follow(basic, AboutActivityBasic.class, 2000);
        // The version text is the version string resource followed by the fixed version name.
        assertEquals(about.getString(R.string.version) + "1.0.3.06R01", AppDriver.text(about, R.id.text_version));
        // A new screen size: the account's data is downloaded again and the choice kept.
        AppDriver.click(basic, R.id.ch_size);
        SelectScreenActivity select = AppDriver.follow(basic, SelectScreenActivity.class, 2000);
        assertEquals(View.VISIBLE, select.findViewById(R.id.ll_item0).getVisibility());
        // btn_600 picks another size, and the sync that follows may take up to 20 s.
        AppDriver.click(select, R.id.btn_600);
        AppDriver.waitFor("the sync to finish", select::isFinishing, 20000);
        // The saved "screensize" value becomes Screen_T2's type.
        assertEquals(ScreenEnum.Screen_T2.type, DBInfo.getInt(DB.getInstance(basic), 0, "screensize", 0));
    }

    @Test
    public void switchesAreKeptAndEncryptionHidesTheLockButtons() throws Exception {
        // Restarting first means the switches start from their saved state; encryption starts
        // checked, as the next assert requires.
        AppDriver.restartApp();
        SettingActivityNew settings = settings();
        BasicSettingActivity basic = basicSettings(settings);
        CheckBox encrypt = basic.findViewById(R.id.my_check);
        assertTrue(encrypt.isChecked());
        encrypt.performClick();
        // The style switch is turned on, and the restart below checks that it was kept.
        AppDriver.click(basic, R.id.style_cgheck);
        // After a restart of the app the screen shows the saved switches.
        AppDriver.restartApp();
        // The Settings tab from before the restart is used to open basic settings again.
        BasicSettingActivity again = basicSettings(settings);
        assertFalse(((CheckBox) again.findViewById(R.id.my_check)).isChecked());
        assertTrue(((CheckBox) again.findViewById(R.id.style_cgheck)).isChecked());

        // Without encryption the label list offers bind, unbind and key in its select mode.
        BluetoothAdapter.getDefaultAdapter().enable();
        FakeLabel label = new FakeLabel("A4:C1:38:00:51:25", ScreenType.S800X480C7);
        label.putInRange();
        try {
            AppDriver.click(settings, R.id.btn_device_list);
            DeviceListActivity list = AppDriver.follow(settings, DeviceListActivity.class, 2000);
            AppDriver.click(list, R.id.btn_scan);
            AppDriver.waitFor("the label", () -> ((RecyclerView) list.findViewById(R.id.rcv_devicelist))
                    .getAdapter().getItemCount() == 1, 10000);
            ((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // btn_select switches the label list into its select mode.
            tap(list, R.id.btn_select);
            assertEquals(View.VISIBLE, list.findViewById(R.id.btn_bind).getVisibility());
            // With encryption on again they stay hidden.
            ((CheckBox) again.findViewById(R.id.my_check)).performClick();
            // The first tap leaves select mode and the second enters it again, so the buttons are
            // laid out afresh with encryption on.
            tap(list, R.id.btn_select);
            tap(list, R.id.btn_select);
            assertEquals(View.GONE, list.findViewById(R.id.btn_bind).getVisibility());
        } finally {
            // The fake label goes out of range even when a check fails.
            label.outOfRange();
        }
    }

    @Test
    public void helpOpensTheTutorialsAndTheManual() {
        SettingActivityNew settings = settings();
        AppDriver.click(settings, R.id.btn_help);
        HelpActivity help = AppDriver.follow(settings, HelpActivity.class, 2000);
        AppDriver.click(help, R.id.btn_directions);
        DirectionsActivity manual = AppDriver.follow(help, DirectionsActivity.class, 2000);
        // The manual view's text names the PDF and its page count.
        assertEquals("galnevia_7s.pdf: 1 pages", AppDriver.text(manual, R.id.pdfView));
        // With no browser installed a link does nothing.
        AppDriver.click(help, R.id.btn_video1);
        // No activity can handle ACTION_VIEW yet, so nothing is started and help stays open.
        assertNull(shadowOf(help).getNextStartedActivity());
        assertFalse(help.isFinishing());

        // A browser activity is registered with an ACTION_VIEW filter in the default category for
        // https, so the links can resolve from here on.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("https");
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(browser, filter);
        // Each pair is a button id and the video id that must end its link.
        Object[][] videos = {{R.id.btn_video1, "BV1fg411j7LR"}, {R.id.btn_video2, "BV1N64y1x7Bn"},
                {R.id.btn_video3, "BV1My4y1j7a7"}, {R.id.btn_video4, "BV1tQ4y1z7r9"}, {R.id.btn_video5, "BV1EQ4y1D7V1"},
                {R.id.btn_video6, "BV1zq4y1W7Fa"}, {R.id.btn_video7, "BV1f64y1s7Fo"}, {R.id.btn_video8, "BV1yU4y1n7xo"}};
        for (Object[] video : videos) {
            AppDriver.click(help, (Integer) video[0]);
            Intent chooser = shadowOf(help).getNextStartedActivity();
            // Each link is wrapped in a chooser whose EXTRA_INTENT is the view intent for the
            // video page.
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            Intent view = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_VIEW, view.getAction());
            assertEquals("https://www.bilibili.com/video/" + video[1], view.getDataString());
        }
        // Once a link can be opened, help finishes, which it did not do when no browser was
        // present.
        assertTrue(help.isFinishing());
    }

    /** The notice the main screen raises within the time (null if none), other than the one before. */
    private static PopupWindow noticeWithin(PopupWindow before, long ms) {
        // Waits until the latest popup differs from before or ms has passed. waitFor's limit is 1
        // s longer, so the deadline check ends the wait, and null is returned if no new popup
        // appeared.
        long end = System.currentTimeMillis() + ms;
        AppDriver.waitFor("the check", () -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != before
                || System.currentTimeMillis() > end, ms + 1000);
        PopupWindow latest = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        return latest != before ? latest : null;
    }

    @Test
    public void newerVersionIsAnnouncedUntilNotToBeReminded() throws Exception {
        // The stub's version is changed during the test and reset to versionCode 0 in the finally
        // block.
        AppDriver.server("POST", "/stub/version", new JSONObject().put("versionCode", 33).put("version", "1.0.3"));
        try {
            map = AppDriver.signInNewAccount();
            // The same version as the app's own (manifest versionCode 33) is not announced.
            assertNull(noticeWithin(null, 2000));
            // A newer versionCode, 34, with a download URL and a description.
            AppDriver.server("POST", "/stub/version", new JSONObject().put("name", "app").put("version", "1.0.4")
                    .put("versionCode", 34).put("url", "https://server.example/app.apk").put("desc", "fixes"));
            // Going back to the main screen through its tab makes it check the version again.
            toMain(settingsTab());
            PopupWindow notice = noticeWithin(null, 5000);
            assertNotNull(notice);
            assertEquals("1.0.4", ((TextView) notice.getContentView().findViewById(R.id.text_version)).getText().toString());
            CheckBox dontRemind = notice.getContentView().findViewById(R.id.checkbox);
            assertFalse(dontRemind.isChecked());
            // "Don't remind" is ticked and the notice is closed with its cancel button.
            dontRemind.performClick();
            notice.getContentView().findViewById(R.id.pop_cancle).performClick();
            assertFalse(notice.isShowing());
            toMain(settingsTab());
            // With reminders off, no new notice appears within 2 s.
            assertNull(noticeWithin(notice, 2000));
            // The basic settings show the same choice, and turning it on again brings the notice back.
            SettingActivityNew settings = settingsTab();
            BasicSettingActivity basic = basicSettings(settings);
            // my_checksv shows the same reminder choice, now unchecked.
            CheckBox prompt = basic.findViewById(R.id.my_checksv);
            assertFalse(prompt.isChecked());
            prompt.performClick();
            // top_return leaves basic settings before the switch to the main screen.
            AppDriver.click(basic, R.id.top_return);
            toMain(settings);
            assertNotNull(noticeWithin(notice, 5000));
        } finally {
            // Posting versionCode 0 resets the stub's announced version so that it does not affect
            // later tests.
            AppDriver.server("POST", "/stub/version", new JSONObject().put("versionCode", 0));
        }
    }
}

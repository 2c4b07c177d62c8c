/*
 * Settings tab screen built on BaseActivity, which takes the layout from setContentLayoutId and
 * calls init to set up the screen. init routes the thirteen management buttons to this activity's
 * onClick, which maps each button id to one target screen. The bottom bar switches tabs through
 * skipActivityFinish, while the buttons here use skipActivity. exitTime carries the back-key
 * timing from one press to the next.
 */
package com.galnevia.sevencolor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.InfoGroup.GroupListActivity;
import com.galnevia.sevencolor.activity.InfoGroup.GroupSelectActivity;
import com.galnevia.sevencolor.activity.Simple.MapActivity;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.activity.bgmanager.StyleBgActivity;
import com.galnevia.sevencolor.activity.device.clean.DeviceListActivity;
import com.galnevia.sevencolor.activity.device.group.DeviceGroupActivity;
import com.galnevia.sevencolor.activity.device.read.ReadDeviceInfoActivity;
import com.galnevia.sevencolor.activity.floyd.FloydActivity;
import com.galnevia.sevencolor.activity.order.DeviceSortActivity;
import com.galnevia.sevencolor.activity.senior.SeniorSyncActivity;
import com.galnevia.sevencolor.activity.template.StyleListActivity;
import com.galnevia.sevencolor.activity.template.TempMarkActivity;
import com.galnevia.sevencolor.view.BtnView;
import com.galnevia.sevencolor.view.ToastView;

/**
 * Settings tab, the third of the bottom bar. It opens the management screens: templates and
 * backgrounds in their manage mode, info groups, labels, the picture editor, fonts, field names,
 * help and the basic settings.
 */
public class SettingActivityNew extends BaseActivity {
    /**
     * Time of the last back press that showed the exit toast; starting at 0 means the first press
     * always shows the toast.
     */
    private long exitTime = 0;

    @Override
    protected int setContentLayoutId() {
        // This layout must hold every id listed in init plus btn_button, or findViewById returns
        // null and setting the listener throws.
        return R.layout.activity_setting_new;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // Like the other two tabs, the back arrow is hidden.
        showStatusView(true);
        hideBackView();
        setTitle(R.string.title_setting);
        // Each id here needs a matching case in onClick; an id without one is clickable but does
        // nothing.
        int[] ids = {R.id.btn_style_manage, R.id.btn_bg_manage, R.id.btn_group_manage, R.id.btn_group_style,
                R.id.btn_floyd, R.id.btn_device_list, R.id.btn_device_read, R.id.btn_device_group,
                R.id.btn_device_sort, R.id.btn_font_bank, R.id.btn_temp_mark, R.id.btn_help, R.id.btn_basic_setting};
        for (int id : ids) {
            findViewById(id).setOnClickListener(this);
        }
        BtnView btnView = findViewById(R.id.btn_button);
        // BtnView checks the setting tab for index 2 but reports it as 3; 1 is MapActivity and 2
        // SeniorSyncActivity.
        btnView.setCurr_activity(2);
        // The bar reports only the two other tabs; any other index falls through both checks and
        // the screen stays open.
        btnView.setOnClickListener(new BtnView.BtnButtonResult() {
            @Override
            public void onResult(int index) {
                if (index == 1) {
                    skipActivityFinish(MapActivity.class);
                } else if (index == 2) {
                    skipActivityFinish(SeniorSyncActivity.class);
                }
            }
        });
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_style_manage:
                skipActivity(StyleListActivity.class);
                break;
            case R.id.btn_bg_manage:
                skipActivity(StyleBgActivity.class);
                break;
            case R.id.btn_group_manage:
                skipActivity(GroupListActivity.class);
                break;
            case R.id.btn_group_style:
                // From the settings page: a picked group opens the template editor.
                Intent intent = new Intent(context, GroupSelectActivity.class);
                // A plain Intent is used here instead of skipActivity because the target needs the
                // extra.
                intent.putExtra("isSet", true);
                startActivity(intent);
                break;
            case R.id.btn_floyd:
                skipActivity(FloydActivity.class);
                break;
            case R.id.btn_device_list:
                skipActivity(DeviceListActivity.class);
                break;
            case R.id.btn_device_read:
                skipActivity(ReadDeviceInfoActivity.class);
                break;
            case R.id.btn_device_group:
                skipActivity(DeviceGroupActivity.class);
                break;
            case R.id.btn_device_sort:
                skipActivity(DeviceSortActivity.class);
                break;
            case R.id.btn_font_bank:
                // TTfManagerActivity, HelpActivity and BasicSettingActivity are not imported, so
                // they live in this class's package.
                skipActivity(TTfManagerActivity.class);
                break;
            case R.id.btn_temp_mark:
                skipActivity(TempMarkActivity.class);
                break;
            case R.id.btn_help:
                skipActivity(HelpActivity.class);
                break;
            case R.id.btn_basic_setting:
                skipActivity(BasicSettingActivity.class);
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Example: the first press at 10000 ms finds 10000 - 0 > 2000, so it shows the toast and
        // stores 10000; a press at 11500 gives 1500, so finish runs.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // A second back press within 2000 ms closes the screen.
            if (System.currentTimeMillis() - exitTime > 2000) {
                ToastView.showToast(context, getString(R.string.key_appexit));
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            // Returning true consumes the back key so the default back handling does not also run;
            // other keys go to super.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}

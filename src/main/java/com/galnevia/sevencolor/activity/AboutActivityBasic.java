/*
 * Shows the app's version on an about screen. init binds the version label, and onBaseCreate then
 * fills it with the localized version prefix followed by a fixed build string. The top return
 * button closes the screen.
 */
package com.galnevia.sevencolor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;

/**
 * 基础：关于
 */
public class AboutActivityBasic extends BaseActivity {

    TextView textVsrsion;     //版本号


    @Override
    protected void init(Bundle savedInstanceState) {
        textVsrsion = findViewById(R.id.text_version);
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
        // Depends on init having run first, because textVsrsion is only bound there.
        textVsrsion.setText(getResources().getString(R.string.version)+ "1.0.3.06R01");
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.top_return:
                finish();
                break;
        }
    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_about_basic;
    }
}

/*
 * Shows a help screen whose buttons either open the in-app directions screen or hand a fixed video
 * URL to whatever app can view it. init looks up each button and registers the activity itself as
 * its click listener, so onClick tells the buttons apart only by view id. Each video button goes
 * through openBrowser, which offers an app chooser and then closes this screen.
 */
package com.galnevia.sevencolor.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.activity.welcome.DirectionsActivity;

/**
 * Relies on BaseActivity for the layout hook, the title bar, skipActivity and the
 * View.OnClickListener that setOnClickListener(this) requires.
 */
public class HelpActivity extends BaseActivity {


    private Button   btnDirections;//弹出新的功能说使用说明的页面
    private Button   btnVideo1, btnVideo2, btnVideo3, btnVideo4, btnVideo5, btnVideo6, btnVideo7, btnVideo8;//打开浏览器，跳转到bilibili，并且播放内置视频
    Intent intent;

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {

    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_help;
    }

    /**
     * InitUi时 显示view
     *
     * @param savedInstanceState
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        setTitle(R.string.set_help_title);
        btnDirections = findViewById(R.id.btn_directions);
        // Every registered button reports to onClick, which tells them apart only by id, so a new
        // button needs both a listener here and a case there.
        btnDirections.setOnClickListener(this);

        btnVideo1 = findViewById(R.id.btn_video1);
        btnVideo1.setOnClickListener(this);

        btnVideo2 = findViewById(R.id.btn_video2);
        btnVideo2.setOnClickListener(this);

        btnVideo3 = findViewById(R.id.btn_video3);
        btnVideo3.setOnClickListener(this);

        btnVideo4 = findViewById(R.id.btn_video4);
        btnVideo4.setOnClickListener(this);

        btnVideo5 = findViewById(R.id.btn_video5);
        btnVideo5.setOnClickListener(this);

        btnVideo6 = findViewById(R.id.btn_video6);
        btnVideo6.setOnClickListener(this);

        btnVideo7 = findViewById(R.id.btn_video7);
        btnVideo7.setOnClickListener(this);

        btnVideo8 = findViewById(R.id.btn_video8);
        btnVideo8.setOnClickListener(this);

    }

    /**
     * 单击事件
     *
     * @param v
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_return:finish(); break;
            case R.id.btn_directions://弹出新的功能说使用说明的页面
                skipActivity(DirectionsActivity.class);
                break;

            case R.id.btn_video1:
                // The video cases differ only in the URL, and pressing one leaves this screen
                // closed afterwards because openBrowser calls finish.
                openBrowser(HelpActivity.this, "https://www.bilibili.com/video/BV1fg411j7LR");
                break;
            case R.id.btn_video2:
                openBrowser(HelpActivity.this, "https://www.bilibili.com/video/BV1N64y1x7Bn");
                break;
            case R.id.btn_video3:
                openBrowser(HelpActivity.this, "https://www.bilibili.com/video/BV1My4y1j7a7");
                break;
            case R.id.btn_video4:
                openBrowser(HelpActivity.this, "https://www.bilibili.com/video/BV1tQ4y1z7r9");
                break;
            case R.id.btn_video5:
                openBrowser(HelpActivity.this, "https://www.bilibili.com/video/BV1EQ4y1D7V1");
                break;
            case R.id.btn_video6:
                openBrowser(HelpActivity.this, "https://www.bilibili.com/video/BV1zq4y1W7Fa");
                break;
            case R.id.btn_video7:
                openBrowser(HelpActivity.this, "https://www.bilibili.com/video/BV1f64y1s7Fo");
                break;

            case R.id.btn_video8:
                openBrowser(HelpActivity.this, "https://www.bilibili.com/video/BV1yU4y1n7xo");
                break;
        }
    }

    /**
     * 打开浏览器
     */
    public void openBrowser(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction("android.intent.action.VIEW");
        Uri contentUrl = Uri.parse(url);
        intent.setData(contentUrl);
        // resolveActivity returns null when no installed app handles a VIEW intent for this URI;
        // in that case nothing starts and the help screen stays open.
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            intent.resolveActivity(context.getPackageManager());
            // Wrapping the intent in a chooser lets the user pick the app each time, with the
            // chooser title taken from set_sel_browse.
            context.startActivity(Intent.createChooser(intent, getString(R.string.set_sel_browse)));
            // Finishing right after the launch means pressing back in the video app skips the help
            // screen.
            finish();
        }
    }


}

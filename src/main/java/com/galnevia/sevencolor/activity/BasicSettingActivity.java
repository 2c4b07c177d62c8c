/*
 * Settings screen that opens the help, instructions, password, profile, screen-size and about
 * screens, and keeps three checkboxes. The download-prompt checkbox reads and writes database row
 * 0. The encryption and compatibility checkboxes write to config and get their checked state in
 * onBaseCreate, which relies on init having bound them first. Product binding logs in over HTTP
 * with the stored credentials. The success callback stores the returned token and posts message
 * 360 to mHandler, which then opens MainActivity.
 */
package com.galnevia.sevencolor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.activity.tablebind.MainActivity;
import com.galnevia.sevencolor.activity.welcome.DirectionsActivity;
import com.galnevia.sevencolor.activity.welcome.NavigationActivity;
import com.galnevia.sevencolor.comm.IntentKey;
import com.galnevia.sevencolor.comm.SPKey;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.db.DBKey;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.view.ToastView;

import org.json.JSONException;
import org.json.JSONObject;

public class BasicSettingActivity extends BaseActivity {

    /**
     * Copied from config in init, with 0 as the fallback. Value 1 hides the download-prompt
     * checkbox, and any other value shows it.
     */
    private int APPTYPE = 0;
    CheckBox myCheck,styleCheck,svCheck;
    @Override
    protected void init(Bundle savedInstanceState) {
        showStatusView(true);
        setTitle(getResources().getString(R.string.set_basic));
        APPTYPE = config.getInt(SPKey.APP_TYPE,0);
        initView();
        initData();
    }
    private void initView() {
        findViewById(R.id.btn_set_help).setOnClickListener(this);       //使用帮助
        findViewById(R.id.btn_instructions).setOnClickListener(this);   //取色板软件使用说明
        findViewById(R.id.btn_set_pwd).setOnClickListener(this);        //修改密码
        findViewById(R.id.btn_set_info).setOnClickListener(this);       //个人信息
        findViewById(R.id.btn_bind).setOnClickListener(this);           //产品绑定
        findViewById(R.id.ch_size).setOnClickListener(this);            //屏幕尺寸
        findViewById(R.id.btn_about).setOnClickListener(this);            //关于
        //再次弹出下载APP
        boolean isShow = DBInfo.getBoolean(db,0,DBKey.Key_CheckSV,true);
        svCheck = findViewById(R.id.my_checksv);
        svCheck.setChecked(isShow);
        svCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Each toggle is written straight back to the same row and key it was read from,
                // so the stored value follows the checkbox with no separate save step.
                DBInfo.updateBoolean(db,0,DBKey.Key_CheckSV,isChecked);
            }
        });

        // Evaluated once per screen creation; a later change to the app type in config is not
        // reflected until the screen is rebuilt.
        if(APPTYPE == 1){
            svCheck.setVisibility(View.GONE);
        }else{
            svCheck.setVisibility(View.VISIBLE);
        }

        myCheck = findViewById(R.id.my_check);
        styleCheck = findViewById(R.id.style_cgheck);
        myCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // setChecked in onBaseCreate also triggers these listeners when it changes the
                    // state, which writes the value just read back into config.
                    config.setIsEncrypt(isChecked);
            }
        });
        styleCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                config.setIsCompaty(isChecked);
            }
        });

    }
    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
        // Runs after init has attached the listeners. Starting from unchecked, loading true fires
        // setIsEncrypt(true) again, while loading false changes nothing and fires nothing.
        if(config.isEncrypt()){
            myCheck.setChecked(true);
        }else{
            myCheck.setChecked(false);
        }
        if(config.isCompaty()){
            styleCheck.setChecked(true);
        }else{
            styleCheck.setChecked(false);
        }
     }

    private void initData() {

    }

    @Override
    public void onClick(View view) {
        Intent intent;
         switch (view.getId()){
            case R.id.top_return:
                finish();   //返回
                break;
            case R.id.btn_set_help:    //使用帮助
                intent = new Intent();
                intent.setClass(this, NavigationActivity.class);
                intent.putExtra("status",1);
                startActivity(intent);
                break;
            case R.id.btn_instructions:
                skipActivity(DirectionsActivity.class);//取色板软件使用说明
                break;
            case R.id.btn_set_pwd:
                skipActivity(PwdChangeActivity.class);   //修改密码
                break;
            case R.id.btn_set_info:
                skipActivity(UserInfoActivity.class);   //个人信息
                break;
            case R.id.btn_bind:
                // Takes the user name and password from the stored user object rather than from
                // anything typed on this screen.
                Login(config.getUserObj().getUser(),config.getUserObj().getPwd());
                break;
            case R.id.ch_size:
                //屏幕尺寸
                intent = new Intent();
                intent.setClass(context, SelectScreenActivity.class);
                intent.putExtra(IntentKey.ChScreen,true);
                // Opens the screen-size chooser with the ChScreen flag set, under request code
                // 100.
                startActivityForResult(intent, 100);
                break;
            case R.id.btn_about:
                //关于
                intent = new Intent();
                intent.setClass(BasicSettingActivity.this, AboutActivityBasic.class);
                startActivity(intent);
                break;
        }
    }
    /**
     * Built during activity construction, so it is bound to the main thread's looper. The login
     * callbacks post here so that toasts and navigation run on that thread.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case Http_Err:
                    // msg.obj is the HTTP status joined directly to the response text; for
                    // example, status 500 with body "err" shows "500err".
                    ToastView.showToast(context,msg.obj.toString());
                    break;
                case 360: //跳转到基础版
                    skipActivity(MainActivity.class);
                    break;
            }
        }
    };
    /**
     * Builds a body of the form {"user":..., "passwd":...} and posts it. A put failure is only
     * printed, so the request still goes out with whichever fields were set.
     */
    private void Login(String user,String pwd){
        JSONObject object = new JSONObject();
        try {
            object.put("user",user);
            object.put("passwd",pwd);
        } catch (JSONException e) {
            e.printStackTrace();
        }
         new HttpRequest().PostCmd("https://login.service.example:6001/user/login", object.toString(), new HttpRequestCall() {
            @Override
            public void Succ(String result) {
                try {
                    // Only unparseable JSON stops the jump to MainActivity. A reply with no token
                    // field still stores an empty token and still sends 360.
                    JSONObject jsonObject = new JSONObject(result);
                    String token = jsonObject.optString("token");
                    // The token is saved before message 360 is queued, so MainActivity already
                    // finds it in config when it starts.
                    config.setBaseToken(token);
                    mHandler.sendEmptyMessage(360);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void Fail(int status, String result) {
                Message message = new Message();
                message.what = Http_Err;
                message.obj = status+result;
                mHandler.sendMessage(message);
            }
        });
    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_basic;
    }
}

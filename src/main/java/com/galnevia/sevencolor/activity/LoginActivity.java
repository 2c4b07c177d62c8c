/*
 * Collects a username and password, posts them with device details to a login endpoint and, on a
 * reply, stores the returned user data before moving on to screen-size selection and then the map
 * screen. Every step after the button press runs through mhandler: the button queues
 * Msg_LoginEnable, the HTTP callback queues either the login result or an error, the result queues
 * Msg_ScreenSize, and a successful return from SelectScreenActivity queues message 360, which
 * opens MapActivity and closes this screen. The username and passwd fields are filled on each
 * login press and read later by LoginIn and the result handler.
 */
package com.galnevia.sevencolor.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.Simple.MapActivity;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.app.TSApplication;
import com.galnevia.sevencolor.comm.IntentKey;
import com.galnevia.sevencolor.comm.SPKey;
import com.galnevia.sevencolor.comm.Utils;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.db.DBKey;
import com.galnevia.sevencolor.obj.ScreenEnum;
import com.galnevia.sevencolor.obj.UserObj;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.utils.FinalUtils;
import com.galnevia.sevencolor.view.ToastView;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends BaseActivity {
    private EditText editUser, editPwd;
    private Button btnLogin;
    private TextView register, forget;
    private CheckBox chb_pwdsave;
    private String username, passwd;
    private ImageView img;
    private ToggleButton togglePwd;

    /**
     * Brand selector read from the app_type integer resource in init; the value 1 swaps the header
     * image, and the value is also stored in config under SPKey.APP_TYPE.
     */
    private int apptype = 0;

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {


        // Logs only whether a stored token exists, not the token itself.
        Log.i("bear_", "token set = " + !TextUtils.isEmpty(config.getUserObj().getToken()));


    }

    @Override
    protected void init(Bundle savedInstanceState) {

        showStatusView(true);
        hideBackView();
        setTitle(R.string.login_singin);
        // Points the database at the last stored user before anything else reads it; after a
        // successful login it is pointed again at the username the server returned.
        db.setUserName(config.getUserObj().getUser());

        // Read before init_ids, which checks it to pick the image.
        apptype = getResources().getInteger(R.integer.app_type);

        init_ids();
        init_data();
        config.setInt(SPKey.APP_TYPE, apptype);
        Log.w(TAG, "APPTYPE " + apptype);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        cancelProgress();
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    @Override
    public void onStart() {
        super.onStart();
        // Runs the permission check each time the screen becomes visible; the result is ignored
        // here and checked again when login is attempted.
        Utils.hasPermission(context,LoginActivity.this);
    }

    /**
     * InitUi时 显示view*/
    private void init_ids() {
        img = findViewById(R.id.img_item0);

        chb_pwdsave = findViewById(R.id.chb_pwdsave);
        editUser = findViewById(R.id.edit_user);
        editPwd = findViewById(R.id.edit_passwd);

        btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);
        register = findViewById(R.id.btn_register);
        register.setOnClickListener(this);
        forget = findViewById(R.id.btn_forget);
        forget.setOnClickListener(this);
        togglePwd = findViewById(R.id.togglepwd);//密码的显示与隐藏
        togglePwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    editPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    editPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        //根据品牌区分图标
        if (apptype == 1) {

            img.setImageResource(R.mipmap.ic_jinqiao_foreground);

        }
    }

    /**初始化设置 密码字段*/
    private void init_data() {
        editUser.setText(config.getUserObj().getUser());
        // The stored password is empty unless the save box was ticked at the last successful
        // login, because the result handler writes an empty string otherwise.
        editPwd.setText(config.getUserObj().getPwd());
        if (config.isSavePwd()) {
            chb_pwdsave.setChecked(true);
        } else {
            chb_pwdsave.setChecked(false);
        }
    }

    /**登录接口
     * 以POST方式提交用户名、密码及设备信息
     */
    private void LoginIn() {
        JSONObject jObj = new JSONObject();
        try {
            jObj.put("user", username);
            jObj.put("passwd", passwd);
            jObj.put("brand", android.os.Build.BRAND);
            jObj.put("model", android.os.Build.MODEL);
            jObj.put("screen", android.os.Build.DISPLAY);
            jObj.put("mac", android.os.Build.FINGERPRINT);
            jObj.put("uuid", config.getUuid());
            jObj.put("version", FinalUtils.getAppVersionName(context));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequestCall call = new HttpRequestCall() {
            @Override
            public void Succ(String result) {
                // The callback only packs the reply into a message; parsing and any view work
                // happen in handleMessage on the thread that owns mhandler.
                Message msg = new Message();
                msg.what = Http_LoginRes;
                msg.obj = result;
                mhandler.sendMessage(msg);
            }

            @Override
            public void Fail(int result_code, String result_msg) {
                Log.w(TAG,result_code+result_msg);
                Message msg = new Message();
                msg.what = Http_Err;
                msg.obj = result_msg;
                mhandler.sendMessage(msg);
            }
        };
        new HttpRequest().PostCmd("https://api.example:5678/user/login", jObj.toString(),call);
    }

    /**登录流程
     * 跳转到地图界面
     */
    private void Sing_in() {
        if (DBG)
            Log.e(TAG, "跳转到 界面");
        config.setTimeFlag();
        Intent intent = new Intent(); // create intent
        intent.setClass(context, MapActivity.class);
        startActivity(intent);
        //如果登录成功，一律关闭登录界面
        finish();
    }

    /**
     * Created without a Looper argument, so it binds to the looper of the thread running field
     * initialization, which for an activity is the main thread; that lets replies from the network
     * callbacks lead to view updates on that thread.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Msg_LoginEnable://执行登录流程
                    // A failed permission check ends the attempt and only dismisses the progress
                    // shown by onClick.
                    if (!Utils.hasPermission(context,LoginActivity.this)) {
                        cancelProgress();
                    } else {
                        // The literal username test is refused with an alert instead of being sent
                        // to the server.
                        if (username.equals("test")) {
                            showAlertDial(R.string.set_tip0);
                            cancelProgress();
                        } else {
                            showProgress(R.string.logining);
                            LoginIn();
                        }
                    }
                    break;
                case Http_LoginRes:
                    JSONObject oj;
                    try {
                        oj = new JSONObject(msg.obj.toString());
                        oj.optInt("result_code");
                        UserObj userobj = config.getUserObj();
                        // The user object is filled from the nested user_info object;
                        // optJSONObject yields null when that key is missing.
                        oj = oj.optJSONObject("user_info");
                        userobj.setJson(oj);
                        // The save choice is taken from the checkbox at reply time, and the
                        // password kept is the one that was sent, not the current field text.
                        config.setSavepwd(chb_pwdsave.isChecked());
                        if(config.isSavePwd())
                            userobj.setPwd(passwd);
                        else
                            userobj.setPwd("");
                        config.saveUserObj();
                        db.setUserName(userobj.getUser());

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    //初始化数据库
                    TSApplication.getApplication().init(username);
                        // Reads the saved screen size type for record 0, defaulting to 0;
                        // ScreenEnum.byType turns it into screenEnum, which Msg_ScreenSize then
                        // checks.
                        int s = DBInfo.getInt(db, 0, DBKey.Key_ScreenSize, 0);
                        screenEnum = ScreenEnum.byType(s);

                    cancelProgress();
                    mhandler.sendEmptyMessage(Msg_ScreenSize);
                    break;
                // Sent by onActivityResult 100 ms after SelectScreenActivity returns RESULT_OK.
                case 360:
                    Sing_in();
                    break;
                case Msg_ScreenSize:
                    cancelProgress();
                    Intent i = new Intent();
                    i.setClass(context, SelectScreenActivity.class);
                    // Only when no size type is stored does the selection screen get the ChScreen
                    // extra set to true.
                    if (screenEnum == ScreenEnum.Screen_NON) {
                        Log.w(TAG, "选择 尺寸");
                        i.putExtra(IntentKey.ChScreen, true);
                    }
                    // Request code 100 ties the result back to onActivityResult; any result code
                    // other than RESULT_OK leaves the user on this screen.
                    startActivityForResult(i, 100);
                    break;

                case Http_Err:
                    cancelProgress();
                    ToastView.showToast(context, msg.obj.toString());
                    break;
                default:
                    // Unexpected message codes show their numeric what value as a toast.
                    ToastView.showToast(context, "" + msg.what);
                    break;
            }
        }
    };

    /**
     * 单击事件
     *
     * @param view*/
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.top_return:
                finish();
                break;

            case R.id.btn_login://login
                username = editUser.getText().toString();
                passwd = editPwd.getText().toString();
                // Both fields must be non-empty; a field holding only whitespace still passes this
                // check.
                if (TextUtils.isEmpty(username) || TextUtils.isEmpty(passwd)) {
                    ToastView.showToast(context, R.string.set_userpwd_empty);//必须填写的条件
                } else {
                        showProgress(R.string.logining);
                        // The permission check and the request are deferred to the handler rather
                        // than done inline.
                        mhandler.sendEmptyMessage(Msg_LoginEnable);
                }
                break;

            case R.id.btn_register:
                skipActivity(RegisterActivityNew.class);
                break;
            case R.id.btn_forget:
                skipActivity(ForgetActivityNew.class);
                break;
        }
    }

    /**
     * 调用到下一个Activity中，finish的时候。等待数据传递过来
     *
     * @param requestCode
     * @param resultCode
     * @param data*/
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == RESULT_OK) {

            switch (requestCode) {
                case 100:
                    // The 100 ms delay posts message 360 to the handler instead of calling Sing_in
                    // directly.
                    mhandler.sendEmptyMessageDelayed(360, 100);
                    break;
                default:
                    break;
            }
        }
    }


    @Override
    public int setContentLayoutId() {
        return R.layout.activity_login_new;
    }
}

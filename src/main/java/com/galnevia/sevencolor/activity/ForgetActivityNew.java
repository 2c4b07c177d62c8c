/*
 * Password reset screen where the user enters a phone number, an SMS code and a new password
 * twice. The code button validates the phone, asks the inherited infoThread to send a code with
 * reply code 100, and starts a 60-second countdown. The reset button checks that the two passwords
 * match and sends phone, cert and passwd with reply code 101. Replies come back through mhandler:
 * 100 shows the server message only on failure, 101 closes the screen on success, 200/201 show a
 * network error, and 202/223 show the message text. onDestroy cancels the countdown.
 */
package com.galnevia.sevencolor.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.comm.HttpKey;
import com.galnevia.sevencolor.view.ToastView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class ForgetActivityNew extends BaseActivity {


    private Button btnforget;
    private ToggleButton togglePwd;
    private ToggleButton toggleRePwd;
    private EditText editPwd;
    private EditText editRePwd;
    private EditText editPhone;
    private EditText editCode;
    private TextView btnCode;

    /**
     * Created in onBaseCreate and cancelled in onDestroy, so that no ticks update btnCode after
     * the screen is gone.
     */
    private CountDownTimer downTimer;

    @Override
    protected void init(Bundle savedInstanceState) {
        showStatusView(true);
        setTopViewBackgroundColor(ContextCompat.getColor(this,R.color.color_theme));
        setTitle(getResources().getString(R.string.btn_change_psd));
        initView();
    }

    private void initView() {
        editPwd = findViewById(R.id.edit_passwd);
        editRePwd = findViewById(R.id.edit_repasswd);
        btnforget = findViewById(R.id.btn_forget);
        btnforget.setOnClickListener(this);
        togglePwd = findViewById(R.id.togglepwd1);
        toggleRePwd = findViewById(R.id.togglepwd2);
        editPhone = findViewById(R.id.edit_phone);
        editCode = findViewById(R.id.edit_code);
        btnCode = findViewById(R.id.btn_code);
        btnCode.setOnClickListener(this);
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
        // Listeners are attached here rather than in initView; both depend on init having bound
        // the fields.
        togglePwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                 if(isChecked){
                     //明文显示
                     editPwd.setTransformationMethod (HideReturnsTransformationMethod.getInstance ());
                 }else{
                     //"."或"*"
                     editPwd.setTransformationMethod (PasswordTransformationMethod.getInstance ());

                 }
            }
        });

        toggleRePwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(isChecked){
                    //明文显示
                    editRePwd.setTransformationMethod (HideReturnsTransformationMethod.getInstance ());
                }else{
                    //"."或"*"
                    editRePwd.setTransformationMethod (PasswordTransformationMethod.getInstance ());

                }
            }
        });
        // Ticks every 1000 ms for 60000 ms. The label shows whole seconds left, truncated, so
        // 59500 ms left shows 59.
        downTimer = new CountDownTimer(60000,1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Disabled on every tick and re-enabled only in onFinish, which limits code
                // requests to one per countdown.
                btnCode.setEnabled(false);
                int num = (int) (millisUntilFinished/1000);
                btnCode.setText(getString(R.string.set_vcode_num,num));
            }

            @Override
            public void onFinish() {
                btnCode.setEnabled(true);
                btnCode.setText(R.string.set_get_vcode);
            }
        };
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.top_return:
                finish();
                break;
            case R.id.btn_forget:
                if (DBG)
                    Log.w(TAG, "按键 btn_forget");
                String user = editPhone.getText().toString();
                String code = editCode.getText().toString();
                String passwd = editPwd.getText().toString();
                String repasswd = editRePwd.getText().toString();
                // Only equality is checked, so two empty fields pass and are sent.
                if(!passwd.equals(repasswd)){
                    ToastView.showToast(context,getString(R.string.pwd_not_match));
                    return;
                }
                // Request body keys are phone, cert (the SMS code) and passwd.
                JSONObject object = new JSONObject();
                try {
                    object.put("phone",user);
                    object.put("cert",code);
                    object.put("passwd",passwd);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                infoThread.Forget(mhandler, 101, object.toString());
                break;
            case R.id.btn_code:
                String phone = editPhone.getText().toString();
                // Cheap empty and length check before the pattern match; any value that is not
                // exactly 11 characters is rejected here.
                if(TextUtils.isEmpty(phone) || phone.length() != 11){
                    //电话不合法，提示请重新输入
                    Toast.makeText(ForgetActivityNew.this, R.string.input_phone_error,Toast.LENGTH_SHORT).show();
                    return;
                }
                // The first two or three digits must be an allowed prefix, followed by exactly 8
                // digits, 11 in all. "13812345678" matches, while "154" as a prefix is excluded by
                // 15[0-35-9].
                Pattern p = Pattern.compile("^((13[0-9])|(14[4-9])|(15[0-35-9])|(16[6-7])|(17[0-9])|(18[0-9])|(19[189]))\\d{8}$");
                Matcher m = p.matcher(phone);
                if(!m.matches()){
                    Toast.makeText(ForgetActivityNew.this, R.string.input_phone_error,Toast.LENGTH_SHORT).show();
                    return;
                }
                infoThread.VerCodeForget(mhandler, 100, phone); //获取验证码
                // Starts as soon as the request is handed off, not when a reply arrives, so it
                // runs even if sending fails.
                downTimer.start();
                break;
        }
    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_forget_new;
    }

    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100: //请求验证码的回调  发送一个短信验证码
                    if (DBG)
                        Log.w(TAG, msg.obj.toString());
                    try {
                        JSONObject obj = new JSONObject(msg.obj.toString());
                        // getInt throws when result_code is missing or not a number. The exception
                        // is only printed, so nothing is shown to the user.
                        int restcode = obj.getInt("result_code");
                        // Success needs no action; the running countdown is the only feedback.
                        if (restcode == HttpKey.SUCC) {
                        } else {
                            String desc = obj.getString("result_msg");
                            ToastView.showToast(context, desc);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 200:
                case 201:
                    // Both network failure codes close any progress indicator and show the same
                    // error text.
                    cancelProgress();
                    ToastView.showToast(context, R.string.err_network);
                    break;
                case 101: //修改密码的回调
                    if (DBG)
                        Log.w(TAG, msg.obj.toString());
                    try {
                        JSONObject obj = new JSONObject(msg.obj.toString());
                        int restcode = obj.getInt("result_code");
                        // On success the screen closes, returning to whatever opened it.
                        if (restcode == HttpKey.SUCC) {
                            //修改成功一闪之后消失
                            ForgetActivityNew.this.finish();
                        } else {
                            String desc = obj.getString("result_msg");
                            ToastView.showToast(context, desc);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 202:
                case 223:
                    cancelProgress();
                    // These codes carry their text in msg.obj, which is shown as is.
                    ToastView.showToast(context, msg.obj.toString());
                    break;
            }
        }
    };

    @Override
    protected void onDestroy() {
        super.onDestroy();
        downTimer.cancel();
    }
}

/*
 * Collects registration details, requests an SMS verification code for a phone number and submits
 * a new account. The code and register buttons start server calls through infoThread, passing
 * mhandler and a request code: 100 for the code and 101 for registration. Replies come back to
 * mhandler as JSON text in msg.obj. A 60-second countdown disables the code button between
 * requests, and it is reset early if the code request fails. After a successful registration the
 * activity closes itself two seconds later through message 103.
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

public class RegisterActivityNew extends BaseActivity {

    private EditText editUser, editEmail, editRePwd, editPwd, editContact, editComp;
    private ToggleButton togglePwd, toggleRePwd;
    private Button btnRegister;
    private TextView btn_code;
    private EditText editPhone, editCode;
    private CountDownTimer downTimer;
    /**
     * phone, pwd and username are refilled from their fields on every register click, so they only
     * hold the values of the latest attempt.
     */
    private String phone, pwd;
    private String username;
    /**
     * These are sent in the registration JSON. On submission vercode is read from the code field,
     * and company, contact and email from theirs, keeping "--" for an empty one.
     */
    private String company = "--";
    private String contact = "--";
    private String vercode = "--";
    private String email = "--";

    /**
     * For 100 and 101, msg.obj is parsed as the server's JSON reply. For 202 and 223 its text is
     * shown to the user as it is.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 100://请求验证码
                    try {
                        JSONObject jobj = new JSONObject(msg.obj.toString());
                        int result = jobj.getInt("result_code");
                        // Only a failed code request needs work here: the server's result_msg is
                        // shown and the countdown is reset so the user can ask again at once.
                        if (result != HttpKey.SUCC) {
                            ToastView.showToast(context, jobj.getString("result_msg"));
                            if (DBG) Log.w(TAG, jobj.getString("result_msg"));
                            if (downTimer != null) {
                                // cancel stops the ticks without calling onFinish, so onFinish is
                                // called directly to re-enable the button and restore its label.
                                downTimer.onFinish();
                                downTimer.cancel();
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 101://注册
                    if (DBG) Log.w(TAG, msg.obj.toString());
                    try {
                        JSONObject jobj = new JSONObject(msg.obj.toString());
                        int result = jobj.getInt("result_code");
                        // The server's message is shown whether or not the registration succeeded.
                        ToastView.showToast(context, jobj.getString("result_msg"));
                        if (result == HttpKey.SUCC) {
                            // The 2000 ms delay keeps the toast visible before message 103
                            // finishes the activity.
                            mhandler.sendEmptyMessageDelayed(103, 2000);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 103://注册成功后关闭
                    finish();
                    break;

                case 200:
                case 201:
                case 202:
                case 223:
                    cancelProgress();
                    // 202 and 223 carry their own text to show, while 200 and 201 fall back to the
                    // generic network error string. Each of the four also hides the progress view
                    // first.
                    if (msg.what == 223 || msg.what == 202) {
                        ToastView.showToast(context, msg.obj.toString());
                    } else {
                        ToastView.showToast(context, getString(R.string.err_network));
                    }
                    break;
            }
        }
    };

    @Override
    protected void init(Bundle savedInstanceState) {
        showStatusView(true);
        setTopViewBackgroundColor(ContextCompat.getColor(this, R.color.color_theme));
        setTitle(getResources().getString(R.string.btn_reg));
        initView();
        // The timer runs 60000 ms in total with a tick every 1000 ms. The label shows whole
        // seconds left with the fraction dropped, so 45999 ms shows 45.
        downTimer = new CountDownTimer(60000, 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                // Disabling on every tick keeps the button off for the whole countdown, which
                // starts right after the code request is sent.
                btn_code.setEnabled(false);
                int time = (int) (millisUntilFinished / 1000);
                btn_code.setText(getString(R.string.set_vcode_num, time));
            }

            @Override
            public void onFinish() {
                btn_code.setEnabled(true);
                btn_code.setText(R.string.set_get_vcode);
            }
        };
    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_register_new;
    }

    private void initView() {
        editUser = findViewById(R.id.edit_user);
        editPwd = findViewById(R.id.edit_passwd);
        editRePwd = findViewById(R.id.edit_repasswd);
        editComp = findViewById(R.id.edit_company);
        editEmail = findViewById(R.id.edit_email);
        editContact = findViewById(R.id.edit_contact);
        btnRegister = findViewById(R.id.btn_register);
        // The activity itself is the click listener; onClick dispatches by view id.
        btnRegister.setOnClickListener(this);
        togglePwd = findViewById(R.id.togglepwd1);
        toggleRePwd = findViewById(R.id.togglepwd2);
        editPhone = findViewById(R.id.edit_phone);
        editCode = findViewById(R.id.edit_code);
        btn_code = findViewById(R.id.btn_code);
        btn_code.setOnClickListener(this);
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
        togglePwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // Checked shows the password as plain text and unchecked masks it again. The
                // retype field has its own toggle below with the same behaviour.
                if (b) {
                    editPwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    editPwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        toggleRePwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                if (b) {
                    editRePwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    editRePwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_code:
                String mobile = editPhone.getText().toString();
                // Length is checked first, so the pattern only sees 11-character input. The
                // pattern needs a known three-digit prefix, such as 13 then any digit, or 15 then
                // any digit except 4, followed by exactly eight more digits.
                if (!TextUtils.isEmpty(mobile) && mobile.length() == 11) {
                    String regex = "^((13[0-9])|(14[4-9])|(15[0-35-9])|(16[6-7])|(17[0-9])|(18[0-9])|(19[189]))\\d{8}$";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(mobile);
                    if (matcher.matches()) {
                        //满足条件
                        if (DBG) Log.w(TAG, "获取注册验证码");
                        infoThread.VerCodeReg(mhandler, 100, mobile);
                        // The countdown starts as soon as the request is sent, without waiting for
                        // the reply; a failed reply stops it in mhandler.
                        downTimer.start();
                    } else {
                        Toast.makeText(this, R.string.input_phone_error, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, R.string.input_phone_error, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.btn_register:
                username = editUser.getText().toString();
                pwd = editPwd.getText().toString();
                String repwd = editRePwd.getText().toString();
                phone = editPhone.getText().toString();
                vercode = editCode.getText().toString();
                company = TextUtils.isEmpty(editComp.getText()) ? "--" : editComp.getText().toString();
                contact = TextUtils.isEmpty(editContact.getText()) ? "--" : editContact.getText().toString();
                email = TextUtils.isEmpty(editEmail.getText()) ? "--" : editEmail.getText().toString();

                // Checks run in this order and stop at the first failure. Each failure shows a
                // toast built from the field's hint plus the cannot-empty text. Here the phone is
                // only checked for being non-empty, not against the pattern used by the code
                // button.
                if (TextUtils.isEmpty(username)) {
                    ToastView.showToast(context, editUser.getHint().toString() + getString(R.string.cannot_empty));
                    return;
                }
                if (TextUtils.isEmpty(pwd) || TextUtils.isEmpty(repwd)) {
                    ToastView.showToast(context, editPwd.getHint().toString() + getString(R.string.cannot_empty));
                    return;
                }
                // Both fields are known to be non-empty at this point, and equals compares them
                // exactly, including letter case.
                if (!pwd.equals(repwd)) {
                    ToastView.showToast(context, getString(R.string.pwd_not_match));
                    return;
                }
                if (TextUtils.isEmpty(phone)) {
                    ToastView.showToast(context, editPhone.getHint().toString() + getString(R.string.cannot_empty));
                    return;
                }
                if (TextUtils.isEmpty(vercode)) {
                    ToastView.showToast(context, editCode.getHint().toString() + getString(R.string.cannot_empty));
                    return;
                }
                JSONObject jobj = new JSONObject();
                try {
                    jobj.put("phone", phone);
                    jobj.put("user", username);
                    jobj.put("passwd", pwd);
                    // The company value goes under the key name, and the verification code under
                    // cert.
                    jobj.put("name", company);
                    jobj.put("contact", contact);
                    jobj.put("email", email);
                    jobj.put("cert", vercode);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The JSON is sent as a string, and the reply comes back to mhandler as message
                // 101.
                infoThread.CreateEndUser(mhandler, 101, jobj.toString());
                break;
            case R.id.top_return:
                onBackPressed();
                break;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops pending ticks, so they no longer update btn_code after the activity is
        // destroyed.
        downTimer.cancel();
    }
}

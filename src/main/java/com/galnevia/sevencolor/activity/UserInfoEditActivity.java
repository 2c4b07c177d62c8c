/*
 * Edits the user's contact, phone and email, with the company name shown read-only. The change
 * must be confirmed with a verification code sent to the phone. Tapping the code button checks the
 * phone, sends the code request and starts a 60-second countdown that locks the button. Tapping
 * save validates every field, then sends a JSON change request. Both requests answer through
 * mhandler, which on a successful save writes the new values into the shared user object, saves it
 * and closes with result 1.
 */
package com.galnevia.sevencolor.activity;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.comm.HttpKey;
import com.galnevia.sevencolor.obj.UserObj;
import com.galnevia.sevencolor.view.ToastView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfoEditActivity extends BaseActivity {
    private TextView textCompany;
    private EditText editPhone;
    private EditText editContact;
    private EditText editEmail;
    /**
     * Working copies of the fields. init seeds them from the user object, they are overwritten
     * from the edit boxes on each click, and the save reply copies them back into the user object.
     */
    private String phone = "";
    private String company = "";
    private String contact = "";
    private String email = "";
    private String vercode = "";
    private UserObj userObj = null;
    private TextView btn_code = null;
    private EditText editCode = null;
    private CountDownTimer downTimer;
    /**
     * Replies arrive as JSON text carrying result_code and result_msg. what 100 is the answer to
     * the code request and 111 the answer to the change request.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case 100:
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        // For the code request only a failure is reported; on success the
                        // countdown already running is the only feedback.
                        if (object.getInt("result_code") != HttpKey.SUCC) {
                            ToastView.showToast(context, object.getString("result_msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 111:
                    if (DBG) {
                        Log.w(TAG, msg.obj.toString());
                    }
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        if (object.getInt("result_code") != HttpKey.SUCC) {
                            ToastView.showToast(context, object.getString("result_msg"));
                        } else {
                            ToastView.showToast(context, getString(R.string.chang_userinfo_succ));
                            if (userObj != null) {
                                // Company is not copied back because this screen has no field for
                                // it. The values are the ones read from the boxes when save was
                                // tapped.
                                userObj.setContact(contact);
                                userObj.setEmail(email);
                                userObj.setPhone(phone);
                                config.saveUserObj();//保存其改变的用户信息
                            }
                            // Result 1 tells the caller to redisplay; finish follows, so this only
                            // happens after a successful save.
                            setResult(1);
                            finish();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
            }
        }
    };


    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_userinfo_edit;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        showStatusView(true);
        setTitle(R.string.set_userinfo_edit);
        showAddBtn(true);
        setAddbtnsrc(R.mipmap.ic_style_save);
        init();
        // Counts down 60 seconds in one-second ticks while the code button stays disabled, then
        // restores its label and enables it.
        downTimer = new CountDownTimer(60 * 1000, 1 * 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                btn_code.setEnabled(false);
                // The remaining milliseconds are cut to whole seconds, e.g. 59400 ms gives 59.
                int time = (int) (millisUntilFinished / 1000);
                btn_code.setText(getString(R.string.set_vcode_num,time));
            }

            @Override
            public void onFinish() {
                btn_code.setEnabled(true);
                btn_code.setText(getString(R.string.set_get_vcode));
            }
        };
    }

    /**
     * Must run before onBaseCreate, which reads the fields filled here.
     */
    private void init() {
        btn_code = findViewById(R.id.btn_code);
        btn_code.setOnClickListener(this);
        textCompany = findViewById(R.id.text_company);
        editContact = findViewById(R.id.edit_contact);
        editPhone = findViewById(R.id.edit_phone);
        editEmail = findViewById(R.id.edit_mail);
        editCode = findViewById(R.id.edit_code);
        userObj = config.getUserObj();
        phone = userObj.getPhone();
        company = userObj.getCompanyName();
        contact = userObj.getContact();
        email = userObj.getEmail();
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
        // Only non-empty values are written, so empty fields keep the boxes' hints visible.
        if (!TextUtils.isEmpty(company)) {
            textCompany.setText(company);
        }
        if (!TextUtils.isEmpty(contact)) {
            editContact.setText(contact);
        }
        if (!TextUtils.isEmpty(phone)) {
            editPhone.setText(phone);
        }
        if (!TextUtils.isEmpty(email)) {
            editEmail.setText(email);
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_code) {
            phone = editPhone.getText().toString();

            // The length test rejects anything other than 11 characters before the pattern is
            // tried.
            if (TextUtils.isEmpty(phone) || phone.length() != 11) {
                Toast.makeText(this, R.string.input_phone_error, Toast.LENGTH_SHORT).show();

            } else {
                // Accepts 11 digits whose first three come from the listed ranges: 13x, 144–149,
                // 15x without 154, 166–167, 17x, 18x, 191, 198 and 199. For example, 143 followed
                // by eight digits fails.
                Pattern p = Pattern.compile("^((13[0-9])|(14[4-9])|(15[0-35-9])|(16[6-7])|(17[0-9])|(18[0-9])|(19[189]))\\d{8}$");
                Matcher m = p.matcher(phone);
                if (m.matches()) {
                    if (DBG) {
                        Log.w(TAG, "获取注册验证码");
                    }
                    // The countdown starts as soon as the request is sent, without waiting for the
                    // reply, so the button stays locked even when the request fails.
                    infoThread.VerCodeForget(mhandler, 100, phone);
                    downTimer.start();
                } else {
                    Toast.makeText(this, R.string.input_phone_error, Toast.LENGTH_SHORT).show();

                }

            }


        } else if (id == R.id.top_icon) {
            // Fields are checked in this order: contact, phone, email, then code. The first
            // failure shows a toast and returns without sending anything.
            phone = editPhone.getText().toString();
            contact = editContact.getText().toString();
            email = editEmail.getText().toString();
            vercode = editCode.getText().toString();
            if (TextUtils.isEmpty(contact)) {
                ToastView.showToast(context, editContact.getHint().toString() + getString(R.string.cannot_empty));
                return;
            }
            if (TextUtils.isEmpty(phone)) {
                ToastView.showToast(context, editPhone.getHint().toString() + getString(R.string.cannot_empty));
                return;
            }

            Pattern p = Pattern.compile("^((13[0-9])|(14[4-9])|(15[0-35-9])|(16[6-7])|(17[0-9])|(18[0-9])|(19[189]))\\d{8}$");
            Matcher m = p.matcher(phone);
            if (!m.matches()) {
                ToastView.showToast(context, getString(R.string.input_phone_error));
                return;
            }
            // Spaces are removed only for this emptiness test; the pattern below sees the original
            // text, so any space makes it fail.
            if (TextUtils.isEmpty(email.replace(" ", ""))) {
                ToastView.showToast(context, editEmail.getHint().toString() + getString(R.string.cannot_empty));
                return;
            }
            Pattern p_email = Pattern.compile("^[a-z0-9A-Z]+[-a-z0-9A-Z._]+@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-z]{2,}$");
            Matcher m_email = p_email.matcher(email);
            if (!m_email.matches()) {
                ToastView.showToast(context, getString(R.string.email_err));
                return;
            }

            if (TextUtils.isEmpty(vercode)) {
                ToastView.showToast(context, editCode.getHint().toString() + getString(R.string.cannot_empty));
                return;
            }

            // The verification code is sent as cert together with the session token from config.
            JSONObject obj = new JSONObject();
            try {
                obj.put("phone", phone);
                obj.put("contact", contact);
                obj.put("email", email);
                obj.put("cert", vercode);
                obj.put("token", config.getToken());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            infoThread.UserInfoChange(mhandler, 111, obj.toString());


        } else if (id == R.id.top_return) {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancelling stops further ticks from touching the button after the screen is gone.
        downTimer.cancel();
    }
}

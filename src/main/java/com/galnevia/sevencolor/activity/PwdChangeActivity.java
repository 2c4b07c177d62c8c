/*
 * Lets a signed-in user change the password through three masked fields, each with a toggle that
 * shows its text, and a confirm button. onClick validates the input locally, remembers the new
 * password in newPwd and hands a JSON request to infoThread together with mhandler and the reply
 * code 101. handleMessage then parses the server reply. On success it writes newPwd into the
 * stored user object and returns to LoginActivity; the other message codes show error toasts.
 */
package com.galnevia.sevencolor.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ToggleButton;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.comm.HttpKey;
import com.galnevia.sevencolor.view.ToastView;

import org.json.JSONException;
import org.json.JSONObject;

public class  PwdChangeActivity extends BaseActivity {

    private ToggleButton toggleOldPwd, toggleNewPwd, toggleRePwd;
    private EditText et_oldpwd, et_newpwd, et_newrepwd;
    private Button btn_sure;

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_pwd_change;
    }

    /**
     * InitUi时 显示view
     *
     * @param savedInstanceState
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        setTitle(R.string.set_change_pwd);
        toggleOldPwd = findViewById(R.id.toggle_old_pwd);
        toggleNewPwd = findViewById(R.id.toggle_new_pwd);
        toggleRePwd = findViewById(R.id.toggle_new_repwd);

        et_oldpwd = findViewById(R.id.et_oldpwd);
        et_newpwd = findViewById(R.id.et_newpwd);
        et_newrepwd = findViewById(R.id.et_newpwdagain);

        btn_sure = findViewById(R.id.btn_sure);
        btn_sure.setOnClickListener(this);
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {

        // These listeners use the toggle fields looked up in init, so init must have run before
        // onBaseCreate or these calls would throw NullPointerException.
        toggleOldPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    // HideReturnsTransformationMethod shows the plain text while the toggle is
                    // checked; unchecking it restores the masking dots.
                    et_oldpwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    et_oldpwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        toggleNewPwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    et_newpwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    et_newpwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
        toggleRePwd.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    et_newrepwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    et_newrepwd.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
            }
        });
    }

    /**
     * Receives replies from infoThread.PwdChange: code 101 carries the server's JSON text, while
     * 200, 201, 202 and 223 report errors.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 101:
                    if (DBG)
                        Log.w(TAG, msg.obj.toString());

                    try {
                        JSONObject obj = new JSONObject(msg.obj.toString());
                        // getInt and getString throw JSONException when a key is missing, which
                        // lands in the catch and shows nothing to the user.
                        int code = obj.getInt("result_code");
                        // Any code other than HttpKey.SUCC shows the server's result_msg and
                        // leaves the fields as they are for another try.
                        if (code != HttpKey.SUCC) {
                            ToastView.showToast(context, obj.getString("result_msg"));
                        } else {

                            // newPwd holds the value sent with the request, since the reply
                            // handler needs it after the fields may have changed.
                            userObj.setPwd(newPwd);
                            // Persisting here brings the saved credentials in line with the new
                            // password before LoginActivity reads them back in its init_data.
                            config.saveUserObj();
                            ToastView.showToast(context, getString(R.string.chang_pwd_succ));
                            // Sends the user back to the login screen to sign in with the new
                            // password.
                            skipActivityFinish(LoginActivity.class);//登录
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 201:
                // Codes 200 and 201 get a generic network error text, while 202 and 223 show the
                // text carried in msg.obj.
                case 200:
                    cancelProgress();
                    ToastView.showToast(context, getString(R.string.err_network));
                    break;
                case 223:
                case 202:
                    cancelProgress();
                    ToastView.showToast(context, msg.obj.toString());
                    break;
            }
        }
    };


    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.top_return:
                onBackPressed();
                break;
            case R.id.btn_sure:
                InputMethodManager imm = (InputMethodManager) context
                        .getSystemService(INPUT_METHOD_SERVICE);
                // Closes the soft keyboard, using the button's window token, before any check
                // runs.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);//隐藏键盘
                String oldpwd = et_oldpwd.getText().toString();
                String newpwd = et_newpwd.getText().toString();
                String newrepwd = et_newrepwd.getText().toString();
                // The checks run in order and only the first failure is shown: old abc, new xyz,
                // repeat xy fails the match check, while old abc, new abc, repeat abc passes that
                // check and fails the same-as-old check.
                if (TextUtils.isEmpty(oldpwd) || TextUtils.isEmpty(newpwd) || TextUtils.isEmpty(newrepwd)) {
                    ToastView.showToast(context, getString(R.string.pwd_cannot_empty));//密码不能为空
                } else if (!newpwd.equals(newrepwd)) {
                    ToastView.showToast(context, getString(R.string.pwd_not_match));//两次密码不一致
                } else if (oldpwd.equals(newpwd)) {
                    ToastView.showToast(context, getString(R.string.pwd_not_repeat));//新密码不能与旧密码相同
                } else {
                    newPwd = newpwd;
                    JSONObject obj = new JSONObject();
                    try {
                        // The session token from config identifies the account; old and passwd
                        // carry the current and the new password.
                        obj.put("token", config.getToken());
                        obj.put("old", oldpwd);
                        obj.put("passwd", newPwd);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The request runs through infoThread, which reports back on mhandler; 101 is
                    // the what value used for the reply.
                    infoThread.PwdChange(mhandler, 101, obj.toString());
                }
                break;
        }
    }

    /**
     * Stays null until onClick sends a request.
     */
    String newPwd;
}

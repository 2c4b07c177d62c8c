/*
 * Shows the stored company, contact, phone and email of the app user and opens the edit screen
 * from the top icon. The views are looked up in init, and onBaseCreate then fills them from the
 * user object held by config. When the edit screen returns under request code 1, the same fill
 * runs again to show the saved values.
 */
package com.galnevia.sevencolor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.obj.UserObj;

public class UserInfoActivity extends BaseActivity {
    private TextView textCompany;
    private TextView textContact;
    private TextView textPhone;
    private TextView textEmail;

    @Override
    protected void init(Bundle savedInstanceState) {
        showStatusView(true);
        setTitle(R.string.set_userinfo);

        showAddBtn(true);
        setAddbtnsrc(R.mipmap.icon_edit);
        // The private init looks up the four text views that showUserInfo writes to.
        init();
    }

    private void init() {
        textCompany = findViewById(R.id.text_company);
        textContact = findViewById(R.id.text_contact);
        textPhone = findViewById(R.id.text_phone);
        textEmail = findViewById(R.id.text_mail);
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
        // Depends on the views already found in init; otherwise the setText calls would hit null
        // fields.
        showUserInfo();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.top_icon) {
            skipActivity(UserInfoEditActivity.class, 1);

        } else if (id == R.id.top_return) {
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The display is refreshed for request 1 whatever the result code, so it also reloads when
        // the editor was left without saving.
        if (requestCode == 1) {
            showUserInfo();
        }
    }

    /**
     * 对APP 用户信息显示的封装
     */
    private void showUserInfo() {
        // Reads the user object held by config each time, so values saved by the edit screen are
        // picked up.
        UserObj userObj = config.getUserObj();
        textCompany.setText(userObj.getCompanyName());
        textContact.setText(userObj.getContact());
        textPhone.setText(userObj.getPhone());
        textEmail.setText(userObj.getEmail());

    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_user_info;
    }


}

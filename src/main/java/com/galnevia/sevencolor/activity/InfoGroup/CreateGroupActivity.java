/*
 * Creates a group from a name and up to five optional mark fields, each switched on by its own
 * checkbox. Checking a box shows its EditText, and check_num counts the checked boxes so the
 * confirm button is enabled only while at least one is checked. On confirm the name and each
 * checked mark must be non-empty. The marks are then folded into a bitmask, and a JSON request
 * goes out through infoThread with reply code 102. On a success reply mhandler adds a RoomObj to
 * RoomList and stores its id as the current room. It then opens GroupInfoActivity and finishes.
 * MarkTextWatcher caps each mark at four characters and mirrors the text onto its checkbox label.
 */
package com.galnevia.sevencolor.activity.InfoGroup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.comm.HttpKey;
import com.galnevia.sevencolor.comm.Utils;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.db.DBKey;
import com.galnevia.sevencolor.obj.RoomList;
import com.galnevia.sevencolor.obj.RoomObj;
import com.galnevia.sevencolor.view.ToastView;

import org.json.JSONException;
import org.json.JSONObject;

public class CreateGroupActivity extends BaseActivity implements CompoundButton.OnCheckedChangeListener {
    private Button btn_sure;

    private EditText et_groupname;
    private CheckBox chb_item1, chb_item2, chb_item3, chb_item4, chb_item5;
    private EditText et_msg1, et_msg2, et_msg3, et_msg4, et_msg5;
    /**
     * The starting value is replaced in onStart, which recounts from the actual checkbox states;
     * onCheckedChanged then keeps it in step by ±1 per toggle.
     */
    private int check_num = 3;

    private String roomname = "";
    /**
     * Bitmask of checked marks, rebuilt on each confirm: item n sets bit n-1, so items 1 and 3
     * give 0x01 | 0x04 = 0x05. It is copied into the new RoomObj as its enabled marks.
     */
    private int marks = 0;

    private String mark1 = "";
    private String mark2 = "";
    private String mark3 = "";
    private String mark4 = "";
    private String mark5 = "";

    /**
     * Ties one mark EditText to its checkbox: whatever the field holds, cut to four characters,
     * becomes the checkbox label.
     */
    class MarkTextWatcher implements TextWatcher
    {
        private CheckBox view;
        public MarkTextWatcher(CheckBox view){
            this.view = view;
        }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            String str = s.toString();
            if(DBG) Log.w(TAG, "" + str);
            // Typing "abcde" deletes from index 4, leaving "abcd". Changing the Editable re-enters
            // this method with the shortened text, which then passes the check.
            if(str != null && str.length() >4){
                s.delete(4, str.length());
                str = str.substring(0,4);
            }
            // The label is set from the trimmed local copy, so it never shows more than four
            // characters.
            view.setText(str);
        }
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {

    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_create_group;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        showStatusView(true);
        setTopViewBackgroundColor(ContextCompat.getColor(this, R.color.color_theme));
        setTitle(R.string.set_group_create);
        init_ids();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.top_return:
                onBackPressed();
                break;
            case R.id.btn_sure:
                if(DBG) Log.w(TAG, "创建分组");
                roomname = et_groupname.getText().toString();
                if(TextUtils.isEmpty(roomname)){
                    ToastView.showToast(context, getString(R.string.groupname_empty));
                    return;
                }

                // Reset before the checks, so an early return on an empty mark leaves no stale
                // bits for the next attempt.
                marks = 0;
                // Each checked item needs non-empty text or creation stops with a toast. Unchecked
                // items are cleared to "" so that old text is neither sent nor saved.
                if (chb_item1.isChecked()) {
                    marks |= 0x01;
                    mark1 = et_msg1.getText().toString();
                    if (TextUtils.isEmpty(mark1)) {
                        ToastView.showToast(context, R.string.if_mark_empty);
                        return;
                    }
                } else {
                    mark1 = "";
                }
                if (chb_item2.isChecked()) {
                    marks |= 0x02;
                    mark2 = et_msg2.getText().toString();
                    if (TextUtils.isEmpty(mark2)) {
                        ToastView.showToast(context, R.string.if_mark_empty);
                        return;
                    }
                } else {
                    mark2 = "";
                }
                if (chb_item3.isChecked()) {
                    marks |= 0x04;
                    mark3 = et_msg3.getText().toString();
                    if (TextUtils.isEmpty(mark3)) {
                        ToastView.showToast(context, R.string.if_mark_empty);
                        return;
                    }
                } else {
                    mark3 = "";
                }
                if (chb_item4.isChecked()) {
                    marks |= 0x08;
                    mark4 = et_msg4.getText().toString();
                    if (TextUtils.isEmpty(mark4)) {
                        ToastView.showToast(context, R.string.if_mark_empty);
                        return;
                    }
                } else {
                    mark4 = "";
                }
                if (chb_item5.isChecked()) {
                    marks |= 0x10;
                    mark5 = et_msg5.getText().toString();
                    if (TextUtils.isEmpty(mark5)) {
                        ToastView.showToast(context, R.string.if_mark_empty);
                        return;
                    }
                } else {
                    mark5 = "";
                }

                // Only the token and name are always sent; msgN_name keys appear only for
                // non-empty marks. A JSONException is only logged, and the request still goes out
                // with what was put so far.
                JSONObject jsonSet = new JSONObject();
                try {
                    jsonSet.put("token", config.getToken());
                    jsonSet.put("name", roomname);
                    if(!TextUtils.isEmpty(mark1)) jsonSet.put("msg1_name", mark1);
                    if(!TextUtils.isEmpty(mark2)) jsonSet.put("msg2_name", mark2);
                    if(!TextUtils.isEmpty(mark3)) jsonSet.put("msg3_name", mark3);
                    if(!TextUtils.isEmpty(mark4)) jsonSet.put("msg4_name", mark4);
                    if(!TextUtils.isEmpty(mark5)) jsonSet.put("msg5_name", mark5);
                }catch (JSONException e) {
                    e.printStackTrace();
                }
                // The server reply comes back to mhandler as message 102.
                infoThread.CreateGroup(mhandler, 102, jsonSet.toString());
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Recounts from the checkbox states each time the activity becomes visible, resyncing
        // check_num and the EditText visibility with the boxes.
        check_num = 0;
        if (chb_item1.isChecked()) {
            check_num++;
            et_msg1.setVisibility(View.VISIBLE);
        }else
            et_msg1.setVisibility(View.GONE);
        if (chb_item2.isChecked()) {
            check_num++;
            et_msg2.setVisibility(View.VISIBLE);
        }
        else
            et_msg2.setVisibility(View.GONE);
        if(chb_item3.isChecked()){
            check_num++;
            et_msg3.setVisibility(View.VISIBLE);
        }
        else
            et_msg3.setVisibility(View.GONE);
        if (chb_item4.isChecked()) {
            check_num++;
            et_msg4.setVisibility(View.VISIBLE);
        }
        else
            et_msg4.setVisibility(View.GONE);
        if(chb_item5.isChecked()) {
            check_num++;
            et_msg5.setVisibility(View.VISIBLE);
        }
        else
            et_msg5.setVisibility(View.GONE);

        // With no mark checked the group cannot be created, so the button is disabled.
        if(check_num == 0)
            btn_sure.setEnabled(false);
        else
            btn_sure.setEnabled(true);
    }

    private void init_ids(){
        btn_sure = findViewById(R.id.btn_sure);
        btn_sure.setOnClickListener(this);

        et_groupname = findViewById(R.id.et_groupname);
        et_msg1 = findViewById(R.id.et_item1);
        et_msg2 = findViewById(R.id.et_item2);
        et_msg3 = findViewById(R.id.et_item3);
        et_msg4 = findViewById(R.id.et_item4);
        et_msg5 = findViewById(R.id.et_item5);
        chb_item1 = findViewById(R.id.chk_item1);
        chb_item2 = findViewById(R.id.chk_item2);
        chb_item3 = findViewById(R.id.chk_item3);
        chb_item4 = findViewById(R.id.chk_item4);
        chb_item5 = findViewById(R.id.chk_item5);
        chb_item1.setOnCheckedChangeListener(this);
        chb_item2.setOnCheckedChangeListener(this);
        chb_item3.setOnCheckedChangeListener(this);
        chb_item4.setOnCheckedChangeListener(this);
        chb_item5.setOnCheckedChangeListener(this);
        // Each watcher gets the checkbox of the same index, so text typed in field n relabels box
        // n.
        et_msg1.addTextChangedListener(new MarkTextWatcher(chb_item1));
        et_msg2.addTextChangedListener(new MarkTextWatcher(chb_item2));
        et_msg3.addTextChangedListener(new MarkTextWatcher(chb_item3));
        et_msg4.addTextChangedListener(new MarkTextWatcher(chb_item4));
        et_msg5.addTextChangedListener(new MarkTextWatcher(chb_item5));
    }

    /**
     * Each toggle shows or hides the matching field and moves check_num by one. For example, two
     * checked boxes with one unchecked give 1, so the button stays enabled.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()){
            case R.id.chk_item1:
                if(isChecked) {
                    et_msg1.setVisibility(View.VISIBLE);
                    check_num++;
                }
                else {
                    et_msg1.setVisibility(View.GONE);
                    check_num--;
                }
                break;
            case R.id.chk_item2:
                if(isChecked) {
                    et_msg2.setVisibility(View.VISIBLE);
                    check_num++;
                }
                else {
                    et_msg2.setVisibility(View.GONE);
                    check_num--;
                }
                break;
            case R.id.chk_item3:
                if(isChecked) {
                    et_msg3.setVisibility(View.VISIBLE);
                    check_num++;
                }
                else {
                    et_msg3.setVisibility(View.GONE);
                    check_num--;
                }
                break;
            case R.id.chk_item4:
                if(isChecked) {
                    et_msg4.setVisibility(View.VISIBLE);
                    check_num++;
                }
                else {
                    et_msg4.setVisibility(View.GONE);
                    check_num--;
                }
                break;
            case R.id.chk_item5:
                if(isChecked) {
                    et_msg5.setVisibility(View.VISIBLE);
                    check_num++;
                }
                else {
                    et_msg5.setVisibility(View.GONE);
                    check_num--;
                }
                break;
        }

        if(check_num == 0)
            btn_sure.setEnabled(false);
        else
            btn_sure.setEnabled(true);
    }
    
    /**
     * Handles the create-group reply and request errors on the thread that built the activity.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // On success the server's room_id plus the locally held name, bitmask and mark
                // names form the new RoomObj; unchecked marks are stored as "".
                case 102:
                    try {
                        JSONObject jsonLogin = new JSONObject(msg.obj.toString());
                        int code = jsonLogin.getInt("result_code");
                        if (code == HttpKey.SUCC) {
                            String room_id = jsonLogin.getString("room_id");
                            RoomObj roomObj = new RoomObj();
                            roomObj.setRoom_id(room_id);
                            roomObj.setRoom_name(roomname);
                            roomObj.setEnable_marks(marks);
                            roomObj.setMarkName(1, mark1);
                            roomObj.setMarkName(2, mark2);
                            roomObj.setMarkName(3, mark3);
                            roomObj.setMarkName(4, mark4);
                            roomObj.setMarkName(5, mark5);
                            // The creation time is the device's current time in local format, for
                            // example 2000-01-31 14:05:09, not a server value.
                            roomObj.setRoom_time(Utils.getCurrDate("yyyy-MM-dd HH:mm:ss"));
                            RoomList.getInstance().add(roomObj);
                            // Storing the new id under the current screen type makes it the
                            // current room that GroupInfoActivity and the add screens read.
                            DBInfo.updateString(db, screenEnum.type,DBKey.Key_RoomCurr, room_id);
                            skipActivity(GroupInfoActivity.class);
                            finish();
                        } else {
                            // A non-success code shows the server's result_msg and keeps the form
                            // open so the user can retry; a JSON parse error is only logged.
                            ToastView.showToast(context, jsonLogin.getString("result_msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                // Codes 200 and 201 show the generic network error, while 202 and 223 show the
                // text carried in the message.
                case 200:
                case 201:
                    cancelProgress();
                    ToastView.showToast(context, R.string.err_network);
                    break;
                case 202:
                case 223:
                    cancelProgress();
                    ToastView.showToast(context, msg.obj.toString());
                    break;
            }
        }
    };
}

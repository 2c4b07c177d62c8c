/*
 * Edits the up-to-five message fields of one stored participant record, chosen by the "Info_id"
 * extra. init loads the record from the local database and binds the views, and onStart fills each
 * label and field pair whose bit is set in enable_marks and hides the others. On the add button,
 * each visible field is copied into a JSON body and into the in-memory record, then posted with
 * the token and record id. The HTTP callbacks only post messages to mhandler, so the database
 * write, finish and toast run in handleMessage, and the local row changes only after the server
 * reports success.
 */
package com.galnevia.sevencolor.activity.InfoGroup;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.db.DBStaff;
import com.galnevia.sevencolor.obj.InfoObj;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.view.ToastView;

import org.json.JSONException;
import org.json.JSONObject;

public class EditInfoActivity extends BaseActivity {
    /**
     * Message codes for mhandler; the switch keys on them, so they only need to differ from each
     * other.
     */
    private static final int UPLOAD_INFO_SUCC = 324;
    private static final int ERROR = -1;

    private TextView textMark1;
    private TextView textMark2;
    private TextView textMark3;
    private TextView textMark4;
    private TextView textMark5;

    private EditText editMsg1;
    private EditText editMsg2;
    private EditText editMsg3;
    private EditText editMsg4;
    private EditText editMsg5;

    private Button btn_add;

    /**
     * Loaded in init; onClick writes the new messages into it before the request, and mhandler
     * saves it only on success.
     */
    private InfoObj infoObj = null;
    private boolean filled = false;
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case UPLOAD_INFO_SUCC:
                    // infoObj already holds the messages set in onClick, so this write stores
                    // exactly what was sent.
                    DBStaff.update(db, infoObj);
                    finish();
                    break;
                case ERROR:
                    // msg.obj is the error code joined to the server text with no separator, e.g.
                    // code 500 and "busy" give "500busy".
                    ToastView.showToast(context, msg.obj.toString());
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_edit_info;
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitle(R.string.title_editgroupinfo);
        String info_id = getIntent().getStringExtra("Info_id");
        // The record is looked up by the id the caller put under "Info_id"; onStart and onClick
        // use it directly.
        infoObj = DBStaff.queryByInfoId(db, info_id);
        infoObj.getRoom_id();


        // Views are bound here because onStart, which runs after init, writes to them.
        init_ids();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The fields are filled on the first start only, so text typed before leaving the app
        // is still there on return.
        if (filled) return;
        filled = true;
        // Bits 0 to 4 select marks 1 to 5; e.g. 0x05 (binary 00101) shows marks 1 and 3 and hides
        // marks 2, 4 and 5.
        int enable_marks = infoObj.getEnable_marks();
        if ((enable_marks & 0x01) == 0x01) {
            textMark1.setText(infoObj.getMarkName(1));
            editMsg1.setText(infoObj.getMsg(1));
        } else {
            // A hidden field is GONE, and onClick uses that to leave its message out of the
            // upload.
            textMark1.setVisibility(View.GONE);
            editMsg1.setVisibility(View.GONE);
        }
        if ((enable_marks & 0x02) == 0x02) {
            textMark2.setText(infoObj.getMarkName(2));
            editMsg2.setText(infoObj.getMsg(2));
        } else {
            textMark2.setVisibility(View.GONE);
            editMsg2.setVisibility(View.GONE);
        }
        if ((enable_marks & 0x04) == 0x04) {
            textMark3.setText(infoObj.getMarkName(3));
            editMsg3.setText(infoObj.getMsg(3));
        } else {
            textMark3.setVisibility(View.GONE);
            editMsg3.setVisibility(View.GONE);
        }
        if ((enable_marks & 0x08) == 0x08) {
            textMark4.setText(infoObj.getMarkName(4));
            editMsg4.setText(infoObj.getMsg(4));
        } else {
            textMark4.setVisibility(View.GONE);
            editMsg4.setVisibility(View.GONE);
        }
        if ((enable_marks & 0x10) == 0x10) {
            textMark5.setText(infoObj.getMarkName(5));
            editMsg5.setText(infoObj.getMsg(5));
        } else {
            textMark5.setVisibility(View.GONE);
            editMsg5.setVisibility(View.GONE);
        }

    }

    private void init_ids() {
        btn_add = findViewById(R.id.btn_add);
        btn_add.setOnClickListener(this);

        textMark1 = findViewById(R.id.text_mark_1);
        textMark2 = findViewById(R.id.text_mark_2);
        textMark3 = findViewById(R.id.text_mark_3);
        textMark4 = findViewById(R.id.text_mark_4);
        textMark5 = findViewById(R.id.text_mark_5);

        editMsg1 = findViewById(R.id.edit_msg_1);
        editMsg2 = findViewById(R.id.edit_msg_2);
        editMsg3 = findViewById(R.id.edit_msg_3);
        editMsg4 = findViewById(R.id.edit_msg_4);
        editMsg5 = findViewById(R.id.edit_msg_5);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_return:
                finish();
                break;
            case R.id.btn_add:
                JSONObject jsobj = new JSONObject();
                try {
                    // Each visible field goes under msg1 to msg5 and is also set on infoObj, so
                    // the saved object matches the request body; empty input is sent as "" rather
                    // than omitted.
                    String msg = null;
                    if (editMsg1.getVisibility() == View.VISIBLE) {
                        msg = editMsg1.getText().toString();
                        if (TextUtils.isEmpty(msg)) {
                            msg = "";
                        }
                        jsobj.put("msg1", msg);
                        infoObj.setMsg(1, msg);
                    }
                    if (editMsg2.getVisibility() == View.VISIBLE) {
                        msg = editMsg2.getText().toString();
                        if (TextUtils.isEmpty(msg)) {
                            msg = "";
                        }
                        jsobj.put("msg2", msg);
                        infoObj.setMsg(2, msg);
                    }
                    if (editMsg3.getVisibility() == View.VISIBLE) {
                        msg = editMsg3.getText().toString();
                        if (TextUtils.isEmpty(msg)) {
                            msg = "";
                        }
                        jsobj.put("msg3", msg);
                        infoObj.setMsg(3, msg);
                    }
                    if (editMsg4.getVisibility() == View.VISIBLE) {
                        msg = editMsg4.getText().toString();
                        if (TextUtils.isEmpty(msg)) {
                            msg = "";
                        }
                        jsobj.put("msg4", msg);
                        infoObj.setMsg(4, msg);
                    }
                    if (editMsg5.getVisibility() == View.VISIBLE) {
                        msg = editMsg5.getText().toString();
                        if (TextUtils.isEmpty(msg)) {
                            msg = "";
                        }
                        jsobj.put("msg5", msg);
                        infoObj.setMsg(5, msg);
                    }
                    // The token and record id are added after the messages and identify the caller
                    // and the row to update.
                    jsobj.put("token", config.getToken());
                    jsobj.put("id", infoObj.getId());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                UpdateGroupInfo(jsobj.toString());
                break;
        }

    }

    /**
     * The callbacks do no work themselves; they hand the outcome to mhandler so all state changes
     * happen in handleMessage.
     */
    private void UpdateGroupInfo(String params) {
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.PostCmd("https://api.server.example:5678/participant/update", params, new HttpRequestCall() {
            @Override
            public void Succ(String result) {
                mhandler.sendEmptyMessage(UPLOAD_INFO_SUCC);
            }

            @Override
            public void Fail(int errorCode, String msg) {
                Message m = new Message();
                m.what = ERROR;
                m.obj = errorCode + msg;
                mhandler.sendMessage(m);
            }
        });
    }

}

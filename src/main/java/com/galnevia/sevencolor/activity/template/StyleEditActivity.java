/*
 * Edits one saved style: it loads the style named by the "temp_id" extra, fills its five item
 * values, and shows its name and a live preview. The background button opens a picker for result,
 * and the chosen picture becomes the preview's background. The save button checks the name, stamps
 * the save time and posts the style as JSON. The HTTP callbacks only post messages to a handler,
 * so the local database update and the finish() happen in that handler, and only after the server
 * accepts the save.
 */
package com.galnevia.sevencolor.activity.template;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.Temp.StyleObj;
import com.galnevia.sevencolor.Temp.StyleUtil;
import com.galnevia.sevencolor.Temp.StyleView;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.activity.bgmanager.StyleBgActivity;
import com.galnevia.sevencolor.comm.Utils;
import com.galnevia.sevencolor.db.DBStyle;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.view.ToastView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 样本编辑
 */
public class StyleEditActivity extends BaseActivity {
    private EditText et_stylename;
    private StyleView styleView;

    /**
     * The one style being edited; the preview view, the background picker result, the save request
     * and the database update all read or change this same object.
     */
    private StyleObj styleObj;
    /**
     * Comes from the "select_style" extra, default 0; any nonzero value makes a successful save
     * report RESULT_OK to the caller.
     */
    private int selectStyle = 0;

    /**
     * 初始化
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        showStatusView(true);
        setTitle(R.string.title_editstyle);
        showAddBtn(true);
        setAddbtnsrc(R.mipmap.ic_style_save);

        Intent intent = getIntent();
        selectStyle = intent.getIntExtra("select_style", 0);
        String style_id = intent.getStringExtra("temp_id");
        String Msg1 = intent.getStringExtra("Msg1");
        String Msg2 = intent.getStringExtra("Msg2");
        String Msg3 = intent.getStringExtra("Msg3");
        String Msg4 = intent.getStringExtra("Msg4");
        String Msg5 = intent.getStringExtra("Msg5");

        // Must be loaded before the fallbacks below, because they read the style's own mark names.
        styleObj = StyleUtil.getStyle(context, db, screenEnum, style_id);
        // Each of the five items takes its "MsgN" extra when that is non-empty, else the style's
        // mark name for that index; e.g. a missing "Msg2" extra stores getMarkName(2) as item 2.
        if (TextUtils.isEmpty(Msg1)) {
            Msg1 = styleObj.getMarkName(1);
        }
        styleObj.setItemValue(1, Msg1);

        if (TextUtils.isEmpty(Msg2)) {
            Msg2 = styleObj.getMarkName(2);
        }
        styleObj.setItemValue(2, Msg2);

        if (TextUtils.isEmpty(Msg3)) {
            Msg3 = styleObj.getMarkName(3);
        }
        styleObj.setItemValue(3, Msg3);

        if (TextUtils.isEmpty(Msg4)) {
            Msg4 = styleObj.getMarkName(4);
        }
        styleObj.setItemValue(4, Msg4);

        if (TextUtils.isEmpty(Msg5)) {
            Msg5 = styleObj.getMarkName(5);
        }
        styleObj.setItemValue(5, Msg5);
        // Views must be bound before init_data writes the name and the style into them.
        init_ids();
        init_data();
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
    }

    /**
     * 布局ID
     *
     * @return resource的R.layout的值
     */
    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_style_edit;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_return:
                onBackPressed();
                break;
            case R.id.top_icon:
                // An empty name only shows a toast and sends nothing; otherwise the name and
                // current time are set on styleObj before saveTemp builds the request from it.
                String tempName = et_stylename.getText().toString();
                if (TextUtils.isEmpty(tempName)) {
                    ToastView.showToast(context, getString(R.string.style_name_empty));
                } else {
                    styleObj.setName(tempName);
                    styleObj.setSavetime(Utils.getCurrDate("yyyy-MM-dd HH:mm:ss"));
                    saveTemp();
                }
                break;
        }
    }

    private void init_ids() {
        et_stylename = findViewById(R.id.et_style_name);
        styleView = findViewById(R.id.styleedit);
        // The background button starts StyleBgActivity with request code 11, which
        // onActivityResult matches; double-taps are ignored.
        styleView.setOnClick(new StyleView.TempOnClick() {
            @Override
            public void bmpBtn() {
                if (DBG) Log.w(TAG, "切换底图");
                Intent intent = new Intent();
                intent.setClass(context, StyleBgActivity.class);
                intent.putExtra("select_bg", true);
                startActivityForResult(intent, 11);
            }

            @Override
            public void DoubleDown(int select) {
            }
        });

    }

    private void init_data() {

        et_stylename.setText(styleObj.getName());
        styleView.setStyleObj(styleObj);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful result for request 11 is used: the file at "pic_saveurl" is decoded,
        // its id is stored with the bitmap, and the preview is redrawn.
        if (requestCode == 11 && resultCode == RESULT_OK) {
            String picUrl = data.getStringExtra("pic_saveurl");
            String picId = data.getStringExtra("pic_id");
            if (DBG) Log.w(TAG, "图片路径" + picUrl);
            Bitmap bmp = BitmapFactory.decodeFile(picUrl);
            styleObj.setPicID(picId);
            styleObj.setBgBmp(bmp);
            styleView.invalidate();
        }
    }

    private void saveTemp() {
        // The body is the style's own JSON plus "token" and "color" set to 7; if parsing throws,
        // jsonStr stays empty and that empty body is still posted.
        JSONObject jsonData = null;
        String jsonStr = "";
        try {
            jsonData = new JSONObject(styleObj.getJsonStr());
            jsonData.put("token", config.getToken());
            jsonData.put("color", 7);
            jsonStr = jsonData.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // Both callbacks only post messages to mhandler, so the database and UI work runs in
        // handleMessage rather than inside the callback.
        new HttpRequest().PostCmd("https://styles.example:5678/style/save", jsonStr, new HttpRequestCall() {

            @Override
            public void Succ(String headers) {
                mhandler.sendEmptyMessage(Http_UpdateTempRes);
            }

            @Override
            public void Fail(int connectState, String errorDesc) {
                Message message = new Message();
                message.what = Http_Err;
                // The toast text is the state code directly followed by the description, e.g. 5
                // and "timeout" give "5timeout".
                message.obj = connectState + errorDesc;
                mhandler.sendMessage(message);
            }
        });
    }

    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Http_Err:
                    ToastView.showToast(context, msg.obj.toString());
                    break;
                case 223:
                case 202:
                    cancelProgress();
                    ToastView.showToast(context, msg.obj.toString());
                    break;
                case 200:
                case 201:
                    cancelProgress();
                    ToastView.showToast(context, getString(R.string.err_network));
                    break;

                // The local copy is updated only after the server accepts the save; RESULT_OK is
                // set only when this screen was opened with a nonzero "select_style", and the
                // screen closes either way.
                case Http_UpdateTempRes:
                    DBStyle.update(db, styleObj);
                    if (selectStyle != 0) {
                        setResult(RESULT_OK);
                    }
                    finish();
                    break;
            }
        }
    };
}

/*
 * Builds a new display style for editing. It collects font files from the font folder, fills a
 * fresh StyleObj from either the current room's field names and staff data or the configured
 * default labels, and hands it to the StyleView editor for preview. Tapping the background button
 * in the editor opens StyleBgActivity with request code 10, and onActivityResult applies the
 * chosen picture and redraws. The save icon checks the name and stamps it with the current time on
 * the StyleObj. A Handler turns response codes into toasts and, after a successful JSON reply,
 * reopens this screen after 500 ms.
 */
package com.galnevia.sevencolor.activity.template;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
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
import com.galnevia.sevencolor.comm.HttpKey;
import com.galnevia.sevencolor.comm.Utils;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.db.DBStaff;
import com.galnevia.sevencolor.obj.FontObj;
import com.galnevia.sevencolor.obj.InfoObj;
import com.galnevia.sevencolor.obj.RoomList;
import com.galnevia.sevencolor.obj.RoomObj;
import com.galnevia.sevencolor.utils.MediaFileUtil;
import com.galnevia.sevencolor.utils.StrUtil;
import com.galnevia.sevencolor.view.ToastView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模板创建界面
 *
 */

public class StyleCreateActivity extends BaseActivity {

    private EditText et_sytlename;
    /**
     * Built in init_data and given to styleView; onActivityResult changes it later and then
     * invalidates styleView so the editor redraws.
     */
    private StyleObj styleObj;
    /**
     * Fonts found in config.getFontdir(), filled by getList_font before the StyleObj that receives
     * them is constructed.
     */
    private List<FontObj> list_font;
    private StyleView styleView;
    @Override
    protected void init(Bundle savedInstanceState) {
        // Runs from BaseActivity.onCreate after the title bar and layout exist, which setTitle and
        // the view lookups need; the title bar's right icon becomes the save button.
        setTitle(R.string.set_create_style);
        setAddbtnsrc(R.mipmap.ic_style_save);
        showAddBtn(true);
        init_ids();
        init_data();
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_style_create;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_return:
                finish();
                break;
            case R.id.top_icon:
                // An empty name stops here with an alert; otherwise the name and a timestamp in
                // yyyy-MM-dd HH:mm:ss form are set on the style.
                String style_name = et_sytlename.getText().toString();
                if (TextUtils.isEmpty(style_name)) {
                    showAlertDial(R.string.input_style_name);
                    return;
                }
                styleObj.setName(style_name);
                styleObj.setSavetime(Utils.getCurrDate("yyyy-MM-dd HH:mm:ss"));
                if (DBG) {
                    Log.w(TAG, "保存模板 到服务器");
                }
                break;
        }


    }

    private void init_ids() {
        et_sytlename = findViewById(R.id.et_style_name);
        styleView = findViewById(R.id.styleedit);
        // The editor calls bmpBtn for background picking; the select_bg extra is passed as true,
        // and request code 10 is the one onActivityResult matches.
        styleView.setOnClick(new StyleView.TempOnClick() {
            @Override
            public void bmpBtn() {
                if (DBG) {
                    Log.w(TAG, "选择底图");
                }
                Intent picIntent = new Intent();
                picIntent.setClass(context, StyleBgActivity.class);
                picIntent.putExtra("select_bg", true);
                startActivityForResult(picIntent, 10);
            }

            @Override
            public void DoubleDown(int index) {

            }
        });

    }

    private void init_data() {

        // When the stored current room is not in RoomList, the style falls back to default labels
        // and values from the saved field names (config) and an empty room id.
        String roomID = DBInfo.getString(db, screenEnum.type, "room_curr", "");
        RoomObj room = RoomList.getInstance().isExit(roomID);
        // Fonts are loaded first because the StyleObj constructor takes the list.
        getList_font();
        styleObj = new StyleObj(context, list_font);
        Log.e("bear_", "--------------" + (room == null));
        if(room == null){
            styleObj.setMarkName(1, config.getInfo_label1());
            styleObj.setMarkName(2, config.getInfo_label2());
            styleObj.setMarkName(3, config.getInfo_label3());
            styleObj.setMarkName(4, config.getInfo_label4());
            styleObj.setMarkName(5, config.getInfo_label5());
            styleObj.setEnMark(31);
            // Each new style gets a fresh id from StyleUtil and starts with the background bitmap
            // that matches its default pic id.
            styleObj.setId(StyleUtil.getStyleId());
            Bitmap bmp = Utils.getBmpByPicID(this, styleObj.getPicId());
            styleObj.setBgBmp(bmp);
            styleObj.setRoom_id("");
            // Preview values are the labels themselves, so each field shows its own name when no
            // room data exists.
            styleObj.setItemValue(1, config.getInfo_label1(), true);
            styleObj.setItemValue(2, config.getInfo_label2(), true);
            styleObj.setItemValue(3, config.getInfo_label3(), true);
            styleObj.setItemValue(4, config.getInfo_label4(), true);
            styleObj.setItemValue(5, config.getInfo_label5(), true);
            styleView.setStyleObj(styleObj);
        }else{
            styleObj.setMarkName(1, room.getMarkName(1));
            styleObj.setMarkName(2, room.getMarkName(2));
            styleObj.setMarkName(3, room.getMarkName(3));
            styleObj.setMarkName(4, room.getMarkName(4));
            styleObj.setMarkName(5, room.getMarkName(5));
            styleObj.setEnMark(room.getEnable_marks());
            styleObj.setId(StyleUtil.getStyleId());
            Bitmap bmp = Utils.getBmpByPicID(this, styleObj.getPicId());
            styleObj.setBgBmp(bmp);
            styleObj.setRoom_id(roomID);
            List<InfoObj> list = new ArrayList<>();
            DBStaff.queryByRoomID(db, room.getRoom_id(), list);
            // msg starts with a new InfoObj's own messages, and their lengths are the mark each
            // staff value must beat.
            InfoObj msg = new InfoObj();
            int msg1_len = StrUtil.getStrCharLen(msg.getMsg(1));
            int msg2_len = StrUtil.getStrCharLen(msg.getMsg(2));
            int msg3_len = StrUtil.getStrCharLen(msg.getMsg(3));
            int msg4_len = StrUtil.getStrCharLen(msg.getMsg(4));
            int msg5_len = StrUtil.getStrCharLen(msg.getMsg(5));
            // 取每一项中最长的内容作为预览
            for (InfoObj obj : list) {
                String s1 = obj.getMsg(1);
                int t1 = StrUtil.getStrCharLen(s1);
                if (t1 > msg1_len) {
                    msg1_len = t1;
                    msg.setMsg(1, s1);
                }
                String s2 = obj.getMsg(2);
                int t2 = StrUtil.getStrCharLen(s2);
                if (t2 > msg2_len) {
                    msg2_len = t2;
                    msg.setMsg(2, s2);
                }
                String s3 = obj.getMsg(3);
                int t3 = StrUtil.getStrCharLen(s3);
                if (t3 > msg3_len) {
                    msg3_len = t3;
                    msg.setMsg(3, s3);
                }
                String s4 = obj.getMsg(4);
                int t4 = StrUtil.getStrCharLen(s4);
                if (t4 > msg4_len) {
                    msg4_len = t4;
                    msg.setMsg(4, s4);
                }
                String s5 = obj.getMsg(5);
                int t5 = StrUtil.getStrCharLen(s5);
                if (t5 > msg5_len) {
                    msg5_len = t5;
                    msg.setMsg(5, s5);
                }
            }
            if (DBG) {

                Log.w(TAG,msg.toString());
            }

            styleObj.setItemValue(1,msg.getMsg(1),true);
            styleObj.setItemValue(2, msg.getMsg(2), true);
            styleObj.setItemValue(3, msg.getMsg(3), true);
            styleObj.setItemValue(4, msg.getMsg(4), true);
            styleObj.setItemValue(5, msg.getMsg(5), true);
            styleView.setStyleObj(styleObj);
        }

    }

    private void getList_font() {
        // The reused list is cleared so repeated calls do not duplicate fonts.
        if (list_font == null) {
            list_font = new ArrayList<FontObj>();
        } else {
            list_font.clear();
        }

        Typeface font;
        File dir = new File(config.getFontdir());

        // listFiles returns null when the path is not a readable directory, and the list then
        // stays empty.
        File fontFiles[] = dir.listFiles();
        if (fontFiles != null) {
            for (File file : fontFiles) {
                if (MediaFileUtil.isTTfType(file.getName())) {
                    if (file.exists()) {
                        font = Typeface.createFromFile(file.getAbsoluteFile());
                        // The display name drops the last four characters of the file name, e.g.
                        // Song.ttf becomes Song.
                        FontObj fontObj = new FontObj(file.getName().substring(0, file.getName().length() - 4), font);
                        list_font.add(fontObj);
                    }
                }
            }
        }


    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a completed pick from the request-10 launch is used; a cancelled pick leaves the
        // current background in place.
        if (requestCode == 10 && resultCode == RESULT_OK) {
            String picurl = data.getStringExtra("pic_saveurl");
            String pic_id = data.getStringExtra("pic_id");
            if (DBG) {
                Log.w(TAG, "图片路径" + picurl);
            }
            // The bitmap is decoded from the saved path and set on the style together with its pic
            // id; invalidate makes the editor redraw with it.
            Bitmap bmp = BitmapFactory.decodeFile(picurl);
            styleObj.setBgBmp(bmp);
            styleObj.setPicID(pic_id);
            styleView.invalidate();
        }

    }

    /**
     * Codes 202 and 223 carry a text message in obj, and 200 and 201 mean a network error; both
     * pairs close the progress dialog. Code 101 carries a JSON reply whose result_msg is shown.
     * When result_code equals HttpKey.SUCC, message 102 is posted 500 ms later, giving the toast
     * time before 102 opens a new StyleCreateActivity and finishes this one.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 202:
                case 223:
                    cancelProgress();
                    ToastView.showToast(context, msg.obj.toString());
                    break;

                case 200:
                case 201:
                    cancelProgress();
                    ToastView.showToast(context, getString(R.string.err_network));
                    break;
                case 101:
                    if (DBG) {
                        Log.w(TAG, msg.obj.toString());
                    }
                    JSONObject obj;
                    try {
                        obj = new JSONObject(msg.obj.toString());
                        int code = obj.getInt("result_code");
                        ToastView.showToast(context, obj.getString("result_msg"));
                        if (code == HttpKey.SUCC) {
                            mhandler.sendEmptyMessageDelayed(102, 500);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case 102:
                    skipActivity(StyleCreateActivity.class);
                    finish();
                    break;
            }
        }
    };
}

/*
 * Builds a new display style and uploads it. It loads a base style for the current screen type and
 * fills its five label items from the config labels. The user can pick a background image and a
 * room. The result is saved to the server, then to the local database. Every network call (room
 * list, room participants, style save) posts its reply or error to mhandler, which does all
 * follow-up work on the handler's thread. Spinner entry 0 is the default option in both places the
 * list is built, so entry n maps to list_room index n-1; the position field carries that choice
 * from the click to the participant reply.
 */
package com.galnevia.sevencolor.activity.template;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.Temp.StyleObj;
import com.galnevia.sevencolor.Temp.StyleObjItem;
import com.galnevia.sevencolor.Temp.StyleUtil;
import com.galnevia.sevencolor.Temp.StyleView;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.activity.bgmanager.StyleBgActivity;
import com.galnevia.sevencolor.comm.HttpKey;
import com.galnevia.sevencolor.comm.Utils;
import com.galnevia.sevencolor.db.DBPic;
import com.galnevia.sevencolor.db.DBStaff;
import com.galnevia.sevencolor.db.DBStyle;
import com.galnevia.sevencolor.obj.InfoObj;
import com.galnevia.sevencolor.obj.RoomList;
import com.galnevia.sevencolor.obj.RoomObj;
import com.galnevia.sevencolor.obj.ScreenEnum;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.utils.FinalUtils;
import com.galnevia.sevencolor.utils.StrUtil;
import com.galnevia.sevencolor.view.ToastView;

import java.util.ArrayList;
import java.util.List;

import org.angmarch.views.NiceSpinner;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StyleCreateActivityNew extends BaseActivity {

    private NiceSpinner niceSpinner;
    private StyleView styleView;
    /**
     * Taken once from the RoomList singleton in init_data. The room-list reply and the participant
     * reply both index into it by spinner position minus one.
     */
    private List<RoomObj> list_room;
    /**
     * Spinner labels, rebuilt in two places with the same layout: the default option first, then
     * one name per room in list_room order.
     */
    private List<String> roomNameList = new ArrayList<>();
    private StyleObj styleObj;
    private EditText et_sytlename;

    /**
     * Last non-default spinner index the user picked. It is set before SyncGroupInfo is called and
     * read again when Http_GroupInfoRes arrives, to find the chosen room.
     */
    int position = 0;


    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {

    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_style_create;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // init_ids must run before init_data, because init_data uses niceSpinner and styleView,
        // which are only assigned in init_ids.
        setTitle(R.string.set_create_style);
        setAddbtnsrc(R.mipmap.ic_style_save);
        showAddBtn(true);
        init_ids();
        init_data();
    }

    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.top_return:
                finish();
                break;
            case R.id.top_icon:
                // The top_icon case is the save path. An empty name stops it before anything in
                // styleObj is changed; otherwise it stamps the name and save time onto styleObj
                // and posts its JSON. The local database write waits for the server's success
                // reply.
                String style_name = et_sytlename.getText().toString();
                if (TextUtils.isEmpty(style_name)) {
                    showAlertDial(R.string.input_style_name);
                    return;
                }
                styleObj.setName(style_name);
                styleObj.setSavetime(Utils.getCurrDate("yyyy-MM-dd HH:mm:ss"));

                if (DBG)
                    Log.w(TAG, "保存模板 到服务器");
                UpdateStyle(styleObj.getJsonStr());

                break;
            case R.id.btn_update:
                // Repeated taps are dropped by FinalUtils.isFastClick, so one tap sends one
                // room-list request.
                if (!FinalUtils.isFastClick())
                    return;
                getRoom();

                break;
        }

    }

    private void init_ids() {
        findViewById(R.id.btn_update).setOnClickListener(this);
        niceSpinner = findViewById(R.id.group_spinner);
        et_sytlename = findViewById(R.id.et_style_name);
        styleView = findViewById(R.id.styleedit);
        // The background button opens StyleBgActivity with request code 10. onActivityResult
        // checks for that same code, so the two values must stay equal.
        styleView.setOnClick(new StyleView.TempOnClick() {
            @Override
            public void bmpBtn() {
                if (DBG)
                    Log.w(TAG, "选择底图");
                Intent it = new Intent();
                it.setClass(context, StyleBgActivity.class);
                it.putExtra("select_bg", true);
                startActivityForResult(it, 10);
            }

            @Override
            public void DoubleDown(int DownCount) {

            }
        });
    }

    private void init_data() {
        // Each known screen type gets its own base style id. Any other screen type keeps the empty
        // id when calling StyleUtil.getStyle.
        String styleId = "";
        if (screenEnum == ScreenEnum.Screen_T1)
            styleId = "20220818145005A";
        else if (screenEnum == ScreenEnum.Screen_T2)
            styleId = "20211228145005A";

        styleObj = StyleUtil.getStyle(context, db, screenEnum, styleId);
        StyleObjItem item3 = styleObj.getItemObj(3);
        // Raises h so that h minus y is at least size. For example, y=10, h=30, size=24: 30-10=20
        // is below 24, so h becomes 34. Values already large enough are left as they are.
        if (item3.h - item3.y < item3.size) {
            item3.h = item3.y + item3.size;
        }
        styleObj.setMarkName(1, config.getInfo_label1());
        styleObj.setMarkName(2, config.getInfo_label2());
        styleObj.setMarkName(3, config.getInfo_label3());
        styleObj.setMarkName(4, config.getInfo_label4());
        styleObj.setMarkName(5, config.getInfo_label5());
        // The enable value 31 is reset here and again when the default spinner entry is chosen, so
        // both paths produce the same style.
        styleObj.setEnMark(31);
        // A fresh id is assigned, so saving creates a new style rather than overwriting the base
        // one loaded above.
        styleObj.setId(StyleUtil.getStyleId());
        styleObj.setRoom_id("");
        styleObj.setItemValue(1, config.getInfo_label1(), true);
        styleObj.setItemValue(2, config.getInfo_label2(), true);
        styleObj.setItemValue(3, config.getInfo_label3(), true);
        styleObj.setItemValue(4, config.getInfo_label4(), true);
        styleObj.setItemValue(5, config.getInfo_label5(), true);
        styleView.setStyleObj(styleObj);

        // getRoom is asynchronous, so the spinner is first filled from the rooms already held in
        // RoomList. It is rebuilt when the Http_RoomRes reply arrives.
        list_room = RoomList.getInstance().getList();
        getRoom();

        roomNameList.clear();
        roomNameList.add(getString(R.string.if_default));//增加默认选项
        for (RoomObj room : list_room) {
            roomNameList.add(room.getRoom_name());
        }

        niceSpinner.attachDataSource(roomNameList);
        // 对item设置监听事件
        niceSpinner.addOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // 更新信息项的标题
                if (position == 0) {
                    // The default entry resets the marks and item texts to the config labels
                    // without any network call. It leaves room id and background as they currently
                    // are.
                    styleObj.setMarkName(1, config.getInfo_label1());
                    styleObj.setMarkName(2, config.getInfo_label2());
                    styleObj.setMarkName(3, config.getInfo_label3());
                    styleObj.setMarkName(4, config.getInfo_label4());
                    styleObj.setMarkName(5, config.getInfo_label5());
                    styleObj.setEnMark(31);

                    styleObj.setItemValue(1, config.getInfo_label1(), true);
                    styleObj.setItemValue(2, config.getInfo_label2(), true);
                    styleObj.setItemValue(3, config.getInfo_label3(), true);
                    styleObj.setItemValue(4, config.getInfo_label4(), true);
                    styleObj.setItemValue(5, config.getInfo_label5(), true);
                    styleView.setStyleObj(styleObj);

                } else {
                    // Spinner entry n maps to list_room index n-1. For example, with 3 rooms,
                    // entry 3 passes the check (3 <= 3) and queries list_room.get(2). Entry 4
                    // would fail the check and only show the error toast.
                    StyleCreateActivityNew.this.position = position;
                    if (StyleCreateActivityNew.this.position <= list_room.size()) {
                        SyncGroupInfo(list_room.get(position - 1 < 0 ? 0 : position - 1).getRoom_id());
                    } else {
                        ToastView.showToast(context, R.string.if_infolist_err);
                    }
                }
            }
        });
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 10) {
            if (resultCode == Activity.RESULT_OK) {

                // The picker returns a file path and a picture id. BitmapFactory.decodeFile
                // returns null when the file cannot be decoded. invalidate redraws styleView with
                // the new background.
                String bmp_url = data.getStringExtra("pic_saveurl");
                String bmp_id = data.getStringExtra("pic_id");
                if (DBG)
                    Log.w(TAG, "图片路径" + bmp_url);
                Bitmap bmp = BitmapFactory.decodeFile(bmp_url);

                styleObj.setBgBmp(bmp);
                styleObj.setPicID(bmp_id);
                styleView.invalidate();

            }
        }
    }

    private void getRoom() {

        // Requests all rooms in a single page. Success and failure are both turned into Messages
        // for mhandler. That handler was built with the no-argument Handler constructor during
        // activity construction, so it runs on the main thread's looper.
        String url = "https://server.example:5678/room/query?token=" + config.getToken() + "&page=0&perPage=10000";
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.GetCmd(url, new HttpRequestCall() {
            @Override
            public void Succ(String str) {
                Message msg = new Message();
                msg.what = Http_RoomRes;
                msg.obj = str;
                mhandler.sendMessage(msg);
            }

            @Override
            public void Fail(int err, String errmsg) {
                Message msg = new Message();
                msg.what = Http_Err;
                // An int plus a String concatenates with no separator. For example, error 404 with
                // message "Not Found" gives "404Not Found", which the Http_Err case toasts as is.
                msg.obj = err + errmsg;
                mhandler.sendMessage(msg);
            }
        });
    }

    /**
     * Fetches the participants of one room. The reply is applied by Http_GroupInfoRes, which finds
     * the room again through the position field, not through this room_id argument.
     */
    private void SyncGroupInfo(String room_id) {
        Log.w(TAG, "room_id " + room_id);
        String url = "https://server.example:5678/participant/query?token=" + config.getToken()
                + "&room_id=" + room_id + "&page=1&perPage=10000";
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.GetCmd(url, new HttpRequestCall() {
            @Override
            public void Succ(String str) {
                Message msg = new Message();
                msg.what = Http_GroupInfoRes;
                msg.obj = str;
                mhandler.sendMessage(msg);
            }

            @Override
            public void Fail(int err, String errmsg) {
                Message msg = new Message();
                msg.what = Http_Err;
                msg.obj = err + errmsg;
                mhandler.sendMessage(msg);
            }
        });
    }

    private void UpdateStyle(String jsonStr) {

        String url = "https://server.example:5678/style/save";
        String jsonData = "";

        try {
            // Adds the token and the fixed color value 7 to the style's own JSON before posting
            // it. The server's reply is handled in Http_UpdateTempRes.
            JSONObject dataObj = new JSONObject(jsonStr);
            dataObj.put("token", config.getToken());
            dataObj.put("color", 7);
            jsonData = dataObj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.PostCmd(url, jsonData, new HttpRequestCall() {
            @Override
            public void Succ(String rets) {
                Message msg = new Message();
                msg.what = Http_UpdateTempRes;
                msg.obj = rets;
                mhandler.sendMessage(msg);
            }

            @Override
            public void Fail(int err, String reason) {
                Message msg = new Message();
                msg.what = Http_Err;
                msg.obj = err + reason;
                mhandler.sendMessage(msg);
            }
        });
    }


    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {
                // Runs only after a successful save reply. It stores styleObj locally with flag 0
                // and closes the screen.
                case 102://保存模板成功
                    DBStyle.add(db, styleObj, 0);
                    finish();
                    break;
                case Http_UpdateTempRes:
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        int code = jsonObject.getInt("result_code");
                        String retMsg = jsonObject.getString("result_msg");
                        ToastView.showToast(context, retMsg);
                        // The server's message is toasted for every reply. Only a success code
                        // schedules message 102, 500 ms later, so the toast appears before the
                        // activity finishes.
                        if (code == HttpKey.SUCC) {
                            mhandler.sendEmptyMessageDelayed(102, 500);//延迟执行
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case Http_Err:
                    ToastView.showToast(context, msg.obj.toString());
                    break;
                case Http_RoomRes:
                    // The singleton is cleared before parsing. A reply that fails mid-way leaves
                    // only the rooms parsed up to that point.
                    RoomList.getInstance().clear();
                    JSONArray jsonArray;
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        jsonArray = jsonObject.getJSONArray("result_msg");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject1 = jsonArray.getJSONObject(i);
                            RoomList.getInstance().add(new RoomObj(jsonObject1));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Sorts list_room by time before the names are rebuilt. The spinner order
                    // therefore matches list_room order, which the index mapping relies on.
                    FinalUtils.GroupSortByTime(list_room, true);

                    roomNameList.clear();
                    roomNameList.add(getString(R.string.if_default));//增加默认选项
                    for (RoomObj room : list_room) {
                        roomNameList.add(room.getRoom_name());
                    }
                    niceSpinner.attachDataSource(roomNameList);
                    break;
                case Http_GroupInfoRes:
                    //选择一个组人员信息，更新到布局界面
                    RoomObj room = list_room.get(StyleCreateActivityNew.this.position - 1 < 0 ? 0 : StyleCreateActivityNew.this.position - 1);
                    styleObj.setMarkName(1, room.getMarkName(1));
                    styleObj.setMarkName(2, room.getMarkName(2));
                    styleObj.setMarkName(3, room.getMarkName(3));
                    styleObj.setMarkName(4, room.getMarkName(4));
                    styleObj.setMarkName(5, room.getMarkName(5));
                    styleObj.setEnMark(room.getEnable_marks());
                    // Each room choice also gets a new style id, like init_data does.
                    styleObj.setId(StyleUtil.getStyleId());


                    // The background is reloaded from the local picture table by the style's
                    // current picture id, at the screen's full width and height.
                    Bitmap bmp = DBPic.getBmpByPicID(db, screenEnum.width, screenEnum.height, styleObj.getPicId());
                    styleObj.setBgBmp(bmp);
                    styleObj.setRoom_id(room.getRoom_id());
                    List<InfoObj> list = new ArrayList<>();
                    // Locally stored staff for this room are replaced by the fresh query result.
                    DBStaff.deleteRoom(db, room.getRoom_id());
                    int total = 0;
                    JSONArray jsonArray1;
                    try {
                        JSONObject jsonObject1 = new JSONObject(msg.obj.toString());
                        total = jsonObject1.optInt("total");
                        jsonArray1 = jsonObject1.optJSONArray("result_msg");
                        // A total of 0 skips the loop, so no staff rows are inserted and list
                        // stays empty. The item texts then fall back to the room's mark names.
                        if (total != 0) {
                            for (int i = 0; i < jsonArray1.length(); i++) {
                                JSONObject jsonObject2 = jsonArray1.optJSONObject(i);
                                InfoObj info = new InfoObj(jsonObject2);
                                DBStaff.insert(db, info);
                                list.add(info);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // infoObj starts with the room's mark names and ends with, for each of the
                    // five fields, the longest text found by StrUtil.getStrCharLen. For example,
                    // if mark 1 measures 4 and staff values measure 2 and 9, field 1 becomes the
                    // value measuring 9. Because the test is strictly greater, ties keep the
                    // earlier text.
                    InfoObj infoObj = new InfoObj();
                    infoObj.setMsg(1, room.getMarkName(1));
                    infoObj.setMsg(2, room.getMarkName(2));
                    infoObj.setMsg(3, room.getMarkName(3));
                    infoObj.setMsg(4, room.getMarkName(4));
                    infoObj.setMsg(5, room.getMarkName(5));
                    int l1 = StrUtil.getStrCharLen(infoObj.getMsg(1));
                    int l2 = StrUtil.getStrCharLen(infoObj.getMsg(2));
                    int l3 = StrUtil.getStrCharLen(infoObj.getMsg(3));
                    int l4 = StrUtil.getStrCharLen(infoObj.getMsg(4));
                    int l5 = StrUtil.getStrCharLen(infoObj.getMsg(5));
                    for (InfoObj info : list) {
                        String msg1 = info.getMsg(1);
                        int len = StrUtil.getStrCharLen(msg1);
                        if (len > l1) {
                            l1 = len;
                            infoObj.setMsg(1, msg1);
                        }
                        String msg2 = info.getMsg(2);
                        len = StrUtil.getStrCharLen(msg2);

                        if (len > l2) {
                            l2 = len;
                            infoObj.setMsg(2, msg2);
                        }
                        String msg3 = info.getMsg(3);
                        len = StrUtil.getStrCharLen(msg3);
                        if (len > l3) {
                            l3 = len;
                            infoObj.setMsg(3, msg3);
                        }
                        String msg4 = info.getMsg(4);
                        len = StrUtil.getStrCharLen(msg4);
                        if (len > l4) {
                            l4 = len;
                            infoObj.setMsg(4, msg4);
                        }
                        String msg5 = info.getMsg(5);
                        len = StrUtil.getStrCharLen(msg5);
                        if (len > l5) {
                            l5 = len;
                            infoObj.setMsg(5, msg5);
                        }
                    }

                    if (DBG)
                        Log.w(TAG, infoObj.toString());

                    //简化代码，先这么写
                    styleObj.setItemValue(1, infoObj.getMsg(1), true);
                    styleObj.setItemValue(2, infoObj.getMsg(2), true);
                    styleObj.setItemValue(3, infoObj.getMsg(3), true);
                    styleObj.setItemValue(4, infoObj.getMsg(4), true);
                    styleObj.setItemValue(5, infoObj.getMsg(5), true);
                    // Handing styleObj back to styleView makes the updated marks, texts, room id
                    // and background show in the editor.
                    styleView.setStyleObj(styleObj);
                    break;


            }
        }
    };
}

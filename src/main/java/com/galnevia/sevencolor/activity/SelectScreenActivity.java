/*
 * Shows a modal window that either lets the user pick between two screen types or goes straight
 * into a data sync, and then returns RESULT_OK. With the ChScreen extra set, the stored choice is
 * highlighted, and a tap saves the new type before syncing; without the extra, the sync starts at
 * once. The sync is a chain of handler messages. Rooms are fetched into the shared RoomList,
 * pictures are synced, local styles are replaced by the server's, and ESL names are merged into
 * the database by MAC. Each step posts the next step's message when it finishes, and tv_tip names
 * the current step.
 */
package com.galnevia.sevencolor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.comm.IntentKey;
import com.galnevia.sevencolor.comm.MHKey;
import com.galnevia.sevencolor.comm.Utils;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBEsl;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.db.DBKey;
import com.galnevia.sevencolor.db.DBStyle;
import com.galnevia.sevencolor.obj.EslObj;
import com.galnevia.sevencolor.obj.RoomList;
import com.galnevia.sevencolor.obj.RoomObj;
import com.galnevia.sevencolor.obj.ScreenEnum;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.view.Config;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectScreenActivity extends Activity implements MHKey, View.OnClickListener {

    private static final String TAG = "SelectScreenActivity";
    private static final boolean DBG = true;

    private Context context;
    private Config config;
    private Button btn0, btn1;
    private TextView tv_tip;
    private LinearLayout ll_item0, ll_item1;
    /**
     * Read once from the launching intent; it is false when the extra is absent.
     */
    private boolean chscreen=false;
    private ScreenEnum currScreen;
    private DB db;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_screen);
        setFinishOnTouchOutside(false);//点窗口外时无效
        context = this;
        config = Config.getInstance();
        chscreen = getIntent().getBooleanExtra(IntentKey.ChScreen,false);
        db= DB.getInstance(context);
        ll_item0 = findViewById(R.id.ll_item0);
        ll_item1 = findViewById(R.id.ll_item1);
        btn0 = findViewById(R.id.btn_800);
        btn1 = findViewById(R.id.btn_600);
        tv_tip = findViewById(R.id.tv_item);
        btn0.setOnClickListener(this);
        btn1.setOnClickListener(this);

        //显示当前选定值
        currScreen = ScreenEnum.byType(DBInfo.getInt(db,0,DBKey.Key_ScreenSize,800));
        if(chscreen) {
            ll_item0.setVisibility(View.VISIBLE);
            ll_item1.setVisibility(View.GONE);
            // Green marks the stored choice and gray the other. If currScreen is neither type,
            // both buttons keep their layout colours.
            if(currScreen == ScreenEnum.Screen_T1) {
                btn0.setBackgroundColor(Color.GREEN);
                btn1.setBackgroundColor(Color.GRAY);
            }else if(currScreen == ScreenEnum.Screen_T2) {
                btn0.setBackgroundColor(Color.GRAY);
                btn1.setBackgroundColor(Color.GREEN);
            }
        }else {
            ll_item0.setVisibility(View.GONE);
            ll_item1.setVisibility(View.VISIBLE);
            // Without the picker, the sync chain starts immediately.
            mhandler.sendEmptyMessage(Http_Room);
        }

    }

    /**
     * A point counts as outside only beyond the window edge plus the touch slop. For example, with
     * slop 16 and a 600-wide decor view, x below -16 or above 616 is outside.
     */
    private boolean isOutOfBounds(Activity context, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        final int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        final View decorView = context.getWindow().getDecorView();
        return (x < -slop) || (y < -slop)
                || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consuming outside ACTION_DOWN events backs up setFinishOnTouchOutside(false), so outside
        // taps never close the window.
        if (event.getAction() == MotionEvent.ACTION_DOWN && isOutOfBounds(this, event)) {
            //拦截窗口，即使点击外部区域不会退出
            return true;
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_600:
                currScreen = ScreenEnum.Screen_T2;
                // The choice is saved before the sync starts, so it stays stored even if the chain
                // never reaches its end.
                DBInfo.updateInt(db, 0, DBKey.Key_ScreenSize, currScreen.type);
                mhandler.sendEmptyMessage(Http_Room);
                break;
            case R.id.btn_800:
                currScreen = ScreenEnum.Screen_T1;
                DBInfo.updateInt(db, 0, DBKey.Key_ScreenSize, currScreen.type);
                mhandler.sendEmptyMessage(Http_Room);
                break;
        }
    }

    private void GetRoom() {
        // page=0 with perPage=10000 asks for the whole room list in one response; the token comes
        // from Config.
        String url = "https://esl-server.example:5678/room/query?token="+config.getToken()+"&page=0&perPage=10000";
        new HttpRequest().GetCmd(url, new HttpRequestCall() {
            @Override
            public void Succ(String result) {
                Log.w(TAG, result);
                Message msg = new Message();
                msg.what = Http_RoomRes;
                msg.obj = result;
                mhandler.sendMessage(msg);
            }

            @Override
            public void Fail(int code, String error) {
                Message msg = new Message();
                msg.what = Http_Err;
                // The code and error text are joined into one string, so 500 and "timeout" give
                // "500timeout".
                msg.obj = code + error;
                mhandler.sendMessage(msg);
            }
        });
    }

    /**
     * Each case either starts a request or handles its reply, and each step ends by sending the
     * next message. These sends fix the order: Room, RoomRes, Pic, PicRes, TempRes, EslName,
     * EslNameRes, SyncEnd. Network callbacks only post messages, so all view and list updates
     * happen here in handleMessage.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 请求服务端回调
                case Http_Room://下载房间列表
                    // Switching panels here also covers the picker path, hiding the buttons once a
                    // size has been chosen.
                    tv_tip.setText(R.string.set_inforoom);
                    ll_item0.setVisibility(View.GONE);
                    ll_item1.setVisibility(View.VISIBLE);
                    GetRoom();
                    break;
                case Http_RoomRes://返回房间列表
                    RoomList roomlist = RoomList.getInstance();
                    // The shared list is emptied first, so a repeated sync replaces the rooms
                    // rather than appending to them. On a parse error, the list keeps the rooms
                    // added before the failure, or none if result_msg or total is missing.
                    roomlist.clear();
                    try {
                        JSONObject jobj = new JSONObject(msg.obj.toString());
                        JSONArray jarry = jobj.getJSONArray("result_msg");
                        jobj.getInt("total");
                        for (int i = 0; i < jarry.length(); i++) {
                            JSONObject obj = jarry.getJSONObject(i);
                            RoomObj roomobj = new RoomObj(obj);
                            roomlist.add(roomobj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The chain moves on to pictures even when parsing failed.
                    mhandler.sendEmptyMessage(Http_Pic);
                    break;

                case Http_Pic://更新图片
                    tv_tip.setText(R.string.set_updatepic);
                    DBInfo.getBoolean(db, 0, DBKey.Key_DefPic, true);
                    // Default pictures are checked before the server picture sync, and the
                    // Key_DefPic flag is then stored as false.
                    Utils.CheckDefaultPic(context,config,db);
                    DBInfo.updateBoolean(db, 0, DBKey.Key_DefPic, false);
                    HttpRequest request = new HttpRequest();
                    request.SyncPic(db, new HttpRequestCall() {
                        @Override
                        public void Succ(String result) {
                            mhandler.sendEmptyMessage(Http_PicRes);
                        }

                        @Override
                        public void Fail(int code, String error) {
                            Message msg = new Message();
                            msg.what = Http_Err;
                            msg.obj = code + error;
                            mhandler.sendMessage(msg);
                        }
                    });
                    break;

                case Http_PicRes://更新模版
                    tv_tip.setText(R.string.set_updatetemp);
                    //先删除本地模板
                    DBStyle.clearAll(db);
                    // This request uses page=1, perPage=1000 and color=7 with the same token as
                    // the room query.
                    String url = "https://esl-server.example:5678/style/query?token="+config.getToken()+"&page=1&perPage=1000&color=7";
                    request = new HttpRequest();
                    request.GetCmd(url, new HttpRequestCall() {
                        @Override
                        public void Succ(String result) {
                            Message msg = new Message();
                            msg.what = Http_TempRes;
                            msg.obj = result;
                            mhandler.sendMessage(msg);
                        }

                        @Override
                        public void Fail(int code, String error) {
                            Message msg = new Message();
                            msg.what = Http_Err;
                            msg.obj = code + error;
                            mhandler.sendMessage(msg);
                        }
                    });
                    break;
                case Http_TempRes://返回
                    // Parsing and storing the style JSON is left to Utils.SaveStyles, and the
                    // chain continues after it.
                    Utils.SaveStyles(context, db, msg.obj.toString());
                    mhandler.sendEmptyMessage(Http_EslName);
                    break;

                case Http_EslName://更新ESL
                    tv_tip.setText(R.string.set_updateesl);
                    // 获取esl name
                    String url1 = "https://esl-server.example:5678/esl/name/list?token="+config.getToken();
                    HttpRequest request1 = new HttpRequest();
                    request1.GetCmd(url1, new HttpRequestCall() {
                        @Override
                        public void Succ(String result) {
                            Message msg = new Message();
                            msg.what = Http_EslNameRes;
                            msg.obj = result;
                            mhandler.sendMessage(msg);
                        }

                        @Override
                        public void Fail(int code, String error) {
                            Message msg = new Message();
                            msg.what = Http_Err;
                            msg.obj = code + error;
                            mhandler.sendMessage(msg);
                        }
                    });
                    break;

                case Http_EslNameRes://更新ESL
                    try {
                        JSONObject object1 = new JSONObject(msg.obj.toString());
                        JSONArray array=object1.getJSONArray("result_msg");
                        for (int i=0;i<array.length();i++) {
                            JSONObject arrayobj= array.optJSONObject(i);
                            // optString gives an empty string for a missing mac or name instead of
                            // throwing.
                            String mac = arrayobj.optString("mac");
                            String name = arrayobj.optString("name");
                            // Merge by MAC: an unknown MAC gets a new row, while a known one only
                            // has its name replaced.
                            EslObj esl = DBEsl.queryByMac(db, mac);
                            if (esl == null) {
                                esl = new EslObj();
                                esl.setMac(mac);
                                esl.setName(name);
                                DBEsl.insert(db, esl);
                            }else {
                                esl.setName(name);
                                DBEsl.update(db, esl);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Sent after the loop even when parsing stopped early, so the sync still ends.
                    mhandler.sendEmptyMessage(Http_SyncEnd);
                    break;

                case Http_SyncEnd://返回主界面
                    Intent i = new Intent();
                    // The result intent carries no extras.
                    setResult(RESULT_OK, i);
                    // Finishing right after setResult delivers RESULT_OK to the caller.
                    finish();
                    break;
            }
        }
    };
}

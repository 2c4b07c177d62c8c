/*
 * Lists the user's groups in a pull-to-refresh RecyclerView, lets the user create a group through
 * a popup form, and lets them delete or open an existing group. Each HTTP callback is wrapped in a
 * Message and handled in mhandler. There, the RoomList singleton is refilled, new groups are
 * added, deleted ones are removed and the adapter is redrawn. getRoom runs on every onStart and on
 * each swipe, addRoom is sent from the popup's confirm button, and delRoom is sent from the delete
 * dialog. Opening or creating a group stores its id under DBKey.Key_RoomCurr before switching to
 * GroupInfoActivity.
 */
package com.galnevia.sevencolor.activity.InfoGroup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.PopupWindow;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.adapter.GroupAdapter;
import com.galnevia.sevencolor.comm.HttpKey;
import com.galnevia.sevencolor.comm.Utils;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.db.DBKey;
import com.galnevia.sevencolor.obj.RoomList;
import com.galnevia.sevencolor.obj.RoomObj;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.utils.FinalUtils;
import com.galnevia.sevencolor.view.ToastView;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupListActivity extends BaseActivity {

    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rcv_grouplist;
    private GroupAdapter adapter;
    /**
     * Taken from RoomList.getInstance().getList() in init_data and given to the adapter. The
     * Http_RoomRes case refills RoomList, then sorts and redraws this list.
     */
    private List<RoomObj> list_room;
    /**
     * Group picked for deletion, set by the delete button in btnClick. DelDialog reads it for the
     * dialog title and id, and the Http_DelRoomRes case removes it from list_room.
     */
    private RoomObj roomObj;

    /**
     * A no-argument Handler binds to the Looper of the thread that builds the activity, so
     * handleMessage runs there and may touch views and the adapter.
     */
    private Handler mhandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Http_RoomRes: {
                    RoomList roomList = RoomList.getInstance();
                    // The list is cleared before parsing. If a JSONException hits mid-array, the
                    // list keeps only the items parsed before the bad one, and the list is still
                    // sorted and redrawn below.
                    roomList.clear();
                    try {
                        JSONObject obj = new JSONObject(msg.obj.toString());
                        JSONArray jarray = obj.getJSONArray("result_msg");
                        for (int i = 0; i < jarray.length(); i++) {
                            JSONObject jobj = jarray.getJSONObject(i);
                            RoomObj r = new RoomObj(jobj);
                            roomList.add(r);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Stops the spinner on every Http_RoomRes reply, whether or not parsing
                    // succeeded.
                    swipeRefreshLayout.setRefreshing(false);
                    FinalUtils.GroupSortByTime(list_room, true);
                    adapter.notifyDataSetChanged();
                    break;
                }
                // On success, only room_id comes from the reply. The name, mark mask and mark
                // names are read back from the fields the confirm button filled before sending, so
                // they must not change while the request is in flight.
                case Http_AddRoomRes: {
                    try {
                        JSONObject obj = new JSONObject(msg.obj.toString());
                        int result_code = obj.getInt("result_code");
                        if (result_code == HttpKey.SUCC) {
                            String room_id = obj.getString("room_id");
                            RoomObj r = new RoomObj();
                            r.setRoom_id(room_id);
                            r.setRoom_name(roomname);
                            // marks is a bit mask with 1, 2, 4, 8 and 16 for checkboxes 1 to 5.
                            // For example, boxes 1 and 3 checked give 1|4 = 5.
                            r.setEnable_marks(marks);
                            r.setMarkName(1, mark1);
                            r.setMarkName(2, mark2);
                            r.setMarkName(3, mark3);
                            r.setMarkName(4, mark4);
                            r.setMarkName(5, mark5);
                            // The creation time is the device's current time, not a time from the
                            // server.
                            r.setRoom_time(Utils.getCurrDate("yyyy-MM-dd HH:mm:ss"));
                            RoomList roomList = RoomList.getInstance();
                            roomList.add(r);
                            DBInfo.updateString(db, screenEnum.type, DBKey.Key_RoomCurr, room_id);
                            // Closing the popup also fires its dismiss listener, which restores
                            // the window alpha to 1.
                            if (popupWindow.isShowing()) {
                                popupWindow.dismiss();
                            }
                            skipActivity(GroupInfoActivity.class);
                        } else {
                            // On a non-success code, the server's result_msg is shown and the
                            // popup stays open so the form can be corrected.
                            String result_msg = obj.getString("result_msg");
                            ToastView.showToast(context, result_msg);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                }
                case Http_Err: {
                    // msg.obj is the failure code joined to the error text with no separator. For
                    // example, code 404 and "Not Found" give "404Not Found".
                    ToastView.showToast(context, msg.obj.toString());
                    break;
                }
                case Http_DelRoomRes: {
                    // Removes whatever roomObj refers to when the reply arrives. The body of the
                    // delete reply is not read.
                    list_room.remove(roomObj);
                    adapter.notifyDataSetChanged();
                    break;
                }
                default:
                    break;
            }
        }
    };
    private Button btn_sure;
    private EditText et_groupname;
    private EditText et_msg1;
    private EditText et_msg2;
    private EditText et_msg3;
    private EditText et_msg4;
    private EditText et_msg5;
    private CheckBox chb_item1;
    private CheckBox chb_item2;
    private CheckBox chb_item3;
    private CheckBox chb_item4;
    private CheckBox chb_item5;
    /**
     * Number of mark checkboxes currently checked. It is recounted each time the popup opens and
     * is then adjusted by PopCheckedListener, and the confirm button is enabled only while it is
     * above 0.
     */
    private int check_num = 3;
    /**
     * roomname, marks and mark1 to mark5 are written by the confirm button and read later by the
     * Http_AddRoomRes case.
     */
    private String roomname = "";
    private int marks = 0;
    private String mark1 = "";
    private String mark2 = "";
    private String mark3 = "";
    private String mark4 = "";
    private String mark5 = "";

    /**
     * Null until top_icon is first clicked. Each click builds a new popup and rebinds all the form
     * fields to its fresh views.
     */
    PopupWindow popupWindow = null;

    @Override
    protected void init(Bundle savedInstanceState) {
        showStatusView(true);
        showAddBtn(true);
        setTitle(R.string.set_group_list);
        // init_ids must run first because init_data uses the swipe layout and RecyclerView it
        // looks up.
        init_ids();
        init_data();
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {

    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_group_list;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_return:
                onBackPressed();
                break;
            case R.id.top_icon:
                showPopupWindow(v);
                break;
            default:
                break;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the groups each time the activity becomes visible, including on return from
        // GroupInfoActivity.
        getRoom();
    }

    private void init_ids() {
        rcv_grouplist = findViewById(R.id.rcv_grouplist);
        swipeRefreshLayout = findViewById(R.id.srfresh);
    }

    private void init_data() {
        list_room = RoomList.getInstance().getList();
        if (DBG)
            Log.w(TAG, "list_room length " + list_room.size());
        // Sets up the spinner colours and the refresh callback. The first load is started by
        // onStart rather than here.
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.color_theme));
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                getRoom();
                // Stops the spinner after 3000 ms even if no reply ever arrives; a reply that
                // comes sooner stops it in the Http_RoomRes case.
                mhandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 3000);
            }
        });
        // Vertical LinearLayoutManager so the groups stack as a single scrolling column.
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rcv_grouplist.setLayoutManager(manager);
        adapter = new GroupAdapter(context, list_room);
        adapter.delEn(true);
        adapter.setOnClick(new GroupAdapter.onClick() {
            @Override
            public void btnClick(int pos, int type) {
                if (DBG)
                    Log.w(TAG, "pos " + pos);
                // type 1: delete button, otherwise: select the group
                if (type == 1) {
                    roomObj = list_room.get(pos);
                    if (DBG)
                        Log.w(TAG, " " + roomObj.getRoom_name() + " " + roomObj.getRoom_id() + "  " + roomObj.getRoom_RemoveEnable());
                    // The confirmation dialog appears only when getRoom_RemoveEnable() returns
                    // false. When it returns true, group_no_del is shown and nothing is sent.
                    if (!roomObj.getRoom_RemoveEnable()) {
                        DelDialog();
                    } else {
                        showAlertDial(R.string.group_no_del);
                    }
                } else {
                    RoomObj r = list_room.get(pos);
                    String id = r.getRoom_id();
                    if (DBG)
                        Log.w(TAG, "选择 ： " + r.getRoom_name() + "  " + r.getRoom_id());
                    // Stores the chosen id under "room_curr" before opening GroupInfoActivity, the
                    // same key the Http_AddRoomRes case writes.
                    DBInfo.updateString(db,screenEnum.type,DBKey.Key_RoomCurr,id);
                    skipActivity(GroupInfoActivity.class);
                }
            }
        });
        rcv_grouplist.setAdapter(adapter);
    }

    /**
     * Builds a confirm/cancel dialog titled with the group name. Confirming only sends the
     * request, and list_room changes later, when the Http_DelRoomRes reply is handled.
     */
    private void DelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_delgroup);
        builder.setMessage(roomObj.getRoom_name());
        builder.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                delRoom(roomObj.getRoom_id());
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void showPopupWindow(View view) {
        // Inflates the form with a null parent, so the PopupWindow's MATCH_PARENT by WRAP_CONTENT
        // size decides the layout. The final true makes the popup focusable so the EditTexts can
        // take input.
        View popupView = getLayoutInflater().inflate(R.layout.activity_create_group, null);
        popupWindow = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchable(true);
        popupWindow.showAtLocation(popupView, Gravity.CENTER, 0, 0);
        btn_sure = popupView.findViewById(R.id.btn_sure);
        btn_sure.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Checks run in order: the name must be non-empty, then each checked box needs a
                // non-empty mark. The first failure shows a toast and returns before any request
                // is sent.
                roomname = et_groupname.getText().toString();
                if (TextUtils.isEmpty(roomname)) {
                    ToastView.showToast(context, getString(R.string.groupname_empty));
                    return;
                }
                // The mask is reset on each press so boxes unchecked since the last attempt drop
                // out.
                marks = 0;
                if (chb_item1.isChecked()) {
                    marks = marks | 1;
                    mark1 = et_msg1.getText().toString();
                    if (TextUtils.isEmpty(mark1)) {
                        ToastView.showToast(context, R.string.if_mark_empty);
                        return;
                    }
                } else {
                    // Unchecked boxes clear their mark, which also keeps that msgN_name key out of
                    // the request body.
                    mark1 = "";
                }

                if (chb_item2.isChecked()) {
                    marks = marks | 2;
                    mark2 = et_msg2.getText().toString();
                    if (TextUtils.isEmpty(mark2)) {
                        ToastView.showToast(context, R.string.if_mark_empty);
                        return;
                    }
                } else {
                    mark2 = "";
                }
                if (chb_item3.isChecked()) {
                    marks = marks | 4;
                    mark3 = et_msg3.getText().toString();
                    if (TextUtils.isEmpty(mark3)) {
                        ToastView.showToast(context, R.string.if_mark_empty);
                        return;
                    }
                } else {
                    mark3 = "";
                }

                if (chb_item4.isChecked()) {
                    marks = marks | 8;
                    mark4 = et_msg4.getText().toString();
                    if (TextUtils.isEmpty(mark4)) {
                        ToastView.showToast(context, R.string.if_mark_empty);
                        return;
                    }
                } else {
                    mark4 = "";
                }
                if (chb_item5.isChecked()) {
                    marks = marks | 16;
                    mark5 = et_msg5.getText().toString();
                    if (TextUtils.isEmpty(mark5)) {
                        ToastView.showToast(context, R.string.if_mark_empty);
                        return;
                    }
                } else {
                    mark5 = "";
                }
                // The body holds token, name and one msgN_name per non-empty mark. For example,
                // boxes 2 and 5 with "ab" and "cd" send msg2_name "ab" and msg5_name "cd", and
                // marks becomes 2|16 = 18.
                JSONObject obj = new JSONObject();
                try {
                    obj.put("token", config.getToken());
                    obj.put("name", roomname);
                    if (!TextUtils.isEmpty(mark1)) {
                        obj.put("msg1_name", mark1);
                    }

                    if (!TextUtils.isEmpty(mark2)) {
                        obj.put("msg2_name", mark2);
                    }
                    if (!TextUtils.isEmpty(mark3)) {
                        obj.put("msg3_name", mark3);
                    }

                    if (!TextUtils.isEmpty(mark4)) {
                        obj.put("msg4_name", mark4);
                    }

                    if (!TextUtils.isEmpty(mark5)) {
                        obj.put("msg5_name", mark5);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // The request is asynchronous, and the popup closes only after a success reply.
                addRoom(obj.toString());
            }
        });

        // These lookups run after the confirm listener is set, which still works because the
        // listener reads the fields only when clicked.
        et_groupname = popupView.findViewById(R.id.et_groupname);
        et_msg1 = popupView.findViewById(R.id.et_item1);
        et_msg2 = popupView.findViewById(R.id.et_item2);
        et_msg3 = popupView.findViewById(R.id.et_item3);
        et_msg4 = popupView.findViewById(R.id.et_item4);
        et_msg5 = popupView.findViewById(R.id.et_item5);
        chb_item1 = popupView.findViewById(R.id.chk_item1);
        chb_item2 = popupView.findViewById(R.id.chk_item2);
        chb_item3 = popupView.findViewById(R.id.chk_item3);
        chb_item4 = popupView.findViewById(R.id.chk_item4);
        chb_item5 = popupView.findViewById(R.id.chk_item5);
        // Every box gets its own listener instance, but all of them share check_num and btn_sure.
        chb_item1.setOnCheckedChangeListener(new PopCheckedListener());
        chb_item2.setOnCheckedChangeListener(new PopCheckedListener());
        chb_item3.setOnCheckedChangeListener(new PopCheckedListener());
        chb_item4.setOnCheckedChangeListener(new PopCheckedListener());
        chb_item5.setOnCheckedChangeListener(new PopCheckedListener());
        // Each watcher copies its field's text onto the matching checkbox label.
        et_msg1.addTextChangedListener(new MarkTextWatcher(chb_item1));
        et_msg2.addTextChangedListener(new MarkTextWatcher(chb_item2));
        et_msg3.addTextChangedListener(new MarkTextWatcher(chb_item3));
        et_msg4.addTextChangedListener(new MarkTextWatcher(chb_item4));
        et_msg5.addTextChangedListener(new MarkTextWatcher(chb_item5));

        // Recounts from the boxes' current state and shows only the fields whose box is checked,
        // so the count and visibility match the freshly inflated view.
        check_num = 0;
        if (chb_item1.isChecked()) {
            check_num++;
            et_msg1.setVisibility(View.VISIBLE);
        } else {
            et_msg1.setVisibility(View.GONE);
        }
        if (chb_item2.isChecked()) {
            check_num++;
            et_msg2.setVisibility(View.VISIBLE);
        } else {
            et_msg2.setVisibility(View.GONE);
        }
        if (chb_item3.isChecked()) {
            check_num++;
            et_msg3.setVisibility(View.VISIBLE);
        } else {
            et_msg3.setVisibility(View.GONE);
        }
        if (chb_item4.isChecked()) {
            check_num++;
            et_msg4.setVisibility(View.VISIBLE);
        } else {
            et_msg4.setVisibility(View.GONE);
        }
        if (chb_item5.isChecked()) {
            check_num++;
            et_msg5.setVisibility(View.VISIBLE);
        } else {
            et_msg5.setVisibility(View.GONE);
        }

        // With no box checked, confirm stays disabled until PopCheckedListener raises check_num.
        if (check_num == 0) {
            btn_sure.setEnabled(false);
        } else {
            btn_sure.setEnabled(true);
        }

        //设置弹出窗口属性
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Dims the activity window to 0.6 alpha while the popup is up. The dismiss listener below
        // sets it back to 1.
        lp.alpha = 0.6f;
        getWindow().setAttributes(lp);
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() {
                WindowManager.LayoutParams lp = getWindow().getAttributes();
                lp.alpha = 1f;
                getWindow().setAttributes(lp);
            }
        });
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.showAsDropDown(view);
    }

    /**
     * 复选框的逻辑
     */
    class PopCheckedListener implements CompoundButton.OnCheckedChangeListener {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            switch (buttonView.getId()) {
                case R.id.chk_item1: {
                    if (isChecked) {
                        et_msg1.setVisibility(View.VISIBLE);
                        check_num++;
                    } else {
                        et_msg1.setVisibility(View.GONE);
                        check_num--;
                    }
                    break;
                }
                case R.id.chk_item2: {
                    if (isChecked) {
                        et_msg2.setVisibility(View.VISIBLE);
                        check_num++;
                    } else {
                        et_msg2.setVisibility(View.GONE);
                        check_num--;
                    }
                    break;
                }
                case R.id.chk_item3: {
                    if (isChecked) {
                        et_msg3.setVisibility(View.VISIBLE);
                        check_num++;
                    } else {
                        et_msg3.setVisibility(View.GONE);
                        check_num--;
                    }
                    break;
                }
                case R.id.chk_item4: {
                    if (isChecked) {
                        et_msg4.setVisibility(View.VISIBLE);
                        check_num++;
                    } else {
                        et_msg4.setVisibility(View.GONE);
                        check_num--;
                    }
                    break;
                }
                case R.id.chk_item5: {
                    if (isChecked) {
                        et_msg5.setVisibility(View.VISIBLE);
                        check_num++;
                    } else {
                        et_msg5.setVisibility(View.GONE);
                        check_num--;
                    }
                    break;
                }
                default:
                    break;
            }
            // Re-evaluated after every change, so unchecking the last box disables confirm again.
            if (check_num == 0) {
                btn_sure.setEnabled(false);
            } else {
                btn_sure.setEnabled(true);
            }
        }
    }

    /**
     * Keeps a mark name to at most 4 characters and mirrors it onto the checkbox it was built
     * with.
     */
    class MarkTextWatcher implements TextWatcher {
        private CheckBox view;

        public MarkTextWatcher(CheckBox checkBox) {
            view = checkBox;
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void afterTextChanged(Editable s) {
            String value = s.toString();
            if (DBG)
                Log.w(TAG, "" + value);
            // 标记名最多4个字符，同时显示在复选框上
            if (value.length() > 4) {
                // Deleting from the Editable fires afterTextChanged again. On that pass the length
                // is 4, so nothing more is cut. For example, "abcde" becomes "abcd".
                s.delete(4, value.length());
                value = value.substring(0, 4);
            }
            // The label follows the text on every edit, and an empty field leaves the box with an
            // empty label.
            view.setText(value);
        }
    }

    /**
     * 获取分组列表
     */
    private void getRoom() {
        // The token goes in the query string. Page 0 with perPage 10000 asks for up to 10000
        // groups in one request.
        String cmd = "https://server.example:5678/room/query?token=" + config.getToken() + "&page=0&perPage=10000";
        HttpRequest http = new HttpRequest();
        // Both callbacks only post a Message, so list and view updates happen in
        // mhandler.handleMessage.
        http.GetCmd(cmd, new HttpRequestCall() {
            @Override
            public void Succ(String result) {
                Message msg = new Message();
                msg.what = Http_RoomRes;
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
    }

    /**
     * 添加分组
     *
     * @param cmd 分组信息(JSON)
     */
    private void addRoom(String cmd) {
        HttpRequest http = new HttpRequest();
        // The body is the JSON string built by the confirm button. Success goes to Http_AddRoomRes
        // and failure goes to the shared Http_Err toast.
        http.PostCmd("https://server.example:5678/room/add", cmd, new HttpRequestCall() {
            @Override
            public void Succ(String result) {
                Message msg = new Message();
                msg.what = Http_AddRoomRes;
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
    }

    /**
     * 删除分组
     *
     * @param id 分组id
     */
    private void delRoom(String id) {
        String url = "https://server.example:5678/room/remove";
        // The body carries the token and the group id. A JSONException there is only printed, and
        // the request is still sent.
        JSONObject cmd = new JSONObject();
        try {
            cmd.put("token", config.getToken());
            cmd.put("id", id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequest http = new HttpRequest();
        http.PostCmd(url, cmd.toString(), new HttpRequestCall() {
            @Override
            public void Succ(String result) {
                // Any success callback triggers removal, whatever the response text says.
                mhandler.sendEmptyMessage(Http_DelRoomRes);
            }

            @Override
            public void Fail(int code, String error) {
                Message msg = new Message();
                msg.what = Http_Err;
                msg.obj = code + error;
                mhandler.sendMessage(msg);
            }
        });
    }
}

/*
 * Shows and maintains the participant list of the current room, resolved from a local setting
 * through RoomList. list_info is the single list handed to the adapter; the sync reply and the
 * search filter both clear and refill it inside mhandler, then call notifyDataSetChanged. Each
 * start, swipe refresh, successful reorder upload and delete ends in SyncGroupInfo, whose reply
 * replaces the room's rows in the local database and in the list. The touch helper callback
 * receives mhandler, and ADAPTER_MOVE_UP renumbers serials and uploads them; a tap opens
 * EditInfoActivity, and the delete button asks for confirmation before posting the removal. Search
 * text is debounced by 300 ms and filtered against the local database, not the server.
 */
package com.galnevia.sevencolor.activity.InfoGroup;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.InfoGroup.itemhelper.SimpleItemTouchHelperCallback;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.adapter.GroupInfoAdapter;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.db.DBKey;
import com.galnevia.sevencolor.db.DBStaff;
import com.galnevia.sevencolor.obj.InfoObj;
import com.galnevia.sevencolor.obj.RoomList;
import com.galnevia.sevencolor.obj.RoomObj;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.view.ToastView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupInfoActivity extends BaseActivity implements GroupInfoAdapter.OnDragStartListener {
    /**
     * Message codes for mhandler; each case below keys on one of them, so the values only need to
     * be distinct.
     */
    private static final int ERROR = -1;
    private static final int EDITSEARCH_CHANGE = 208;
    private static final int ADAPTER_MOVE_UP = 214;
    private static final int UPDATE_GROUP_PARTICIPANTS_SUCC = 215;
    private static final int SYNC_INFO_SUCC = 318;
    private static final int DEL_INFO_SUCC = 326;
    private static final int UPDATE_INFO_FAILED = 1910;

    private TextView tv_groupname;
    private TextView tv_infocount;
    private EditText editSearch;
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rcv_groupinfo;
    private ItemTouchHelper mItemTouchHelper;
    private GroupInfoAdapter adapter;

    /**
     * The adapter is built with this instance, so the handlers clear and refill it in place
     * instead of assigning a new list.
     */
    private List<InfoObj> list_info;
    private RoomObj roomObj;

    /**
     * Set when a delete button is tapped and read by the dialog and by DEL_INFO_SUCC, so it always
     * holds the last tapped id.
     */
    private String del_infoid;

    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // The server list is authoritative. Once result_msg is read, the room's local rows
                // are deleted and rebuilt from it, and list_info is refilled in the order the
                // server returns. A reply without the list leaves both as they were.
                case SYNC_INFO_SUCC:
                    //解析圈人信息
                    boolean synced = true;
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        JSONArray info_list = object.getJSONArray("result_msg");
                        DBStaff.deleteRoom(db, roomObj.getRoom_id());

                        list_info.clear();

                        for (int i = 0; i < info_list.length(); i++) {
                            JSONObject jsonObject = info_list.getJSONObject(i);
                            // A JSONException on a later element ends the loop with the earlier
                            // rows already inserted and listed, and synced becomes false.
                            InfoObj obj = new InfoObj(jsonObject);
                            DBStaff.insert(db, obj);
                            list_info.add(obj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        synced = false;
                    }
                    swipeRefreshLayout.setRefreshing(false);
                    // The room's count follows the list size after every reply, including one that
                    // failed part way.
                    roomObj.setCount(list_info.size());
                    adapter.notifyDataSetChanged();
                    swipeRefreshLayout.setRefreshing(false);
                    ToastView.showToast(context, synced ? R.string.update_info_succ : R.string.update_info_fail);
                    break;

                case ERROR:
                    ToastView.showToast(context, msg.obj.toString());
                    break;
                case ADAPTER_MOVE_UP:
                    JSONObject jsobj = new JSONObject();
                    try {
                        jsobj.put("token", config.getToken());
                        jsobj.put("room_id", roomObj.getRoom_id());

                        JSONArray participants = new JSONArray();
                        // Only entries with a positive serial are renumbered, each to its 1-based
                        // position; e.g. serials [0, 5, 7] become [0, 2, 3], since the entry at
                        // index 0 keeps its value but still takes a position.
                        for (int i = 0; i < list_info.size(); i++) {
                            if (list_info.get(i).getSerial() > 0) {
                                InfoObj obj = list_info.get(i);
                                obj.setSerial(i + 1);
                                participants.put(obj.getJson());
                            }
                        }
                        jsobj.put("participants", participants);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // On success the list is synced again, so the shown order then comes from the
                    // server's reply.
                    HttpRequest r = new HttpRequest();
                    r.PostCmd("https://api.server.example:5678/participant/app/update", jsobj.toString(), new HttpRequestCall() {
                        @Override
                        public void Succ(String result) {
                            mhandler.sendEmptyMessage(UPDATE_GROUP_PARTICIPANTS_SUCC);
                        }

                        @Override
                        public void Fail(int errorCode, String msg) {
                            Message m = new Message();
                            m.what = ERROR;
                            m.obj = errorCode + msg;
                            mhandler.sendMessage(m);
                        }
                    });
                    break;
                case UPDATE_GROUP_PARTICIPANTS_SUCC:
                    SyncGroupInfo(roomObj.getRoom_id());
                    break;
                case DEL_INFO_SUCC:
                    //删除数据库
                    InfoObj obj = DBStaff.queryByInfoId(db, del_infoid);
                    DBStaff.deleteInfo(db, del_infoid);
                    SyncGroupInfo(obj.getRoom_id());
                    adapter.notifyDataSetChanged();
                    break;
                case UPDATE_INFO_FAILED:
                    ToastView.showToast(context, R.string.update_info_fail);
                    break;
                case EDITSEARCH_CHANGE:
                    // Matching is a case-sensitive contains on InfoObj.toString(); an empty filter
                    // matches every row, because contains("") is true.
                    String filter = editSearch.getText().toString();
                    Log.w(TAG, "filter = " + filter);
                    List<InfoObj> list = new ArrayList<>();
                    list_info.clear();
                    // Rows come from the local database as stored by the last sync, not from the
                    // server.
                    DBStaff.queryByRoomID(db, roomObj.getRoom_id(), list);
                    for (InfoObj info : list) {
                        if (info.toString().contains(filter)) {
                            list_info.add(info);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_group_info;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitle(R.string.groupinfo);
        showAddBtn(true);
        init_ids();
        init_data();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_return:
                onBackPressed();
                break;
            case R.id.top_icon:
                skipActivity(CreateInfoActivity.class);
                break;
        }
    }

    @Override
    public void onStart() {
        // onStart also runs on return from EditInfoActivity or CreateInfoActivity, so their
        // changes are fetched here.
        super.onStart();
        //同步圈人信息
        SyncGroupInfo(roomObj.getRoom_id());
    }

    private void init_ids() {

        tv_groupname = findViewById(R.id.tv_groupname);
        tv_infocount = findViewById(R.id.tv_groupinfo_count);
        swipeRefreshLayout = findViewById(R.id.srfresh);
        rcv_groupinfo = findViewById(R.id.rcv_infolist);
        editSearch = findViewById(R.id.edit_search);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any pending filter run is dropped and a new one queued, so typing "abc" quickly
                // runs one filter 300 ms after the last key.
                if (mhandler.hasMessages(EDITSEARCH_CHANGE)) {
                    mhandler.removeMessages(EDITSEARCH_CHANGE);
                }
                mhandler.sendEmptyMessageDelayed(EDITSEARCH_CHANGE, 300);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
    }

    private void init_data() {
        // An empty string is the default when no current room is stored; the resolved roomObj
        // supplies every later room id and name.
        String room_id = DBInfo.getString(db, screenEnum.type, DBKey.Key_RoomCurr, "");
        roomObj = RoomList.getInstance().isExit(room_id);

        // Created only when absent, so the instance given to the adapter below is the one the
        // handlers refill.
        if (list_info == null) {
            list_info = new ArrayList<>();
        }

        String room_name = roomObj.getRoom_name();
        tv_groupname.setText(room_name);

        swipeRefreshLayout.setRefreshing(false);
        //设置刷新时，动画的颜色
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.color_theme));
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);

        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                SyncGroupInfo(roomObj.getRoom_id());
                // The spinner stops after 3000 ms or when SYNC_INFO_SUCC arrives, whichever comes
                // first; an ERROR reply leaves only the timer to stop it.
                mhandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 3000);
            }
        });
        //设置列表的布局和数据源
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rcv_groupinfo.setLayoutManager(layoutManager);

        // This activity is the drag listener; onDragStarted uses mItemTouchHelper, which is
        // attached at the end of this method.
        adapter = new GroupInfoAdapter(context, list_info, this);
        adapter.setRoomObj(roomObj);

        adapter.setOnClick(new GroupInfoAdapter.onClick() {
            @Override
            public void btnOnClick(int position) {
                Log.w(TAG, "");
                // The id is taken by position from list_info, which may be the filtered list.
                del_infoid = list_info.get(position).getId();
                DelDialog();
            }

            @Override
            public void TvOnClick(int position) {
                if (DBG) {
                    Log.w(TAG, "编辑信息");
                }
                Intent intent = new Intent();
                // EditInfoActivity loads the record through this "Info_id" extra.
                intent.putExtra("Info_id", list_info.get(position).getId());
                intent.setClass(context, EditInfoActivity.class);
                startActivity(intent);
            }
        });
        rcv_groupinfo.setAdapter(adapter);

        // The callback gets the handler so it can post messages such as ADAPTER_MOVE_UP to it.
        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter, mhandler);
        mItemTouchHelper = new ItemTouchHelper(callback);
        mItemTouchHelper.attachToRecyclerView(rcv_groupinfo);
    }

    private void DelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(R.string.title_delinfo);

        builder.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DelGroupInfo(del_infoid);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        alert.show();

    }


    @Override
    public void onDragStarted(RecyclerView.ViewHolder viewHolder) {
        // Starts a drag on request from the adapter instead of waiting for a long press.
        mItemTouchHelper.startDrag(viewHolder);
    }

    private void SyncGroupInfo(String room_id) {
        Log.w(TAG, "room_id " + room_id);
        // Page 1 with perPage 10000 asks for the room's entries, up to 10000, in one reply.
        String url = "https://api.server.example:5678/participant/query" + "?token=" + config.getToken() + "&room_id=" + room_id + "&page=1&perPage=10000";
        HttpRequest httpRequest = new HttpRequest();
        // Both outcomes go through mhandler, so parsing and list changes run in handleMessage.
        httpRequest.GetCmd(url, new HttpRequestCall() {
            @Override
            public void Succ(String result) {
                Message msg = new Message();
                msg.what = SYNC_INFO_SUCC;
                msg.obj = result;
                mhandler.sendMessage(msg);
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

    private void DelGroupInfo(String id) {
        // The room id and id for the request come from the local row for this id.
        InfoObj obj = DBStaff.queryByInfoId(db, id);

        JSONObject jsobj = new JSONObject();
        try {
            jsobj.put("token", config.getToken());
            jsobj.put("room_id", obj.getRoom_id());
            jsobj.put("id", obj.getId());
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequest r = new HttpRequest();
        r.PostCmd("https://api.server.example:5678/participant/remove", jsobj.toString(), new HttpRequestCall() {
            @Override
            public void Succ(String result) {
                // The local row is removed in DEL_INFO_SUCC only after the server accepts the
                // removal.
                mhandler.sendEmptyMessage(DEL_INFO_SUCC);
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

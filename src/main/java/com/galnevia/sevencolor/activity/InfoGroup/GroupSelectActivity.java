/*
 * Lists the rooms held in the shared RoomList and lets the user pick one. onStart and
 * swipe-to-refresh both call GetRoom, which asks the backend for every room. The reply goes to
 * mhandler, which empties RoomList, refills it from the JSON, sorts it and redraws the adapter
 * built on that list. Tapping a room stores its id as the current room in the local database.
 * Then, depending on the boolean extras read in init, the tap returns a result to the caller or
 * opens the style-creation screen, while the top-bar icon opens one of two creation screens.
 */
package com.galnevia.sevencolor.activity.InfoGroup;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.activity.template.StyleCreateActivity;
import com.galnevia.sevencolor.activity.template.StyleCreateActivityNew;
import com.galnevia.sevencolor.adapter.GroupAdapter;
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

public class GroupSelectActivity extends BaseActivity {

    private RecyclerView recyclerView;
    private SwipeRefreshLayout swipeRefreshLayout;

    private List<RoomObj> list;
    private GroupAdapter adapter;

    /**
     * Set from the SeniorSync extra; when true, a room tap returns RESULT_OK with no data and the
     * top icon opens CreateGroupActivity instead of StyleCreateActivityNew.
     */
    private boolean SeniorSync = false;

    /**
     * Set from the SelectCache extra; when true and SeniorSync is false, a room tap returns the
     * room id as the group_id extra, and the add button is never shown.
     */
    private boolean SelectCache = false;

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {

    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_group_select;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitle(R.string.select_group);

        //是否来自设置页面
        boolean isSet = getIntent().getBooleanExtra("isSet", false);
        //是否来自同步页面
        SeniorSync = getIntent().getBooleanExtra("SeniorSync", false);
        //是否来自缓存页面
        SelectCache = getIntent().getBooleanExtra("SelectCache", false);
        //如果不是选择缓存房间，来自设置或者同步页面才显示新建房间按钮
        if (!SelectCache && (isSet || SeniorSync)) {
            showAddBtn(true);
        }

        // The adapter receives this exact list once and is never given another. The Http_RoomRes handler
        // refills RoomList and then sorts and redraws this same reference, so refreshes only
        // appear if it is the list RoomList refills.
        list = RoomList.getInstance().getList();

        swipeRefreshLayout = findViewById(R.id.srfresh);
        swipeRefreshLayout.setRefreshing(false); // 不显示
        //设置监听
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.color_theme));
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                //刷新数据
                GetRoom();
                // Forces the spinner off after 3 s whatever happens. The failure path (Http_Err) never
                // stops it, and the Http_RoomRes handler only stops it earlier when a reply arrives.
                mhandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 3000);
            }
        });

        recyclerView = findViewById(R.id.rcv_groupselect);
        swipeRefreshLayout = findViewById(R.id.srfresh);
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.VERTICAL);

        adapter = new GroupAdapter(context, list);
        adapter.setOnClick(new GroupAdapter.onClick() {

            @Override
            public void btnClick(int pos, int btnNum) {
                RoomObj roomObj = list.get(pos);
                // The room becomes the current one for this screen type before its count is
                // checked, so even a room with zero entries is saved as current when tapped.
                DBInfo.updateString(db, screenEnum.type, DBKey.Key_RoomCurr, roomObj.getRoom_id());
                int group_count = roomObj.getCount();
                // An empty room only shows a toast; the screen stays open and no result is set.
                if (group_count == 0) {
                    ToastView.showToast(context, R.string.group_info_empty);
                } else {
                    // SeniorSync is checked before SelectCache, so when both extras are true the
                    // result carries no group_id.
                    if(SeniorSync) {
                        //同步不需要进入这一步，所以返回code即可
                        Intent intent = new Intent();
                        setResult(RESULT_OK, intent);
                        finish();
                    }else {
                        //如果是选择房间
                        if(SelectCache) {
                            Intent intent = new Intent();
                            intent.putExtra("group_id",roomObj.getRoom_id());
                            setResult(RESULT_OK, intent);
                            finish();
                        }else {
                            // Reached when the screen was opened from neither sync nor cache; the
                            // next screen works on the current room just saved at the top of this
                            // method.
                            skipActivity(StyleCreateActivity.class);
                            finish();
                        }
                    }
                }
            }
        });

        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs each time the screen becomes visible again, so rooms created on a screen opened
        // from here appear on return.
        GetRoom();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.top_return:
                onBackPressed();
                break;
            case R.id.top_icon:
                if (SeniorSync)
                    skipActivity(CreateGroupActivity.class);
                else
                    skipActivity(StyleCreateActivityNew.class);
                break;
        }
    }

    //获取所有的房间
    private void GetRoom() {
        // page=0 with perPage=10000 asks for the whole list in one reply, and nothing here
        // requests a further page.
        String url = "https://backend.example:5678/room/query?token=" + config.getToken() + "&page=0&perPage=10000";
        new HttpRequest().GetCmd(url, new HttpRequestCall() {
            @Override
            public void Succ(String result) {
                // Whatever thread HttpRequest calls back on, the reply is posted to mhandler,
                // which runs on the Looper of the thread that built the activity, where the view
                // updates must happen.
                Message msg = new Message();
                msg.what = Http_RoomRes;
                msg.obj = result;
                mhandler.sendMessage(msg);
            }

            @Override
            public void Fail(int state, String exception) {
                Message msg = new Message();
                msg.what = Http_Err;
                // An int plus a String concatenates with no separator: state 404 and exception
                // "Not Found" become the toast text "404Not Found".
                msg.obj = state + exception;
                mhandler.sendMessage(msg);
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
                //组house列表
                case Http_RoomRes:
                    // RoomList is cleared before parsing. A reply that fails to parse therefore
                    // leaves it empty, or holding only the rooms read before the failure, and that
                    // is what gets drawn.
                    RoomList.getInstance().clear();
                    try {
                        JSONObject object = new JSONObject(msg.obj.toString());
                        JSONArray jar = object.getJSONArray("result_msg");
                        for (int i = 0; i < jar.length(); i++) {
                            JSONObject o = jar.optJSONObject(i);
                            RoomObj obj = new RoomObj(o);
                            RoomList.getInstance().add(obj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The spinner is only running when the request came from a pull; a load
                    // started by onStart skips this.
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    // The list is sorted in place before notifyDataSetChanged redraws every row,
                    // because the whole content may have changed.
                    FinalUtils.GroupSortByTime(list, true);
                    adapter.notifyDataSetChanged();
                    break;
            }
        }
    };

}

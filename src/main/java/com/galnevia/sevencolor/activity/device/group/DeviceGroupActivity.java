/*
 * Shows the device groups fetched from the server, caches them in the local database, and lets the
 * user open, create or delete a group. GetDGroup runs on start and whenever a child screen returns
 * result code 2. Its reply is parsed in the handler, which replaces devicegroupList, writes the
 * list to the database with saveDB and redraws. Deletion is confirmed in a dialog that stores the
 * group id in a field; DelDGroup then posts the removal, and on success the handler drops the
 * group with that id from the list, saves again and redraws. Network errors appear as a toast.
 */
package com.galnevia.sevencolor.activity.device.group;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.comm.IntentKey;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.db.DBKey;
import com.galnevia.sevencolor.obj.DeviceGroupObj;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.view.ToastView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设备组
 */
public class DeviceGroupActivity extends BaseActivity {

    List<DeviceGroupObj> devicegroupList;
    DeviceGroupAdapter adapter;
    RecyclerView recDeviceGroup;
    AlertDialog.Builder alertBuilder;
    /**
     * Set when a deletion is confirmed and read by the Http_DelDGroupRes case to find which group
     * to drop from the list.
     */
    String groupId = "";
    String groupName = "";

    @Override
    protected void init(Bundle savedInstanceState) {
        showStatusView(true);
        showAddBtn(true);
        setTitle(getResources().getString(R.string.set_device_group));
        initView();
        initData();
    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_device_group;
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {

    }

    private void initView() {
        recDeviceGroup = findViewById(R.id.rcv_devicegroup);
    }

    private void initData() {
        if (devicegroupList == null) {
            devicegroupList = new ArrayList<>();
        }
        devicegroupList.clear();
        // The fetch is asynchronous, so the adapter starts with an empty list and is filled when
        // Http_GetDGroupRes arrives.
        GetDGroup();
        LinearLayoutManager manager = new LinearLayoutManager(context);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        recDeviceGroup.setLayoutManager(manager);
        adapter = new DeviceGroupAdapter(context, devicegroupList);
        adapter.setOnClick(new DeviceGroupAdapter.OnClick() {
            @Override
            public void btnClick(int position, int action) {
                DeviceGroupObj obj = adapter.getGroupAt(position);
                // Action 1 means delete; any other action opens the group's device list.
                if (action == 1) {
                    if (obj != null)
                        DelDialog(obj);
                } else {
                    //进入组内部
                    Intent intent = new Intent();
                    intent.setClass(context, GroupDeviceListActivity.class);
                    intent.putExtra(IntentKey.Group_ID, obj.getGroupId());
                    intent.putExtra(IntentKey.Group_Name, obj.getName());
                    // onActivityResult reloads groups when this child returns result code 2.
                    startActivityForResult(intent, 0);
                }
            }
        });
        recDeviceGroup.setAdapter(adapter);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.top_return:
                onBackPressed();
                break;
            case R.id.top_icon:
                skipActivity(CreateDeviceGroupActivity.class, 0);
                break;
        }
    }

    private void DelDialog(DeviceGroupObj obj) {
        alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(R.string.title_deldevicegroup);
        alertBuilder.setMessage(obj.getName());
        alertBuilder.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                groupId = obj.getGroupId();
                groupName = obj.getName();
                DelDGroup();
                dialog.dismiss();
            }
        });
        alertBuilder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        alertBuilder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only result code 2 triggers a reload; the request code is not checked.
        if (resultCode == 2) {
            //更新数据
            GetDGroup();
        }
    }

    //保存DB
    private void saveDB() {
        JSONArray array = new JSONArray();
        for (DeviceGroupObj obj : devicegroupList) {
            JSONObject js = obj.getJson();
            array.put(js);
        }
        DBInfo.updateString(db, screenEnum.type, DBKey.Key_EslGroup, array.toString());
    }

    //获取设备组
    private void GetDGroup() {
        // The token and screen type are passed as query parameters; the raw reply is handed to the
        // handler unparsed.
        String url = "https://api.example:5678/esl/group/query" + "?color=7&token=" + config.getToken() + "&size=" + screenEnum.type;
        new HttpRequest().GetCmd(url, new HttpRequestCall() {
            @Override
            public void Succ(String msg) {
                Message msg1 = new Message();
                msg1.what = Http_GetDGroupRes;
                msg1.obj = msg;
                mhander.sendMessage(msg1);
            }

            @Override
            public void Fail(int code, String msg) {
                Message msg1 = new Message();
                msg1.what = Http_Err;
                msg1.obj = code + msg;
                mhander.sendMessage(msg1);
            }
        });
    }

    //删除设备组
    private void DelDGroup() {
        // Stays empty if building the JSON fails, and the request is still sent.
        String json = "";
        JSONObject obj = new JSONObject();
        try {
            obj.put("token", config.getToken());
            obj.put("group_id", groupId);
            json = obj.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        new HttpRequest().PostCmd("https://api.example:5678/esl/group/remove", json, new HttpRequestCall() {
            @Override
            public void Succ(String msg) {
                mhander.sendEmptyMessage(Http_DelDGroupRes);
            }

            @Override
            public void Fail(int code, String msg) {
                Message msg1 = new Message();
                msg1.what = Http_Err;
                msg1.obj = code + msg;
                mhander.sendMessage(msg1);
            }
        });
    }


    @SuppressLint("HandlerLeak")
    Handler mhander = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case Http_GetDGroupRes:
                    // The list is cleared before parsing, so if a later entry fails to parse, the
                    // groups read before it are kept and saved; for example, if the third of three
                    // entries is malformed, two groups are shown and cached.
                    devicegroupList.clear();
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        // The reply must be an object with a "data" array; if it is missing, the
                        // JSONException path leaves the list empty.
                        JSONArray arr = json.getJSONArray("data");
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject obj = arr.getJSONObject(i);
                            DeviceGroupObj group = new DeviceGroupObj();
                            group.setValue(obj);
                            devicegroupList.add(group);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    saveDB();
                    adapter.notifyDataSetChanged();
                    break;
                case Http_DelDGroupRes://delete
                    // Linear search by groupId for the group deleted on the server.
                    DeviceGroupObj obj1 = null;
                    for (DeviceGroupObj o : devicegroupList) {
                        if (o.getGroupId().equals(groupId)) {
                            obj1 = o;
                            break;
                        }
                    }
                    devicegroupList.remove(obj1);
                    saveDB();
                    adapter.notifyDataSetChanged();
                    break;
                case Http_Err:
                    ToastView.showToast(context, msg.obj.toString());
                    break;
            }
        }
    };
}

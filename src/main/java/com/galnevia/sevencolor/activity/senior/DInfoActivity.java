/*
 * Lets the user pick a device group from a server, list nearby Bluetooth devices that pass
 * BleUtil.isNotSevenTable, filter and check them, and send rendered style images to each checked
 * device one at a time. Group lists and group members come from two HTTP GETs whose responses are
 * posted to mhandler, and scan results are posted there too, so the shown lists change only on the
 * main thread. A transfer is a chain of handler messages: SM_what_DINFO fills ble_queue,
 * Msg_BleNextOne connects to the next entry, bleCore callbacks come back as Ble_ConnectED,
 * Ble_TrainSucc or Ble_TrainFail and then Ble_DisConnect, and each disconnect records the result
 * and asks for the next entry. A 5-second timer, restarted on each accepted scan result, stops the
 * scan and closes the scanning dialog once results stop arriving.
 */
package com.galnevia.sevencolor.activity.senior;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.thirdlibrary.BmpData;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.Temp.StyleObj;
import com.galnevia.sevencolor.Temp.StyleUtil;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.activity.senior.helper.ItemDragCallBack;
import com.galnevia.sevencolor.activity.senior.helper.SyncGroupInfoAdapter;
import com.galnevia.sevencolor.adapter.ISpView;
import com.galnevia.sevencolor.adapter.SpAdapter;
import com.galnevia.sevencolor.comm.FnQueue;
import com.galnevia.sevencolor.comm.SortUtil;
import com.galnevia.sevencolor.db.DBEsl;
import com.galnevia.sevencolor.db.DBEslSort;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.db.DBKey;
import com.galnevia.sevencolor.db.DBStaff;
import com.galnevia.sevencolor.obj.DeviceGroupObj;
import com.galnevia.sevencolor.obj.EslList;
import com.galnevia.sevencolor.obj.EslObj;
import com.galnevia.sevencolor.obj.GroupDeviceObj;
import com.galnevia.sevencolor.obj.InfoObj;
import com.galnevia.sevencolor.obj.RoomList;
import com.galnevia.sevencolor.obj.RoomObj;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.utils.BleUtil;
import com.sl.fnble.BleConstant;
import com.sl.fnble.BleCore;
import com.sl.fnble.BleCoreCallBack;
import com.sl.fnble.BleObj;
import com.sl.fnble.BleScan;
import com.sl.fnble.BleScanCallBack;
import com.sl.fnble.BleScanObj;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every state change runs through mhandler. Network replies, scan results and Bluetooth link
 * events all arrive as messages, and the lists and views below are only modified inside
 * handleMessage.
 */
public class DInfoActivity extends BaseActivity {
    //查询组列表 返回码
    private static final int SuperMsg_what_getGroup = 344;
    //查询子列表 返回码
    private static final int SuperMsg_what_getSubList = 352;

    //查询设备
    private static final int SM_what_REFlistView = 211;
    // 全选
    private static final int SM_what_check_ALL = 209;
    //下发信息
    private static final int SM_what_DINFO = 210;

    /**
     * 蓝牙传输 相关
     */
    //弹出窗口内容
    private TextView tv_trainmsg;

    // 传输弹出窗口
    private AlertDialog alertDial;

    //传输状态
    private boolean show_dial = false;

    //蓝牙队列
    private FnQueue ble_queue;
    /**
     * The device currently being sent. It is set in Msg_BleNextOne and read by every link-event
     * case and by Interrup_Map, so those cases expect a transfer to have started.
     */
    private BleObj train_bleobj;
    //训练结果 msg
    private String train_result;
    //当前传输的信息
    private String MsgSignal = "";


    /**
     * 界面控件
     */
    //checkbox
    private CheckBox checkBox;
    // 查询输入项
    private EditText editSearch;
    // 设备数量
    private TextView tv_eslcout;

    // 组别
    private Spinner sp_dgroup;

    // 终端列表
    private List<EslObj> deviceInfos;
    /**
     * The rows shown in the RecyclerView, rebuilt by SM_what_REFlistView. The adapter holds this
     * same instance, so each rebuild must end with notifyDataSetChanged. Row position i is also
     * the index used to pick the matching groupInfos entry when sending.
     */
    private List<EslObj> groupDeviceInfos;
    //组内信息
    private List<InfoObj> groupInfos;


    /**
     * 网络请求 相关
     */
    // 组的内容
    private List<DeviceGroupObj> list_dgroud;
    //分组的设备信息
    List<GroupDeviceObj> gDeviceObjs;


    /**
     * 数据
     */
    //style
    private StyleObj styleA = null;
    /**
     * Stays null when the B template id matches the A id (SameStyle) or is empty. SM_what_DINFO
     * then renders only one image.
     */
    private StyleObj styleB = null;
    //样式是否相同
    private boolean SameStyle = false;

    /**
     * The instance comes from BleScan.getInstance in initScanDevices. Its callback is replaced
     * there, so this screen takes over the scan callback while it is open.
     */
    private BleScan bleScan;
    /**
     * A shared instance. deviceInfos is its backing list, so scan results added here are visible
     * to eslList.findbyMac.
     */
    private EslList eslList;
    private SpAdapter sp_adapter;
    private BleCore bleCore;

    //room 相关
    private RoomObj roomObj;


    /**
     * Bound in initgroupInfoRecView to groupDeviceInfos and groupInfos, with drag reordering
     * through ItemTouchHelper.
     */
    private RecyclerView groupInfoRecView;
    private SyncGroupInfoAdapter syncGroupInfoAdapter;
    ItemTouchHelper helper;
    ItemDragCallBack itemcallback;


    /**
     * The "scanning" dialog made by stopDialog. The timer task dismisses it, and its dismiss
     * listener refreshes the list.
     */
    AlertDialog dialog;
    Timer timer = null;
    TimerTask task = null;
    /**
     * Read by the timer task when it fires. cancelTimer clears it, so a task that is already
     * running does nothing after a cancel.
     */
    boolean taskGoing = false;

    /**
     * Keeps at most one pending timeout by cancelling the old timer before scheduling a new one.
     * Each call moves the deadline to 5 s after the call. Example: accepted results at 0 s, 2 s
     * and 4 s end the scan at 9 s.
     */
    private void timerStart() {
        if (taskGoing)
            taskGoing = false;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                // Runs on the Timer thread, 5 s after the last restart. It stops the scan if it is
                // still running and closes the scanning dialog, whose dismiss listener then
                // refreshes the list.
                if (taskGoing) {
                    if (bleScan.isScan()) {
                        bleScan.stopScanDevice();
                    }
                    if (dialog.isShowing())
                        dialog.dismiss();
                }
            }
        };
        if (timer != null && task != null) {
            timer.schedule(task, 5 * 1000);
        }
        taskGoing = true;
    }

    /**
     * Stops the scan and drops any pending timeout. The Stop button and onDestroy call it.
     */
    private void cancelTimer() {
        if (bleScan.isScan()) {
            bleScan.stopScanDevice();
        }
        if (taskGoing) {
            taskGoing = false;
        }
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (task != null) {
            task.cancel();
            task = null;
        }
    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_syncbygroup;
    }

    /**
     * The order matters. The lists must exist before initData fills groupInfos and swaps in the
     * shared device list. initView hands these same list instances to its adapters, and
     * initScanDevices installs the callbacks used after the scan starts in onBaseCreate.
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        showStatusView(true);
        //标题
        setTitle(getResources().getString(R.string.title_senior_sync));
        showAddBtn(true);
        setAddbtnsrc(R.mipmap.icon_plane);
        if (groupInfos == null) {
            groupInfos = new ArrayList<>();
        }
        groupInfos.clear();

        if (list_dgroud == null) {
            list_dgroud = new ArrayList<>();
        }
        list_dgroud.clear();

        if (groupDeviceInfos == null) {
            groupDeviceInfos = new ArrayList<>();
        }
        groupDeviceInfos.clear();

        if (gDeviceObjs == null) {
            gDeviceObjs = new ArrayList<>();
        }
        gDeviceObjs.clear();

        // initData replaces this list with eslList's own list right after, so this instance is
        // used only when initData has not run yet.
        if (deviceInfos == null) {
            deviceInfos = new ArrayList<>();
        }
        initData();

        initView();

        initScanDevices();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Shows the number of devices scanned so far when the screen returns to the foreground.
        tv_eslcout.setText(deviceInfos.size() + "");
    }

    private void initView() {
        sp_dgroup = findViewById(R.id.sp_dgroup);
        // The spinner shows list_dgroud, which stays empty until the SuperMsg_what_getGroup reply
        // fills it and puts an "all devices" entry at position 0.
        sp_adapter = new SpAdapter<DeviceGroupObj>(context, list_dgroud);
        sp_adapter.setSpView(new EslAdapter());
        sp_dgroup.setAdapter(sp_adapter);
        sp_dgroup.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long l) {
                // An empty group id takes the local path and refreshes from scanned devices. The
                // "all devices" entry at position 0 is given only a name. Any other group fetches
                // its members first.
                String group_id = list_dgroud.get(position).getGroupId();
                // Clearing the search also fires onTextChanged, which schedules a delayed refresh
                // of its own.
                if (!editSearch.getText().toString().equals("")) {
                    editSearch.setText("");
                }
                // Unchecking goes through the checkbox listener, which posts SM_what_check_ALL and
                // clears every row's check.
                if (checkBox.isChecked()) {
                    checkBox.setChecked(false);
                }
                if (TextUtils.isEmpty(group_id)) {
                    mhandler.sendEmptyMessage(SM_what_REFlistView);
                } else {
                    GetGDevice(group_id);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
        // The request is asynchronous and its reply is handled by mhandler. The spinner callback
        // therefore runs only after editSearch and checkBox below have been assigned.
        GetDGroup();

        editSearch = findViewById(R.id.edit_search);
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (mhandler.hasMessages(SM_what_REFlistView)) {
                    mhandler.removeMessages(SM_what_REFlistView);
                }
                // Debounces typing. Each keystroke cancels the pending refresh and schedules a new
                // one 300 ms later. Typing three characters 100 ms apart causes one refresh, 300
                // ms after the last one.
                mhandler.sendEmptyMessageDelayed(SM_what_REFlistView, 300);
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });
        checkBox = findViewById(R.id.all_check);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                mhandler.sendEmptyMessage(SM_what_check_ALL);
            }
        });
        findViewById(R.id.btn_update).setOnClickListener(this);

        // 设备数量
        tv_eslcout = findViewById(R.id.tv_eslcount);

        groupInfoRecView = findViewById(R.id.group_info_list);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        groupInfoRecView.setLayoutManager(manager);
        // Needs groupDeviceInfos, groupInfos and roomObj, which init and initData have already set
        // up.
        initgroupInfoRecView();

        // 训练提示
        View view = LayoutInflater.from(context).inflate(R.layout.ble_training, null);
        tv_trainmsg = view.findViewById(R.id.tv_item0);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        // Not cancelable, so the negative button is the only way for the user to end a transfer.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.disconnect_map, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Interrup_Map aborts the transfer: it stops forwarding link events, disconnects,
                // and shows the results so far.
                mhandler.sendEmptyMessage(Interrup_Map);
            }
        });
        alertDial = builder.create();
    }

    private void initScanDevices() {
        if (bleScan == null)
            bleScan = BleScan.getInstance(context);
        bleScan.setReUpload(false);
        bleScan.setScanBleName(BleConstant.Name_Esl_Base);
        bleScan.setOnScanCallBack(new BleScanCallBack() {
            @Override
            public void ScanResult(BleScanObj obj) {
                // Devices rejected by this check do not restart the timeout and are never listed.
                if (BleUtil.isNotSevenTable(obj.getJson(), screenEnum)) {
                    return;
                }

                // Every accepted result restarts the timeout, including results for devices
                // already listed.
                timerStart();
                EslObj eslObj = eslList.findbyMac(obj.getMac());
                // Only devices not yet in eslList are posted. The EslObj itself is built and added
                // on the main thread in Ble_Scan.
                if (eslObj == null) {
                    Message message = new Message();
                    message.what = Ble_Scan;
                    message.obj = obj;
                    mhandler.sendMessage(message);
                }
            }

            @Override
            public void OnErr(int code) {
            }
        });

        // Created once. Its callbacks run on the Bluetooth side and are forwarded to mhandler only
        // while show_dial is true, that is, while a transfer is running.
        if (bleCore == null)
            bleCore = new BleCore(context);
        bleCore.setOnBleCoreCallBack(new BleCoreCallBack() {
            @Override
            public void DisConnect(int code) {
                if (show_dial) {
                    mhandler.sendEmptyMessage(Ble_DisConnect);
                }
            }

            @Override
            public void Connect() {
                if (show_dial) {
                    mhandler.sendEmptyMessage(Ble_ConnectED);
                }
            }

            @Override
            public void TrainsFail(int code) {
                if (show_dial) {
                    mhandler.sendEmptyMessage(Ble_TrainFail);
                }
            }

            @Override
            public void TrainsSucc() {
                if (show_dial) {
                    mhandler.sendEmptyMessage(Ble_TrainSucc);
                }
            }
        });
    }

    /**
     * The adapter gets the device rows, the room's info rows and the room object. ItemDragCallBack
     * lets rows be reordered by dragging, which changes which info row each device is paired with.
     */
    private void initgroupInfoRecView() {
        syncGroupInfoAdapter = new SyncGroupInfoAdapter(this, groupDeviceInfos, groupInfos);
        syncGroupInfoAdapter.setRoomObj(roomObj);
        groupInfoRecView.setAdapter(syncGroupInfoAdapter);
        itemcallback = new ItemDragCallBack(syncGroupInfoAdapter);
        helper = new ItemTouchHelper(itemcallback);
        helper.attachToRecyclerView(groupInfoRecView);
    }


    /**
     * Loads everything the screen needs from the local database: the current room, its info rows
     * (into groupInfos), and the A and B style templates.
     */
    private void initData() {
        ble_queue = new FnQueue();
        eslList = EslList.getInstance();
        deviceInfos = eslList.getList();
        // Empties the shared scanned-device list, so each visit to this screen starts from a fresh
        // scan.
        deviceInfos.clear();
        String roomid = DBInfo.getString(db, screenEnum.type, DBKey.Key_RoomCurr, "");
        roomObj = RoomList.getInstance().isExit(roomid);
        DBStaff.queryByRoomID(db, roomid, groupInfos);

        String tempid = DBInfo.getString(db, screenEnum.type, DBKey.Key_D_TempAId, "");
        if (!TextUtils.isEmpty(tempid)) {
            styleA = StyleUtil.getStyle(context, db, screenEnum, tempid);
        }
        String tempidB = DBInfo.getString(db, screenEnum.type, DBKey.Key_D_TempBId, "");
        // When both template ids are equal, style B is not loaded and both display slots use the
        // first image. Example: A = "t1" and B = "t1" sets SameStyle and leaves styleB null.
        if (tempid.equals(tempidB)) {
            SameStyle = true;
        } else if (!TextUtils.isEmpty(tempidB)) {
            styleB = StyleUtil.getStyle(context, db, screenEnum, tempidB);
        }
    }

    /**
     * Does nothing unless Bluetooth is on. Otherwise it starts the first scan and opens the
     * scanning dialog, which also starts the timeout.
     */
    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
        if (!BleUtil.getBleIsOpen(context, this)) {
            return;
        }
        BleUtil.checkLocationPermission(this);
        syncGroupInfoAdapter.notifyDataSetChanged();
        bleScan.scanDevice();
        stopDialog();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_return:
                finish();
                break;
            // The send button in the title bar. It asks for confirmation before SM_what_DINFO
            // builds the queue.
            case R.id.top_icon:
                if (!BleUtil.getBleIsOpen(context, this)) {
                    return;
                }
                showDInfoDialog();
                break;
            case R.id.btn_update:
                if (DBG) {
                    Log.w(TAG, "扫描 。。。");
                }
                if (!BleUtil.getBleIsOpen(context, this)) {
                    return;
                }
                BleUtil.checkLocationPermission(this);
                // Clears scanned devices and resets the filters. The visible rows stay as they
                // were until the scanning dialog is dismissed and triggers SM_what_REFlistView.
                deviceInfos.clear();
                checkBox.setChecked(false);
                editSearch.setText("");
                tv_eslcout.setText(deviceInfos.size() + "");

                bleScan.scanDevice();
                stopDialog();

                break;
        }
    }

    /**
     * Makes a new scanning dialog on each call and keeps it in the dialog field for the timer
     * task. Both the Stop button and the timeout dismiss it, and either way the dismiss listener
     * refreshes the list.
     */
    private void stopDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.ble_scaning);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ble_scan_stop, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                // Stopping by hand also cancels the timeout, so the timer task will not run later
                // against this dialog.
                cancelTimer();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                mhandler.sendEmptyMessage(SM_what_REFlistView);
            }
        });
        dialog = builder.create();
        dialog.show();
        timerStart();
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelTimer();
        // Empties the shared device list so a later screen does not see this scan's devices.
        eslList.clear();
    }


    @SuppressLint("HandlerLeak")
    Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case SM_what_check_ALL:
                    // Checking "all" marks only online rows. Unchecking clears every row.
                    boolean allChecked = checkBox.isChecked();

                    for (EslObj eslObj : groupDeviceInfos) {
                        if (!allChecked) {
                            eslObj.checked(false);
                        } else {
                            // Offline rows are group members that were not found in the scan. They
                            // stay unchecked under "all".
                            if (eslObj.onLine)
                                eslObj.checked(true);
                        }
                    }
                    syncGroupInfoAdapter.notifyDataSetChanged();

                    break;
                case SM_what_REFlistView:
                    // Position 0 ("all devices") lists scanned devices. Any other position lists
                    // the selected group's members from gDeviceObjs.
                    groupDeviceInfos.clear();
                    String msg1 = editSearch.getText().toString();
                    // MACs are matched against the upper-cased query and names against the query
                    // as typed. Example: "ab" matches the MAC "C3AB12" and the name "lab 2".
                    String upperCase = msg1.toUpperCase();
                    Log.w(TAG, "str = " + msg1);
                    if (sp_dgroup.getSelectedItemPosition() == 0) {
                        for (EslObj eslObj : deviceInfos) {
                            // Every scanned device counts as online, so select-all can check it.
                            eslObj.setOnLine(true);
                            String mac = eslObj.getMac();
                            String name = eslObj.getName();
                            if (mac.contains(upperCase)) {
                                groupDeviceInfos.add(eslObj);

                            } else {
                                if (TextUtils.isEmpty(name)) continue;
                                if (name.contains(msg1)) {
                                    groupDeviceInfos.add(eslObj);
                                }
                            }
                            Log.w(TAG, "size = " + groupDeviceInfos.size());
                        }
                        // Sorted by the number loaded from DBEslSort in Ble_Scan. Group member
                        // rows keep the order the server sent.
                        SortUtil.sortNumber(groupDeviceInfos);
                    } else {
                        for (GroupDeviceObj gObj : gDeviceObjs) {
                            String mac = gObj.getMac();
                            EslObj eslObj = eslList.findbyMac(mac);
                            // A group member missing from the scan is still shown, as a new
                            // offline EslObj, so select-all leaves it unchecked.
                            if (eslObj == null) {
                                eslObj = new EslObj();
                                eslObj.setMac(mac);
                                eslObj.setName(eslObj.getName());
                                eslObj.setOnLine(false);
                            } else {
                                eslObj.setOnLine(true);
                            }
                            String name = eslObj.getName();
                            if (mac.contains(upperCase)) {
                                groupDeviceInfos.add(eslObj);
                            } else {
                                if (TextUtils.isEmpty(name)) continue;
                                if (name.contains(msg1)) {
                                    groupDeviceInfos.add(eslObj);
                                }
                            }
                        }
                    }
                    syncGroupInfoAdapter.notifyDataSetChanged();
                    break;
                case SM_what_DINFO:
                    ble_queue.clear();

                    // i counts all rows, checked or not. The checked row at position i is paired
                    // with groupInfos[i]. Example: with 3 info rows, checked rows 3 and 4 each get
                    // an empty InfoObj.
                    for (int i = 0; i < groupDeviceInfos.size(); i++) {
                        EslObj eslObj = groupDeviceInfos.get(i);
                        if (eslObj.Ischecked()) {
                            InfoObj infoObj = new InfoObj();
                            if (i < groupInfos.size()) {
                                infoObj = groupInfos.get(i);
                            }

                            BleObj bleObj = new BleObj();
                            bleObj.setMac(eslObj.getMac());
                            bleObj.setCmdHV();
                            bleObj.setCmdBatterSV();
                            // The state is read back in Ble_DisConnect, where 0 counts as success.
                            // A retry also resets it to 2.
                            bleObj.setState(2);
                            String pwd = "";
                            // A password is sent only to devices whose scan data said they need
                            // one.
                            if (eslObj.isScanPwd())
                                pwd = config.getEsl_pwd();
                            bleObj.setPwd(pwd);
                            int index_style1 = 0;
                            int index_style2 = 0;

                            // setItemValue loads this row's values into the shared styleA before
                            // rendering. Each device's image is therefore rendered right away, in
                            // order, and stored in slot 1.
                            if (styleA != null) {
                                index_style1 = 1;
                                styleA.setItemValue(infoObj);
                                bleObj.setCmdSaveDataV2(BmpData.getBmpSeven(StyleUtil.getBmp(styleA)), 1, "");
                            }
                            // With SameStyle, slot 2 shows image 1 and no second image is sent.
                            // Otherwise style B is rendered into slot 2.
                            if (SameStyle) {
                                index_style2 = 1;
                            } else if (styleB != null) {
                                index_style2 = 2;
                                styleB.setItemValue(infoObj);
                                bleObj.setCmdSaveDataV2(BmpData.getBmpSeven(StyleUtil.getBmp(styleB)), 2, "");
                            }
                            // The pair tells the device which stored image to show in each
                            // position. It is (0,0) when no style is loaded.
                            bleObj.setCmdPic_show(index_style1, index_style2);
                            // The info text goes with the queue entry, is saved to the device
                            // record after a successful send, and is reused if the entry is queued
                            // again.
                            ble_queue.add(bleObj, infoObj.getMsg(1));
                        }
                    }
                    // Nothing was checked, so no dialog opens and no connection is made.
                    if (ble_queue.queueEmpty()) {
                        showAlertDial(R.string.ble_unselect_device);
                        return;
                    }
                    // sendEmptyMessage only queues Msg_BleNextOne. It runs after this case returns,
                    // so show_dial is already true when Msg_BleNextOne checks it.
                    mhandler.sendEmptyMessage(Msg_BleNextOne);
                    train_result = "";
                    show_dial = true;
                    tv_trainmsg.setText(R.string.ble_mapping);
                    alertDial.show();
                    break;

                // 取队列中的下一个设备
                case Msg_BleNextOne:
                    if (DBG) {
                        Log.w(TAG, "查询队列");
                    }
                    // After an abort (Interrup_Map), show_dial is false. Any pending Msg_BleNextOne
                    // then stops instead of connecting to the next device.
                    if (!show_dial) {
                        return;
                    }
                    // MsgSignal keeps the current entry's info text for Ble_DisConnect, which
                    // saves it or queues it again with the retry.
                    MsgSignal = ble_queue.getFirstMsg();
                    train_bleobj = (BleObj) ble_queue.get();
                    if (train_bleobj == null) {
                        if (DBG) {
                            Log.w(TAG, "队列已经为空");
                        }
                        // Cleared as in Interrup_Map, so a later link event is not forwarded as
                        // Ble_DisConnect.
                        show_dial = false;
                        cancelProgress();
                        alertDial.dismiss();
                        showAlertDial(train_result);
                        syncGroupInfoAdapter.notifyDataSetChanged();
                        return;
                    }
                    tv_trainmsg.setText(getString(R.string.ble_connect_start) + train_bleobj.getMac());
                    bleCore.setBleObj(train_bleobj);
                    // Connecting is asynchronous. The next step comes back as Ble_ConnectED, or as
                    // Ble_DisConnect if the link fails.
                    bleCore.connect();
                    break;
                // 连接成功
                case Ble_ConnectED:
                    if (DBG) {
                        Log.w(TAG, "连接成功 " + train_bleobj.getMac());
                    }
                    tv_trainmsg.setText(getString(R.string.ble_train_data_start) + train_bleobj.getMac());
                    // Runs the commands set on the BleObj in SM_what_DINFO. The result comes back
                    // through TrainsSucc or TrainsFail.
                    bleCore.sendCmd();
                    break;
                // 设备断开
                case Ble_DisConnect:
                    if (DBG) {
                        Log.w(TAG, "设备断开 " + train_bleobj.getMac());
                        Log.w(TAG, "state " + train_bleobj.getState());
                    }
                    // Every disconnect of the current device ends up here, whether the send worked
                    // or failed. The state tells the two apart.
                    int state = train_bleobj.getState();
                    EslObj eslObj = eslList.findbyMac(train_bleobj.getMac());
                    // A device that is not in eslList gets no result line and is not retried, but
                    // the chain still moves on.
                    if (eslObj != null) {
                        eslObj.setUpdate_time(System.currentTimeMillis());
                        if (state == 0) {
                            train_result += "\n" + train_bleobj.getMac() + getString(R.string.ble_train_succ);
                            eslObj.setInfo_MSG1(MsgSignal);
                            DBEsl.update(db, eslObj);
                            // Records the successful send with the device's "sv" value from its
                            // scan data.
                            tongJi.addObj(train_bleobj.getMac(), train_bleobj.getJson().optString("sv"), "批量-Ble");
                        } else {
                            train_result += "\n" + train_bleobj.getMac() + getString(R.string.ble_train_fail) + "   " + train_bleobj.getErrinfo();
                            // A failed device may go to the end of the queue with its state reset
                            // and the same info text, so it is tried again after the others.
                            if (train_bleobj.RedRepeatEnable()) {
                                train_bleobj.setState(2);
                                ble_queue.add(train_bleobj, MsgSignal);
                            }
                        }
                    }
                    // Always moves on, so the chain ends only when the queue is empty or the user
                    // aborts.
                    mhandler.sendEmptyMessage(Msg_BleNextOne);
                    break;
                // 传送成功
                case Ble_TrainSucc:
                    if (DBG) {
                        Log.w(TAG, "传送成功 " + train_bleobj.getMac());
                    }
                    // Success and failure both disconnect. The outcome is read from the state in
                    // Ble_DisConnect.
                    tv_trainmsg.setText(getString(R.string.train_succ) + train_bleobj.getMac());
                    bleCore.disConnect();
                    break;
                // 传送失败
                case Ble_TrainFail:
                    if (DBG) {
                        Log.w(TAG, "传送失败 " + train_bleobj.getMac());
                    }
                    tv_trainmsg.setText(getString(R.string.ble_train_fail) + train_bleobj.getMac());
                    bleCore.disConnect();
                    break;
                case Ble_Scan:
                    // Runs on the main thread because the scan callback posts Ble_Scan. This keeps
                    // the list and counter updates on the UI thread.
                    BleScanObj bleScanObj = (BleScanObj) msg.obj;
                    EslObj eslObj1 = BleUtil.getEslObj(bleScanObj, db);
                    // Gives each scanned device the sort number stored for its MAC, which
                    // SortUtil.sortNumber uses when refreshing the all-devices view.
                    int number = DBEslSort.getSortNumber(db, screenEnum.type, eslObj1.getMac());
                    eslObj1.setNumber(number);
                    deviceInfos.add(eslObj1);
                    tv_eslcout.setText("" + deviceInfos.size());
                    break;
                case Interrup_Map:
                    // Cleared first so the disconnect callback from the next line is not forwarded
                    // as Ble_DisConnect.
                    show_dial = false;
                    bleCore.disConnect();
                    alertDial.dismiss();
                    // Adds the aborted device's MAC to the results, so the summary lists completed
                    // devices and then the one that was cut off.
                    train_result += train_bleobj.getMac() + getString(R.string.disconnect_map);
                    showAlertDial(train_result);
                    break;

                // Rebuilds the group list from the "data" array. If parsing fails partway, the
                // groups read so far are kept.
                case SuperMsg_what_getGroup:
                    list_dgroud.clear();
                    try {
                        JSONObject jsonObject = new JSONObject(msg.obj.toString());
                        JSONArray data = jsonObject.getJSONArray("data");
                        for (int i = 0; i < data.length(); i++) {
                            JSONObject data1 = data.getJSONObject(i);
                            DeviceGroupObj obj = new DeviceGroupObj();
                            obj.setValue(data1);
                            list_dgroud.add(obj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    DeviceGroupObj deviceGroupObj = new DeviceGroupObj();
                    deviceGroupObj.setName(getString(R.string.esl_all_device));
                    // The "all devices" entry is always added at index 0. SM_what_REFlistView
                    // relies on this when it checks for position 0.
                    list_dgroud.add(0, deviceGroupObj);
                    sp_adapter.notifyDataSetChanged();
                    break;
                // Rebuilds the selected group's member list from "result_msg", then refreshes the
                // rows. The refresh runs even if parsing failed, showing whatever members were
                // read.
                case SuperMsg_what_getSubList:
                    gDeviceObjs.clear();
                    try {
                        JSONObject jsonObject1 = new JSONObject(msg.obj.toString());
                        JSONArray jsonArray1 = jsonObject1.getJSONArray("result_msg");
                        for (int i = 0; i < jsonArray1.length(); i++) {
                            JSONObject subObj = jsonArray1.optJSONObject(i);
                            GroupDeviceObj gObj = new GroupDeviceObj();
                            gObj.setValue(subObj);
                            gDeviceObjs.add(gObj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    mhandler.sendEmptyMessage(SM_what_REFlistView);
                    break;
            }
        }
    };

    /**
     * Row views for the group spinner. Each row shows only the group name, and recycled views
     * reuse their holder through the view tag.
     */
    private class EslAdapter implements ISpView<DeviceGroupObj> {
        ViewHolder holder = null;

        @Override
        public View getView(Context mContext, DeviceGroupObj bean, View mConvertView) {
            if (mConvertView == null) {
                mConvertView = View.inflate(mContext, R.layout.sp_room, null);
                holder = new ViewHolder();
                holder.textView = mConvertView.findViewById(R.id.tv_item0);
                mConvertView.setTag(holder);
            } else {
                holder = (ViewHolder) mConvertView.getTag();
            }
            holder.textView.setText(bean.getName());
            return mConvertView;
        }

        class ViewHolder {
            private TextView textView;
        }
    }

    /**
     * Confirming posts SM_what_DINFO, which builds the queue from the checked rows and starts the
     * transfer.
     */
    private void showDInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.make_sure_dinfo);
        builder.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mhandler.sendEmptyMessage(SM_what_DINFO);
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }


    /**
     * Requests the group list for this screen size using the saved token. The reply arrives on the
     * request's thread and is posted to mhandler, which fills the spinner.
     */
    private void GetDGroup() {
        String url = "https://esl-cloud.example:5678/esl/group/query?color=7&token=" + config.getToken() + "&size=" + screenEnum.type;
        new HttpRequest().GetCmd(url, new HttpRequestCall() {
            @Override
            public void Succ(String msg) {
                Message message = new Message();
                message.what = SuperMsg_what_getGroup;
                message.obj = msg;
                mhandler.sendMessage(message);
            }

            @Override
            public void Fail(int code, String msg) {
                Message message = new Message();
                // No handler case matches Http_Err, so a failed request leaves the lists as they
                // were.
                message.what = Http_Err;
                message.obj = code + msg;
                mhandler.sendMessage(message);
            }
        });
    }

    /**
     * Requests the member devices of one group. A successful reply goes to
     * SuperMsg_what_getSubList, which stores the members and rebuilds the rows.
     */
    private void GetGDevice(String groupid) {
        String url = "https://esl-cloud.example:5678/esl/query?token=" + config.getToken() + "&group_id=" + groupid;
        new HttpRequest().GetCmd(url, new HttpRequestCall() {
            @Override
            public void Succ(String msg) {
                Message message = new Message();
                message.what = SuperMsg_what_getSubList;
                message.obj = msg;
                mhandler.sendMessage(message);
            }

            @Override
            public void Fail(int code, String msg) {
                Message message = new Message();
                // Has the same result as in GetDGroup: nothing handles Http_Err, so the member
                // list keeps the previous group's entries.
                message.what = Http_Err;
                message.obj = code + msg;
                mhandler.sendMessage(message);
            }
        });
    }
}

/*
 * Lists nearby BLE displays found by scanning, lets the user filter, sort, select and rename them,
 * and runs batch BLE jobs on the selected ones: binding a password, removing it, clearing the
 * screen, or a forced unbind after a server check. Scan results come in through a BleScan
 * callback, become EslObj entries in the shared EslList and are mirrored into list_fliter, which
 * is the list the RecyclerAdapter shows. Each batch fills ble_queue, sets cmd to the job kind and
 * show_dial to true, then posts Msg_BleNextOne. The handler connects to one queued device, sends
 * its commands once Connect arrives, disconnects after TrainsSucc or TrainsFail, and on DisConnect
 * records the result and moves to the next entry. Most BLE and HTTP callbacks only post messages,
 * so list and view changes happen in mhandler.
 */
package com.galnevia.sevencolor.activity.device.clean;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.thirdlibrary.BmpData;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.adapter.IViewProvider;
import com.galnevia.sevencolor.adapter.RecyclerAdapter;
import com.galnevia.sevencolor.comm.DefConfig;
import com.galnevia.sevencolor.comm.FnQueue;
import com.galnevia.sevencolor.comm.Utils;
import com.galnevia.sevencolor.db.DBEsl;
import com.galnevia.sevencolor.obj.EslList;
import com.galnevia.sevencolor.obj.EslObj;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.utils.BleUtil;
import com.galnevia.sevencolor.utils.BmpUtil;
import com.galnevia.sevencolor.utils.FinalUtils;
import com.galnevia.sevencolor.utils.NotifyDialog;
import com.galnevia.sevencolor.view.ToastView;
import com.sl.fnble.BleCore;
import com.sl.fnble.BleCoreCallBack;
import com.sl.fnble.BleObj;
import com.sl.fnble.BleScan;
import com.sl.fnble.BleScanCallBack;
import com.sl.fnble.BleScanObj;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceListActivity extends BaseActivity {

    private TextView tv_trainmsg;
    private Button btn_item0;
    private Button btn_scan;
    private Button btn_sort;
    private Button btn_count;
    private Button btn_select;
    private Button btn_selectall;
    private Button btn_bind;
    private Button btn_unbind;
    private Button btn_key;
    private Button btn_clear;

    private RecyclerView recyclerView;
    private RecyclerAdapter adapter;
    /**
     * Full list of scanned devices, taken from eslList; the filter and rebuild steps read from it,
     * while the adapter never shows it directly.
     */
    private List<EslObj> list_esl;
    /**
     * The list the adapter shows: list_esl narrowed by the search text, or scan order before the
     * first rebuild. Selection, bind, unbind, clear and sort act only on entries in here, so
     * devices hidden by the search never join a batch.
     */
    private List<EslObj> list_fliter;
    private EslList eslList;

    private BleScan bleScan;
    private BleCore bleCore;
    /**
     * Device whose job is in progress; set by Msg_BleNextOne and read by every later BLE message
     * until the next one is taken.
     */
    private BleObj train_obj;
    private EditText editSearch;
    /**
     * True while the list is in selection mode, where rows show checkboxes and clicks toggle them
     * instead of opening the rename dialog.
     */
    private boolean select_enable = false;

    /**
     * Handler message code for toggling selection mode; it shares the what space with the other
     * codes switched on in mhandler, so it must stay distinct from them.
     */
    private static final int SELECT_ENABLE = 102;

    /**
     * Pending BLE jobs, one BleObj per device; rebuilt from scratch at the start of each batch and
     * drained one entry at a time by Msg_BleNextOne.
     */
    private FnQueue ble_queue;
    /**
     * Kind of the running batch, read when a device disconnects: 0 bind, 1 unbind, 2 clear screen,
     * 3 forced unbind.
     */
    private int cmd = 0;
    /**
     * True while a batch runs; the BleCore callbacks drop events and Msg_BleNextOne stops when it
     * is false, which is how the interrupt button ends a batch.
     */
    private boolean show_dial = false;
    private AlertDialog alertDial;
    /**
     * Per-device outcome lines collected during a batch and shown in one alert when the queue runs
     * dry or the batch is interrupted.
     */
    private String train_result;

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_device_list;
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitle(R.string.set_device_list);
        // Views must be bound before init_data, because init_data attaches the adapter to
        // recyclerView.
        init_ids();
        init_data();

    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
        user_id = config.getUserObj().getUser();
    }

    String user_id;

    @Override
    public void onStart() {
        // Relies on init having run, since it uses eslList and adapter. The scanner and BleCore
        // are created only once, but their callbacks are set again on every start.
        super.onStart();
        if (bleScan == null) {
            bleScan = BleScan.getInstance(context);
            bleScan.setScanBleName("fntable");
        }
        bleScan.setOnScanCallBack(new BleScanCallBack() {
            @Override
            public void ScanResult(BleScanObj bleScanObj) {
                // Results that BleUtil rejects for this screen type neither restart the timer nor
                // get listed.
                if (BleUtil.isNotSevenTable(bleScanObj.getJson(), screenEnum)) return;

                // Each accepted result pushes the 5 s auto-stop further out, so scanning ends on
                // its own only after five seconds with no accepted result; with no results at all
                // the scan dialog stays until its stop button is pressed.
                timerStart();
                EslObj eslObj = eslList.findbyMac(bleScanObj.getMac());
                // Unknown MAC: the raw result goes to the handler, which builds the EslObj with db
                // and adds it to both lists. Known MAC: rssi is updated in place, and the list is
                // redrawn only when the password flag from the scan changed.
                if (eslObj == null) {
                    Message msg = new Message();
                    msg.what = Ble_Scan;
                    msg.obj = bleScanObj;
                    mhandler.sendMessage(msg);

                } else {
                    eslObj.setRssi(bleScanObj.getRssi());
                    if (bleScanObj.getJson().optBoolean("ispwd") != eslObj.isScanPwd()) {
                        eslObj.setScanPwd(bleScanObj.getJson().optBoolean("ispwd"));
                        adapter.notifyDataSetChanged();
                    }
                }
            }

            @Override
            public void OnErr(int i) {


            }
        });
        if (bleCore == null) {
            bleCore = new BleCore(context);
        }
        bleCore.setOnBleCoreCallBack(new BleCoreCallBack() {
            @Override
            public void DisConnect(int code) {
                // All four callbacks are ignored while no batch is active, so a disconnect after
                // an interrupt does not advance the queue.
                if (!show_dial) return;
                mhandler.sendEmptyMessage(Ble_DisConnect);
            }

            @Override
            public void Connect() {
                if (!show_dial) return;
                mhandler.sendEmptyMessage(Ble_ConnectED);

            }

            @Override
            public void TrainsFail(int code) {
                if (!show_dial) return;
                mhandler.sendEmptyMessage(Ble_TrainFail);

            }

            @Override
            public void TrainsSucc() {
                if (!show_dial) return;
                mhandler.sendEmptyMessage(Ble_TrainSucc);

            }
        });

        // Each start leaves selection mode and hides every checkbox, including on entries the
        // search currently hides.
        for (EslObj eslObj : eslList.getList()) {
            eslObj.setShow_check(false);
        }
        adapter.notifyDataSetChanged();
        select_enable = false;
        updateBotton();
    }

    /**
     * Timer state shared by timerStart, cancelTimer and the timer task; the task checks taskGoing
     * before it stops the scan, and cancelTimer clears it.
     */
    Timer timer = null;
    TimerTask task = null;
    boolean taskGoing = false;

    // Restarts a one-shot 5 s timer; when it fires, scanning stops and the scan dialog closes.
    private void timerStart() {
        // Any earlier timer and task are cancelled first, so at most one auto-stop is pending.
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
        timer = new Timer();
        task = new TimerTask() {
            @Override
            public void run() {
                // The task runs on the Timer thread, so updateBotton, which changes views, is
                // posted to the UI thread; the dismiss also fires the scan dialog's dismiss
                // listener, which posts Msg_UpdateEslShow.
                if (taskGoing) {
                    if (bleScan.isScan()) {
                        bleScan.stopScanDevice();
                    }
                    if (stopDialog.isShowing()) {
                        stopDialog.dismiss();
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateBotton();
                            }
                        });

                    }
                }
            }
        };
        if (timer != null && task != null) {
            timer.schedule(task, 5000);
        }
        taskGoing = true;
    }

    /**
     * Stops any running scan and drops a pending auto-stop; called on destroy so no timer outlives
     * the activity.
     */
    private void cancelTimer() {
        if (bleScan.isScan()) bleScan.stopScanDevice();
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
    protected void onDestroy() {
        super.onDestroy();
        cancelTimer();
        // The shared EslList is emptied on leave; init_data also clears it on entry.
        eslList.clear();
    }

    @Override
    public void onClick(View view) {
        // Repeated clicks are ignored whenever FinalUtils.isSingleClick returns false.
        if (FinalUtils.isSingleClick() == false) return;
        switch (view.getId()) {
            case R.id.top_return:
                finish();
                break;
            case R.id.btn_sort:
                if (DBG) Log.w(TAG, "排序");
                sortDialog();
                break;
            case R.id.btn_selectAll:
                // Select all toggles: if eslList reports everything selected, all shown entries
                // are unchecked, otherwise all are checked. Only list_fliter entries change, so
                // hidden entries keep their state.
                boolean selectall = !eslList.isSelectAll();

                for (EslObj eslObj : list_fliter) {
                    eslObj.checked(selectall);
                }
                adapter.notifyDataSetChanged();
                updateBotton();
                break;
            case R.id.btn_select:
                mhandler.sendEmptyMessage(SELECT_ENABLE);
                break;
            case R.id.btn_scan:
                if (DBG) Log.w(TAG, "点击扫描");
                // Three outcomes: no adapter shows an unsupported alert; a disabled adapter asks
                // the system to turn Bluetooth on with request code 1 and starts no scan;
                // otherwise a fresh scan runs.
                BluetoothAdapter bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE))
                        .getAdapter();
                if (bluetoothAdapter == null) {
                    showAlertDial(R.string.no_support_ble);
                    return;
                }
                if (!bluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    startActivityForResult(enableBtIntent, 1);
                } else {
                    // Any earlier scan is stopped and both lists are cleared so the new scan
                    // starts from empty; the scan dialog then blocks the screen until stopped.
                    BleUtil.checkLocationPermission(this);
                    if (bleScan.isScan()) bleScan.stopScanDevice();
                    eslList.clear();
                    list_fliter.clear();
                    bleScan.scanDevice();
                    btn_item0.setVisibility(View.GONE);
                    stopDialog();
                }
                break;
            case R.id.btn_count:
                if (DBG) Log.w(TAG, "统计");
                // Totals come from eslList, so they count every scanned device, not only those
                // passing the search.
                showAlertDial(getString(R.string.esl_result, eslList.size(), eslList.bindNum(), eslList.unBindNum()));

                break;
            case R.id.btn_bind:
                // Bind queues only checked, shown entries that are not yet password protected.
                // Each job connects with the default password, reads battery and software version,
                // hardware version and IC, then changes the password from empty to the configured
                // one.
                ble_queue.clear();

                for (EslObj eslObj : list_fliter) {
                    if (eslObj.Ischecked() == false) continue;
                    if (eslObj.isScanPwd()) continue;
                    String newPwd = config.getEsl_pwd();
                    BleObj ble = new BleObj();
                    ble.setPwd(config.getEsl_defpwd());
                    ble.setRepeat(2);
                    ble.setMac(eslObj.getMac());
                    ble.setCmdBatterSV();
                    ble.setCmdHV();
                    ble.setCmdIC();
                    ble.setCmdChPwd("", newPwd);
                    ble_queue.add(ble);
                }
                // If nothing qualified the queue is empty, and Msg_BleNextOne closes the dialog at
                // once and shows an empty result.
                cmd = 0;
                train_result = "";
                show_dial = true;
                tv_trainmsg.setText(R.string.esl_bind_start);
                alertDial.show();
                mhandler.sendEmptyMessage(Msg_BleNextOne);
                break;
            case R.id.btn_unbind:
                // Unbind takes the checked, shown entries that report a password and queues a
                // change from the configured password to empty; cmd 1 makes a success clear the
                // bound flag.
                ble_queue.clear();
                String old_pwd = config.getEsl_pwd();

                for (EslObj eslObj : list_fliter) {
                    if (eslObj.Ischecked() == false) continue;
                    if (eslObj.isScanPwd() == false) continue;
                    old_pwd = config.getEsl_pwd();
                    BleObj ble = new BleObj();
                    ble.setPwd(config.getEsl_defpwd());
                    ble.setRepeat(2);
                    ble.setMac(eslObj.getMac());
                    ble.setCmdBatterSV();
                    ble.setCmdHV();
                    ble.setCmdIC();
                    ble.setCmdChPwd(old_pwd, "");
                    if (DBG) {
                        Log.w(TAG, "mac  " + ble.getMac());
                    }
                    ble_queue.add(ble);
                }
                cmd = 1;
                train_result = "";
                show_dial = true;
                tv_trainmsg.setText(R.string.esl_unbind_start);
                alertDial.show();
                mhandler.sendEmptyMessage(Msg_BleNextOne);
                break;
            case R.id.btn_key:
                // Forced unbind first asks the server; the BLE batch is built only when that
                // request succeeds.
                mhandler.sendEmptyMessage(Http_CheckAdmin);
                break;
            case R.id.btn_clear:
                mhandler.sendEmptyMessage(Msg_ClearScreen);
                break;
            default:
                break;
        }
    }

    private void init_ids() {
        editSearch = findViewById(R.id.edit_search);
        // Debounce: each keystroke cancels the pending filter pass and schedules another 500 ms
        // later, so typing three letters quickly filters once, 500 ms after the last one.
        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                mhandler.removeMessages(Msg_Device_Filter);
                mhandler.sendEmptyMessageDelayed(Msg_Device_Filter, 500);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        recyclerView = findViewById(R.id.rcv_devicelist);
        btn_item0 = findViewById(R.id.btn_item0);
        btn_scan = findViewById(R.id.btn_scan);
        btn_sort = findViewById(R.id.btn_sort);
        btn_count = findViewById(R.id.btn_count);
        btn_select = findViewById(R.id.btn_select);
        btn_selectall = findViewById(R.id.btn_selectAll);
        btn_bind = findViewById(R.id.btn_bind);
        btn_unbind = findViewById(R.id.btn_unbind);
        btn_key = findViewById(R.id.btn_key);
        btn_clear = findViewById(R.id.btn_clear);
        btn_scan.setOnClickListener(this);
        btn_count.setOnClickListener(this);
        btn_sort.setOnClickListener(this);
        btn_select.setOnClickListener(this);
        btn_selectall.setOnClickListener(this);
        btn_bind.setOnClickListener(this);
        btn_unbind.setOnClickListener(this);
        btn_key.setOnClickListener(this);
        btn_clear.setOnClickListener(this);

        // One progress dialog is reused for all batches; it cannot be cancelled with back, so its
        // interrupt button is the only way out before the queue ends.
        View view = LayoutInflater.from(context).inflate(R.layout.ble_training, null);
        tv_trainmsg = view.findViewById(R.id.tv_item0);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.disconnect_cmd, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // Interrup_Map clears show_dial and shows the collected results; the direct
                // disConnect and dismiss here act at once while that message waits in the queue.
                mhandler.sendEmptyMessage(Interrup_Map);
                bleCore.disConnect();
                alertDial.dismiss();
            }
        });
        alertDial = builder.create();
    }

    private void init_data() {
        ble_queue = new FnQueue();
        // EslList.getInstance returns a shared list, cleared here so each visit starts with no
        // devices.
        eslList = EslList.getInstance();
        eslList.clear();
        list_esl = eslList.getList();
        // list_fliter is handed to the adapter as its data list, so later code changes it in place
        // and notifies instead of replacing it.
        if (list_fliter == null) list_fliter = new ArrayList<>();
        list_fliter.clear();
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(context);
        linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(linearLayoutManager);

        adapter = new RecyclerAdapter<EslObj>(context);
        adapter.setList(list_fliter);
        adapter.setmViewProvider(new MyDevice());
        recyclerView.setAdapter(adapter);
    }

    /**
     * Sets the buttons from selection mode and eslList counts. Selection mode hides scan, sort and
     * count and enables batch buttons by state: bind needs an unbound device, unbind and forced
     * unbind need a bound one, clear needs at least one checked.
     */
    private void updateBotton() {
        if (select_enable) {
            btn_scan.setVisibility(View.GONE);
            btn_sort.setVisibility(View.GONE);
            btn_count.setVisibility(View.GONE);
            btn_select.setText(R.string.esl_sel_cancel);
            if (eslList.isSelectAll()) {
                btn_selectall.setText(R.string.esl_all_cancel);
            } else {
                btn_selectall.setText(R.string.esl_all);
            }
            btn_selectall.setVisibility(View.VISIBLE);
            if (eslList.hasUnBind()) {
                btn_bind.setEnabled(true);
            } else {
                btn_bind.setEnabled(false);
            }
            // Bind, unbind and forced unbind become visible only when config.isEncrypt() is false;
            // the normal branch hides them, so with encryption on they stay hidden.
            if(config.isEncrypt() == false) {
                btn_bind.setVisibility(View.VISIBLE);
                btn_unbind.setVisibility(View.VISIBLE);
                btn_key.setVisibility(View.VISIBLE);
            }
            if (eslList.hasBind()) {
                btn_unbind.setEnabled(true);
                btn_key.setEnabled(true);
            } else {
                btn_unbind.setEnabled(false);
                btn_key.setEnabled(false);
            }
            btn_clear.setVisibility(View.VISIBLE);
            if (eslList.hasChecked() > 0) {
                btn_clear.setEnabled(true);
            } else {
                btn_clear.setEnabled(false);
            }
        } else {
            // Normal mode depends on list size: the empty placeholder shows at size 0, count and
            // select need one device and sort needs two, so with a single device sort stays
            // disabled.
            if (eslList.size() == 0) {
                btn_item0.setVisibility(View.VISIBLE);
            } else {
                btn_item0.setVisibility(View.GONE);
            }
            btn_scan.setVisibility(View.VISIBLE);
            btn_sort.setVisibility(View.VISIBLE);
            btn_count.setVisibility(View.VISIBLE);
            if (eslList.size() == 0) btn_count.setEnabled(false);
            else btn_count.setEnabled(true);

            btn_select.setText(R.string.esl_sel);
            if (eslList.size() < 2) btn_sort.setEnabled(false);
            else btn_sort.setEnabled(true);
            if (eslList.size() == 0) {
                btn_select.setEnabled(false);
            } else {
                btn_select.setEnabled(true);
            }
            btn_selectall.setVisibility(View.GONE);
            btn_bind.setVisibility(View.GONE);
            btn_unbind.setVisibility(View.GONE);
            btn_key.setVisibility(View.GONE);
            btn_clear.setVisibility(View.GONE);
        }

    }

    // 207 takes the next queued command and connects to its device; 501-504 follow the BLE connection.
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Runs on the looper of the thread that created the activity; BLE, HTTP and dialog
            // callbacks post here so lists and views change in one place.
            switch (msg.what) {
                case Http_Err:
                    ToastView.showToast(context, msg.obj.toString());
                    break;
                case SELECT_ENABLE:
                    if (DBG) Log.w(TAG, "选择");
                    // Toggling also unchecks every shown entry, so entering or leaving selection
                    // mode starts with nothing checked.
                    if (select_enable) {
                        select_enable = false;
                    } else {
                        select_enable = true;
                    }
                    for (EslObj eslObj : list_fliter) {
                        eslObj.setShow_check(select_enable);
                        eslObj.checked(false);
                    }

                    adapter.notifyDataSetChanged();
                    updateBotton();
                    break;

                case Msg_UpdateEslShow:
                    // Rebuilds the shown list from list_esl with the current search text,
                    // resetting each device's number to the default serial on the way; this drops
                    // any sort order.
                    list_fliter.clear();

                    for (EslObj eslObj : list_esl) {
                        eslObj.setNumber(DefConfig.Esl_Default_Serial);
                        if (!Utils.DeviceHide(eslObj, editSearch.getText().toString())) {
                            list_fliter.add(eslObj);
                        }

                    }
                    adapter.notifyDataSetChanged();
                    break;
                case Msg_Device_Filter:
                        // Same filter as Msg_UpdateEslShow but without the serial reset;
                        // Utils.DeviceHide decides whether each entry is hidden for the search
                        // text.
                        String de_devicemac = editSearch.getText().toString();
                        list_fliter.clear();

                        for (EslObj eslObj : list_esl) {
                            if (!Utils.DeviceHide(eslObj, de_devicemac)) {
                                list_fliter.add(eslObj);
                            }

                        }
                        adapter.notifyDataSetChanged();

                    break;

                case Ble_ConnectED:

                    if (DBG) Log.w(TAG, "连接成功" + train_obj.getMac());
                    tv_trainmsg.setText(getString(R.string.ble_train_data_start) + train_obj.getMac());
                    // Commands are sent only after the connection is reported up.
                    bleCore.sendCmd();

                    break;
                case Ble_DisConnect: {
                    if (DBG) {
                        Log.w(TAG, "连接断开" + train_obj.getMac());
                        Log.w(TAG, "state " + train_obj.getState());
                    }
                    // State 0 counts as success. The device is refreshed from train_obj's JSON
                    // (batter, sv, hv, ic), its status changed by cmd, saved with DBEsl.update and
                    // logged through tongJi with an action label chosen by cmd.
                    if (train_obj.getState() == 0) {
                        train_result += "\n" + train_obj.getMac() + getString(R.string.ble_train_succ);
                        EslObj trainEsl = eslList.findbyMac(train_obj.getMac());
                        trainEsl.setBatter(train_obj.getJson().optDouble("batter"));
                        trainEsl.setSVersion(train_obj.getJson().optString("sv"));
                        trainEsl.setHVersion(train_obj.getJson().optString("hv"));
                        trainEsl.setIC_number(train_obj.getJson().optString("ic"));
                        // What success means depends on cmd: 0 marks the device bound, 1 and 3
                        // (forced) mark it unbound, 2 clears its info message.
                        if (cmd == 0) {
                            trainEsl.setScanPwd(true);
                        } else if (cmd == 1 || cmd == 3) {
                            trainEsl.setScanPwd(false);
                        } else if (cmd == 2) {
                            trainEsl.setInfo_MSG1("");
                        }
                        DBEsl.update(db, trainEsl);
                        String action = "";
                        // Action labels map one to one to cmd 0 to 3; any other cmd logs an empty
                        // label.
                        if (cmd == 0) {
                            action = "设备列表-Ble锁定";
                        } else if (cmd == 1) {
                            action = "设备列表-Ble解锁";
                        } else if (cmd == 2) {
                            action = "设备列表-Ble清屏";
                        } else if (cmd == 3) {
                            action = "设备列表-Ble强制解锁";
                        }
                        tongJi.addObj(train_obj.getMac(), train_obj.getJson().optString("sv"), action);
                    } else {
                        // On failure the error text goes into the result, and the same BleObj is
                        // queued again at the end with state 2 when RedRepeatEnable allows, so its
                        // retry runs after the other devices.
                        train_result += "\n" + train_obj.getMac() + getString(R.string.ble_train_fail)
                                + "     " + train_obj.getErrinfo();
                        if (train_obj.RedRepeatEnable()) {
                            train_obj.setState(2);
                            ble_queue.add(train_obj);
                        }
                    }
                    // Every disconnect advances the batch, whether the device succeeded, failed or
                    // was requeued.
                    mhandler.sendEmptyMessage(Msg_BleNextOne);
                    break;
                }
                case Ble_TrainSucc:

                    // Both transfer outcomes just disconnect; the result is judged in
                    // Ble_DisConnect from train_obj's state, so these two cases only update the
                    // progress text.
                    if (DBG) Log.w(TAG, "传送成功 " + train_obj.getMac());
                    tv_trainmsg.setText(getString(R.string.train_succ) + train_obj.getMac());
                    bleCore.disConnect();
                    break;
                case Ble_TrainFail:
                    if (DBG) Log.w(TAG, "传送失败 " + train_obj.getMac());
                    tv_trainmsg.setText(getString(R.string.ble_train_fail) + train_obj.getMac());
                    bleCore.disConnect();
                    break;
                case Ble_Scan:
                    // Only unknown MACs reach here. The new entry joins list_fliter without the
                    // search filter; the next rebuild applies it.
                    EslObj eslObj = BleUtil.getEslObj((BleScanObj) msg.obj, db);
                    eslList.add(eslObj);
                    list_fliter.add(eslObj);
                    adapter.notifyDataSetChanged();
                    break;
                case Interrup_Map:
                    // Clearing show_dial first makes the BleCore callbacks drop the coming
                    // disconnect and stops Msg_BleNextOne, so the rest of the queue stays unused
                    // until the next batch clears it.
                    show_dial = false;
                    bleCore.disConnect();
                    alertDial.dismiss();
                    train_result += train_obj.getMac() + getString(R.string.disconnect_cmd);
                    updateBotton();
                    showAlertDial(train_result);
                    break;

                case Msg_BleNextOne:
                    // Returns once show_dial is false, which ends a batch after an interrupt.
                    if (show_dial == false) return;
                    Log.w(TAG, "队列 长度 " + ble_queue.length());
                    train_obj = (BleObj) ble_queue.get();
                    // An empty queue ends the batch: buttons and rows are refreshed for the new
                    // bound states, the progress dialog closes and the collected results are
                    // shown.
                    if (train_obj == null) {
                        updateBotton();
                        adapter.notifyDataSetChanged();
                        if (DBG) Log.w(TAG, "队列已经为空");

                        alertDial.dismiss();
                        showAlertDial(train_result);
                        return;
                    }
                    tv_trainmsg.setText(getString(R.string.ble_connect_start) + train_obj.getMac());
                    // The BleObj must be set before connect, since the Connect callback leads to
                    // sendCmd for this object.
                    bleCore.setBleObj(train_obj);
                    bleCore.connect();

                    break;
                case Msg_ClearScreen:
                    // Clear screen takes every checked, shown device. Bound ones connect with the
                    // configured password, unbound ones with an empty one. Two clean images, A and
                    // B, are built from the uppercase MAC and screen size, converted by
                    // BmpData.getBmpSeven and saved under 1 and 2, then setCmdPic_show(1, 2) is
                    // added.
                    ble_queue.clear();

                    for (EslObj eslObj1 : list_fliter) {
                        if (eslObj1.Ischecked() == false) continue;
                        String pwd = config.getEsl_pwd();
                        if (eslObj1.isScanPwd() == false) {
                            pwd = "";
                        }
                        BleObj ble = new BleObj();
                        ble.setPwd(pwd);
                        ble.setRepeat(2);
                        ble.setMac(eslObj1.getMac());
                        ble.setCmdBatterSV();
                        ble.setCmdHV();
                        ble.setCmdIC();

                        ble.setCmdSaveDataV2(BmpData.getBmpSeven(BmpUtil.getCleanBmp(context, eslObj1.getMac().toUpperCase(), eslObj1.getScreen_size(), 0,"A")),1, "");

                        ble.setCmdSaveDataV2(BmpData.getBmpSeven(BmpUtil.getCleanBmp(context, eslObj1.getMac().toUpperCase(), eslObj1.getScreen_size(), 0,"B")),2, "");
                        ble.setCmdPic_show(1,2);

                        ble_queue.add(ble);
                    }
                    Log.w(TAG, "生成命令 " + ble_queue.length());
                    cmd = 2;
                    train_result = "";
                    show_dial = true;
                    tv_trainmsg.setText(R.string.esl_clr_start);
                    alertDial.show();
                    mhandler.sendEmptyMessage(Msg_BleNextOne);
                    break;
                case Http_ReNameRes:
                    // Uses esl_remac and esl_rename as they stand when the reply arrives; only the
                    // first entry with that MAC is renamed and saved, then the shown list is
                    // rebuilt.
                    for (EslObj eslObj1 : list_esl) {
                        if (eslObj1.getMac().equals(esl_remac)) {
                            eslObj1.setName(esl_rename);
                            DBEsl.update(db, eslObj1);
                            break;
                        }
                    }
                    mhandler.sendEmptyMessage(Msg_UpdateEslShow);
                    break;
                case Http_CheckAdmin:
                    JSONObject jsonObject = new JSONObject();
                    try {
                        // Only the token is sent. On success the reply body is passed along but
                        // Http_CheckAdminRes does not read it; on failure code and text are
                        // joined, so 403 and "denied" toast as "403denied".
                        jsonObject.put("token", config.getToken());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    new HttpRequest().PostCmd("https://esl.example:5678/esl/unbind", jsonObject.toString(), new HttpRequestCall() {
                        @Override
                        public void Succ(String object) {
                            Message msg = new Message();
                            msg.what = Http_CheckAdminRes;
                            msg.obj = object;
                            mhandler.sendMessage(msg);
                        }

                        @Override
                        public void Fail(int code, String val) {
                            Message msg = new Message();
                            msg.what = Http_Err;
                            msg.obj = code + val;
                            mhandler.sendMessage(msg);
                        }
                    });
                    break;
                case Http_CheckAdminRes:
                    // Forced unbind: checked, shown, bound devices get setCmdUnPwd with the admin
                    // password from config instead of a default-password connect and password
                    // change; cmd 3 marks success as unbound.
                    ble_queue.clear();

                    cmd = 3;
                    String old_pwd = config.getAdminPsd();

                    for (EslObj eslObj1 : list_fliter) {
                        if (eslObj1.Ischecked() == false) continue;
                        if (eslObj1.isScanPwd() == false) continue;
                        BleObj ble = new BleObj();
                        ble.setCmdUnPwd(old_pwd);
                        ble.setRepeat(2);
                        ble.setMac(eslObj1.getMac());
                        ble.setCmdBatterSV();
                        ble.setCmdHV();
                        ble.setCmdIC();
                        if (DBG) {
                            Log.w(TAG, "mac  " + ble.getMac());
                        }
                        ble_queue.add(ble);
                    }
                    train_result = "";
                    show_dial = true;
                    tv_trainmsg.setText(R.string.esl_unbind_start);
                    alertDial.show();
                    mhandler.sendEmptyMessage(Msg_BleNextOne);

                    break;
            }
        }
    };

    AlertDialog stopDialog;

    /**
     * A new scan dialog is made for each scan; stopping it by button or by the timer dismisses it,
     * and the dismiss listener rebuilds the shown list with the search filter applied.
     */
    private void stopDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);


        builder.setTitle(R.string.ble_scaning);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ble_scan_stop, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                bleScan.stopScanDevice();
                updateBotton();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                mhandler.sendEmptyMessage(Msg_UpdateEslShow);
            }
        });
        stopDialog = builder.create();
        stopDialog.show();
    }

    private void sortDialog() {
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(context);

        builder.setTitle(R.string.esl_sort);
        // Choices map by index: 0 bound first, 1 unbound first, 2 strongest signal first, 3 MAC
        // ascending. The -1 means no item starts selected.
        builder.setSingleChoiceItems(new String[]{getString(R.string.esl_sort_bind), getString(R.string.esl_sort_unbind), getString(R.string.esl_sort_blerssi), getString(R.string.esl_sort_MAC)}, -1, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (i == 0) {
                    sortByBind();
                } else if (i == 1) {
                    sortByUnBind();
                } else if (i == 2) {
                    sortByRssi();
                } else if (i == 3) {
                    sortByMac();
                }
                // Sorting reorders list_fliter only; the next rebuild from list_esl, such as a
                // filter pass, replaces that order.
                adapter.notifyDataSetChanged();
                dialogInterface.dismiss();
            }
        });
        builder.show();
    }

    /**
     * Row binder for the adapter; each bind installs new listeners and reads the item from view
     * tags because RecyclerView reuses row views.
     */
    class MyDevice implements IViewProvider<EslObj> {

        @Override
        public void onBindView(View view, final EslObj itemData) {
            LinearLayout layout = view.findViewById(R.id.ll_item1);
            TextView devicemac = view.findViewById(R.id.mac);
            TextView deviceTime = view.findViewById(R.id.rssi);
            TextView deviceVersion = view.findViewById(R.id.version);
            CheckBox chb = view.findViewById(R.id.chb_item0);
            ImageView img_bind = view.findViewById(R.id.img_bind);
            TextView tv_signal = view.findViewById(R.id.text_signal);

            // Shows the MAC alone when the name is empty, otherwise MAC with the name in brackets,
            // e.g. AA:BB(Desk).
            devicemac.setText(TextUtils.isEmpty(itemData.getName())? itemData.getMac():(itemData.getMac()+"("+itemData.getName()+")"));
            deviceTime.setText(getString(R.string.esl_batrssi, Utils.Bat2Str(context, itemData), itemData.getRssi()));
            if (itemData.isScanPwd()) {
                img_bind.setVisibility(View.VISIBLE);
            } else {
                img_bind.setVisibility(View.GONE);
            }
            tv_signal.setText(itemData.getInfo_MSG1());
            deviceVersion.setText(getString(R.string.esl_sv) + itemData.getSVersion());
            layout.setTag(itemData);
            layout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The row's tag holds its EslObj; in selection mode a click toggles it,
                    // otherwise it opens the rename dialog and stores the MAC in esl_remac for the
                    // reply.
                    EslObj checkObj = (EslObj) view.getTag();

                    if (select_enable) {
                        checkObj.checked(!checkObj.Ischecked());
                        adapter.notifyDataSetChanged();
                        updateBotton();
                    } else {
                        esl_remac = checkObj.getMac();
                        showReNameDialog(checkObj.getMac(), itemData.getName());
                    }
                }
            });
            layout.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    // A long press outside selection mode enters it through the handler, which
                    // unchecks everything; inside it toggles the row. It returns false, leaving
                    // the event unconsumed.
                    if (select_enable == false) {
                        mhandler.sendEmptyMessage(SELECT_ENABLE);
                    } else {
                        EslObj checkObj = (EslObj) view.getTag();
                        checkObj.checked(!checkObj.Ischecked());
                        adapter.notifyDataSetChanged();
                    }
                    return false;
                }
            });
            if (itemData.isShow_check()) {
                chb.setVisibility(View.VISIBLE);

            } else {
                chb.setVisibility(View.GONE);
            }

            // The tag is set before setChecked, so if a listener from an earlier bind is still
            // attached it writes this item's own state back to this item; the new listener is
            // attached afterward.
            chb.setTag(itemData);
            chb.setChecked(itemData.Ischecked());

            chb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                    EslObj eslObj = (EslObj) compoundButton.getTag();
                    eslObj.checked(b);
                    // updateBotton runs on each change so the batch buttons follow the checked
                    // count.
                    updateBotton();
                }
            });

        }

        @Override
        public int resLayout() {
            return R.layout.rcv_device;
        }
    }

    private NotifyDialog mNotifyDialog;

    String esl_rename = "", esl_remac = "";

    private void showReNameDialog(String mac, String name) {

        // Any open rename dialog is dismissed first so only one exists; the input starts with the
        // current name.
        if (mNotifyDialog != null) {
            mNotifyDialog.dismiss();
            mNotifyDialog = null;
        }
        mNotifyDialog = new NotifyDialog(this, true, true);
        mNotifyDialog.setInput(name);
        mNotifyDialog.setTitle(R.string.esl_rename);
        mNotifyDialog.setYesOnclickListener(getString(R.string.btn_sure), new NotifyDialog.onYesOnclickListener() {
            @Override
            public void onYesClick() {
                // The new name is kept in a field before the request so Http_ReNameRes can apply
                // it.
                esl_rename = mNotifyDialog.getInput();
                EslReName();
                if (mNotifyDialog != null && mNotifyDialog.isShowing()) {
                    mNotifyDialog.dismiss();
                }
            }
        });
        mNotifyDialog.setCancelOnclickListener(new NotifyDialog.onCancelOnclickListener() {
            @Override
            public void onCancelClick() {
                if (mNotifyDialog != null && mNotifyDialog.isShowing()) {
                    mNotifyDialog.dismiss();
                }
            }
        });
        mNotifyDialog.setCancelable(false);
        mNotifyDialog.show();

    }

    private void EslReName() {
        JSONObject jsonObject = new JSONObject();
        try {
            // Sends MAC, new name and token; success posts Http_ReNameRes without reading the
            // reply, and failure toasts code and text joined.
            jsonObject.put("mac", esl_remac);
            jsonObject.put("name", esl_rename);
            jsonObject.put("token", config.getToken());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new HttpRequest().PostCmd("https://esl.example:5678/esl/rename", jsonObject.toString(), new HttpRequestCall() {
            @Override
            public void Succ(String object) {
                mhandler.sendEmptyMessage(Http_ReNameRes);
            }

            @Override
            public void Fail(int code, String val) {
                Message msg = new Message();
                msg.what = Http_Err;
                msg.obj = code + val;
                mhandler.sendMessage(msg);
            }
        });
    }

    public void sortByRssi() {
        // Higher RSSI first, e.g. -40 before -70. Collections.sort is stable, so entries with
        // equal values keep their order.
        Collections.sort(list_fliter, new Comparator<EslObj>() {
            @Override
            public int compare(EslObj eslObj1, EslObj eslObj2) {
                if (eslObj1.getRssi() < eslObj2.getRssi()) {
                    return 1;
                }
                if (eslObj1.getRssi() > eslObj2.getRssi()) {
                    return -1;
                }
                return 0;
            }
        });
    }

    public void sortByMac() {
        Collections.sort(list_fliter, new Comparator<EslObj>() {
            @Override
            public int compare(EslObj eslObj1, EslObj eslObj2) {
                // Plain String order on the MAC text, ascending; only the sign of compareTo is
                // passed on.
                int ret = eslObj1.getMac().compareTo(eslObj2.getMac());
                if (ret > 0) {
                    return 1;
                }
                if (ret < 0) {
                    return -1;
                }
                return 0;
            }
        });
    }

    public void sortByBind() {
        // Bound entries (isScanPwd true) come first; within each group the earlier order stays,
        // since the sort is stable.
        Collections.sort(list_fliter, new Comparator<EslObj>() {
            @Override
            public int compare(EslObj eslObj1, EslObj eslObj2) {
                if (!eslObj1.isScanPwd() && eslObj2.isScanPwd()) {
                    return 1;
                }
                if (eslObj1.isScanPwd() && !eslObj2.isScanPwd()) {
                    return -1;
                }
                return 0;
            }
        });
    }

    public void sortByUnBind() {
        // Reverse grouping of sortByBind: unbound entries come first.
        Collections.sort(list_fliter, new Comparator<EslObj>() {
            @Override
            public int compare(EslObj eslObj1, EslObj eslObj2) {
                if (eslObj1.isScanPwd() && !eslObj2.isScanPwd()) {
                    return 1;
                }
                if (!eslObj1.isScanPwd() && eslObj2.isScanPwd()) {
                    return -1;
                }
                return 0;
            }
        });
    }


}

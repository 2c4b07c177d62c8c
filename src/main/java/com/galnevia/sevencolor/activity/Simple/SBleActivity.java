/*
 * Scans nearby BLE labels, lists them with a search filter, and sends one or two stored pictures
 * to every checked label, one after another. Scan results, filter requests and BleCore callbacks
 * are all posted to mhandler, so the lists and widgets change only on the thread that created it.
 * A transfer run starts when Msg_BleQueue fills ble_queue. It then loops through Msg_BleNextOne,
 * connect, Ble_ConnectED, sendCmd, success or failure, disConnect and Ble_DisConnect until the
 * queue is empty. train_bleobj, show_dial and train_result carry state between those steps.
 * Scanning stops after 5 seconds without a new result, or from the scan dialog's button.
 */
package com.galnevia.sevencolor.activity.Simple;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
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
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.example.thirdlibrary.BmpData;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.adapter.IViewProvider;
import com.galnevia.sevencolor.adapter.RecyclerAdapter;
import com.galnevia.sevencolor.comm.FnQueue;
import com.galnevia.sevencolor.comm.Utils;
import com.galnevia.sevencolor.db.DBEsl;
import com.galnevia.sevencolor.obj.EslList;
import com.galnevia.sevencolor.obj.EslObj;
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

public class SBleActivity extends BaseActivity {
    private RecyclerView rcv_blelist;
    private RecyclerAdapter adapter;
    /**
     * Filled from eslList.getList(). Msg_Filter rebuilds list_filter from it, and the scan button
     * clears it before a new scan.
     */
    private List<EslObj> list_esl;
    /**
     * The list the adapter shows. Select-all and queue building read only this list, so labels
     * hidden by the search text are never checked in bulk or queued.
     */
    private List<EslObj> list_filter;
    private ImageView img0;
    private ImageView img1;
    private FnQueue ble_queue;
    private BleScan bleScan;
    private BleCore bleCore;
    private EslList eslList;
    private AlertDialog alertDial;
    private TextView tv_esllist;
    private TextView tv_trainmsg;
    private EditText editSearch;
    private CheckBox checkBox;
    private ImageView btn_scan;
    /**
     * Read from the "same_ab" intent extra. When true, picture A goes to both slots and picture B
     * is ignored.
     */
    private boolean same_ab = false;
    private Bitmap bmpa;
    private Bitmap bmpb;
    /**
     * Output of BmpData.getBmpSeven for picture A or B. Null when that picture is not stored.
     */
    private byte[] dataA = null;
    private byte[] dataB = null;
    /**
     * From the "signal_str" intent extra, so it is null if the extra is absent. It is saved into
     * each label that receives its pictures and shown in its row.
     */
    private String MsgSignal = "";
    String user_id = "";
    /**
     * Idle timer for scanning. timer and task are replaced on every restart. taskGoing lets a task
     * that has already fired do nothing after cancelTimer.
     */
    Timer timer = null;
    TimerTask task = null;
    boolean taskGoing = false;
    /**
     * Collects one line per device during a run and is shown in a dialog at the end or on cancel.
     */
    private String train_result;

    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // take the next device from the queue and connect to it
                case Msg_BleNextOne: {
                    if (DBG) Log.w(TAG, "查询队列");

                    // show_dial is false after a cancel, so the loop stops without taking another
                    // device.
                    if (!show_dial) {
                        return;
                    }
                    Log.i("bear_", "MsgSignal = " + MsgSignal);
                    // A null from the queue is treated as the end of the run.
                    train_bleobj = (BleObj) ble_queue.get();
                    if (train_bleobj == null) {
                        if (DBG)
                            Log.w(TAG, "队列已经为空");
                        // End of run: close the progress dialog, show the collected results and
                        // refresh the rows so battery and signal text update.
                        cancelProgress();
                        alertDial.dismiss();
                        showAlertDial(train_result);
                        adapter.notifyDataSetChanged();
                    } else {

                        tv_trainmsg.setText(getString(R.string.ble_connect_start) + train_bleobj.getMac());
                        // The link result arrives later through the Connect or DisConnect
                        // callback.
                        bleCore.setBleObj(train_bleobj);
                        bleCore.connect();
                    }
                    break;
                }
                // filter the list by the search text
                case Msg_Filter: {
                    String filter_str = editSearch.getText().toString();
                    // The MAC is matched against the upper-cased text and the name against the
                    // text as typed. So "a1" matches a MAC containing "A1" and a name containing
                    // "a1". Empty text matches every entry.
                    String filter_upper = filter_str.toUpperCase();
                    list_filter.clear();
                    for (EslObj obj : list_esl) {
                        String mac = obj.getMac();
                        String name = obj.getName();
                        if (mac.contains(filter_upper)) {
                            list_filter.add(obj);
                        } else if (name.contains(filter_str)) {
                            list_filter.add(obj);
                        }
                    }
                    adapter.notifyDataSetChanged();
                    break;
                }
                // check or uncheck all filtered devices
                case Msg_SelectAllEsl: {
                    // Only rows that pass the filter are changed. Hidden rows keep their checked
                    // state.
                    boolean ischeck = checkBox.isChecked();
                    for (EslObj obj : list_filter) {
                        obj.checked(ischeck);
                    }
                    adapter.notifyDataSetChanged();

                    break;
                }
                // queue the pictures for every checked device
                case Msg_BleQueue: {
                    // Clearing first drops entries left over from a cancelled run, so they are not
                    // sent again.
                    ble_queue.clear();
                    for (int k = 0; k < list_filter.size(); k++) {
                        if (list_filter.get(k).Ischecked()) {
                            EslObj eo = list_filter.get(k);
                            String mac = eo.getMac();
                            BleObj bleobj = new BleObj();
                            bleobj.setMac(mac);
                            // Commands pile up on the BleObj in order: setCmdBatterSV, the picture
                            // saves, then setCmdPic_show. sendCmd runs them after connecting.
                            bleobj.setCmdBatterSV();
                            bleobj.setState(2);
                            // A password is sent only to labels flagged by isScanPwd. Others get
                            // an empty string.
                            String pwd = eo.isScanPwd() ? config.getEsl_pwd() : "";
                            bleobj.setPwd(pwd);
                            // Slot numbers passed to setCmdPic_show. With same_ab, A is saved to
                            // slot 1 and shown as (1,1). With only B stored, B is saved to slot 2
                            // and shown as (0,2). With both stored it is (1,2).
                            int pic_a = 0;
                            int pic_b = 0;
                            if (same_ab) {
                                pic_a = 1;
                                pic_b = 1;
                                bleobj.setCmdSaveDataV2(dataA, 1, "");
                            } else {
                                if (dataA != null) {
                                    pic_a = 1;
                                    bleobj.setCmdSaveDataV2(dataA, 1, "");
                                }
                                if (dataB != null) {
                                    pic_b = 2;
                                    bleobj.setCmdSaveDataV2(dataB, 2, "");
                                }
                            }
                            bleobj.setCmdPic_show(pic_a, pic_b);
                            ble_queue.add(bleobj, "");
                        }
                    }
                    // Empty here means no visible row was checked.
                    if (ble_queue.queueEmpty()) {
                        showAlertDial(R.string.ble_unselect_device);
                    } else {
                        // Msg_BleNextOne is only queued here and runs after this case returns. So
                        // train_result and show_dial are already set when it runs, even though
                        // they are assigned after the send.
                        mhandler.sendEmptyMessage(Msg_BleNextOne);
                        train_result = "";
                        show_dial = true;
                        tv_trainmsg.setText(R.string.ble_mapping);
                        alertDial.show();
                    }

                    break;
                }
                // scan result
                case Ble_Scan: {
                    // Each result pushes the 5-second scan stop back again. The scan callback has
                    // already done this once.
                    timerStart();
                    BleScanObj scanObj = (BleScanObj) msg.obj;
                    // Turns the scan data into an EslObj using the database.
                    EslObj eslObj = BleUtil.getEslObj(scanObj,db);
                    eslList.add(eslObj);
                    list_filter.add(eslObj);
                    tv_esllist.setText("" + eslList.size());
                    adapter.notifyDataSetChanged();
                    break;
                }
                // connected
                case Ble_ConnectED:
                    if (DBG) Log.w(TAG, "连接成功 " + train_bleobj.getMac());
                    tv_trainmsg.setText(getString(R.string.ble_train_data_start) + train_bleobj.getMac());
                    // Runs the commands queued on train_bleobj in Msg_BleQueue.
                    bleCore.sendCmd();
                    break;
                // disconnected
                case Ble_DisConnect: {
                    if (DBG) {
                        Log.w(TAG, "设备断开 " + train_bleobj.getMac());
                        Log.w(TAG, "state " + train_bleobj.getState() + " - " + train_bleobj.getErrinfo());
                    }
                    int state = train_bleobj.getState();
                    EslObj eslObj = eslList.findbyMac(train_bleobj.getMac());
                    // Stamped on both success and failure.
                    eslObj.setUpdate_time(System.currentTimeMillis());
                    // Each device finishes with a disconnect (Ble_DisConnect), and Ble_DisConnect
                    // posts Msg_BleNextOne again. This repeats until the queue is empty, then the
                    // collected result text is shown. When show_dial is false (the user
                    // cancelled), the loop stops here, and leftover entries wait until the next
                    // Msg_BleQueue clears the queue.
                    if (state == 0) {
                        // On success the label stores MsgSignal, is written to the database and is
                        // recorded in tongJi with its "sv" value and a fixed source label.
                        train_result = train_result + "\n" + train_bleobj.getMac() + getString(R.string.ble_train_succ);
                        eslObj.setInfo_MSG1(MsgSignal);
                        DBEsl.update(db,eslObj);
                        tongJi.addObj(train_bleobj.getMac(), train_bleobj.getJson().optString("sv"), "快捷投图-蓝牙");

                    } else {
                        train_result = train_result + "\n" + train_bleobj.getMac() + getString(R.string.ble_train_fail) + "   " + train_bleobj.getErrinfo();

                        // A retryable failure goes to the end of the queue with state 2 again. How
                        // many retries happen depends on RedRepeatEnable.
                        if (train_bleobj.RedRepeatEnable()) {
                            train_bleobj.setState(2);
                            ble_queue.add(train_bleobj, MsgSignal);
                        }
                    }
                    mhandler.sendEmptyMessage(Msg_BleNextOne);

                    break;
                }
                // transfer succeeded
                case Ble_TrainSucc:
                    if (DBG) Log.w(TAG, "传送成功 " + train_bleobj.getMac());
                    tv_trainmsg.setText(getString(R.string.train_succ) + train_bleobj.getMac());
                    // The disconnect fires DisConnect, which posts Ble_DisConnect, and
                    // Ble_DisConnect records the result and advances the queue. Success and
                    // failure both finish through this path.
                    bleCore.disConnect();
                    break;
                // transfer failed
                case Ble_TrainFail:
                    if (DBG) Log.w(TAG, "传送失败 " + train_bleobj.getMac());
                    tv_trainmsg.setText(getString(R.string.ble_train_fail) + train_bleobj.getMac());
                    // As on success, the disconnect leads to Ble_DisConnect, which records the
                    // failure.
                    bleCore.disConnect();
                    break;

                // mapping cancelled by the user
                case Interrup_Map:
                    // Clearing show_dial makes the Connect and Trains callbacks drop their
                    // messages and makes Msg_BleNextOne return early. The DisConnect callback is
                    // not gated, so the resulting Ble_DisConnect still runs.
                    show_dial = false;
                    bleCore.disConnect();
                    alertDial.dismiss();
                    // This summary is shown before the following Ble_DisConnect appends its own
                    // line for this device. That line only reaches train_result, and the next run
                    // clears it.
                    train_result = train_result + train_bleobj.getMac() + getString(R.string.disconnect_map);
                    showAlertDial(train_result);
                    break;
            }
        }
    };

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
        // Runs before init, so MsgSignal is set before any transfer can start.
        user_id = config.getUserObj().getUser();
        MsgSignal = getIntent().getStringExtra("signal_str");
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }

    /**
     * Cancels any earlier timer and schedules a one-shot task 5000 ms later. If no scan result
     * restarts it by then, the task stops scanning and closes the scan dialog, which triggers
     * Msg_Filter. The task runs on the Timer's own thread.
     */
    private void timerStart() {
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
                if (taskGoing) {
                    if (bleScan.isScan()) {
                        bleScan.stopScanDevice();
                    }

                    if (dialog.isShowing()) {
                        dialog.dismiss();
                    }
                }


            }
        };
        if (timer != null && task != null) {

            timer.schedule(task, 5000);
        }
        // Set after scheduling. cancelTimer clears it so a task already running skips its work.
        taskGoing = true;
    }

    /**
     * Stops scanning and the idle timer. Called by the scan dialog's stop button and by onDestroy.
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

    /**
     * Scan progress dialog. Each stopDialog call replaces it.
     */
    AlertDialog dialog;

    /**
     * Shows a non-cancelable scan dialog and starts the idle timer, so scanning stops after 5
     * seconds even with no results. Every dismissal, by button or by timer, posts Msg_Filter to
     * rebuild the visible list from the full list with the current search text.
     */
    private void stopDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.ble_scaning);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ble_scan_stop, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelTimer();
            }
        });
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                dialog.dismiss();
                mhandler.sendEmptyMessage(Msg_Filter);
            }
        });
        dialog = builder.create();


        dialog.show();
        timerStart();
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitle(R.string.go_sync);
        showAddBtn(true);
        setAddbtnsrc(R.mipmap.icon_plane);
        same_ab = getIntent().getBooleanExtra("same_ab", false);
        // init_ids must run first, because init_data uses the views and ble_queue it sets up.
        init_ids();
        init_data();
    }

    private void init_ids() {
        ble_queue = new FnQueue();
        editSearch = findViewById(R.id.edit_search);

        editSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Debounce. Each keystroke cancels a pending filter and schedules a new one 300 ms
                // later. Three characters typed 100 ms apart run the filter once, 300 ms after the
                // last.
                if (mhandler.hasMessages(Msg_Filter)) {
                    mhandler.removeMessages(Msg_Filter);
                }
                mhandler.sendEmptyMessageDelayed(Msg_Filter, 300);
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        checkBox = findViewById(R.id.all_check);
        checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Select-all is handled through the handler, like the other list changes.
                mhandler.sendEmptyMessage(Msg_SelectAllEsl);
            }
        });
        img0 = findViewById(R.id.img_item0);
        img1 = findViewById(R.id.img_item1);
        btn_scan = findViewById(R.id.btn_scan);
        btn_scan.setOnClickListener(this);
        rcv_blelist = findViewById(R.id.rcv_blelist);
        tv_esllist = findViewById(R.id.tv_esllist);
        // The progress dialog is built once and reused for every run. tv_trainmsg inside it shows
        // each step. It is non-cancelable, so only its cancel button, through Interrup_Map, ends a
        // run early.
        View view = LayoutInflater.from(context).inflate(R.layout.ble_training, null);
        tv_trainmsg = view.findViewById(R.id.tv_item0);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.disconnect_map, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mhandler.sendEmptyMessage(Interrup_Map);
            }
        });
        alertDial = builder.create();
    }

    private void init_data() {
        // The adapter keeps this same list object, so later code only clears and refills it and
        // never replaces it.
        if (list_filter == null) {
            list_filter = new ArrayList<>();
        }
        list_filter.clear();
        bmpa = config.getStylePicA();
        bmpb = config.getStylePicB();
        if (bmpa != null) {
            img0.setImageBitmap(bmpa);
            // Pictures are converted once here. dataA/dataB stay null when no picture is stored,
            // and Msg_BleQueue checks that.
            dataA = BmpData.getBmpSeven(bmpa);
        }
        if (bmpb != null) {
            img1.setImageBitmap(bmpb);
            dataB = BmpData.getBmpSeven(bmpb);
        }

        eslList = EslList.getInstance();
        list_esl = eslList.getList();



        LinearLayoutManager lmanager = new LinearLayoutManager(context);
        lmanager.setOrientation(LinearLayoutManager.VERTICAL);
        rcv_blelist.setLayoutManager(lmanager);
        adapter = new RecyclerAdapter(context);
        adapter.setList(list_filter);
        adapter.setmViewProvider(new SBleAdapter());
        rcv_blelist.setAdapter(adapter);
        rcv_blelist.setAdapter(adapter);
        // BleScan.getInstance returns a shared scanner. The name filter and setReUpload(false) are
        // set on it again each time.
        if (bleScan == null) {
            bleScan = BleScan.getInstance(context);
        }
        bleScan.setScanBleName(BleConstant.Name_Esl_Base);
        bleScan.setReUpload(false);

        bleScan.setOnScanCallBack(new BleScanCallBack() {
            @Override
            public void ScanResult(BleScanObj bleScanObj) {
                // Results flagged by isNotSevenTable for this screenEnum are dropped before
                // touching the timer or the list.
                if (BleUtil.isNotSevenTable(bleScanObj.getJson(),screenEnum)) return;
                timerStart();
                // Passed to mhandler so the list and view changes happen in Ble_Scan.
                Message msg = new Message();
                msg.what = Ble_Scan;
                msg.obj = bleScanObj;
                mhandler.sendMessage(msg);
            }

            @Override
            public void OnErr(int i) {

            }
        });
        // An existing BleCore is reused. Only its callback is replaced below.
        if (bleCore == null) {
            bleCore = new BleCore(context);
        }
        bleCore.setOnBleCoreCallBack(new BleCoreCallBack() {
            @Override
            public void DisConnect(int i) {
               // Not gated by show_dial. A disconnect always reaches Ble_DisConnect.
               mhandler.sendEmptyMessage(Ble_DisConnect) ;
            }

            @Override
            public void Connect() {
                if (!show_dial) {
                    return;
                }
                mhandler.sendEmptyMessage(Ble_ConnectED);
            }

            @Override
            public void TrainsFail(int i) {
                if (!show_dial) {
                    return;
                }
                mhandler.sendEmptyMessage(Ble_TrainFail);
            }

            @Override
            public void TrainsSucc() {
                if (!show_dial) {
                    return;
                }
                mhandler.sendEmptyMessage(Ble_TrainSucc);
            }
        });
    }

    /**
     * True from Msg_BleQueue until Interrup_Map clears it. A normal end of run leaves it true.
     */
    private boolean show_dial = false;

    @Override
    public int setContentLayoutId() {
        return R.layout.activity_sble;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_return: {
                finish();
                break;
            }
            case R.id.btn_scan: {
                if (DBG) Log.w(TAG, "扫描蓝牙");
                // Stops here if Bluetooth is not on. getBleIsOpen is also given this activity.
                if (BleUtil.getBleIsOpen(context, this) == false) {
                    return;
                }
                BleUtil.checkLocationPermission(context);
                // Clears the previous results before scanning again. Resetting the search text
                // also schedules a Msg_Filter through the text watcher.
                list_esl.clear();
                list_filter.clear();
                tv_esllist.setText("" + eslList.size());
                adapter.notifyDataSetChanged();
                if (bleScan.isScan()) {
                    bleScan.stopScanDevice();
                }
                editSearch.setText("");
                bleScan.scanDevice();

                stopDialog();
                break;
            }
            case R.id.top_icon: {
                if (BleUtil.getBleIsOpen(context, this) == false) {
                    return;
                }
                // Asks for confirmation, then starts the transfer run.
                showDInfoDialog();
                break;
            }
        }
    }

    /**
     * The device the run is working on. Msg_BleNextOne sets it, and every later step and
     * Interrup_Map read it.
     */
    BleObj train_bleobj;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DBG) Log.w(TAG, "requestCode " + requestCode + "  resultCode " + resultCode);
        // Only requestCode 1 with RESULT_OK restarts the scan and its dialog.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (bleScan != null) {
                bleScan.scanDevice();
                stopDialog();
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (DBG) {
            Log.w(TAG, "onStart()");
        }
        if (BleUtil.getBleIsOpen(context, this) == false) {
            return;
        }
        BleUtil.checkLocationPermission(this);
        tv_esllist.setText("" + eslList.size());
        // With no stored results a fresh scan starts. Otherwise the earlier results are shown
        // again through the filter.
        if (list_esl.size() == 0) {
            list_filter.clear();
            bleScan.scanDevice();
            stopDialog();
        } else {
            mhandler.sendEmptyMessage(Msg_Filter);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The scanner is shared, so its scan and timer stop with this screen, as does any link,
        // and neither keeps this screen's callbacks.
        cancelTimer();
        bleCore.disConnect();
        bleScan.setOnScanCallBack(null);
        bleCore.setOnBleCoreCallBack(null);
    }

    /**
     * Confirmation step before a transfer. Only the positive button posts Msg_BleQueue.
     */
    private void showDInfoDialog() {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        b.setMessage(R.string.make_sure_dinfo);
        b.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mhandler.sendEmptyMessage(Msg_BleQueue);
            }
        });
        b.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        b.show();
    }

    /**
     * Binds one EslObj into a row of rcv_deiviceinfo. Row views are reused, so every field is set
     * on each bind.
     */
    class SBleAdapter implements IViewProvider<EslObj> {
        @Override
        public void onBindView(View viewGrop, EslObj eslObj) {
            RelativeLayout rl_all = viewGrop.findViewById(R.id.rl_all);
            ImageView img_bind = viewGrop.findViewById(R.id.img_bind);
            TextView mac = viewGrop.findViewById(R.id.mac);
            TextView version = viewGrop.findViewById(R.id.version);
            TextView rssi = viewGrop.findViewById(R.id.rssi);
            CheckBox chb_item0 = viewGrop.findViewById(R.id.chb_item0);
            Button btn_send = viewGrop.findViewById(R.id.btn_send);
            TextView text_signal = viewGrop.findViewById(R.id.text_signal);
            String name = eslObj.getName();
            // With a name, the text is the MAC with the name in parentheses on a second line.
            // Without a name it is the MAC alone.
            String macStr = TextUtils.isEmpty(name) ? eslObj.getMac() : (eslObj.getMac() + "\n(" + name + ")");
            String Batstr = Utils.Bat2Str(context, eslObj);

            mac.setText(macStr);
            version.setVisibility(View.GONE);
            // The battery text is shown in the view with the rssi id.
            rssi.setText(context.getString(R.string.item_batter) + Batstr);

            btn_send.setText(R.string.map_pic);
            String msg1 = eslObj.getInfo_MSG1();
            // Shows the signal text saved after the last successful transfer.
            text_signal.setText(msg1);

            if (eslObj.isScanPwd()) {
                img_bind.setVisibility(View.VISIBLE);
            } else {
                img_bind.setVisibility(View.GONE);
            }
            chb_item0.setChecked(eslObj.Ischecked());
            // The tag ties the reused checkbox to the row's current object. A click listener is
            // used instead of a check-change listener, so setChecked during binding never flips
            // the state. The XOR flips checked, for example from false to true.
            chb_item0.setTag(eslObj);
            chb_item0.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EslObj tapped = (EslObj) v.getTag();
                    tapped.checked ^= true;
                    adapter.notifyDataSetChanged();
                }
            });

        }

        @Override
        public int resLayout() {
            return R.layout.rcv_deiviceinfo;
        }
    }
}

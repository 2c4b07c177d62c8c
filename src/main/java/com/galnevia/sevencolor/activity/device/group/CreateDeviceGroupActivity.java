/*
 * Collects seven-color table-sign devices into a shared list from BLE scans, NFC taps and QR
 * codes, then lets the user tick some of them and either upload them as a named device group or
 * clear their screens over BLE one device at a time. Callbacks from the BLE scanner, the BLE core,
 * the NFC thread, the timer-driven scan and the HTTP requests post messages to mhandler, so list
 * edits and UI updates run on the main thread. scanList is a singleton that is cleared on create
 * and on destroy. selectDevices keeps the ticked MACs in the order they were ticked, and that
 * order becomes the device numbers both in the upload and on the cleared screens. Group creation
 * is two chained requests: create the group, then upload its devices, then finish with result code
 * 2.
 */
package com.galnevia.sevencolor.activity.device.group;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.example.thirdlibrary.BmpData;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.adapter.IViewProvider;
import com.galnevia.sevencolor.adapter.RecyclerAdapter;
import com.galnevia.sevencolor.comm.DefConfig;
import com.galnevia.sevencolor.comm.FnQueue;
import com.galnevia.sevencolor.db.DBEsl;
import com.galnevia.sevencolor.obj.DeviceGroupObj;
import com.galnevia.sevencolor.obj.EslObj;
import com.galnevia.sevencolor.obj.ScreenEnum;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.utils.BleUtil;
import com.galnevia.sevencolor.utils.BmpUtil;
import com.galnevia.sevencolor.utils.CameraUtil;
import com.galnevia.sevencolor.utils.FinalUtils;
import com.galnevia.sevencolor.utils.NfcUtil;
import com.galnevia.sevencolor.utils.StrUtil;
import com.galnevia.sevencolor.view.ToastView;
import com.sl.comm.EslSVInfo;
import com.sl.comm.ScreenType;
import com.sl.fnble.BleCore;
import com.sl.fnble.BleCoreCallBack;
import com.sl.fnble.BleObj;
import com.sl.fnble.BleScan;
import com.sl.fnble.BleScanCallBack;
import com.sl.fnble.BleScanObj;
import com.sl.fnnfc.comm.NfcCallBack;
import com.sl.fnnfc.comm.NfcObj;
import com.sl.fnnfc.comm.NfcThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The screen is built in init, and the scanner, BLE core and NFC callbacks are attached again on
 * every onStart. Taps, scan results and network replies then arrive as handler messages that
 * update scanList, selectDevices and the adapter.
 */
public class CreateDeviceGroupActivity extends BaseActivity {

    /**
     * A null adapter is treated as no NFC hardware: the NFC icon is hidden, and the resume and
     * pause steps for foreground dispatch are skipped.
     */
    NfcAdapter mNfcAdapter = null;
    /**
     * Set by onNewIntent, read in onResume to start an NFC exchange, and cleared in onPause, so
     * each tag intent is handled in only one resume.
     */
    protected Tag tag;
    /**
     * Created on the first tap with the default ESL password, then cleared and reused on later
     * taps; the NFC thread fills its JSON with the values it reads.
     */
    private NfcObj nfcObj = null;
    private NfcThread nfcThread;
    private ImageView imageNfc;
    private BleScan bleScan;

    /**
     * Holds one BleObj per selected device, built by the clear-screen confirmation; the HAS_ESL
     * message consumes it from the front.
     */
    private FnQueue ble_queue;

    /**
     * Singleton list whose backing list is handed straight to the adapter, so every add or clear
     * must be followed by notifyDataSetChanged.
     */
    GroupDeviceList scanList;

    RecyclerAdapter adapter;

    //选中设备
    List<String> selectDevices;
    private TextView textdeviceCount;
    private RecyclerView rcvDevicelist;

    private ImageView btnUpdate;
    private ImageView btnClean;

    private CheckBox allCheck;

    /**
     * Filled in when the save icon is tapped and read again by UpdateGroupDevice, so the device
     * upload goes to the group that was just created.
     */
    String groupId = "";
    String createTime = "";
    private EditText etGroupName;

    /**
     * Each HAS_ESL takes the next device off ble_queue for clearing.
     */
    private final int HAS_ESL = 100;

    /**
     * Every msg.what value used here is either a constant from the base class, HAS_ESL, or 423
     * from the QR result. Because background callbacks only post messages, each case below runs on
     * the main thread.
     */
    private Handler mhandler = new Handler() {

        public void handleMessage(Message msg) {

            super.handleMessage(msg);
            switch (msg.what) {
                case HAS_ESL:
                    // 成功，有数据
                    if (!show_dial) {
                        // show_dial is set to false by the interrupt case, so a HAS_ESL that is
                        // still queued after the user stops clearing does nothing.
                        return;
                    }
                    // get returns null once every queued device has been tried; the progress view
                    // and the training dialog are then closed, and the collected per-device
                    // results are shown.
                    train_bleobj = (BleObj) ble_queue.get();
                    if (train_bleobj == null) {
                        if (DBG) Log.w(TAG, "队列已经为空");
                        cancelProgress();
                        alertDial.dismiss();
                        showAlertDial(train_result);
                        return;
                    }

                    // Connecting starts the per-device chain: Connect posts Ble_ConnectED, which
                    // sends the commands. Success or failure then disconnects, and the disconnect
                    // posts HAS_ESL for the next device.
                    tv_trainmsg.setText(getString(R.string.ble_connect_start) + train_bleobj.getMac());
                    bleCore.setBleObj(train_bleobj);
                    bleCore.connect();
                    break;
                case Http_Err:
                    // msg.obj is the response code followed directly by the exception text, as
                    // built in both HTTP failure callbacks.
                    ToastView.showToast(context, msg.obj.toString());
                    break;
                // Checking all appends only the rows that were unchecked, so MACs already selected
                // keep their numbers and none is added twice. Unchecking clears the whole
                // selection.
                case Msg_SelectAllEsl:
                    if (allCheck.isChecked()) {
                        for (EslObj obj : scanList.getList()) {
                            if (!obj.checked) {
                                obj.checked = true;
                                selectDevices.add(obj.getMac());
                            }
                        }
                    } else {
                        selectDevices.clear();
                        for (EslObj obj : scanList.getList()) {
                            obj.checked = false;
                        }
                    }

                    adapter.notifyDataSetChanged();
                    break;
                case NFC_InitSucc:
                    // 初始化成功
                    nfcObj.setEslType(0);
                    // These calls queue reads of battery, MAC, software version and the password
                    // and auth flags; Train_CMD runs them and reports back through Train_SUCC or
                    // Train_FAIL.
                    nfcObj.setCmdBatter();
                    nfcObj.setCmdMac();
                    nfcObj.setCmdSV();
                    nfcObj.setCmdIsPwd();
                    nfcObj.setCmdIsAuth();
                    nfcThread.Train_CMD();
                    break;
                case NFC_InitFail:
                    //nfc初始化失败
                case NFC_TrainFail:
                    //nfc trains fail
                    ToastView.showToast(context, R.string.nfc_tip0);
                    break;
                // The JSON read from the tag is first checked against the current screenEnum; a
                // tag from another device type ends here with the error text. Inside this block
                // the local nfcObj hides the field of the same name.
                case NFC_TrainSucc: {
                    //nfc  训练成功
                    JSONObject json = nfcObj.getJson();
                    StringBuilder errBuilder = new StringBuilder();
                    boolean err = NfcUtil.isNotSevenTable(context, json, screenEnum, errBuilder);
                    if (err) {
                        cancelProgress();
                        showAlertDial(errBuilder.toString());
                        return;
                    }
                    String mac = json.optString("mac");
                    String sv = json.optString("sv");
                    EslObj nfcObj = new EslObj();
                    nfcObj.setMac(mac);
                    nfcObj.scan_pwd = json.optBoolean("pwd");
                    EslSVInfo eslSVInfo = new EslSVInfo(sv);
                    // Screen size is derived from the software version string read over NFC; the
                    // device is marked online and authorised because it was just read directly.
                    nfcObj.screen_size = eslSVInfo.getScreenSize();
                    nfcObj.SVersion = sv;
                    nfcObj.onLine = true;
                    nfcObj.auth = true;

                    // A device already in the list only gets a toast; its entry is not replaced by
                    // the fresh NFC data.
                    if (scanList.hasGdObj(nfcObj)) {
                        ToastView.showToast(context, R.string.esl_added);
                        return;
                    }
                    scanList.add(nfcObj);

                    if (adapter != null) adapter.notifyDataSetChanged();
                    textdeviceCount.setText("" + scanList.size());
                    tongJi.addObj(mac, sv, "创建设备组-NFC");
                    break;
                }
                // Sent by onActivityResult with a MAC taken from a scanned QR code. A MAC already
                // in the list is only marked online; a new one is added as an entry carrying
                // nothing but its MAC.
                case 423: {
                    String mac = (String) msg.obj;

                    EslObj eslObj = new EslObj();
                    eslObj.setMac(mac);
                    EslObj obj = scanList.findbyMac(mac);
                    if (obj != null) {
                        obj.onLine = true;
                        ToastView.showToast(context, R.string.esl_added);
                    } else {
                        scanList.add(eslObj);
                        if (adapter != null) adapter.notifyDataSetChanged();
                        textdeviceCount.setText("" + scanList.size());
                        tongJi.addObj(mac, "", "创建设备组-扫描");
                    }
                    break;
                }
                case Http_CreateDGroupRes:
                    // Group creation succeeded, so the second request, which uploads the selected
                    // devices under groupId, starts now.
                    UpdateGroupDevice();
                    break;

                case Http_UpdateGDeviceRes: {
                    Intent intent = new Intent();
                    // Result code 2 with an empty intent tells the calling screen that the group
                    // and its devices were saved.
                    setResult(2, intent);
                    finish();
                    break;
                }
                case Ble_ConnectED:
                    if (DBG) Log.w(TAG, "连接成功 " + train_bleobj.getMac());
                    tv_trainmsg.setText(getString(R.string.nfc_cscreen) + train_bleobj.getMac());
                    // bleCore already holds train_bleobj from the HAS_ESL step, so this sends the
                    // battery/version read, both image saves and the show command queued for that
                    // device.
                    bleCore.sendCmd();
                    break;
                // Every device ends here, whether it succeeded or not. A state of 0 counts as
                // cleared: its stored Info_MSG1 is emptied, saved to the database and recorded in
                // statistics. Any other state adds the error text. For example, with two devices
                // where the second fails, train_result ends up holding two lines: one success line
                // and one failure line with its error info.
                case Ble_DisConnect: {
                    //连接断开
                    if (DBG) {
                        Log.w(TAG, "设备断开 " + train_bleobj.getMac());
                        Log.w(TAG, "state " + train_bleobj.getState());
                    }

                    int state = train_bleobj.getState();
                    Log.i("bear_", "error = " + train_bleobj.getErrinfo());
                    if (state == 0) {
                        train_result += "\n" + train_bleobj.getMac() + getString(R.string.ble_clear_succ);

                        EslObj obj = scanList.findbyMac(train_bleobj.getMac());
                        if (obj != null) {
                            obj.setInfo_MSG1("");
                            DBEsl.update(db,obj);
                        }

                        tongJi.addObj(train_bleobj.getMac(), train_bleobj.getJson().optString("sv"), "创建设备组-蓝牙");
                    } else {
                        //训练失败
                        train_result += "\n" + train_bleobj.getMac() + getString(R.string.ble_train_fail) + "   " + train_bleobj.getErrinfo();
                    }

                    adapter.notifyDataSetChanged();
                    // Posting HAS_ESL again is what walks the queue; without it clearing would
                    // stop after the first device.
                    mhandler.sendEmptyMessage(HAS_ESL);
                    break;
                }
                case Ble_TrainSucc:
                    if (DBG) Log.w(TAG, "清屏成功:" + train_bleobj.getMac());
                    tv_trainmsg.setText(getString(R.string.train_succ) + train_bleobj.getMac());
                    // Success and failure both only disconnect; the outcome is recorded in the
                    // disconnect case from the object's state.
                    bleCore.disConnect();
                    break;
                case Ble_TrainFail:
                    if (DBG) Log.w(TAG, "清屏失败 " + train_bleobj.getMac());
                    tv_trainmsg.setText(getString(R.string.esl_clr_fail) + train_bleobj.getMac());
                    bleCore.disConnect();
                    break;
                // No duplicate check is made here because the scan callback already skips MACs
                // found in scanList before posting.
                case Ble_Scan: {
                    BleScanObj bleScanObj = (BleScanObj) msg.obj;
                    EslObj obj = BleUtil.getEslObj(bleScanObj, db);
                    scanList.add(obj);
                    if (adapter != null) adapter.notifyDataSetChanged();
                    textdeviceCount.setText("" + scanList.size());
                    break;
                }
                case Interrup_Map:
                    //终止蓝牙清屏
                    show_dial = false;
                    bleCore.disConnect();
                    alertDial.dismiss();
                    train_result += train_bleobj.getMac() + getString(R.string.esl_clr_interr);
                    showAlertDial(train_result);
                    break;
            }
        }
    };

    private TextView tv_trainmsg;
    private AlertDialog alertDial;
    private BleCore bleCore;
    /**
     * The device currently being cleared; it is replaced on each HAS_ESL and read by every BLE
     * case above.
     */
    private BleObj train_bleobj;
    /**
     * Reset to an empty string when clearing starts; one line is appended per device and shown in
     * a dialog at the end.
     */
    private String train_result;


    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {

    }

    /**
     * initView must run before initData because initData attaches the adapter to the RecyclerView
     * that initView looks up.
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        showStatusView(true);
        showAddBtn(true);
        setAddbtnsrc(R.mipmap.ic_style_save);
        setTitle(getResources().getString(R.string.create_device_group));

        initView();
        initData();

        mNfcAdapter = NfcUtil.InitNfc(context);
    }


    private void initView() {
        etGroupName = findViewById(R.id.et_groupname);

        btnUpdate = findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(this);

        btnClean = findViewById(R.id.btn_clear);
        btnClean.setOnClickListener(this);

        allCheck = findViewById(R.id.all_check);
        allCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mhandler.sendEmptyMessage(Msg_SelectAllEsl);
            }
        });

        rcvDevicelist = findViewById(R.id.rcv_devicelist);
        textdeviceCount = findViewById(R.id.tv_eslcount);

        findViewById(R.id.btn_map).setOnClickListener(this);

        imageNfc = findViewById(R.id.image_nfc);
        imageNfc.setOnClickListener(this);
        findViewById(R.id.image_scan_qr).setOnClickListener(this);

        View dial_view = LayoutInflater.from(context).inflate(R.layout.ble_training, null);
        tv_trainmsg = dial_view.findViewById(R.id.tv_item0);

        AlertDialog.Builder dialBUilder = new AlertDialog.Builder(context);
        dialBUilder.setView(dial_view);
        dialBUilder.setCancelable(false);
        dialBUilder.setNegativeButton(R.string.disconnect_map, new DialogInterface
                .OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mhandler.sendEmptyMessage(Interrup_Map);
            }
        });
        alertDial = dialBUilder.create();
    }


    private void initData() {

        ble_queue = new FnQueue();
        // The singleton may still hold devices from an earlier screen, so it is emptied before the
        // adapter is bound to its list.
        scanList = GroupDeviceList.getInstance();
        scanList.clear();

        if (selectDevices == null) {
            selectDevices = new ArrayList<>();
        }

        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rcvDevicelist.setLayoutManager(layoutManager);
        adapter = new RecyclerAdapter<>(context);
        adapter.setList(scanList.getList());
        adapter.setmViewProvider(new GDeviceAdapter());
        rcvDevicelist.setAdapter(adapter);
    }

    /**
     * Refreshes the NFC icon whenever focus returns, for example after the user comes back from
     * the system NFC settings opened from the icon.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.w(TAG, "hasFocus = " + hasFocus);
        if (mNfcAdapter == null) {
            imageNfc.setVisibility(View.GONE);
        } else {
            imageNfc.setVisibility(View.VISIBLE);
            if (mNfcAdapter.isEnabled()) {
                imageNfc.setImageResource(R.mipmap.icon_nfc_on);
            } else {
                imageNfc.setImageResource(R.mipmap.icon_nfc_off);
            }
        }
    }

    /**
     * Instances are created once and reused, but their callbacks are set again on every start so
     * that they post to this activity's handler.
     */
    @Override
    protected void onStart() {
        super.onStart();

        if (bleScan == null) bleScan = BleScan.getInstance(context);
        bleScan.setScanBleName("fntable");
        bleScan.setReUpload(false);
        bleScan.setOnScanCallBack(new BleScanCallBack() {
            @Override
            public void ScanResult(BleScanObj bleScanObj) {
                JSONObject json = bleScanObj.getJson();
                //此处应该判断设备是否是7彩桌牌
                if (BleUtil.isNotSevenTable(json, screenEnum)) return;

                // Each accepted result restarts the 6-second timer, even for a device that is
                // already listed. Scanning therefore stops about 6 seconds after the last matching
                // advertisement and not 6 seconds after the scan began.
                timerStart();
                EslObj eslObj = scanList.findbyMac(bleScanObj.getMac());
                if (eslObj != null) {
                    return;
                }


                Message message = new Message();
                message.what = Ble_Scan;
                message.obj = bleScanObj;
                mhandler.sendMessage(message);
            }

            @Override
            public void OnErr(int err) {
            }
        });

        if (bleCore == null) bleCore = new BleCore(context);
        // Connect, TrainsFail and TrainsSucc are ignored unless a clearing run is active.
        // DisConnect always posts, so a disconnect is reported even after an interrupt.
        bleCore.setOnBleCoreCallBack(new BleCoreCallBack() {
            @Override
            public void DisConnect(int DisCode) {
                mhandler.sendEmptyMessage(Ble_DisConnect);
            }

            @Override
            public void Connect() {
                if (!show_dial) {
                    return;
                }
                mhandler.sendEmptyMessage(Ble_ConnectED);
            }

            @Override
            public void TrainsFail(int errCode) {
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


        // The NFC thread is a shared instance; setting the callback here sends its four outcomes
        // to this handler, where NFC_InitSucc goes on to the read commands.
        nfcThread = NfcThread.getIntance(context);
        nfcThread.setCallBack(new NfcCallBack() {
            @Override
            public void Init_SUCC() {
                mhandler.sendEmptyMessage(NFC_InitSucc);
            }

            @Override
            public void Init_FAIL() {
                mhandler.sendEmptyMessage(NFC_InitFail);
            }

            @Override
            public void Train_SUCC() {
                mhandler.sendEmptyMessage(NFC_TrainSucc);
            }

            @Override
            public void Train_FAIL() {
                mhandler.sendEmptyMessage(NFC_TrainFail);
            }
        });

        if (mNfcAdapter == null) {
            imageNfc.setVisibility(View.GONE);
        } else {
            imageNfc.setVisibility(View.VISIBLE);
            if (mNfcAdapter.isEnabled()) {
                imageNfc.setImageResource(R.mipmap.icon_nfc_on);
            } else {
                imageNfc.setImageResource(R.mipmap.icon_nfc_off);
            }
        }
    }


    /**
     * Foreground dispatch is turned on so that tag intents come to this activity. Since
     * onNewIntent runs before onResume, a tag saved there starts the NFC init step here.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (mNfcAdapter == null) return;
        if (mNfcAdapter.isEnabled()) {
            NfcUtil.EnableForeground(this, mNfcAdapter);
        } else {
            Toast.makeText(this, R.string.nfc_tip1, Toast.LENGTH_SHORT).show();
        }

        if (tag == null) return;
        if (nfcObj == null) {
            nfcObj = new NfcObj();
            nfcObj.setCurrPwd(config.getEsl_defpwd());
        } else {
            nfcObj.clear();
        }
        nfcThread.setNfcObj(nfcObj);
        nfcThread.setTag(tag);
        nfcThread.Init_CMD();
    }

    /**
     * Turns foreground dispatch off and drops the tag, so a later resume without a new tap does
     * not read again.
     */
    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter == null) return;
        mNfcAdapter.disableForegroundDispatch(this);
        if (tag != null) tag = null;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        } else {
            tag = null;
        }
    }


    /**
     * Stops any running scan and timer, and empties the shared list so the next screen that uses
     * it starts empty.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelTimer();
        scanList.clear();
    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_create_devicegroup;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_return:
                onBackPressed();
                break;
            case R.id.btn_update:
                // A fresh scan is started even if one is running. The scanning dialog and its
                // 6-second timer then allow the user to stop it, or let it stop on its own.
                if (!BleUtil.getBleIsOpen(context, CreateDeviceGroupActivity.this)) return;
                BleUtil.checkLocationPermission(this);

                if (bleScan.isScan()) {
                    bleScan.stopScanDevice();
                }
                bleScan.scanDevice();
                stopDialog();
                break;
            case R.id.btn_clear:
                // Clears the list and the selection together, so no selected MAC is left without a
                // row. Unchecking the select-all box afterwards posts a message that finds nothing
                // to change.
                if (scanList != null && scanList.size() > 0) {
                    scanList.clear();
                    selectDevices.clear();
                    adapter.notifyDataSetChanged();
                    textdeviceCount.setText("" + scanList.size());

                    if (allCheck.isChecked()) allCheck.setChecked(false);
                }

                break;

            case R.id.btn_map:
                if (!BleUtil.getBleIsOpen(context, CreateDeviceGroupActivity.this)) return;
                showDInfoDialog();
                break;
            case R.id.image_nfc:
                if (mNfcAdapter == null) return;
                if (mNfcAdapter.isEnabled()) {
                    ToastView.showToast(context, getString(R.string.nfc_sync));
                } else {
                    NfcUtil.OpenNfc(this);
                }
                break;
            case R.id.image_scan_qr:
                if (!FinalUtils.isFastClick()) return;
                if (!BleUtil.getBleIsOpen(context, CreateDeviceGroupActivity.this)) return;
                scanBarcode();
                break;
            case R.id.top_icon: {
                // All spaces are removed from the name and the stripped form is sent, so "My
                // Group" is saved as "MyGroup" and a name made only of spaces is rejected.
                String name = etGroupName.getText().toString().replace(" ", "");
                if (name.equals("")) {
                    ToastView.showToast(context, R.string.esl_gname_empty);
                    break;
                }

                if (selectDevices.size() == 0) {
                    ToastView.showToast(context, getResources().getString(R.string.no_device));
                    break;
                }

                createTime = StrUtil.TimeString();
                String uid = StrUtil.UID();
                // The id is the time-based id with characters 28 to 31 of the UID appended; this
                // needs UID to return at least 32 characters.
                groupId = StrUtil.timeId() + uid.substring(28, 32);
                DeviceGroupObj groupObj = new DeviceGroupObj();
                groupObj.setUser(config.getUserObj().getUser());
                groupObj.setName(name);
                groupObj.setGroupId(groupId);
                groupObj.setCreateTime(createTime);
                // The count is the number of selected MACs, which equals the number of entries
                // later sent by UpdateGroupDevice.
                groupObj.setCount(selectDevices.size());
                CreateDeviceGroup(groupObj);

                break;
            }
        }
    }

    /**
     * Adds the token, color and screen size to the group JSON and posts it. Success posts
     * Http_CreateDGroupRes, which starts the device upload; failure posts Http_Err with the code
     * and message.
     */
    private void CreateDeviceGroup(DeviceGroupObj groupObj) {
        JSONObject object = groupObj.getJson();

        try {
            object.put("token", config.getToken());
            object.put("color", 7);
            // The screen type number is sent as a string.
            object.put("size", screenEnum.type + "");
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.PostCmd("https://server.example:5678/esl/group/create", object.toString(), new
                HttpRequestCall() {
                    @Override
                    public void Succ(String resultMsg) {

                        mhandler.sendEmptyMessage(Http_CreateDGroupRes);
                    }

                    @Override
                    public void Fail(int responseCode, String exception) {
                        Message message = new Message();
                        message.what = Http_Err;
                        message.obj = responseCode + exception;
                        mhandler.sendMessage(message);
                    }
                });
    }


    /**
     * Each selected MAC gets a 1-based number in selection order, with screen_type fixed to "0".
     * For example, ticking C and then A sends C as number "1" and A as "2", the same numbers drawn
     * on the cleared screens.
     */
    private void UpdateGroupDevice() {
        JSONObject object = new JSONObject();
        try {
            object.put("token", config.getToken());
            object.put("group_id", groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        JSONArray array = new JSONArray();
        for (int i = 0; i < selectDevices.size(); i++) {
            JSONObject deItem = new JSONObject();
            try {
                deItem.put("mac", selectDevices.get(i));
                deItem.put("number", (i + 1) + "");

                deItem.put("screen_type", "0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            array.put(deItem);
        }

        try {
            // A failed put is only logged, so the request is still sent with whatever the JSON
            // holds.
            object.put("esls", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        HttpRequest httpRequest = new HttpRequest();
        httpRequest.PostCmd("https://server.example:5678/esl/upload", object.toString(), new
                HttpRequestCall() {
                    @Override
                    public void Succ(String jsonStr) {
                        mhandler.sendEmptyMessage(Http_UpdateGDeviceRes);
                    }

                    @Override
                    public void Fail(int responseCode, String exception) {
                        Message message = new Message();
                        message.what = Http_Err;
                        message.obj = responseCode + exception;
                        mhandler.sendMessage(message);

                    }
                });
    }


    Timer timer = null;
    TimerTask task = null;
    /**
     * Set to true when a countdown is armed; the timer task acts only while it is true, so after
     * cancelTimer a task that already started does nothing.
     */
    boolean taskGoing = false;
    AlertDialog dialog;
    /**
     * True only during a clearing run, from the confirmation until the interrupt button is
     * pressed.
     */
    private boolean show_dial = false;

    /**
     * Cancels any earlier timer and task before arming a new one-shot task, so only one countdown
     * is ever pending. The task runs on the Timer's own thread after 6000 ms, stops scanning and
     * closes the scanning dialog.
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
                    if (bleScan.isScan()) bleScan.stopScanDevice();
                    if (dialog.isShowing()) dialog.dismiss();
                }
            }
        };

        if (timer != null && task != null) timer.schedule(task, 6000);
        taskGoing = true;
    }


    /**
     * Stops scanning and disarms the countdown; onDestroy and the dialog's stop button both use
     * it.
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
     * Each tap on the scan button builds and shows a new dialog and starts the countdown. The stop
     * button dismisses it and cancels both the timer and the scan.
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

        dialog = builder.create();
        dialog.show();
        timerStart();
    }

    /**
     * Request code 1 is the QR scan result; stringIsMac yields an empty string when the text is
     * not a MAC, which shows the error toast.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 二维码扫描
        if (requestCode == 1) {
            if (resultCode != RESULT_OK) {
                return;
            }

            String result = data.getStringExtra("result");
            String mac = FinalUtils.stringIsMac(result);
            if (!mac.equals("")) {
                Message message = new Message();
                message.what = 423;
                message.obj = mac;
                mhandler.sendMessage(message);
            } else {
                ToastView.showToast(context, getResources().getString(R.string.mac_error));
            }
        }
    }


    /**
     * Camera permission is checked here; once granted, the scanner is launched from
     * onPermissionGranted in the permission callback.
     */
    public void scanBarcode() {
        CameraUtil.checkPermission(CreateDeviceGroupActivity.this);
    }

    /**
     * The scanner starts only when every requested permission was granted; any single denial
     * leaves the screen unchanged.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CameraUtil.REQUEST_CODE_PERMIISON) {
            boolean requestGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    requestGranted = false;
                }
            }
            if (requestGranted) {
                CameraUtil.onPermissionGranted(CreateDeviceGroupActivity.this);
            }
        }
    }

    /**
     * After confirmation, one BleObj is built per selected device, in selection order: a
     * battery/version read, two clean images saved to slots 1 and 2, and a command to show them.
     * The queue is refilled from scratch, so a second run never repeats old jobs.
     */
    private void showDInfoDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.make_sure_clear);
        builder.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                ble_queue.clear();
                for (int i = 0; i < selectDevices.size(); i++) {
                    String mac = selectDevices.get(i);
                    EslObj infoObj = scanList.findbyMac(mac);
                    BleObj bleObj = new BleObj();
                    bleObj.setMac(mac);
                    bleObj.setCmdBatterSV();
                    bleObj.setState(2);
                    // Devices flagged with a password during scanning get the configured ESL
                    // password; all others get the default one.
                    if (infoObj.scan_pwd) {
                        bleObj.setPwd(config.getEsl_pwd());
                    } else {
                        bleObj.setPwd(config.getEsl_defpwd());
                    }

                    // The default size is used unless the screen is Screen_T1, which takes the
                    // larger seven-color type; both images for a device use the same type.
                    ScreenType screenType = ScreenType.S600X448;
                    if (screenEnum == ScreenEnum.Screen_T1) {
                        screenType = ScreenType.S800X480C7;
                    }
                    // The device number drawn is i + 1, matching the numbers sent in the group
                    // upload. Images "A" and "B" are converted to seven-color data before they are
                    // queued.
                    Bitmap bitmap = BmpUtil.getCleanBmp(context, mac, screenType, i + 1, "A");
                    byte[] bitmapData = BmpData.getBmpSeven(bitmap);
                    bleObj.setCmdSaveDataV2(bitmapData, 1, "");

                    bitmap = BmpUtil.getCleanBmp(context, mac, screenType, i + 1, "B");
                    bitmapData = BmpData.getBmpSeven(bitmap);
                    bleObj.setCmdSaveDataV2(bitmapData, 2, "");

                    bleObj.setCmdPic_show(1, 2);
                    ble_queue.add(bleObj, "");
                }

                // With nothing selected the queue stays empty, so a message is shown in place of
                // the clearing dialog.
                if (selectDevices.size() == 0) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(CreateDeviceGroupActivity.this);
                    builder.setMessage(R.string.ble_unselect_device);
                    builder.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    builder.show();
                } else {
                    // The message is only handled after this click handler returns, so
                    // train_result and show_dial set just below are already in place when the
                    // first device is taken from the queue.
                    mhandler.sendEmptyMessage(HAS_ESL);
                    train_result = "";
                    show_dial = true;
                    tv_trainmsg.setText(R.string.set_screen_clean);
                    alertDial.show();
                }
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
     * Binds one row of the device list and keeps each row's checkbox in step with both
     * EslObj.checked and selectDevices.
     */
    private class GDeviceAdapter implements IViewProvider<EslObj> {
        @Override
        public void onBindView(View view, EslObj obj) {
            ImageView img_header = view.findViewById(R.id.img_header);
            TextView text_number = view.findViewById(R.id.text_number);
            TextView tv_mac = view.findViewById(R.id.mac);
            TextView tv_belong = view.findViewById(R.id.belong);
            CheckBox check = view.findViewById(R.id.chb_item0);
            TextView text_signal = view.findViewById(R.id.text_signal);

            ImageView img_bind = view.findViewById(R.id.img_bind);

            img_header.setImageResource(R.mipmap.icon_dinfo_header);

            // The bind icon appears only for devices that were flagged with a password during
            // scanning.
            if (obj.scan_pwd) {
                img_bind.setImageResource(R.mipmap.ic_bind);
                img_bind.setVisibility(View.VISIBLE);
            } else {
                img_bind.setVisibility(View.GONE);
            }


            String name = obj.getName();
            // A device with a stored name shows it in parentheses on a second line under the MAC.
            tv_mac.setText(TextUtils.isEmpty(name) ? obj.getMac() : obj.getMac() + "\n" + "(" + name + ")");


            String BTRString = obj.getInfo_MSG1();
            if (!TextUtils.isEmpty(BTRString)) {
                text_signal.setText(BTRString);
            } else {
                text_signal.setText("");
            }


            // The row number is the device's position in selectDevices plus one. Unselected rows,
            // and rows past the first DefConfig.Esl_Default_Serial selections, show no number.
            int toFindEslIdx = selectDevices.indexOf(obj.getMac());

            //过滤多余的
            if (toFindEslIdx >= 0 && toFindEslIdx < DefConfig.Esl_Default_Serial) {
                text_number.setText((toFindEslIdx + 1) + "");
            } else {
                text_number.setText("");
            }
            check.setChecked(obj.checked);
            check.setTag(obj);
            // Toggles the row's checked flag and adds or removes its MAC; the index checks keep
            // the list free of duplicates. A full refresh follows because removing one MAC shifts
            // the numbers of every later selection.
            check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EslObj checkObj = (EslObj) v.getTag();
                    String mac = checkObj.getMac();
                    checkObj.checked = !checkObj.checked;
                    if (checkObj.checked) {
                        if (selectDevices.indexOf(mac) < 0) {
                            selectDevices.add(mac);
                        }
                    } else {
                        if (selectDevices.indexOf(mac) >= 0) {
                            selectDevices.remove(mac);
                        }
                    }
                    adapter.notifyDataSetChanged();
                }
            });
        }

        @Override
        public int resLayout() {
            return R.layout.item_create_dg;
        }
    }
}

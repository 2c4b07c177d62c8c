/*
 * Edits one device group: it loads the group's members from a server, lets the user add labels
 * found by BLE scan, QR code or NFC tap, tick and order them, clear their screens over BLE, and
 * save the name and ordered list back. Callbacks from the network, the BLE scanner, the BLE
 * connection and the NFC thread post message codes to mhandler, whose handleMessage updates the
 * shared GroupDeviceList singleton, the orderList of ticked MACs and the adapter. orderList sets
 * the numbering: a device's shown number, its uploaded number and the serial drawn on its
 * clear-screen image all come from its index there plus one. Saving renames first when the name
 * changed, then uploads, and finishes with result code 2. Clearing is a chain: each queued BleObj
 * is connected, its commands are sent, then it is disconnected, and the disconnect message pulls
 * the next one until the queue is empty or the user interrupts.
 */
package com.galnevia.sevencolor.activity.device.group;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.galnevia.sevencolor.comm.IntentKey;
import com.galnevia.sevencolor.db.DBEsl;
import com.galnevia.sevencolor.obj.EslObj;
import com.galnevia.sevencolor.obj.ScreenEnum;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.utils.BleUtil;
import com.galnevia.sevencolor.utils.BmpUtil;
import com.galnevia.sevencolor.utils.CameraUtil;
import com.galnevia.sevencolor.utils.FinalUtils;
import com.galnevia.sevencolor.utils.NfcUtil;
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

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unchecked")
public class GroupDeviceListActivity extends BaseActivity {
    /**
     * Views come before data because initData binds the adapter to rcvDevicelist, which initView
     * must have found first. The NFC adapter may be null; later code then hides the NFC icon and
     * skips NFC work.
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        showStatusView(true);
        showAddBtn(true);
        setAddbtnsrc(R.mipmap.ic_style_save);
        setTitle(getResources().getString(R.string.edit_device_group));
        initView();
        initData();
        mNfcAdapter = NfcUtil.InitNfc(context);
    }

    /**
     * Fills the name box from groupName, which initData reads from the intent; the save path
     * compares the box against this same field to decide whether a rename is needed.
     */
    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
        etGroupName.setText(groupName);
    }

    private void initView(){
        findViewById(R.id.btn_map).setOnClickListener(this);
        imageNfc=findViewById(R.id.image_nfc);
        imageNfc.setOnClickListener(this);
        findViewById(R.id.image_scan_qr).setOnClickListener(this);
        etGroupName=findViewById(R.id.et_groupname);
        btnUpdate=findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(this);
        btnClean=findViewById(R.id.btn_clear);
        btnClean.setOnClickListener(this);
        allCheck=findViewById(R.id.all_check);
        // Both ticking and unticking post Msg_SelectAllEsl, so a setChecked(false) from the clear
        // button also reaches that handler case.
        allCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                mhandler.sendEmptyMessage(Msg_SelectAllEsl);
            }
        });
        rcvDevicelist=findViewById(R.id.rcv_devicelist);
        textdeviceCount=findViewById(R.id.tv_eslcount);

        // Progress dialog for the clear-screen run. It cannot be cancelled, so it closes only
        // through its disconnect button, which posts Interrup_Map, or when the handler finds the
        // queue empty.
        View v = LayoutInflater.from(context).inflate(R.layout.ble_training, null);
        tv_trainmsg=v.findViewById(R.id.tv_item0);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(v);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.disconnect_map, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mhandler.sendEmptyMessage(Interrup_Map);
            }
        });
        alertDial=builder.create();
    }

    private ImageView btnUpdate,btnClean,imageNfc;
    private CheckBox allCheck;
    private EditText etGroupName;
    private TextView textdeviceCount,tv_trainmsg;
    private RecyclerView rcvDevicelist;

    RecyclerAdapter adapter;
    /**
     * MACs of ticked devices, in display and upload order; a MAC's index plus one is that device's
     * number.
     */
    List<String> orderList;
    /**
     * Members fetched from the server, merged into scanList when the reply arrives.
     */
    List<EslObj> groupDevices;

    String groupId = "";
    String groupName = "";
    String updateTime = "";

    /**
     * Singleton list that the adapter shows; initData empties it and onDestroy empties it again.
     */
    GroupDeviceList scanList;
    private void initData(){
        if (orderList==null){
            orderList=new ArrayList<>();
        }
        // Fresh queue for this screen; showDInfoDialog fills it and the HAS_ESL case drains it.
        ble_queue=new FnQueue();
        scanList=GroupDeviceList.getInstance();
        // Emptied before the fetch so entries left from an earlier use of the singleton are not
        // shown with this group.
        scanList.clear();
        groupId=getIntent().getStringExtra(IntentKey.Group_ID);
        groupName=getIntent().getStringExtra(IntentKey.Group_Name);
        if (groupDevices==null){
            groupDevices=new ArrayList<>();
        }
        groupDevices.clear();
        // Asynchronous: the reply is posted to mhandler, which runs on this same main thread, so
        // it is handled only after initData has set up the adapter below.
        GetGDevice(groupId);
        LinearLayoutManager layoutManager=new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rcvDevicelist.setLayoutManager(layoutManager);
        adapter=new RecyclerAdapter<>(context);
        adapter.setList(scanList.getList());
        adapter.setmViewProvider(new GDeviceAdapter());
        rcvDevicelist.setAdapter(adapter);
    }

    /*
     * NFC
     */
    NfcAdapter mNfcAdapter = null;
    private NfcThread nfcThread;
    private NfcObj nfcObj=null;
    /**
     * Tag from the last NFC intent; onResume consumes it and onPause drops it.
     */
    protected Tag tag;
    /*
     * 蓝牙扫描
     */
    private BleScan bleScan;
    /*
     * 蓝牙连接
     */
    private BleCore bleCore;
    private FnQueue ble_queue;
    /**
     * Device currently being cleared; set by HAS_ESL and read by the connect, disconnect, train
     * and interrupt cases.
     */
    private BleObj train_bleobj;
    /**
     * Running summary text, one line per device, shown when the run ends or is interrupted.
     */
    private String train_result;
    private AlertDialog alertDial;

    /**
     * Finishes without setting a result, so the caller does not get the result code 2 used after a
     * save.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * Refreshes the NFC icon whenever the window regains focus, which picks up NFC being switched
     * on or off while the screen was covered.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.w(TAG,"hasFocus = "+hasFocus);
        if (mNfcAdapter == null)
            imageNfc.setVisibility(View.GONE);
        else{
            imageNfc.setVisibility(View.VISIBLE);
            if (mNfcAdapter.isEnabled())
                imageNfc.setImageResource(R.mipmap.icon_nfc_on);
            else
                imageNfc.setImageResource(R.mipmap.icon_nfc_off);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (bleScan==null)
            bleScan=BleScan.getInstance(context);
        bleScan.setReUpload(false);
        bleScan.setScanBleName("fntable");
        bleScan.setOnScanCallBack(new BleScanCallBack() {
            @Override
            public void ScanResult(BleScanObj bleScanObj) {
                // Devices whose scan data does not match the current screenEnum are dropped before
                // they can restart the timer.
                if (BleUtil.isNotSevenTable(bleScanObj.getJson(),screenEnum))
                    return;
                // Each accepted result restarts the 6000 ms stop timer, so scanning ends 6 s after
                // the last matching device. With results at 1 s and 4 s the scan stops at 10 s.
                timerStart();
                Message msg=new Message();
                msg.what=Ble_Scan;
                msg.obj=bleScanObj;
                mhandler.sendMessage(msg);
            }
            @Override
            public void OnErr(int i) {
            }
        });

        /*
         * 蓝牙连接
         */
        if (bleCore==null)
            bleCore=new BleCore(context);
        // Disconnect is forwarded unconditionally; the other three events are dropped once
        // show_dial is false, which is how an interrupted run stops reacting.
        bleCore.setOnBleCoreCallBack(new BleCoreCallBack() {
            @Override
            public void DisConnect(int i) {//蓝牙设备断开连接
                mhandler.sendEmptyMessage(Ble_DisConnect);

            }
            @Override
            public void Connect() {//蓝牙设备连接成功
                if (!show_dial)
                    return;
                mhandler.sendEmptyMessage(Ble_ConnectED);

            }
            @Override
            public void TrainsFail(int i) {
                if (!show_dial)
                    return;
                mhandler.sendEmptyMessage(Ble_TrainFail);
            }
            @Override
            public void TrainsSucc() {
                if (!show_dial)
                    return;
                mhandler.sendEmptyMessage(Ble_TrainSucc);
            }
        });

        /*
         * NFC
         */
        if (nfcThread==null)
            nfcThread=NfcThread.getIntance(context);
        // NFC thread events are forwarded as message codes: init success makes the handler send
        // Train_CMD, and train success delivers the label's data.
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

        if (mNfcAdapter == null)
            imageNfc.setVisibility(View.GONE);
        else{
            imageNfc.setVisibility(View.VISIBLE);
            if (mNfcAdapter.isEnabled()) {
                imageNfc.setImageResource(R.mipmap.icon_nfc_on);
            } else {
                imageNfc.setImageResource(R.mipmap.icon_nfc_off);
                // When the adapter exists but is off, NfcUtil.OpenNfc is asked to let the user
                // turn it on.
                NfcUtil.OpenNfc(this);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (mNfcAdapter==null)
            return;
        if (mNfcAdapter.isEnabled()) {
            // Foreground dispatch routes tag intents to this activity while it is in front; they
            // arrive in onNewIntent.
            NfcUtil.EnableForeground(this, mNfcAdapter);
        } else
            Toast.makeText(context, R.string.nfc_tip1, Toast.LENGTH_SHORT).show();

        // The rest runs only when onNewIntent stored a tag.
        if (tag==null)
            return;
        // The NfcObj is built once with the default password and only reset on later taps.
        if (nfcObj==null) {
            nfcObj = new NfcObj();
            nfcObj.setCurrPwd(config.getEsl_defpwd());
        }else{
            nfcObj.clear();
        }
        nfcThread.setNfcObj(nfcObj);
        nfcThread.setTag(tag);
        // Starts the exchange; Init_SUCC or Init_FAIL comes back through the callback set in
        // onStart.
        nfcThread.Init_CMD();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter==null)
            return;
        mNfcAdapter.disableForegroundDispatch(this);
        // Dropping the tag here means each tap is processed by a single onResume.
        if (tag!=null){
            tag=null;
        }

    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent!=null) {
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        }else
            tag=null;
    }

    /**
     * cancelTimer also stops a running scan; the singleton is emptied so this group's devices do
     * not linger in it after the screen closes.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        cancelTimer();
        scanList.clear();
    }

    /**
     * Message codes defined here; the other codes the handler switches on are defined outside this
     * class.
     */
    private final int MSG_NUMBER_UPDATE=0x999;
    private final int MSG_GET_GROUP_DEVICES=0x100;
    private final int MSG_INSERT_DEVICE_FAIL=0x106;
    private final int MSG_INSERT_DEVICE_SUCCESS=0x107;
    /**
     * Created with the main thread's looper, so callbacks from other threads reach the views only
     * by posting here.
     */
    @SuppressLint("HandlerLeak")
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // msg.obj is the HTTP code joined directly to the reply text, so code 500 with
                // "err" shows "500err".
                case Http_Err:
                    ToastView.showToast(context, msg.obj.toString());
                    break;
                case Http_GroupReName:
                    // 保存：组名不能为空，先重命名再上传设备列表
                    String newName=etGroupName.getText().toString();
                    if (TextUtils.isEmpty(newName)){
                        ToastView.showToast(context,R.string.esl_gname_empty);
                        break;
                    }
                    // An unchanged name queues the upload directly. Otherwise the rename request
                    // is sent, and its success posts 353.
                    if (GroupDeviceListActivity.this.groupName.equals(newName)){
                        mhandler.sendEmptyMessage(Http_UpdateGDevice);
                    } else {
                        // GroupReName sends the edit box text; the upload follows only if that
                        // request succeeds.
                        GroupReName();
                    }
                    break;
                case MSG_INSERT_DEVICE_FAIL:
                    ToastView.showToast(context,R.string.esl_insert_fail);
                    break;
                case MSG_INSERT_DEVICE_SUCCESS:
                    // Same result code 2 as a finished upload.
                    Intent intent5 = new Intent();
                    setResult(2, intent5);
                    finish();
                    break;
                case Http_UpdateGDevice:
                    // 上传设备列表
                    UpdateGDevice();
                    break;
                case Http_UpdateGDeviceRes:
                    // 上传成功
                    Intent intent3 = new Intent();
                    setResult(2, intent3);
                    finish();
                    break;
                // orderList is rebuilt from the reply, while groupDevices relies on initData
                // having emptied it.
                case Http_GetGDeviceRes:
                    // 服务器返回的组内设备
                    orderList.clear();
                    try {
                        JSONObject pObject = new JSONObject(msg.obj.toString());
                        JSONArray pArray = pObject.optJSONArray("result_msg");
                        for (int i = 0; i < pArray.length(); i++) {
                            JSONObject cObject = pArray.optJSONObject(i);
                            EslObj eslObj;
                            String mac = cObject.optString("mac");
                            // MACs not yet in the database get a new row before being used.
                            eslObj = DBEsl.queryByMac(db, mac);
                            if (eslObj==null) {
                                eslObj = new EslObj();
                                eslObj.setMac(mac);
                                DBEsl.insert(db, eslObj);
                            }
                            // A missing number reads as 0, which AddOrderList treats as append.
                            int number = cObject.optInt("number");
                            eslObj.setNumber(number);
                            // Loaded members count as offline until a scan, QR code or NFC read
                            // marks them online. Only online ones are cleared over BLE. They are
                            // numbered, so they start ticked.
                            eslObj.onLine=false;
                            eslObj.checked=true;
                            // Server numbers set a position only where they fall inside the list
                            // built so far: replies numbered 2, 3, 1 for A, B, C append A, append
                            // B, then insert C at index 0, giving [C, A, B].
                            AddOrderList(number,eslObj.getMac());
                            groupDevices.add(eslObj);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Members already in scanList, as judged by hasGdObj, are not added a second
                    // time.
                    for (EslObj groupDevice : groupDevices) {
                        if (!scanList.hasGdObj(groupDevice))
                            scanList.add(groupDevice);
                    }
                    adapter.notifyDataSetChanged();
                    textdeviceCount.setText(""+scanList.size());

                    break;
                case Msg_SelectAllEsl:
                    // 全选 / 取消全选
                    if (allCheck.isChecked()){
                        // Each newly ticked MAC is appended, so devices already ticked keep their
                        // numbers and the rest follow in list order.
                        for (EslObj gdobj:scanList.getList()) {
                            if (!gdobj.checked){
                                gdobj.checked=true;
                                AddOrderList(1000,gdobj.getMac());
                            }
                        }
                    }else{
                        // Unticking all empties the order, so every number disappears from the
                        // rows.
                        orderList.clear();
                        for (EslObj gdobj:scanList.getList()) {
                            gdobj.checked=false;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    break;
                case 423:
                    // 扫码得到的MAC
                    String scanMac=(String) msg.obj;
                    // The MAC here was already normalised in onActivityResult.
                    EslObj scanEsl=new EslObj();
                    scanEsl.setMac(scanMac);
                    EslObj addedEsl=scanList.findbyMac(scanMac);
                    // An already listed device is only marked online; its tick and number stay as
                    // they were.
                    if (addedEsl!=null){
                        addedEsl.onLine=true;
                        ToastView.showToast(context,R.string.esl_added);
                    }else{
                        // The new entry is not added to orderList, so it shows no number until the
                        // user ticks it.
                        scanList.add(scanEsl);
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                        textdeviceCount.setText(""+scanList.size());
                        // Only newly added QR devices are recorded with tongJi, tagged as scan
                        // entries.
                        tongJi.addObj(scanMac,"","编辑设备组-扫描");
                    }
                    break;
                case Ble_Scan:
                    // 蓝牙扫描结果
                    EslObj eslObj= BleUtil.getEslObj((BleScanObj)msg.obj,db);
                    // The scanned object's number is reset to 0; numbering comes from orderList.
                    eslObj.number=0;
                    eslObj.onLine=true;
                    Log.w(TAG,eslObj.getMac());
                    // A listed device keeps its entry, tick and place and only gets its online
                    // flag set; a new one joins without an order position.
                    if (scanList.hasGdObj(eslObj))
                        scanList.findbyMac(eslObj.getMac()).onLine=true;
                    else
                        scanList.add(eslObj);
                    textdeviceCount.setText(""+scanList.size());
                    adapter.notifyDataSetChanged();
                    break;
                case Ble_ConnectED:
                    if (DBG)
                        Log.w(TAG,"连接成功 "+train_bleobj.getMac());
                    tv_trainmsg.setText(getString(R.string.nfc_cscreen)+train_bleobj.getMac());
                    // Sends the commands queued on train_bleobj in showDInfoDialog; the outcome
                    // returns as TrainsSucc or TrainsFail.
                    bleCore.sendCmd();
                    break;
                case Ble_DisConnect:
                    if (DBG){
                        Log.w(TAG,"设备断开 "+train_bleobj.getMac());
                        Log.w(TAG,"state "+train_bleobj.getState());
                    }
                    // State 0 after the run counts as success; any other value is reported with
                    // the device's error text.
                    int cmdstate=train_bleobj.getState();
                    Log.i("dev_","error = "+train_bleobj.getErrinfo());
                    if (cmdstate==0){
                        train_result+="\n"+train_bleobj.getMac()+getString(R.string.ble_clear_succ);
                        // On success the listed entry's info text, shown in its battery field, is
                        // emptied and saved to the database, and its sv is recorded with tongJi.
                        EslObj gDevice1 = scanList.findbyMac(train_bleobj.getMac());
                        gDevice1.setInfo_MSG1("");
                        DBEsl.update(db, gDevice1);
                        String sv =train_bleobj.getJson().optString("sv");
                        tongJi.addObj(train_bleobj.getMac(),sv,"编辑设备组-蓝牙");
                    }else {
                        train_result+="\n"+train_bleobj.getMac()+getString(R.string.ble_train_fail)+"   "+train_bleobj.getErrinfo();
                    }
                    adapter.notifyDataSetChanged();
                    // The next device is started only here, after the disconnect, so the run
                    // connects to devices one after another.
                    mhandler.sendEmptyMessage(HAS_ESL);
                    break;
                case Ble_TrainSucc:
                    if (DBG)
                        Log.w(TAG,"清屏成功:"+train_bleobj.getMac());
                    tv_trainmsg.setText(getString(R.string.train_succ)+train_bleobj.getMac());
                    // Disconnecting is what advances the run: the DisConnect callback posts
                    // Ble_DisConnect, which records the result and posts HAS_ESL.
                    bleCore.disConnect();
                    break;
                case Ble_TrainFail:
                    if (DBG)
                        Log.w(TAG,"清屏失败 "+train_bleobj.getMac());
                    tv_trainmsg.setText(getString(R.string.esl_clr_fail)+train_bleobj.getMac());
                    bleCore.disConnect();
                    break;
                case NFC_InitSucc:
                    // These setters queue the requests whose answers NFC_TrainSucc reads back as
                    // mac, sv, pwd and auth.
                    nfcObj.setEslType(0);
                    nfcObj.setCmdMac();
                    nfcObj.setCmdSV();
                    Date date = new Date();
                    // The time is sent as 14 digits, year down to second.
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
                    String str = formatter.format(date);
                    nfcObj.setCmdTime(str);
                    nfcObj.setCmdIsPwd();
                    nfcObj.setCmdIsAuth();
                    // The reply comes back as Train_SUCC or Train_FAIL through the NFC callback.
                    nfcThread.Train_CMD();
                    break;
                case NFC_InitFail:
                case NFC_TrainFail:
                    ToastView.showToast(context,R.string.nfc_tip0);
                    break;
                case NFC_TrainSucc:
                    org.json.JSONObject resp = nfcObj.getJson();
                    Log.w(TAG,"NFC_TrainSucc"+resp.toString());
                    StringBuilder stringBuilder=new StringBuilder();
                    // Labels that do not match screenEnum are rejected with the explanation that
                    // isNotSevenTable writes into stringBuilder.
                    if (NfcUtil.isNotSevenTable(context,resp,screenEnum,stringBuilder)){
                        cancelProgress();
                        showAlertDial(stringBuilder.toString());
                        break;
                    }

                    String nfc_mac=resp.optString("mac");
                    String nfc_sv=resp.optString("sv");
                    EslSVInfo eslSVInfo=new EslSVInfo(nfc_sv);
                    EslObj nfcEsl=new EslObj();
                    nfcEsl.setMac(nfc_mac);
                    // The screen size is parsed out of the sv string.
                    nfcEsl.setScreen(eslSVInfo.getScreenSize());
                    nfcEsl.auth=resp.optBoolean("auth");
                    nfcEsl.scan_pwd=resp.optBoolean("pwd");
                    nfcEsl.onLine=true;
                    // Unlike the QR path, a duplicate tap leaves the listed entry's online flag
                    // unchanged.
                    if (scanList.hasGdObj(nfcEsl)) {
                        ToastView.showToast(context,R.string.esl_added);
                        adapter.notifyDataSetChanged();
                        break;
                    }
                    // As with QR codes, the new entry is not put in orderList, so it has no number
                    // until ticked.
                    scanList.add(nfcEsl);
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                    textdeviceCount.setText(""+scanList.size());

                    tongJi.addObj(nfc_mac,nfc_sv,"编辑设备组-NFC");
                    break;
                case HAS_ESL:
                    // 取出队列中的下一个设备进行清屏
                    if (!show_dial)
                        return;
                    // After an interrupt show_dial is false and a late HAS_ESL stops at the check
                    // above. An empty queue ends the run: the progress dialog closes and the
                    // summary is shown.
                    train_bleobj=(BleObj) ble_queue.get();
                    if (train_bleobj==null){
                        if (DBG)
                            Log.w(TAG,"队列已经为空");
                        cancelProgress();
                        alertDial.dismiss();
                        showAlertDial(train_result);
                        return;
                    }
                    tv_trainmsg.setText(getString(R.string.ble_connect_start)+train_bleobj.getMac());
                    bleCore.setBleObj(train_bleobj);
                    // Connecting leads to the Connect callback and then Ble_ConnectED, which sends
                    // the commands.
                    bleCore.connect();
                    break;
                // Clearing show_dial first makes the Connect and train callbacks drop out and
                // makes the HAS_ESL posted after this disconnect return at once, so no further
                // device is taken from the queue.
                case Interrup_Map:
                    // 中断清屏
                    show_dial=false;
                    bleCore.disConnect();
                    alertDial.dismiss();
                    train_result+=train_bleobj.getMac()+getString(R.string.esl_clr_interr);
                    showAlertDial(train_result);
                    break;
            }
        }
    };

    /**
     * Stop-scan timer state; dialog is the scanning dialog built in stopDialog.
     */
    Timer timer=null;
    TimerTask task=null;
    boolean taskGoing=false;
    AlertDialog dialog;
    /**
     * Replaces any pending timer with a new one that stops the scan and closes the scanning dialog
     * 6000 ms later.
     */
    private void timerStart(){
        // taskGoing is false while the old timer is torn down and set true only after the new task
        // is scheduled; run acts only while it is true.
        if (taskGoing)
            taskGoing=false;
        if (timer!=null) {
            timer.cancel();
            timer = null;
        }
        if (task!=null){
            task.cancel();
            task=null;
        }
        timer=new Timer();
        task=new TimerTask() {
            @Override
            public void run() {
                if (taskGoing) {
                    // Runs on the Timer's own thread, not the main thread.
                    if (bleScan.isScan())
                        bleScan.stopScanDevice();
                    if (dialog.isShowing())
                        dialog.dismiss();
                }
            }
        };
        if (timer!=null&&task!=null)
            timer.schedule(task,6000);
        taskGoing=true;
    }
    /**
     * Stops scanning at once and drops any pending timer; used by the stop button and onDestroy.
     */
    private void cancelTimer(){
        if (bleScan.isScan())
            bleScan.stopScanDevice();
        if (taskGoing)
            taskGoing=false;
        if (timer!=null) {
            timer.cancel();
            timer = null;
        }
        if (task!=null){
            task.cancel();
            task=null;
        }
    }

    /**
     * Shows a non-cancelable scanning dialog whose stop button ends the scan, and starts the timer
     * so the scan also ends after 6 s when no matching device appears.
     */
    private void stopDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.ble_scaning);
        builder.setCancelable(false);
        builder.setPositiveButton(R.string.ble_scan_stop, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int arg1) {
                dialog.dismiss();
                cancelTimer();
            }
        });
        dialog = builder.create();
        dialog.show();
        timerStart();
    }

    @Override
    public void onClick(View v) {
        if (!FinalUtils.isSingleClick())
            return;
        switch (v.getId()) {
            case R.id.btn_map:
                // Clearing screens, QR scanning and BLE scanning all stop here when getBleIsOpen
                // returns false.
                if (!BleUtil.getBleIsOpen(context,GroupDeviceListActivity.this))
                    return;
                showDInfoDialog();
                break;
            case R.id.image_nfc:
                if (mNfcAdapter!=null){
                    if (mNfcAdapter.isEnabled()){
                        // Tags already arrive through foreground dispatch, so tapping the icon
                        // only shows a hint when NFC is on.
                        ToastView.showToast(context,getString(R.string.nfc_sync));
                    }else{
                        NfcUtil.OpenNfc(this);
                    }
                }
                break;
            case R.id.image_scan_qr:
                if (!BleUtil.getBleIsOpen(context,GroupDeviceListActivity.this))
                    return;
                CameraUtil.checkPermission(this);
                break;
            case R.id.btn_update:
                if (!BleUtil.getBleIsOpen(context,GroupDeviceListActivity.this))
                    return;
                BleUtil.checkLocationPermission(GroupDeviceListActivity.this);
                // A running scan is stopped before a new one starts.
                if (bleScan.isScan())
                    bleScan.stopScanDevice();
                textdeviceCount.setText(""+scanList.size());
                adapter.notifyDataSetChanged();
                // Results arrive in the BleScanCallBack set in onStart, and the dialog's timer
                // bounds the scan.
                bleScan.scanDevice();
                stopDialog();
                break;
            case R.id.btn_clear:
                // Empties the shown list; unchecking allCheck then posts Msg_SelectAllEsl, which
                // empties orderList too. When allCheck was already unchecked, orderList keeps its
                // MACs.
                scanList.clear();
                adapter.notifyDataSetChanged();
                if (allCheck.isChecked()){
                    allCheck.setChecked(false);
                }
                break;
            case R.id.top_return:
                //结束当前Activity
                onBackPressed();
                finish();
                break;
            case R.id.top_icon:
                // The toolbar save icon starts the rename-then-upload path.
                mhandler.sendEmptyMessage(Http_GroupReName);
                break;
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode==2){
            return;
        }
        switch(requestCode) {
            case 1:
                if (resultCode == Activity.RESULT_OK) {
                    // The scanner's text is in the "result" extra; stringIsMac turns it into a MAC
                    // or an empty string, and only a non-empty value is forwarded as message 423.
                    String str = data.getStringExtra("result");
                    str=FinalUtils.stringIsMac(str);
                    if (!str.equals("")){
                        Message msg=new Message();
                        msg.what=423;
                        msg.obj=str;
                        mhandler.sendMessage(msg);
                    }else{
                        ToastView.showToast(context,getResources().getString(R.string.mac_error));
                    }
                }


                break;
        }
    }

    /**
     * Fetches the group's members with a GET carrying the token and group id in the query; the raw
     * JSON reply goes to Http_GetGDeviceRes and failures go to Http_Err.
     */
    private void GetGDevice(String groupId) {
        String url = "https://esl-server.example:5678/esl/query?token=" + config.getToken() + "&group_id=" + groupId;
        new HttpRequest().GetCmd(url, new HttpRequestCall() {
            @Override
            public void Succ(String result) {
                Message msg = new Message();
                msg.what = Http_GetGDeviceRes;
                msg.obj = result;
                mhandler.sendMessage(msg);
            }

            @Override
            public void Fail(int code, String result) {
                Message msg = new Message();
                msg.what = Http_Err;
                msg.obj = code + result;
                mhandler.sendMessage(msg);
            }
        });
    }

    /**
     * Posts the token, group id and edit box name as JSON; success continues with the device
     * upload, so the list is saved only after a rename succeeds.
     */
    private void GroupReName() {
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("token",config.getToken());
            jsonObject.put("group_id", groupId);
            jsonObject.put("name", etGroupName.getText().toString());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new HttpRequest().PostCmd("https://esl-server.example:5678/esl/group/rename"
                , jsonObject.toString(), new HttpRequestCall() {
                    @Override
                    public void Succ(String result) {
                        mhandler.sendEmptyMessage(Http_UpdateGDevice);
                    }

                    @Override
                    public void Fail(int code, String result) {
                        Message msg = new Message();
                        msg.what = Http_Err;
                        msg.obj = code+result;
                        mhandler.sendMessage(msg);
                    }
                });
    }

    /**
     * Uploads orderList as the group's members: each MAC gets its index plus one as number, and
     * size and screen_type both carry screenEnum.type, all as strings. For orderList [C, A, B] the
     * server gets C=1, A=2, B=3. Ticked devices are sent whether or not they are online; an empty
     * orderList shows a toast and sends nothing.
     */
    private void UpdateGDevice() {
        JSONArray jsonArray=new JSONArray();
        for (int i=0;i<orderList.size();i++){
            JSONObject jsonObject=new JSONObject();
            String mac=orderList.get(i);
            try {
                jsonObject.put("mac",mac);
                jsonObject.put("number",""+(i+1));
                jsonObject.put("size",""+screenEnum.type);
                jsonObject.put("screen_type",""+screenEnum.type);
                jsonArray.put(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (jsonArray.length()==0) {
            ToastView.showToast(context, R.string.no_device);
            return;
        }
        JSONObject jsonObject=new JSONObject();
        try {
            jsonObject.put("esls",jsonArray);
            jsonObject.put("token",config.getToken());
            jsonObject.put("group_id",groupId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new HttpRequest().PostCmd("https://esl-server.example:5678/esl/upload"
                , jsonObject.toString(), new HttpRequestCall() {
                    @Override
                    public void Succ(String result) {
                        mhandler.sendEmptyMessage(Http_UpdateGDeviceRes);
                    }

                    @Override
                    public void Fail(int code, String result) {
                        Message msg = new Message();
                        msg.what = Http_Err;
                        msg.obj = code+result;
                        mhandler.sendMessage(msg);
                    }
                });

    }

    /**
     * Asks for confirmation, then queues one clear-screen job for each ticked MAC in orderList
     * order whose entry is listed and online.
     */
    private void showDInfoDialog() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.make_sure_clear);
        //Okay按钮
        builder.setPositiveButton(R.string.btn_sure,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int i) {
                        ble_queue.clear();
                        // The serial i1+1 drawn on each image is the device's orderList number, so
                        // offline devices skipped here still hold their numbers.
                        for (int i1 = 0; i1 < orderList.size(); i1++) {
                            String mac=orderList.get(i1);
                            Log.w(TAG,"MAC:"+mac);
                            EslObj eslObj=scanList.findbyMac(mac);
                            if (eslObj!=null) {
                                if (eslObj.onLine) {
                                    BleObj bleObj = new BleObj();
                                    bleObj.setMac(mac);
                                    bleObj.setCmdBatterSV();
                                    bleObj.setState(2);//2清屏
                                    // Devices marked scan_pwd use the configured password, others
                                    // the default one.
                                    if (eslObj.scan_pwd)
                                        bleObj.setPwd(config.getEsl_pwd());
                                    else
                                        bleObj.setPwd(config.getEsl_defpwd());
                                    ScreenType clean_type;
                                    // Screen_T1 uses the 800x480 image type; every other
                                    // screenEnum uses 600x448.
                                    if (screenEnum== ScreenEnum.Screen_T1){
                                        clean_type=ScreenType.S800X480C7;
                                    }else{
                                        clean_type= ScreenType.S600X448;
                                    }
                                    // Two images, A and B, are built and stored in slots 1 and 2;
                                    // setCmdPic_show then takes the same two slot numbers.
                                    Bitmap bmp_a = BmpUtil.getCleanBmp(context,mac,clean_type,i1+1,"A");
                                    bleObj.setCmdSaveDataV2(BmpData.getBmpSeven(bmp_a), 1,"");
                                    Bitmap bmp_b = BmpUtil.getCleanBmp(context,mac,clean_type,i1+1,"B");
                                    bleObj.setCmdSaveDataV2(BmpData.getBmpSeven(bmp_b), 2,"");
                                    bleObj.setCmdPic_show(1, 2);
                                    ble_queue.add(bleObj, "");
                                }
                            }
                        }
                        // HAS_ESL is posted before show_dial is set, but it is handled only after
                        // this click returns, so it sees show_dial true and train_result empty.
                        if (ble_queue.length() > 0) {
                            Log.i("dev_", "ble_queue.size = " + ble_queue.length());
                            mhandler.sendEmptyMessage(HAS_ESL);
                            train_result ="";
                            show_dial = true;
                            tv_trainmsg.setText(R.string.set_screen_clean);
                            alertDial.show();
                        } else {
                            // With no ticked online device nothing is queued, and only an
                            // explanation is shown.
                            AlertDialog.Builder builder = new AlertDialog.Builder(GroupDeviceListActivity.this);
                            builder.setMessage(R.string.ble_unselect_device);
                            builder.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                            builder.show();
                        }
                    }
                });
        builder.setNegativeButton(R.string.btn_cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface di, int i) {
                        di.dismiss();
                    }
                });
        builder.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CameraUtil.REQUEST_CODE_PERMIISON) {
            boolean allGranted=true;
            // Any refused permission keeps the camera from starting.
            for (int i=0;i<grantResults.length;i++){

                if (grantResults[i]!=PackageManager.PERMISSION_GRANTED)
                    allGranted=false;
            }
            if (allGranted)
                CameraUtil.onPermissionGranted(this);
        }
    }

    /**
     * Keeps each MAC once. position is 1-based: a value inside the list inserts at position-1, and
     * any value at or past the size, or below 1 (a missing number), appends, which is why callers
     * pass 1000. Example: [A, B, C] with (2, D) gives [A, D, B, C].
     */
    private void AddOrderList(int position,String mac) {
        // The duplicate check keeps a MAC already present in its old place whatever position is
        // passed.
        int currentPosition = orderList.size();
        if (orderList.contains(mac))
            return;
        if (position >= currentPosition || position < 1)
            orderList.add(mac);
        else
            orderList.add(position - 1, mac);
    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_groupdevicelist;
    }

    /**
     * Set when a clear-screen run starts and cleared only by Interrup_Map; the BLE callbacks and
     * HAS_ESL check it.
     */
    private boolean show_dial=false;
    /**
     * Message code for taking the next device from ble_queue.
     */
    private final int HAS_ESL=100;
    /**
     * Binds one EslObj to a row; ticking keeps the object's checked flag and its presence in
     * orderList in step.
     */
    private class GDeviceAdapter implements IViewProvider<EslObj>{
        @Override
        public int resLayout() {
            return R.layout.item_create_dg;
        }

        @Override
        public void onBindView(View itemView, EslObj gdObject) {
            final ImageView item_header=itemView.findViewById(R.id.img_header);
            TextView item_number=itemView.findViewById(R.id.text_number);
            TextView item_mac=itemView.findViewById(R.id.mac);
            TextView item_belong=itemView.findViewById(R.id.belong);
            final CheckBox item_cbox=itemView.findViewById(R.id.chb_item0);
            TextView item_battery=itemView.findViewById(R.id.text_signal);
            ImageView img_bind=itemView.findViewById(R.id.img_bind);

            if (gdObject.onLine){
                item_header.setImageResource(R.mipmap.icon_dinfo_header);
            }else {
                item_header.setImageResource(R.mipmap.icon_dinfo_header_un);
            }
            if (gdObject.scan_pwd){
                img_bind.setImageResource(R.mipmap.ic_bind);
                img_bind.setVisibility(View.VISIBLE);
            }else
                img_bind.setVisibility(View.GONE);
            String blename=gdObject.getName();
            // The BLE name, when present, is shown under the MAC in parentheses.
            item_mac.setText(TextUtils.isEmpty(blename)?gdObject.getMac():gdObject.getMac()+"\n("+blename+")");
            // info_MSG1 fills the battery field; a successful clear sets it empty.
            item_battery.setText(gdObject.getInfo_MSG1());
            // The number is the MAC's index in orderList plus one, so index 0 shows 1; it is blank
            // when the MAC is unticked or its index reaches DefConfig.Esl_Default_Serial.
            int position=orderList.indexOf(gdObject.getMac());
            if (position<0||position>= DefConfig.Esl_Default_Serial)
                item_number.setText("");
            else{
                item_number.setText(""+(position+1));
            }
            item_cbox.setChecked(gdObject.checked);
            // The row's object rides on the checkbox tag because RecyclerView reuses row views for
            // other items.
            item_cbox.setTag(gdObject);
            item_cbox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    EslObj gdObject=(EslObj) v.getTag();
                    String mac=gdObject.getMac();
                    // Unticking removes the MAC, so every later MAC moves up one number: [A, B, C]
                    // without A shows B as 1 and C as 2.
                    if (gdObject.checked) {
                        if (orderList.indexOf(mac)>=0)
                            orderList.remove(mac);
                        gdObject.checked = false;
                    } else {
                        // Ticking appends to the end, so a re-ticked device gets the last number.
                        if (orderList.indexOf(mac)<0)
                            AddOrderList(1000,mac);
                        gdObject.checked = true;
                    }
                    // Every row is redrawn because one change can renumber all of them.
                    adapter.notifyDataSetChanged();
                }
            });
        }
    }
}

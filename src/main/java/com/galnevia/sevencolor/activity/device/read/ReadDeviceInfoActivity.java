/*
 * This screen reads an e-paper label's details and can also send blank images to it. The NFC path
 * works like this: onNewIntent stores the tag, and onResume starts NfcThread's init. The init
 * success queues read commands, and the train success parses the reply JSON, saves the label to
 * the database and fills the text views. The BLE read path takes a MAC from a QR result or the
 * text field and opens a scanning dialog with a 5-second timeout that matching scan results
 * restart. The clear button connects over BleCore and writes two clean bitmaps. Every NFC, BLE and
 * timer callback posts to mhandler, which does all view updates and holds the shared state.
 */
package com.galnevia.sevencolor.activity.device.read;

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
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.thirdlibrary.BmpData;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.comm.Utils;
import com.galnevia.sevencolor.db.DBEsl;
import com.galnevia.sevencolor.obj.EslObj;
import com.galnevia.sevencolor.utils.BleUtil;
import com.galnevia.sevencolor.utils.BmpUtil;
import com.galnevia.sevencolor.utils.CameraUtil;
import com.galnevia.sevencolor.utils.ErrInfo;
import com.galnevia.sevencolor.utils.FinalUtils;
import com.galnevia.sevencolor.utils.NfcUtil;
import com.galnevia.sevencolor.view.ToastView;
import com.sl.comm.EslSVInfo;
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
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * 读取标签BLE信息
 */
public class ReadDeviceInfoActivity  extends BaseActivity {
    private Button btnRead;
    private Button btnClear;
    /**
     * Shown only when onStart finds a non-null NFC adapter, so users without one don't see the tap
     * hint.
     */
    TextView tv_nfctip;
    /**
     * Belongs to the inflated training-dialog view, not the activity layout, so it is only visible
     * while alertDial is showing.
     */
    private TextView tv_trainmsg;
    TextView textMac;
    TextView textBatter;
    TextView textVersion;
    TextView textScreenSize;
    TextView textAuth;
    private ImageView imageScanQr;

    /**
     * Training dialog, built once in initView. The clear button shows it, and the disconnect
     * handling swaps it for a result dialog.
     */
    private AlertDialog alertDial;

    private BleScan bleScan;
    /**
     * Current label. It is replaced by database lookups, scan results and NFC reads. initData
     * makes it non-null before onStart's scan callback and the clear button call getMac on it.
     */
    private EslObj eslObj;

    /**
     * Built fresh for each clear request by message 423. The BLE connect, train and disconnect
     * branches read it, so they rely on that message having run first.
     */
    private BleObj bleObj;
    private BleCore bleCore;

    /**
     * Scanning dialog, recreated by every stopDialog call. The timeout task, the stop button and a
     * matching Ble_Scan message dismiss it.
     */
    AlertDialog dialog;
    AlertDialog.Builder alertBuilder;

    NfcAdapter mNfcAdapter = null;
    private NfcThread nfcThread;
    private NfcObj nfcObj = null;
    /**
     * Set by onNewIntent and consumed by the following onResume. onPause nulls it so the same tag
     * is not processed again on a later resume.
     */
    protected Tag tag;
    /**
     * Text of the final result dialog, written either by the disconnect branch or by the
     * user-interrupt branch.
     */
    private String train_result;

    @SuppressLint("HandlerLeak")
    private Handler mhandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case Msg_NoEsl:
                    ToastView.showToast(context,R.string.esl_notable);
                    break;

                case NFC_InitFail:
                // Both NFC failures blank the four info fields. textAuth keeps its previous text.
                case NFC_TrainFail:
                    //nfc 错误
                    textMac.setText("");
                    textBatter.setText("");
                    textVersion.setText("");
                    textScreenSize.setText("");
                    ToastView.showToast(context,R.string.nfc_tip0);
                    break;
                //nfc init
                case NFC_InitSucc: {
                    //强制去读配置

                    nfcObj.setEslType(0);
                    // The 14-digit local timestamp (yyyyMMddHHmmss) goes to the tag through
                    // setCmdTime together with the other queued commands.
                    Date dt = new Date();
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
                    String strDate = formatter.format(dt);
                    nfcObj.setCmdTime(strDate);
                    // These setters only queue read requests on nfcObj. Train_CMD sends them all,
                    // and the reply comes back as Train_SUCC or Train_FAIL.
                    nfcObj.setCmdSV();
                    nfcObj.setCmdHV();
                    nfcObj.setCmdMac();
                    nfcObj.setCmdBatter();
                    nfcObj.setCmdIC();
                    nfcObj.setCmdIsPwd();
                    nfcObj.setCmdIsAuth();
                    nfcThread.Train_CMD();
                }
                break;
                //train
                case NFC_TrainSucc: {
                    JSONObject json = nfcObj.getJson();
                    StringBuilder err = new StringBuilder();
                    // If the reply JSON doesn't match screenEnum, isNotSevenTable writes a reason
                    // into err. The reason is shown in a dialog and nothing is saved.
                    if (NfcUtil.isNotSevenTable(context, json, screenEnum, err)) {
                        cancelProgress();
                        showAlertDial(err.toString());
                        return;
                    }
                    String mac = json.optString("mac");
                    // If no row exists, a row holding only the MAC is inserted. The fields set
                    // below are then written by the update, so both cases end with a complete row.
                    eslObj = DBEsl.queryByMac(db, mac);
                    if (eslObj == null) {
                        eslObj = new EslObj();
                        eslObj.setMac(mac);
                        DBEsl.insert(db, eslObj);
                    }

                    eslObj.setBatter(json.optDouble("batter"));
                    eslObj.setSVersion(json.optString("sv"));//软件版本号
                    boolean isAuth = json.optBoolean("auth");
                    eslObj.setAuth(isAuth);
                    boolean isPwd = json.optBoolean("pwd");
                    eslObj.setScanPwd(isPwd);
                    eslObj.pvbat = json.optInt("pv_bat");

                    // Battery type and screen size are parsed from the software version string,
                    // which is why setSVersion must run before this.
                    EslSVInfo svInfo = new EslSVInfo(eslObj.getSVersion());
                    eslObj.batType = svInfo.getBatteType();
                    eslObj.setScreen(svInfo.getScreenSize());
                    DBEsl.update(db, eslObj);

                    // The battery text comes from the stored EslObj fields, so it reflects the
                    // values just set.
                    String battStr = Utils.Bat2Str(context,eslObj);

                    textMac.setText(mac);
                    textBatter.setText(battStr);
                    textVersion.setText(eslObj.getSVersion());
                    if (eslObj.isAuth()){
                        textAuth.setText(R.string.esl_isauth);
                    }else{
                        textAuth.setText(R.string.esl_noauth);
                    }
                    ToastView.showToast(context, R.string.esl_readinfo);
                    // Logs a statistics entry with the MAC, the version and a source label saying
                    // NFC was used.
                    tongJi.addObj(eslObj.getMac(),eslObj.getSVersion(),"读设备-NFC");
                }
                break;
                // Posted by the clear button after the training dialog is shown. The scanPwd flag
                // on eslObj chooses between the configured password and the default one.
                case 423: {
                    bleObj = new BleObj();

                    //取出密码
                    String pwd = "";
                    if (eslObj.isScanPwd()) {
                        pwd = config.getEsl_pwd();
                    } else {
                        pwd = config.getEsl_defpwd();
                    }
                    bleObj.setPwd(pwd);
                    // Passed to BleObj as a repeat count of 2. Its effect lies inside BleCore.
                    bleObj.setRepeat(2);
                    bleObj.setMac(eslObj.getMac());
                    //battery
                    bleObj.setCmdBatterSV();
                    byte[] data;
                    // Clean bitmaps "A" and "B" are rendered for the label's screen size and
                    // converted by getBmpSeven. They are saved to slots 1 and 2, and
                    // setCmdPic_show(1,2) refers to those same slot numbers.
                    Bitmap b1 = BmpUtil.getCleanBmp(context, eslObj.getMac(), eslObj.getScreen_size(), 0, "A");
                    data = BmpData.getBmpSeven(b1);
                    bleObj.setCmdSaveDataV2(data, 1, "");
                    Bitmap b2 = BmpUtil.getCleanBmp(context, eslObj.getMac(), eslObj.getScreen_size(), 0, "B");
                    data = BmpData.getBmpSeven(b2);
                    bleObj.setCmdSaveDataV2(data,2,"");
                    bleObj.setCmdPic_show(1,2);
                    bleCore.setBleObj(bleObj);
                    bleCore.connect();

                }
                break;
                //读电量
                case Ble_ConnectED:
                    tv_trainmsg.setText(getString(R.string.ble_train_data_start)+bleObj.getMac());
                    bleCore.sendCmd();
                    break;
                //读电量成功
                case Ble_TrainSucc:
                    tv_trainmsg.setText( getString(R.string.train_succ)+bleObj.getMac());
                    bleCore.disConnect();
                    break;
                //训练失败
                case Ble_TrainFail:
                    tv_trainmsg.setText(getString(R.string.ble_train_fail)+bleObj.getMac());
                    bleCore.disConnect();
                    break;
                case Ble_Scan:{
                    // Second filter: the scanned MAC must match the text field ignoring case. A
                    // result for a label the user has since replaced is dropped.
                    BleScanObj obj = (BleScanObj)msg.obj;
                    if (!obj.getMac().equalsIgnoreCase(textMac.getText().toString())) return;
                    // eslObj is replaced with the record BleUtil builds from the advertisement and
                    // the database.
                    eslObj = BleUtil.getEslObj(obj,db);
                    String battStr = Utils.Bat2Str(context,eslObj);
                    textBatter.setText(battStr);
                    // The version field shows getSub_v turned into a string, not SVersion as the
                    // NFC path does.
                    textVersion.setText(eslObj.getSub_v()+"");
                    if (eslObj.isAuth()){
                        textAuth.setText(R.string.esl_isauth);
                    }else{
                        textAuth.setText(R.string.esl_noauth);
                    }
                    // Stops the scan and the timeout so the timer task cannot later post Msg_NoEsl
                    // or clear eslObj.
                    cancelTimer();
                    ToastView.showToast(context,getResources().getString(R.string.read_suc));
                    if (dialog.isShowing()){
                        dialog.dismiss();
                    }
                    tongJi.addObj(eslObj.getMac(),eslObj.SVersion,"读设备-扫描Ble");
                    break;}
                case Ble_DisConnect:
                    //断开了连接，
                    if (bleObj.getState() == 0) {
                        //清空屏幕
                        EslObj e = DBEsl.queryByMac(db, bleObj.getMac());
                        if (e != null) {
                            e.setInfo_MSG1("");
                            DBEsl.update(db, e);
                        }
                        train_result = bleObj.getMac() + getString(R.string.ble_clear_succ);
                        tongJi.addObj(bleObj.getMac(), bleObj.getJson().optString("sv"),"读设备-Ble");
                    }else {
                        Log.w(TAG, bleObj.getErrinfo());
                        train_result = bleObj.getMac() + ErrInfo.getReason(ReadDeviceInfoActivity.this,bleObj.getErrinfo());
                    }
                    // After the user's own disconnect (506) its result is already shown.
                    if (!alertDial.isShowing()) break;
                    alertDial.dismiss();
                    showAlertDial(train_result);
                    break;
                // The user pressed the disconnect button in the training dialog. The disconnect
                // text replaces the previous train_result.
                case Interrup_Map:
                    // The disconnect later also triggers Ble_DisConnect. Because alertDial is
                    // dismissed here first, that branch stops at its isShowing check.
                    bleCore.disConnect();
                    alertDial.dismiss();
                    train_result =textMac.getText().toString()+ getString(R.string.disconnect_map);
                    showAlertDial(train_result);
                    break;
            }
        }
    };

    /**
     * Timeout state shared by the UI thread and the Timer thread. taskGoing lets a task that fires
     * after cancelTimer do nothing.
     */
    Timer timer = null;
    TimerTask task = null;
    boolean taskGoing = false;
    /**
     * 开启超时计时
     */
    private void timerStart(){

        // Cleared first so a task from the old timer that is already running skips its body.
        if (taskGoing){
            taskGoing = false;
        }
        if (timer != null){
            timer.cancel();
            timer = null;
        }

        if (task != null){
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
                    eslObj.clear();
                    mhandler.sendEmptyMessage(Msg_NoEsl);
                }
            }
        };
        if(timer!=null && task!=null) timer.schedule(task, 5000L);

        // Set only after scheduling. The task reads it when it fires after 5000 ms to decide
        // whether to act.
        taskGoing = true;
    }

    /**
     * Stops scanning and the timeout. It runs from the dialog's stop button and from a matching
     * Ble_Scan message.
     */
    private void cancelTimer(){
        if(bleScan.isScan()) {
            bleScan.stopScanDevice();
        }
        if (taskGoing){
            taskGoing = false;
        }
        if (timer != null){
            timer.cancel();
            timer = null;
        }

        if (task != null){
            task.cancel();
            task = null;
        }
    }

    /**
     * Opens the non-cancelable scanning dialog, starts a scan if none is running and starts the
     * timeout. The stop button dismisses the dialog and runs cancelTimer. btn_read and a valid QR
     * result call it.
     */
    private void stopDialog(){
        alertBuilder = new AlertDialog.Builder(context);
        alertBuilder.setTitle(R.string.ble_scaning);
        alertBuilder.setCancelable(false);
        alertBuilder.setPositiveButton(R.string.ble_scan_stop, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                cancelTimer();
            }
        });
        dialog = alertBuilder.create();
        dialog.show();
        if (!bleScan.isScan()) {
            bleScan.scanDevice();
        }
        timerStart();
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {

    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_read_device_info;
    }

    @Override
    protected void init(Bundle savedInstanceState) {

        showStatusView(true);
        setTitle(getResources().getString(R.string.title_read));
        initView();
        initData();
        mNfcAdapter = NfcUtil.InitNfc(context);

    }

    @Override
    protected void onStart() {
        super.onStart();
        //蓝牙扫描
        if (bleScan == null) {
            bleScan = BleScan.getInstance(context);
        }
        bleScan.setScanBleName("fntable");
        bleScan.setOnScanCallBack(new BleScanCallBack() {
            @Override
            public void ScanResult(BleScanObj obj) {
                // Advertisements whose JSON doesn't match screenEnum are ignored before the MAC
                // check.
                if (BleUtil.isNotSevenTable(obj.getJson(),screenEnum)) return;

                // Exact, case-sensitive comparison with eslObj's MAC. The handler compares against
                // the text field again, ignoring case. Only the wanted label restarts the timeout.
                if (obj.getMac().equals(eslObj.getMac())) {
                    timerStart();
                    Message msg = new Message();
                    msg.what = Ble_Scan;
                    msg.obj = obj;
                    mhandler.sendMessage(msg);
                }
            }

            @Override
            public void OnErr(int errcod) {

            }
        });

            if (bleCore == null){
                bleCore = new BleCore(context);
            }
            bleCore.setOnBleCoreCallBack(new BleCoreCallBack() {
                @Override
                public void DisConnect(int errCode) {
                    mhandler.sendEmptyMessage(Ble_DisConnect);
                }

                @Override
                public void Connect() {
                    mhandler.sendEmptyMessage(Ble_ConnectED);
                }

                @Override
                public void TrainsFail(int errorCode) {
                    mhandler.sendEmptyMessage(Ble_TrainFail);
                }

                @Override
                public void TrainsSucc() {
                    mhandler.sendEmptyMessage(Ble_TrainSucc);
                }
            });

        //nfc
        if (nfcThread == null) {
            nfcThread = NfcThread.getIntance(context);
        }
        nfcThread.setCallBack(new NfcCallBack() {
            @Override
            public void Init_SUCC() {
                //初始化成功
                mhandler.sendEmptyMessage(NFC_InitSucc);
            }

            @Override
            public void Init_FAIL() {
                //初始化失败
                mhandler.sendEmptyMessage(NFC_InitFail);
            }

            @Override
            public void Train_SUCC() {

                mhandler.sendEmptyMessage(NFC_TrainSucc);
            }

            @Override
            public void Train_FAIL() {
                //训练失败
                mhandler.sendEmptyMessage(NFC_TrainFail);
            }
        });
        //nfc view
        if (mNfcAdapter == null) {
            tv_nfctip.setVisibility(View.GONE);
        } else {
            tv_nfctip.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The training dialog is built once here. Its negative button only posts Interrup_Map, so the
     * disconnect and result handling happen on the handler.
     */
    private void initView() {
        tv_nfctip = findViewById(R.id.tv_nfc_tip);
        imageScanQr = findViewById(R.id.image_scan_qr);
        imageScanQr.setOnClickListener(this);

        //设置监听
        btnRead = findViewById(R.id.btn_read);
        btnRead.setOnClickListener(this);
        btnClear = findViewById(R.id.btn_clear);
        btnClear.setOnClickListener(this);
        //设置文本view
        textMac = findViewById(R.id.text_mac);
        textBatter = findViewById(R.id.text_batter);
        textVersion = findViewById(R.id.text_version);
        textScreenSize = findViewById(R.id.text_screen_size);
        textAuth = findViewById(R.id.text_auth);

        //训练dialog
        View v = LayoutInflater.from(context).inflate(R.layout.ble_training,null);
        tv_trainmsg = v.findViewById(R.id.tv_item0);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(v);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.disconnect_map, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mhandler.sendEmptyMessage(Interrup_Map);
            }
        });

        alertDial = builder.create();
    }

    private void initData() {
        // Gives eslObj a cleared state with no MAC. The clear button then refuses to act until a
        // MAC has been set from a QR result or an NFC read.
        if (eslObj == null){
            eslObj = new EslObj();
        }
        eslObj.clear();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 2) {//打开蓝牙的
            return;
        }

        if (requestCode == 1){

            if (resultCode == Activity.RESULT_OK) {
                String mac = data.getStringExtra("result");
                mac = FinalUtils.stringIsMac(mac);
                if (mac.equals("")) {
                    ToastView.showToast(context, getResources().getString(R.string.mac_error));
                    return;
                }
                // Same upsert as the NFC path: a new label gets a row holding only its MAC.
                eslObj = DBEsl.queryByMac(db, mac);
                if (eslObj == null) {
                    eslObj = new EslObj();
                    eslObj.setMac(mac);

                    DBEsl.insert(db, eslObj);
                }
                textMac.setText(mac);
                //清空所有的
                textBatter.setText("");
                textAuth.setText("");
                textVersion.setText("");
                // If Bluetooth is off, getBleIsOpen returns false and scanning is skipped. The MAC
                // stays in the field for btn_read.
                if (!BleUtil.getBleIsOpen(context, this)) return;

                stopDialog();

            }
            return;
        }

    }


    @Override
    protected void onResume() {
        super.onResume();
        if (mNfcAdapter != null) {
            if (mNfcAdapter.isEnabled()) {
                NfcUtil.EnableForeground(this, mNfcAdapter);
            } else {
                NfcUtil.OpenNfc(this);
            }
        }else { return;}
        if (tag == null) return;
        if (nfcObj == null) {
            nfcObj = new NfcObj();
            nfcObj.setCurrPwd(config.getEsl_defpwd());
        }else {
            nfcObj.clear();
        }
        nfcThread.setNfcObj(nfcObj);
        nfcThread.setTag(tag);
        nfcThread.Init_CMD();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mNfcAdapter != null) {
            mNfcAdapter.disableForegroundDispatch(this);
        }
        if (tag != null) {
            tag = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (null != intent) {
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        } else {
            tag = null;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.top_return:
                finish();
                break;
            //扫描mac
            case R.id.image_scan_qr:
                if (!FinalUtils.isFastClick()) return;
                scanBarcode();
                break;
            case R.id.btn_read:
                if (!FinalUtils.isFastClick()) return;
                // This path reads the MAC from the text field, while the scan callback compares
                // against eslObj's MAC, so both must hold the same label.
                String mac = textMac.getText().toString();
                mac = FinalUtils.stringIsMac(mac);
                if (mac.equals("")) {
                    ToastView.showToast(context, getResources().getString(R.string.mac_error));
                    return;
                }

                if (!BleUtil.getBleIsOpen(context, this)) return;

                stopDialog();

                break;
            case R.id.btn_clear:
                if (!FinalUtils.isFastClick()) return;
                //先判断mac
                if (TextUtils.isEmpty(eslObj.getMac())) {
                    ToastView.showToast(context, getResources().getString(R.string.mac_error));
                    return;
                }
                //判断蓝牙开关
                if (!BleUtil.getBleIsOpen(context, this)) return;
                tv_trainmsg.setText(getResources().getString(R.string.ble_connect_start) + textMac.getText().toString());
                // The dialog is shown before message 423 is handled, so tv_trainmsg is visible
                // when the connect and train updates arrive.
                alertDial.show();
                Message msg = new Message();
                msg.what = 423;
                mhandler.sendMessage(msg);

                break;

        }
    }

    /**
     * 扫码蓝牙的Mac
     */
    public void scanBarcode() {

        CameraUtil.checkPermission(this); //获取权限 之后再打开扫描
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case CameraUtil.REQUEST_CODE_PERMIISON:
                boolean success = true;
                for (int i = 0; i < grantResults.length; ++i) {
                    if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                        success = false;
                        break;
                    }
                }
                if (success) {
                    CameraUtil.onPermissionGranted(this);
                }
                break;
        }

    }

}

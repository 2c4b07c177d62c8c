/*
 * Runs the batch-transfer screen, which renders one or two templates with the data of a chosen
 * group's members and writes the resulting images to e-paper tags by NFC or BLE. Choosing a group
 * reads the current room from DBInfo, fetches that room's members over HTTP and stores them in
 * groupInfos; choosing template A or B renders bmpA or bmpB for the member at showInfoNo. An NFC
 * tag arriving through onNewIntent is processed in onResume as two command rounds: a
 * device-information check, then an image save. A scanned MAC starts a BLE connect that sends the
 * same images. Library callbacks and HTTP replies reach the UI only as messages to mhandler, which
 * holds the whole transfer state machine.
 */
package com.galnevia.sevencolor.activity.senior;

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
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.example.thirdlibrary.BmpData;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.Temp.StyleObj;
import com.galnevia.sevencolor.Temp.StyleUtil;
import com.galnevia.sevencolor.activity.InfoGroup.GroupSelectActivity;
import com.galnevia.sevencolor.activity.SettingActivityNew;
import com.galnevia.sevencolor.activity.Simple.MapActivity;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.activity.template.StyleListActivity;
import com.galnevia.sevencolor.comm.IntentKey;
import com.galnevia.sevencolor.comm.Utils;
import com.galnevia.sevencolor.db.DBEsl;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.db.DBKey;
import com.galnevia.sevencolor.db.DBStaff;
import com.galnevia.sevencolor.obj.EslObj;
import com.galnevia.sevencolor.obj.InfoObj;
import com.galnevia.sevencolor.obj.RoomList;
import com.galnevia.sevencolor.obj.RoomObj;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.utils.BleUtil;
import com.galnevia.sevencolor.utils.CameraUtil;
import com.galnevia.sevencolor.utils.ErrInfo;
import com.galnevia.sevencolor.utils.FinalUtils;
import com.galnevia.sevencolor.utils.NfcUtil;
import com.galnevia.sevencolor.view.BtnView;
import com.galnevia.sevencolor.view.ToastView;
import com.sl.fnble.BleCore;
import com.sl.fnble.BleCoreCallBack;
import com.sl.fnble.BleObj;
import com.sl.fnnfc.comm.NfcCallBack;
import com.sl.fnnfc.comm.NfcObj;
import com.sl.fnnfc.comm.NfcThread;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SeniorSyncActivity extends BaseActivity{//高级批量传输
    private BtnView btnView;
    private ImageView imageScanQr;
    private ImageView imageNfc;//nfc按钮
    private ImageView btnNfc;
    private BleCore bleCore;
    private NfcThread nfcThread;
    protected Tag tag;

    /**
     * Set only when Http_GroupInfoRes finds a RoomList entry whose id equals roomid; while it
     * stays null, onStart disables the next button.
     */
    private RoomObj roomObj = null;
    /**
     * Members of the chosen room in server order; refilled on each Http_GroupInfoRes and indexed
     * by showInfoNo.
     */
    private List<InfoObj> groupInfos = new ArrayList<>();
    /**
     * Templates picked through StyleListActivity; both are cleared whenever the chosen room
     * changes, and either may be null.
     */
    private StyleObj styleA = null;
    private StyleObj styleB = null;
    private AlertDialog alertDial;//传输提示dialog
    private TextView tv_trainmsg;
    /**
     * Result text shown after a BLE session ends; Ble_DisConnect overwrites it and Interrup_Map
     * appends to it.
     */
    private String train_result;
    /**
     * Tag record for the current transfer, found by MAC or newly inserted; the NFC second round
     * and the BLE start message 423 both read it.
     */
    private EslObj eslObj;

    ImageButton btnLeft;
    ImageButton btnRight;
    ImageView imgShowStyleA;
    ImageView imgShowStyleB;
    private TextView tv_stylea;
    private TextView tv_styleb;
    private TextView tv_selgroup;
    private Button btnNext;
    /**
     * Rendered images that are sent to the tag; a null bitmap means that slot is skipped, and both
     * null blocks NFC and scan transfers.
     */
    Bitmap bmpA = null;
    Bitmap bmpB = null;
    TextView pageText;//当前页数
    /**
     * Number of members, which is also the number of preview pages; 0 when no group is loaded or
     * the group is empty.
     */
    private int allPage = 0;
    /**
     * Zero-based index of the previewed member, kept within 0..allPage-1 by the page buttons and
     * reset to 0 on a new member list.
     */
    int showInfoNo = 0;//显示序号
    /**
     * Id of the room whose members are loaded; an empty value means no group, which blocks
     * template selection.
     */
    String roomid = "";
    /**
     * Message text saved on the tag record after a successful NFC transfer.
     */
    String saveString = "";

    /**
     * BLE job built in message 423; later BLE messages read its MAC, state and error, so they
     * assume a connect was started first.
     */
    BleObj bleObj;

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_seniorsync;
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // init runs the view setup; the NFC adapter and the BLE and NFC helpers are set up later
        // in onStart.
        showStatusView(true);
        hideBackView();
        setTitle(getResources().getString(R.string.title_senior_sync));
        init_ids();
    }

    private void init_ids(){
        imageScanQr = findViewById(R.id.image_scan_qr);
        imageScanQr.setOnClickListener(this);
        imageNfc = findViewById(R.id.image_nfc);
        imageNfc.setOnClickListener(this);
        btnNfc = findViewById(R.id.btn_nfc);
        btnNfc.setOnClickListener(this);
        btnView =findViewById(R.id.btn_button);
        btnView.setCurr_activity(3);
        // Result code 1 opens the map screen and 3 the settings screen, each replacing this
        // activity; any other code returns before starting anything.
        btnView.setOnClickListener(new BtnView.BtnButtonResult() {
            @Override
            public void onResult(int resultCode) {
                Intent intent = new Intent();
                switch (resultCode){
                    case 1:
                        intent.setClass(context, MapActivity.class);
                        break;
                    case 3:
                        intent.setClass(context, SettingActivityNew.class);
                        break;
                    default:
                        return;
                }
                startActivity(intent);
                finish();
            }
        });
        btnLeft = findViewById(R.id.show_previous);
        btnLeft.setOnClickListener(this);
        btnRight = findViewById(R.id.show_next);
        btnRight.setOnClickListener(this);
        tv_stylea = findViewById(R.id.tv_stylea);
        tv_styleb = findViewById(R.id.tv_styleb);
        imgShowStyleA = findViewById(R.id.img_show_style_a);
        imgShowStyleB = findViewById(R.id.img_show_style_b);
        imgShowStyleA.setOnClickListener(this);
        imgShowStyleB.setOnClickListener(this);
        btnNext = findViewById(R.id.btn_next);
        btnNext.setOnClickListener(this);
        tv_selgroup = findViewById(R.id.tv_selectgroup);
        tv_selgroup.setOnClickListener(this);
        pageText = findViewById(R.id.text_page);
        setPageText(allPage);
        // The transfer dialog is built once and reused for every BLE session; tv_trainmsg is the
        // line updated as the connect progresses.
        View dView = LayoutInflater.from(context).inflate(R.layout.ble_training,null);
        tv_trainmsg = dView.findViewById(R.id.tv_item0);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(dView);
        // The dialog cannot be cancelled. It closes only when the disconnect button sends
        // Interrup_Map, or when a BLE disconnect arrives as Ble_DisConnect.
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.disconnect_map, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mhandler.sendEmptyMessage(Interrup_Map);
            }
        });
        alertDial = builder.create();
    }

    NfcAdapter mNfcAdapter = null;
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        Log.w(TAG,"hasFocus = "+hasFocus);
        // The NFC icon is hidden when the device has no adapter, otherwise its image reflects
        // whether NFC is switched on, refreshed each time focus changes.
        if(mNfcAdapter == null ){
            imageNfc.setVisibility(View.GONE);
        }else {
            imageNfc.setVisibility(View.VISIBLE);
            if(mNfcAdapter.isEnabled()){
                imageNfc.setImageResource(R.mipmap.icon_nfc_on);
            }else {
                imageNfc.setImageResource(R.mipmap.icon_nfc_off);
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The adapter is looked up again on every start so that switching NFC on or off in
        // settings is seen on return.
        mNfcAdapter = NfcUtil.InitNfc(context);
        // The BLE and NFC helpers are created once, but their callbacks are re-registered on each
        // start; each callback only posts a message so the work runs on the handler's thread.
        if (bleCore == null) {
            bleCore = new BleCore(context);
        }
        bleCore.setOnBleCoreCallBack(new BleCoreCallBack() {
            @Override
            public void DisConnect(int State) {
                mhandler.sendEmptyMessage(Ble_DisConnect);
            }

            @Override
            public void Connect() {
                mhandler.sendEmptyMessage(Ble_ConnectED);
            }

            @Override
            public void TrainsFail(int GattErr) {
                mhandler.sendEmptyMessage(Ble_TrainFail);
            }

            @Override
            public void TrainsSucc() {
                mhandler.sendEmptyMessage(Ble_TrainSucc);
            }
        });
        if (nfcThread == null) {
            nfcThread = NfcThread.getIntance(context);
        }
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
        // When NFC is off, the user is sent to NfcUtil.OpenNfc right away.
        if(mNfcAdapter == null ){
            imageNfc.setVisibility(View.INVISIBLE);
        }else {
            imageNfc.setVisibility(View.VISIBLE);
            if(mNfcAdapter.isEnabled()){
                imageNfc.setImageResource(R.mipmap.icon_nfc_on);
            }else {
                imageNfc.setImageResource(R.mipmap.icon_nfc_off);
                NfcUtil.OpenNfc(this);
            }
        }
        // Until a group has loaded and been matched to a room, the next step stays disabled.
        if(roomObj == null){
            if(btnNext.isEnabled()){
                btnNext.setEnabled(false);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(DBG)Log.w(TAG,"onResume()。。。");
        // Foreground dispatch is enabled on each resume so tags are delivered to this activity
        // through onNewIntent.
        if(mNfcAdapter != null ){
            NfcUtil.EnableForeground(this, mNfcAdapter);
            // Android calls onPause, then onNewIntent, then onResume when a tag arrives, so a
            // non-null tag here is a new tag to process; onPause clears it so each tag is handled
            // once.
            if (tag == null) {
                return;
            }
            // A transfer already in progress, or no rendered template, ignores the tag.
            if(progressShowing){
                return;
            }
            if(bmpA == null && bmpB == null){
                ToastView.showToast(context, R.string.choose_style);
                return;
            }
            showProgress(getString(R.string.nfc_train_wait));
            if (nfcObj == null) {
                nfcObj = new NfcObj();
            }
            // Leftover commands from the previous tag are cleared before Init_CMD. Success comes
            // back as NFC_InitSucc and failure as NFC_InitFail.
            nfcObj.clear();
            nfcThread.setNfcObj(nfcObj);
            nfcThread.setTag(tag);
            nfcThread.Init_CMD();
            Utils.Vibrate(context, 1000);//震动milliseconds毫秒
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Clearing the tag keeps a later resume, such as a return from another screen, from
        // transferring to a tag that is no longer present.
        if(tag!=null){
            tag = null;
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if(DBG)Log.w(TAG,"onNewIntent()...");
        setIntent(intent);
        if (intent != null) {
            // A null intent clears the tag, so onResume then does nothing.
            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        } else {
            tag = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks for which FinalUtils.isFastClick(500) returns false are dropped, which keeps
        // repeated taps from starting screens or transfers twice.
        if (!FinalUtils.isFastClick(500))
            return;
        switch (v.getId()) {
            case R.id.btn_next://下一步
                // An unchosen template is stored as an empty id, so the next screen receives both
                // keys in every case.
                String a = "";
                String b = "";
                if(styleA!=null){
                    a = styleA.getId();
                }
                DBInfo.updateString(db,screenEnum.type,DBKey.Key_D_TempAId,a);
                if(styleB!=null){
                    b = styleB.getId();
                }
                DBInfo.updateString(db,screenEnum.type,DBKey.Key_D_TempBId,b);
                skipActivity(DInfoActivity.class);
                break;
            case R.id.image_scan_qr://扫一扫
                // Scanning needs Bluetooth on and at least one rendered template; the transfer
                // itself starts only when a scan result comes back with request code 1.
                if(!BleUtil.getBleIsOpen(context,this)) return;
                if(bmpA == null && bmpB == null){
                    ToastView.showToast(context, R.string.choose_style);
                    return;
                }
                CameraUtil.checkPermission(this);
                break;
            case R.id.btn_nfc:
                break;
            case R.id.image_nfc://nfc
                if(mNfcAdapter != null ){
                    if(mNfcAdapter.isEnabled()){
                        ToastView.showToast(context,getString(R.string.nfc_sync));
                    }else {
                        NfcUtil.OpenNfc(this);
                    }
                }
                break;
            case R.id.img_show_style_a:
                // Templates are filled with member data, so a group must be chosen first.
                if(roomid.equals("")){
                    ToastView.showToast(context, R.string.esl_sel_info);
                }else {
                    Intent in = new Intent();
                    in.setClass(this, StyleListActivity.class);
                    // The request code doubles as the select_style extra. Select_TempA means
                    // template A and Select_TempB means template B, matched in onActivityResult.
                    in.putExtra("select_style",IntentKey.Select_TempA);
                    startActivityForResult(in, IntentKey.Select_TempA);
                }
                break;
            case R.id.img_show_style_b:
                if(roomid.equals("")){
                    ToastView.showToast(context, R.string.esl_sel_info);
                }else {
                    Intent in = new Intent();
                    in.setClass(this, StyleListActivity.class);
                    in.putExtra("select_style",IntentKey.Select_TempB);
                    startActivityForResult(in, IntentKey.Select_TempB);
                }
                break;
            case R.id.show_previous:
                if(styleA == null && styleB == null){
                    ToastView.showToast(context, R.string.esl_sel_temp);
                    return;
                }
                // Paging stops at both ends. With allPage 3, previous from index 0 and next from
                // index 2 change nothing; with allPage 0, next never moves because 0 < -1 is
                // false.
                if(showInfoNo>0){
                    showInfoNo--;
                    setStyleShow(groupInfos,showInfoNo);
                }
                break;
            case R.id.show_next:
                if(styleA == null && styleB == null){
                    ToastView.showToast(context, R.string.esl_sel_temp);
                    return;
                }
                if(showInfoNo<(allPage-1)){
                    showInfoNo++;
                    setStyleShow(groupInfos,showInfoNo);
                }
                break;
            // The SeniorSync extra is passed to the group screen; the chosen room is read back
            // from DBInfo, not from the result intent.
            case R.id.tv_selectgroup: {
                Intent in = new Intent();
                in.setClass(context, GroupSelectActivity.class);
                in.putExtra("SeniorSync",true);
                startActivityForResult(in, IntentKey.Select_Room);
                break;
            }
            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed child screens change nothing.
        if(resultCode != RESULT_OK){
            return;
        }
        // Request code 1 carries a scanned string in the result extra. FinalUtils.stringIsMac
        // returns an empty string for text it does not accept, which only shows an error toast.
        if(requestCode ==1){
            if(bmpA == null && bmpB == null){
                ToastView.showToast(context, R.string.choose_style);
                return;
            }
            String val = data.getStringExtra("result");
            String macString = FinalUtils.stringIsMac(val);
            if(!macString.equals("")){
                tv_trainmsg.setText(getResources().getString(R.string.ble_connect_start)+val);
                alertDial.show();
                // A tag scanned for the first time gets a new record holding only its MAC, so
                // later steps always have an eslObj.
                eslObj = DBEsl.queryByMac(db,macString);
                if(eslObj == null){
                    eslObj = new EslObj();
                    eslObj.setMac(macString);
                    DBEsl.insert(db,eslObj);
                }
                // Message 423 builds the BLE job and connects; the dialog shown just before stays
                // up until the disconnect.
                mhandler.sendEmptyMessage(423);
            }else {
                ToastView.showToast(context,getResources().getString(R.string.mac_error)+" "+val);
            }
        }
        if(requestCode == IntentKey.Select_Room){//修改room
            // The room is compared with roomid so that choosing the same group again neither
            // reloads members nor drops the chosen templates.
            String roomval = DBInfo.getString(db,screenEnum.type,DBKey.Key_RoomCurr, "");
            Log.w(TAG,"room "+roomval+"   roomid = "+roomid);
            // A new room clears both templates and bitmaps, because they were filled with the old
            // group's data; the member fetch runs asynchronously and finishes in
            // Http_GroupInfoRes.
            if(!roomval.equals(roomid)){
                roomid = roomval;
                SyncGroupInfo(roomval);
                styleA = null;
                styleB = null;
                bmpA = null;
                bmpB = null;
                imgShowStyleA.setImageResource(R.mipmap.ic_empty);
                tv_stylea.setVisibility(View.VISIBLE);
                imgShowStyleB.setImageResource(R.mipmap.ic_empty);
                tv_styleb.setVisibility(View.VISIBLE);
            }
        }
        // The template is rendered once without data, then setStyleShow fills it with the current
        // member and re-renders, replacing bmpA.
        if(requestCode == IntentKey.Select_TempA){
            String id = data.getStringExtra("temp_id");
            styleA = StyleUtil.getStyle(context,db,screenEnum,id);
            tv_stylea.setVisibility(View.INVISIBLE);
            bmpA = StyleUtil.getBmp(styleA);
            imgShowStyleA.setImageBitmap(bmpA);
            // Choosing any template enables the next step, even before the group reply has
            // arrived.
            if(!btnNext.isEnabled()){
                btnNext.setEnabled(true);
            }
            setStyleShow(groupInfos,showInfoNo);
        }
        if(requestCode == IntentKey.Select_TempB){
            String id = data.getStringExtra("temp_id");
            styleB = StyleUtil.getStyle(context,db,screenEnum,id);
            tv_styleb.setVisibility(View.INVISIBLE);
            bmpB = StyleUtil.getBmp(styleB);
            imgShowStyleB.setImageBitmap(bmpB);
            if(!btnNext.isEnabled()){
                btnNext.setEnabled(true);
            }
            setStyleShow(groupInfos,showInfoNo);
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back needs two presses within 2000 ms to close the screen. A press at time t shows the
        // hint and records t; a second press before t+2000 finishes, and a later one shows the
        // hint again. Since exitTime starts at 0, the first press always shows the hint.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            if ((System.currentTimeMillis() - exitTime) > 2000) {
                ToastView.showToast(context, getString(R.string.key_appexit));
                exitTime = System.currentTimeMillis();
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Time of the last back press that showed the exit hint.
     */
    private long exitTime = 0;
    /**
     * Command container for the current NFC tag; created on the first tag and cleared before each
     * new one.
     */
    private NfcObj nfcObj = null;
    /**
     * Round of the NFC exchange, NFC_SV for the device check or NFC_SaveShowPic for the image
     * save; it decides what an NFC_TrainSucc means.
     */
    private int nfc_status = 0;

    /**
     * Created on the main thread with the field's initialiser, so every message, including those
     * posted from library and HTTP callbacks, is handled on the UI thread.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            StringBuilder sb;
            // The message codes are: NFC_InitFail/NFC_InitSucc for NFC init fail/success,
            // NFC_TrainFail/NFC_TrainSucc for NFC transfer fail/success, NFC_SaveShowPic for the
            // NFC image step, 423 for the BLE start, Ble_ConnectED–Ble_TrainFail for BLE connect,
            // disconnect, success and fail, Interrup_Map for a user abort, Http_GroupInfoRes for
            // group data and Http_Err for a failed group query.
            switch (msg.what) {
                case Http_Err:
                    // The group is taken as not chosen, so choosing it again queries it again.
                    roomid = "";
                    ToastView.showToast(context, msg.obj.toString());
                    break;
                case NFC_InitSucc://nfc初始化成功
                    // NFC_SV marks the first NFC round, which reads device information. The
                    // NFC_TrainSucc that follows this round is handled as a check, not as the end
                    // of the transfer.
                    nfc_status = NFC_SV;
                    // The current time is written in yyyyMMddHHmmss form, 14 digits, as the tag's
                    // time command ahead of the queries.
                    Date date = new Date();
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
                    String timeString = sdf.format(date);
                    nfcObj.setCmdTime(timeString);
                    // Requests the software and hardware versions, MAC, battery, password flag and
                    // auth flag; Train_CMD sends them all in one exchange and reports
                    // NFC_TrainSucc or NFC_TrainFail.
                    nfcObj.setCmdSV();
                    nfcObj.setCmdHV();
                    nfcObj.setCmdMac();
                    nfcObj.setCmdBatter();
                    nfcObj.setCmdIsPwd();
                    nfcObj.setCmdIsAuth();
                    nfcThread.Train_CMD();
                    break;
                case NFC_InitFail:
                case NFC_TrainFail:
                    cancelProgress();
                    // Both NFC failures close the progress and show the reason decoded from the
                    // error info stored in nfcObj.
                    showAlertDial(ErrInfo.getReason(SeniorSyncActivity.this,nfcObj.getErr_info()));
                    break;
                case NFC_TrainSucc:
                    // The first NFC_TrainSucc (status NFC_SV) parses the tag's reply and rejects
                    // tags that isNotSevenTable flags. The second NFC_TrainSucc (status
                    // NFC_SaveShowPic) means the images were written.
                    if(nfc_status == NFC_SV) {
                        JSONObject jsonObj = nfcObj.getJson();
                        sb = new StringBuilder();
                        // isNotSevenTable fills sb with the reason when the tag is rejected, and
                        // the transfer stops before any image is written.
                        if (NfcUtil.isNotSevenTable(context, jsonObj, screenEnum, sb)) {
                            cancelProgress();
                            showAlertDial(sb.toString());
                            return;
                        }
                        // The MAC in the tag's reply, not a scanned one, picks or creates the
                        // database record.
                        String macString = jsonObj.optString("mac");

                        eslObj = DBEsl.queryByMac(db, macString);
                        if (eslObj == null) {
                            eslObj = new EslObj();
                            eslObj.setMac(macString);
                            DBEsl.insert(db, eslObj);
                        }
                        // These fields are only set in memory here; they reach the database with
                        // DBEsl.update after the image round succeeds.
                        eslObj.setSVersion(jsonObj.optString("sv"));
                        eslObj.setScanPwd(jsonObj.optBoolean("pwd"));
                        eslObj.setHVersion(jsonObj.optString("hv"));
                        // The image round runs as its own message, keeping the tag session going
                        // without the user tapping again.
                        mhandler.sendEmptyMessage(NFC_SaveShowPic);
                    }else {
                        // This branch relies on eslObj being set during the first round. The
                        // current member's first message (none when the group is empty) is saved
                        // against the tag.
                        saveString = showInfoNo < groupInfos.size() ? groupInfos.get(showInfoNo).getMsg(1) : "";
                        eslObj.setInfo_MSG1(saveString);
                        DBEsl.update(db,eslObj);
                        showAlertDial(R.string.train_succ);
                        cancelProgress();
                        tongJi.addObj(eslObj.getMac(),eslObj.getSVersion(),"批量-NFC");
                    }
                    break;
                case NFC_SaveShowPic://检测成功
                    nfc_status = NFC_SaveShowPic;
                    // A password is sent only when the tag reported one in the first round, taken
                    // from config.getEsl_pwd.
                    String pwdString = "";
                    if(eslObj.isScanPwd()){
                        pwdString = config.getEsl_pwd();
                    }
                    nfcObj.setCurrPwd(pwdString);
                    // Template A is saved in slot 1 and template B in slot 2, and setCmdShowPic
                    // gets 0 for a missing one. With only B chosen the call is setCmdShowPic(0,
                    // 2).
                    int a = 0;
                    int b = 0;
                    if(bmpA != null){
                        byte[] bytes1 = BmpData.getBmpSeven(bmpA);
                        nfcObj.setCmdSaveDataV2(bytes1,1,"");
                        a = 1;
                    }
                    if(bmpB != null){
                        byte[] bytes1 = BmpData.getBmpSeven(bmpB);
                        nfcObj.setCmdSaveDataV2(bytes1,2,"");
                        b = 2;
                    }
                    nfcObj.setCmdShowPic(a,b);
                    nfcThread.Train_CMD();
                    break;
                case Ble_ConnectED://连接成功
                    // The text and the command use the bleObj built in 423, so Ble_ConnectED is
                    // valid only after a connect has started there.
                    tv_trainmsg.setText(getString(R.string.ble_train_data_start)+bleObj.getMac());
                    bleCore.sendCmd();
                    break;
                case 423://连接
                    // A fresh job per connect; state 2 is set here, and Ble_DisConnect counts the
                    // session as a success only when the library has set the state to 0.
                    bleObj = new BleObj();
                    bleObj.setPwd(config.getEsl_defpwd());
                    bleObj.setMac(eslObj.getMac());
                    bleObj.setState(2);
                    bleObj.setCmdBatterSV();
                    bleObj.setPwd("");
                    a = 0;
                    b = 0;
                    // Same slot numbering as the NFC image round: A goes to slot 1, B to slot 2,
                    // and 0 marks a template not chosen.
                    if(bmpA != null){
                        byte[] bytes1 = BmpData.getBmpSeven(bmpA);
                        bleObj.setCmdSaveDataV2(bytes1,1,"");
                        a = 1;
                    }
                    if(bmpB != null){
                        byte[] bytes1 = BmpData.getBmpSeven(bmpB);
                        bleObj.setCmdSaveDataV2(bytes1,2,"");
                        b = 2;
                    }
                    bleObj.setCmdPic_show(a, b);
                    bleCore.setBleObj(bleObj);
                    bleCore.connect();
                    break;
                case Ble_DisConnect://断开连接
                    // The outcome is read from the job's state at disconnect, so success and
                    // failure both end through this message after Ble_TrainSucc or Ble_TrainFail
                    // call disConnect.
                    if(bleObj.getState() == 0){
                        train_result = bleObj.getMac() + getString(R.string.ble_train_succ);
                        tongJi.addObj(bleObj.getMac(),bleObj.getJson().optString("sv"),"批量-扫描Ble");
                    }else {
                        Log.w(TAG,bleObj.getErrinfo());
                        train_result = bleObj.getMac() + ErrInfo.getReason(context,bleObj.getErrinfo());
                    }
                    // After the user's own disconnect (Interrup_Map) its result is already shown.
                    if (!alertDial.isShowing()) break;
                    alertDial.dismiss();
                    showAlertDial(train_result);
                    break;
                case Ble_TrainSucc://传输结束
                    tv_trainmsg.setText(getString(R.string.train_succ)+bleObj.getMac());
                    bleCore.disConnect();
                    break;
                case Ble_TrainFail:
                    tv_trainmsg.setText(getString(R.string.ble_train_fail)+bleObj.getMac());
                    bleCore.disConnect();
                    break;
                case Interrup_Map://地图断开，不再传输
                    bleCore.disConnect();
                    alertDial.dismiss();
                    // Appends the MAC and the disconnect text to the current result before showing
                    // it.
                    train_result += bleObj.getMac()+getString(R.string.disconnect_map);
                    showAlertDial(train_result);
                    break;
                case Http_GroupInfoRes:
                    // The room's stored members are deleted before the new list is inserted, so
                    // the database holds only the latest reply.
                    DBStaff.deleteRoom(db,roomid);
                    groupInfos.clear();
                    // A parse error stops the loop: members parsed before it stay in both the list
                    // and the database, and the rest are dropped.
                    try {
                        JSONObject jsonObj = new JSONObject(msg.obj.toString());
                        JSONArray js = jsonObj.getJSONArray("result_msg");
                        for (int i = 0; i < js.length(); i++) {
                            JSONObject jsonObject = js.optJSONObject(i);
                            InfoObj infoObj = new InfoObj(jsonObject);
                            DBStaff.insert(db,infoObj);
                            groupInfos.add(infoObj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The preview goes back to the first member, and the next step stays disabled
                    // until a template is chosen again.
                    showInfoNo = 0;
                    if(btnNext.isEnabled()){
                        btnNext.setEnabled(false);
                    }
                    // The room label and roomObj come from RoomList; if no entry matches roomid,
                    // both keep their earlier values.
                    for(RoomObj roomObj1:RoomList.getInstance().getList()){//刷新显示房间
                        if(roomObj1.getRoom_id().equals(roomid)){
                            roomObj = roomObj1;
                            tv_selgroup.setText(roomObj.getRoom_name());
                        }
                    }
                    // An empty result gives allPage 0 and the page text "0/0".
                    allPage = groupInfos.size();
                    setPageText(allPage);
                    break;
            }
        }

    };
    /**
     * Fills each chosen template with the member at index no and re-renders its bitmap, so the
     * images sent by NFC or BLE always show the previewed member.
     */
    private void setStyleShow(List<InfoObj> infoList,int no){
        InfoObj infoObj = new InfoObj();
        // Outside the list, as with an empty group, a blank InfoObj is used, so the templates
        // render without member values.
        if(no<infoList.size()){
            infoObj = infoList.get(no);
        }
        if(styleA != null){
            styleA.setItemValue(infoObj);
            bmpA = StyleUtil.getBmp(styleA);
            imgShowStyleA.setImageBitmap(bmpA);
        }
        if(styleB != null){
            styleB.setItemValue(infoObj);
            bmpB = StyleUtil.getBmp(styleB);
            imgShowStyleB.setImageBitmap(bmpB);
        }
        setPageText(allPage);
    }
    /**
     * The parameter shadows the allPage field; callers pass the field. With showInfoNo 0 and
     * allPage 3 the text is "1/3".
     */
    private void setPageText(int allPage){
        if(allPage<=0){
            pageText.setText("0/0");
            return;
        }
        pageText.setText((showInfoNo+1)+"/"+allPage);
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // REQUEST_CODE_PERMIISON proceeds only if every result is granted. An empty result array
        // counts as granted because the loop never clears the flag.
        if (requestCode == CameraUtil.REQUEST_CODE_PERMIISON){
            boolean grant_result = true;
            for(int i=0;i<grantResults.length;i++){
                if(grantResults[i]!=  PackageManager.PERMISSION_GRANTED){
                    grant_result = false;
                }
            }
            if(grant_result){
                CameraUtil.onPermissionGranted(this);
            }
        }
    }
    /**
     * Requests every member of the room in one page, capped at 10000 entries, and hands the body
     * or the error to mhandler.
     */
    private void SyncGroupInfo(String room_id){//获取房间下的员工
        Log.w(TAG,"room_id "+room_id);
        String url = "https://server.example:5678/participant/query?token=" + config.getToken() + "&room_id=" + room_id+"&page=1&perPage=10000";
        new HttpRequest().GetCmd(url, new HttpRequestCall() {
            @Override
            public void Succ(String val) {
                // The reply is posted as a message because the callback may not run on the UI
                // thread, and the handler does all UI and database work.
                Message msg = new Message();
                msg.what = Http_GroupInfoRes;
                msg.obj = val;
                mhandler.sendMessage(msg);
            }

            @Override
            public void Fail(int err, String errinfo) {
                Message msg =new Message();
                msg.what = Http_Err;
                // The toast text joins the code and the description with no separator, so code 500
                // with "timeout" shows "500timeout".
                msg.obj = err + errinfo;
                mhandler.sendMessage(msg);
            }
        });
    }
}

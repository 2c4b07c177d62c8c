/*
 * Lets the user fill one or two label templates, A and B, with up to five text lines each, preview
 * them as bitmaps, and send them to an e-paper label. Sending goes over BLE after a QR scan or
 * over NFC after a tag tap. Template ids and the screen mode are kept in DBInfo per screen type,
 * and setStyle loads them and posts Msg_ChangeText, which renders the previews. Rooms and their
 * participants come from HTTP calls. Those replies, like every BLE and NFC callback, are posted to
 * mhandler and handled there in order, and the transfer handlers use the bitmaps and texts that
 * the last render left in the fields.
 */
package com.galnevia.sevencolor.activity.Simple;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.example.thirdlibrary.BmpData;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.Temp.StyleObj;
import com.galnevia.sevencolor.Temp.StyleObjItem;
import com.galnevia.sevencolor.Temp.StyleUtil;
import com.galnevia.sevencolor.activity.SettingActivityNew;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.activity.senior.SeniorSyncActivity;
import com.galnevia.sevencolor.activity.template.StyleEditActivity;
import com.galnevia.sevencolor.activity.template.StyleListActivity;
import com.galnevia.sevencolor.adapter.ISpView;
import com.galnevia.sevencolor.adapter.SpAdapter;
import com.galnevia.sevencolor.comm.HttpKey;
import com.galnevia.sevencolor.comm.IntentKey;
import com.galnevia.sevencolor.comm.SPKey;
import com.galnevia.sevencolor.comm.Utils;
import com.galnevia.sevencolor.db.DBEsl;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.db.DBKey;
import com.galnevia.sevencolor.db.DBStaff;
import com.galnevia.sevencolor.db.DBStyle;
import com.galnevia.sevencolor.obj.EslObj;
import com.galnevia.sevencolor.obj.InfoObj;
import com.galnevia.sevencolor.obj.RoomList;
import com.galnevia.sevencolor.obj.RoomObj;
import com.galnevia.sevencolor.obj.ScreenEnum;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.utils.BleUtil;
import com.galnevia.sevencolor.utils.CameraUtil;
import com.galnevia.sevencolor.utils.DensityUtil;
import com.galnevia.sevencolor.utils.ErrInfo;
import com.galnevia.sevencolor.utils.FinalUtils;
import com.galnevia.sevencolor.utils.NfcUtil;
import com.galnevia.sevencolor.view.BtnView;
import com.galnevia.sevencolor.view.ToastView;
import com.sl.comm.EslSVInfo;
import com.sl.comm.ScreenType;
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

/**
 * Uses members it does not declare, such as config, db, screenEnum, tongJi, infoThread, TAG, DBG,
 * progressShowing and the message codes; these come from BaseActivity. Every view registered with
 * this as its click listener is routed through the single onClick switch below.
 */
public class MapActivity extends BaseActivity {

    /**
     * Read from config in init with a default of 0. The version check in onStart runs only when
     * this is 0 and checkSV is true.
     */
    private int APPTYPE = 0;
    ImageButton btnLeft;
    ImageButton btnRight;
    TextView pageText;
    ImageView btnUpdate;
    private PopupWindow popUpdate;
    /**
     * str0 to str4 hold the A-side texts and str5 to str9 the B-side texts as the last
     * Msg_ChangeText render stored them, with empty fields replaced by the template's mark names.
     * btn_map and the NFC save read str0 or str5 from here rather than from the edit fields.
     */
    String str0, str1, str2, str3, str4, str5, str6, str7, str8, str9;
    private BtnView btnView;
    private RelativeLayout styleView;
    private ImageButton btnTurnStyle;
    private ImageView editStyleA, editStyleB;
    private ImageView imgView0, imgView1;
    private ImageView imageScanQr;
    private ImageView imageNfc;
    private TextView tv_img0name, tv_img1name;
    private LinearLayout ll_ainfo, ll_binfo;
    private TextView tv_ainfo, tv_binfo;
    private EditText et_AInfo0, et_AInfo1, et_AInfo2, et_AInfo3, et_AInfo4, et_BInfo0, et_BInfo1, et_BInfo2, et_BInfo3, et_BInfo4;
    /**
     * Screen mode from 0 to 4, as defined in setStyle. The value loaded in init_data is replaced
     * almost at once, because setStyle recomputes it from the template ids and writes it back.
     */
    private int screentype = 0;
    private AlertDialog alertDial;
    /**
     * Fallback template id, chosen in init_data from the screen enum. It is used whenever a stored
     * id is missing or no longer matches a template in DBStyle.
     */
    private String DefStyleID = "";
    /**
     * The loaded templates. Msg_ChangeText writes the field texts into them with setItemValue
     * before rendering, so they always carry the latest text.
     */
    private StyleObj tempObja = null;
    private StyleObj tempObjb = null;
    /**
     * Rendered previews and also the source of the bytes sent to the label, since the 9999 and
     * NFC_SaveShowPic handlers pass them to BmpData.getBmpSeven. In mode 4, bmpb is set to the
     * same Bitmap object as bmpa.
     */
    private Bitmap bmpa = null;
    private Bitmap bmpb = null;
    /**
     * An empty string means that half of the label is unused; setStyle derives screentype from
     * which of these two ids is empty.
     */
    String styleAid = "";
    String styleBid = "";
    /**
     * Loaded in init from the global DBInfo record with a default of true. It gates the update
     * check in onStart and decides the initial state of the update popup's checkbox.
     */
    private boolean checkSV = false;
    /**
     * Filled from the update-check reply in Msg_CheckSVRes. Only new_desc has an initializer; the
     * other three start as null until a reply contains their key.
     */
    private String new_name, new_version, new_uri, new_desc = "";
    /**
     * Server version code, compared with versionCode; it is 0 until a reply with versionCode
     * arrives.
     */
    private long new_code;
    private long versionCode;
    private String versionName;
    /**
     * Created once in the first onStart and reused. Its callback is replaced on each onStart, and
     * that callback only posts messages to mhandler.
     */
    private BleCore bleCore;
    private TextView tv_trainmsg;
    /**
     * True from the start of a BLE connection (message 423) until the screen-size check passes or
     * the link drops. It tells the first Ble_TrainSucc, which carries device info, apart from the
     * second, which confirms the picture.
     */
    private boolean isGetScreenSize = false;
    /**
     * Built fresh for every scanned label in the 423 handler. It carries the MAC, password, queued
     * commands, state and the reply JSON that the later BLE handlers read.
     */
    BleObj bleObj;
    /**
     * Created once in init_data and reused for every label. The NFC info phase fills it and
     * NFC_TrainSucc saves it; the BLE size check only sets its software version.
     */
    private EslObj eslObj;
    /**
     * Text gathered during one BLE transfer and shown in the result dialog. It is reset when a new
     * connection starts in the 423 handler.
     */
    private String train_result = "";

    /**
     * The same list object that the spinner adapter wraps. Handlers change it in place and then
     * call notifyDataSetChanged, so replacing the reference would detach the spinner.
     */
    private List<RoomObj> list_room;
    private Spinner sp_room;
    private SpAdapter adapter;
    /**
     * Set on spinner selection. Http_GroupInfoRes reads its id to know which room's stored
     * participants to replace.
     */
    private RoomObj currRoom = null;
    /**
     * Participants of the selected room. allPage is its size, and showInfoNo is the index whose
     * five messages are shown in the fields.
     */
    private List<InfoObj> groupInfos = new ArrayList<>();
    private int allPage = 0;
    int showInfoNo = 0;

    /**
     * Intentionally empty; all setup happens in init.
     */
    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // init_ids must run before init_data, because init_data calls setStyle, which uses the
        // views found there.
        setTitle(getString(R.string.title_pimary_sync));
        hideBackView();
        APPTYPE = config.getInt(SPKey.APP_TYPE, 0);
        list_room = RoomList.getInstance().getList();
        // Clearing the shared list makes the spinner start with exactly one default entry,
        // whatever the list held before. That entry's empty room id makes a selection clear the
        // participants without a network call.
        list_room.clear();
        RoomObj def_roomObj = new RoomObj();
        def_roomObj.setRoom_name(getString(R.string.if_default));
        def_roomObj.setRoom_id("");
        list_room.add(def_roomObj);
        // Type 0 is the global record rather than a per-screen one. When no value has been stored
        // yet, the update check is on.
        checkSV = DBInfo.getBoolean(db, 0, DBKey.Key_CheckSV, true);
        init_ids();
        init_data();

        // Every later use of nfcAdapter is guarded by a null check, and the NFC button is hidden
        // when it is null.
        nfcAdapter = NfcUtil.InitNfc(context);
    }

    @Override
    public int setContentLayoutId() {
        return R.layout.activity_map;
    }

    /**
     * 初始化控件
     */
    private void init_ids() {
        // Each clickable view registers this activity as its listener, so all clicks arrive in
        // onClick and are told apart by view id.
        styleView = findViewById(R.id.style_view);
        btnTurnStyle = findViewById(R.id.btn_turn_style);
        btnTurnStyle.setOnClickListener(this);
        editStyleA = findViewById(R.id.set_a);
        editStyleA.setOnClickListener(this);
        editStyleB = findViewById(R.id.set_b);
        editStyleB.setOnClickListener(this);
        imageScanQr = findViewById(R.id.image_scan_qr);
        imageScanQr.setOnClickListener(this);
        imageNfc = findViewById(R.id.image_nfc);
        imageNfc.setOnClickListener(this);
        imgView0 = findViewById(R.id.img_item0);
        imgView0.setOnClickListener(this);
        tv_img0name = findViewById(R.id.tv_name_item0);
        imgView1 = findViewById(R.id.img_item1);
        imgView1.setOnClickListener(this);
        tv_img1name = findViewById(R.id.tv_name_item1);

        ll_ainfo = findViewById(R.id.ll_ainfo);
        ll_binfo = findViewById(R.id.ll_binfo);
        tv_ainfo = findViewById(R.id.tv_ainfo_name);
        tv_binfo = findViewById(R.id.tv_binfo_name);
        et_AInfo0 = findViewById(R.id.et_amsg1);
        et_AInfo1 = findViewById(R.id.et_amsg2);
        et_AInfo2 = findViewById(R.id.et_amsg3);
        et_AInfo3 = findViewById(R.id.et_amsg4);
        et_AInfo4 = findViewById(R.id.et_amsg5);
        et_BInfo0 = findViewById(R.id.et_bmsg1);
        et_BInfo1 = findViewById(R.id.et_bmsg2);
        et_BInfo2 = findViewById(R.id.et_bmsg3);
        et_BInfo3 = findViewById(R.id.et_bmsg4);
        et_BInfo4 = findViewById(R.id.et_bmsg5);
        // Every edit field gets its own watcher, so any change, typed or made by setText, posts
        // Msg_ChangeText. updateMsg and the paging buttons set ten fields and so post ten renders
        // in a row.
        et_AInfo0.addTextChangedListener(new InfoTextWatch());
        et_AInfo1.addTextChangedListener(new InfoTextWatch());
        et_AInfo2.addTextChangedListener(new InfoTextWatch());
        et_AInfo3.addTextChangedListener(new InfoTextWatch());
        et_AInfo4.addTextChangedListener(new InfoTextWatch());
        et_BInfo0.addTextChangedListener(new InfoTextWatch());
        et_BInfo1.addTextChangedListener(new InfoTextWatch());
        et_BInfo2.addTextChangedListener(new InfoTextWatch());
        et_BInfo3.addTextChangedListener(new InfoTextWatch());
        et_BInfo4.addTextChangedListener(new InfoTextWatch());

        findViewById(R.id.btn_map).setOnClickListener(this);

        btnView = findViewById(R.id.btn_button);
        // Marks this screen as page 1 in the bottom bar. Results 2 and 3 open another screen and
        // finish this one; any other result code returns without navigating.
        btnView.setCurr_activity(1);
        btnView.setOnClickListener(new BtnView.BtnButtonResult() {
            @Override
            public void onResult(int resultCode) {
                Intent intent = new Intent();
                switch (resultCode) {
                    case 2:
                        intent.setClass(context, SeniorSyncActivity.class);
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

        // The progress dialog cannot be dismissed by touch. Its only button sends Interrup_Map to
        // disconnect the label.
        View popView = LayoutInflater.from(context).inflate(R.layout.ble_training, null);
        // The single status line of the BLE dialog; the connect, transfer, size-mismatch and
        // failure handlers each overwrite it.
        tv_trainmsg = popView.findViewById(R.id.tv_item0);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(popView);
        builder.setCancelable(false);
        builder.setNegativeButton(R.string.disconnect_map, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                mhandler.sendEmptyMessage(Interrup_Map);
            }
        });
        alertDial = builder.create();

        //初始化房间
        sp_room = findViewById(R.id.sp_ginfo);
        // The adapter wraps list_room itself; RoomAdapter builds each row from the room name.
        adapter = new SpAdapter<>(context, list_room);
        adapter.setSpView(new RoomAdapter());
        sp_room.setAdapter(adapter);
        sp_room.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view,int position, long id) {
                // An entry with an empty or null room id, such as the default entry, clears the
                // participants locally and resets the fields. Any other entry fetches that room's
                // participants, and the reply arrives later as Http_GroupInfoRes.
                currRoom = list_room.get(position);
                String room_id = currRoom.getRoom_id();
                if (TextUtils.isEmpty(room_id)) {
                    groupInfos.clear();
                    updateMsg();
                } else {
                    SyncGroupInfo(room_id);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        btnLeft = findViewById(R.id.show_previous);
        btnLeft.setOnClickListener(this);
        btnRight = findViewById(R.id.show_next);
        btnRight.setOnClickListener(this);
        pageText = findViewById(R.id.text_page);
        btnUpdate = findViewById(R.id.btn_update);
        btnUpdate.setOnClickListener(this);
        // allPage is still 0 here, so the page label starts as "0/0".
        setPageText(allPage);
    }

    /************************************************/
    /**************** 初始化数据 *********************/
    /************************************************/
    private void init_data() {
        // The installed version code is later compared with the server's. If the lookup fails,
        // versionCode stays 0, so any positive server code would trigger the update prompt.
        PackageManager packageManager = getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        if (eslObj == null) {
            eslObj = new EslObj();
        }

        // Screen_T1 uses its own built-in template id, and every other screen enum shares a second
        // one.
        if (screenEnum == ScreenEnum.Screen_T1) {
            DefStyleID = "20220818145005A";
        } else {
            DefStyleID = "20211228145005A";
        }
        Log.w(TAG, "DefStyleID  = " + DefStyleID);

        // Ids are stored per screen type. A stored id that no longer matches a template in DBStyle
        // is replaced with the default and written back, so the next start finds a valid id.
        styleAid = DBInfo.getString(db, screenEnum.type, DBKey.Key_TempAId, DefStyleID);
        if (DBStyle.queryByTempId(db, styleAid) == null) {
            styleAid = DefStyleID;
            DBInfo.updateString(db, screenEnum.type, DBKey.Key_TempAId, styleAid);
        }
        styleBid = DBInfo.getString(db, screenEnum.type, DBKey.Key_TempBId, DefStyleID);
        if (DBStyle.queryByTempId(db, styleBid) == null) {
            styleBid = DefStyleID;
            DBInfo.updateString(db, screenEnum.type, DBKey.Key_TempBId, styleBid);
        }
        ll_ainfo.setVisibility(View.GONE);
        ll_binfo.setVisibility(View.GONE);
        // A stored screen mode, defaulting to 4, is read here, but setStyle on the next line
        // recomputes and overwrites it.
        screentype = DBInfo.getInt(db, screenEnum.type, DBKey.Key_ScreenNum, 4);
        setStyle(styleAid, styleBid);
        // The room list loads asynchronously; until Http_RoomRes arrives, the spinner shows only
        // the default entry.
        GetRoom();
    }

    @Override
    public void onClick(View view) {
        Intent intent;
        switch (view.getId()) {
            case R.id.top_return:
                finish();
                break;
            case R.id.btn_turn_style:
                // Cycles the mode. Both halves (3 or 4) go to A only, A only (1) goes to B only,
                // and B only (2) goes back to both using the stored ids. For example, with both
                // ids the same template, the presses run 4 to 1 to 2 and back to 4. Mode 0 does
                // nothing.
                if (screentype == 4 || screentype == 3) {
                    styleAid = DBInfo.getString(db, screenEnum.type, DBKey.Key_TempAId, DefStyleID);
                    styleBid = "";
                    setStyle(styleAid, styleBid);
                } else if (screentype == 1) {
                    styleAid = "";
                    styleBid = DBInfo.getString(db, screenEnum.type, DBKey.Key_TempBId, DefStyleID);
                    setStyle(styleAid, styleBid);
                } else if (screentype == 2) {
                    styleAid = DBInfo.getString(db, screenEnum.type, DBKey.Key_TempAId, DefStyleID);
                    styleBid = DBInfo.getString(db, screenEnum.type, DBKey.Key_TempBId, DefStyleID);
                    setStyle(styleAid, styleBid);
                }
                break;
            case R.id.btn_update:
                // The room list reloads only when FinalUtils.isFastClick returns true.
                if (FinalUtils.isFastClick()) {
                    GetRoom();
                }
                break;
            case R.id.image_nfc:
                // If NFC is on, the button only shows a hint to tap a label, because the transfer
                // itself starts from onNewIntent and onResume. If NFC is off, NfcUtil.OpenNfc is
                // called instead.
                if (nfcAdapter != null) {
                    if (nfcAdapter.isEnabled()) {
                        ToastView.showToast(context, getString(R.string.nfc_sync));
                    } else {
                        NfcUtil.OpenNfc(this);
                    }
                }
                break;
            case R.id.image_scan_qr:
                if (FinalUtils.isFastClick()) {
                    // Bluetooth must be on before scanning, since a scanned MAC leads straight to
                    // a BLE connection. scanBarcode only asks CameraUtil to check the camera
                    // permission.
                    if (!BleUtil.getBleIsOpen(context, this)) {
                        return;
                    }
                    scanBarcode();
                }
                break;
            case R.id.img_item0:
                // The request code equals the select_style extra, so onActivityResult can store
                // the returned id under the A or B key.
                intent = new Intent();
                intent.setClass(this, StyleListActivity.class);
                intent.putExtra("select_style", IntentKey.Select_TempA);
                startActivityForResult(intent, IntentKey.Select_TempA);
                break;
            case R.id.img_item1:
                intent = new Intent();
                intent.setClass(this, StyleListActivity.class);
                intent.putExtra("select_style", IntentKey.Select_TempB);
                startActivityForResult(intent, IntentKey.Select_TempB);
                break;
            case R.id.set_a:
                if (styleAid.equals("")) {
                    ToastView.showToast(context, R.string.esl_sel_temp);
                } else {
                    // The editor receives the five current A texts as Msg1 to Msg5. Its return
                    // comes back as Edit_TempA, which reloads both templates.
                    intent = new Intent();
                    intent.setClass(this, StyleEditActivity.class);
                    intent.putExtra("temp_id", styleAid);
                    intent.putExtra("Msg1", et_AInfo0.getText().toString());
                    intent.putExtra("Msg2", et_AInfo1.getText().toString());
                    intent.putExtra("Msg3", et_AInfo2.getText().toString());
                    intent.putExtra("Msg4", et_AInfo3.getText().toString());
                    intent.putExtra("Msg5", et_AInfo4.getText().toString());
                    intent.putExtra("select_style", IntentKey.Edit_TempA);
                    startActivityForResult(intent, IntentKey.Edit_TempA);
                }
                break;
            case R.id.set_b:
                if (styleBid.equals("")) {
                    ToastView.showToast(context, R.string.esl_sel_temp);
                } else {
                    // These locals hide the str0 to str4 fields. In mode 4 the B fields are hidden
                    // and B shows A's content, so A's texts are sent to the editor instead.
                    String str0, str1, str2, str3, str4;
                    if (screentype == 4) {
                        str0 = et_AInfo0.getText().toString();
                        str1 = et_AInfo1.getText().toString();
                        str2 = et_AInfo2.getText().toString();
                        str3 = et_AInfo3.getText().toString();
                        str4 = et_AInfo4.getText().toString();
                    } else {
                        str0 = et_BInfo0.getText().toString();
                        str1 = et_BInfo1.getText().toString();
                        str2 = et_BInfo2.getText().toString();
                        str3 = et_BInfo3.getText().toString();
                        str4 = et_BInfo4.getText().toString();
                    }
                    intent = new Intent();
                    intent.setClass(this, StyleEditActivity.class);
                    intent.putExtra("temp_id", styleBid);
                    intent.putExtra("Msg1", str0);
                    intent.putExtra("Msg2", str1);
                    intent.putExtra("Msg3", str2);
                    intent.putExtra("Msg4", str3);
                    intent.putExtra("Msg5", str4);
                    intent.putExtra("select_style", IntentKey.Edit_TempB);
                    startActivityForResult(intent, IntentKey.Edit_TempB);
                }
                break;
            case R.id.show_next:
                // Paging stays within 0 to allPage minus one. For example, with 3 participants
                // showInfoNo moves 0, 1, 2 and then stops. With an empty list the condition is 0 <
                // -1, which is false, so groupInfos is never indexed.
                if (showInfoNo < allPage - 1) {
                    showInfoNo++;// 下一条
                    // Both sides get the same participant's messages 1 to 5, and each setText
                    // triggers a fresh render.
                    et_AInfo0.setText(groupInfos.get(showInfoNo).getMsg(1));
                    et_AInfo1.setText(groupInfos.get(showInfoNo).getMsg(2));
                    et_AInfo2.setText(groupInfos.get(showInfoNo).getMsg(3));
                    et_AInfo3.setText(groupInfos.get(showInfoNo).getMsg(4));
                    et_AInfo4.setText(groupInfos.get(showInfoNo).getMsg(5));
                    et_BInfo0.setText(groupInfos.get(showInfoNo).getMsg(1));
                    et_BInfo1.setText(groupInfos.get(showInfoNo).getMsg(2));
                    et_BInfo2.setText(groupInfos.get(showInfoNo).getMsg(3));
                    et_BInfo3.setText(groupInfos.get(showInfoNo).getMsg(4));
                    et_BInfo4.setText(groupInfos.get(showInfoNo).getMsg(5));
                    setPageText(allPage);
                }
                break;
            case R.id.show_previous:
                // Stops at the first participant. As with next, each setText re-renders the
                // previews.
                if (showInfoNo > 0) {
                    showInfoNo--;// 上一条
                    et_AInfo0.setText(groupInfos.get(showInfoNo).getMsg(1));
                    et_AInfo1.setText(groupInfos.get(showInfoNo).getMsg(2));
                    et_AInfo2.setText(groupInfos.get(showInfoNo).getMsg(3));
                    et_AInfo3.setText(groupInfos.get(showInfoNo).getMsg(4));
                    et_AInfo4.setText(groupInfos.get(showInfoNo).getMsg(5));
                    et_BInfo0.setText(groupInfos.get(showInfoNo).getMsg(1));
                    et_BInfo1.setText(groupInfos.get(showInfoNo).getMsg(2));
                    et_BInfo2.setText(groupInfos.get(showInfoNo).getMsg(3));
                    et_BInfo3.setText(groupInfos.get(showInfoNo).getMsg(4));
                    et_BInfo4.setText(groupInfos.get(showInfoNo).getMsg(5));
                    setPageText(allPage);
                }
                break;
            case R.id.btn_map:
                intent = new Intent();
                // Passes the first rendered text: str5 in B-only mode and str0 otherwise. same_ab
                // is added only in mode 4, where both halves show A's template.
                String signal = screentype == 2 ? str5 : str0;
                intent.putExtra("signal_str", signal);
                if (screentype == 4) {
                    intent.putExtra("same_ab", true);
                }
                intent.setClass(context, SBleActivity.class);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    /**
     * The last tag delivered by onNewIntent. onPause clears it, so a later resume without a new
     * tap does not start another NFC transfer.
     */
    protected Tag tag;// 系统编码的标签，访问标签相关信息

    @Override
    protected void onPause() {
        super.onPause();
        if (tag != null) {
            tag = null;
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on both focus gain and loss, so the NFC icon changes after the user returns from
        // the system NFC settings.
        super.onWindowFocusChanged(hasFocus);
        Log.w(TAG, "hasFocus = " + hasFocus);
        if (nfcAdapter == null) {
            imageNfc.setVisibility(View.GONE);
        } else {
            imageNfc.setVisibility(View.VISIBLE);
            if (nfcAdapter.isEnabled()) {
                imageNfc.setImageResource(R.mipmap.icon_nfc_on);
            } else {
                imageNfc.setImageResource(R.mipmap.icon_nfc_off);
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The callbacks are set again on every start and only forward events to mhandler. All BLE
        // state changes are therefore handled in one place and in arrival order.
        if (bleCore == null) {
            bleCore = new BleCore(context);
        }
        bleCore.setOnBleCoreCallBack(new BleCoreCallBack() {
            @Override
            public void DisConnect(int state) {
                mhandler.sendEmptyMessage(Ble_DisConnect);
            }

            @Override
            public void Connect() {
                mhandler.sendEmptyMessage(Ble_ConnectED);
            }

            @Override
            public void TrainsFail(int state) {
                mhandler.sendEmptyMessage(Ble_TrainFail);
            }

            @Override
            public void TrainsSucc() {
                mhandler.sendEmptyMessage(Ble_TrainSucc);
            }
        });

        // The NFC thread comes from NfcThread.getIntance, and setting the callback here directs
        // its init and transfer results to mhandler.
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
        if (nfcAdapter == null) {
            imageNfc.setVisibility(View.GONE);
        } else {
            imageNfc.setVisibility(View.VISIBLE);
            if (nfcAdapter.isEnabled()) {
                imageNfc.setImageResource(R.mipmap.icon_nfc_on);
            } else {
                imageNfc.setImageResource(R.mipmap.icon_nfc_off);
            }
        }
        // The update check runs on every start while checkSV is true and APPTYPE is 0, and its
        // reply returns as Msg_CheckSVRes.
        if (checkSV) {
            if (APPTYPE == 0) {
                infoThread.CheckVS(mhandler, Msg_CheckSVRes);
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            // With foreground dispatch enabled, a tapped tag arrives here. The onResume that
            // follows sees it and starts the transfer.
            this.tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        } else {
            this.tag = null;
        }
    }

    /**
     * Starts an NFC transfer when a tag was delivered and foreground dispatch is active. Nothing
     * starts while progressShowing is set. The NfcObj is reused between taps and cleared each time, and
     * a new one starts from the default label password.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (DBG) {
            Log.w(TAG, "onResume()...");
        }
        if (nfcAdapter != null) {
            if (!nfcAdapter.isEnabled()) {
                // When NFC is off, each resume opens the NFC settings through NfcUtil.OpenNfc, and
                // foreground dispatch is not enabled.
                NfcUtil.OpenNfc(this);
            } else {
                NfcUtil.EnableForeground(this, nfcAdapter);
                if (tag != null) {
                    if (progressShowing) {
                        return;
                    }
                    showProgress(getString(R.string.nfc_train_wait));
                    // Example: on the first tap nfcObj is created with the default password. On a
                    // second tap the same object is cleared and reused without resetting the
                    // password, so it keeps whatever NFC_SaveShowPic last set.
                    if (nfcObj == null) {
                        nfcObj = new NfcObj();
                        nfcObj.setCurrPwd(config.getEsl_defpwd());
                    } else {
                        nfcObj.clear();
                    }
                    nfcThread.setNfcObj(nfcObj);
                    nfcThread.setTag(tag);
                    nfcThread.Init_CMD();
                    Utils.Vibrate(context, 1000L);
                }
            }
        }
    }

    /**
     * Resets paging to the first participant of the current group. When the fetched list is empty, a
     * blank InfoObj clears every field. Each setText fires InfoTextWatch, so the previews are
     * rendered again.
     */
    private void updateMsg() {
        allPage = groupInfos.size();
        showInfoNo = 0;
        setPageText(allPage);
        InfoObj info = new InfoObj();
        if (groupInfos.size() > 0) {
            info = groupInfos.get(0);
        }
        et_AInfo0.setText(info.getMsg(1));
        et_AInfo1.setText(info.getMsg(2));
        et_AInfo2.setText(info.getMsg(3));
        et_AInfo3.setText(info.getMsg(4));
        et_AInfo4.setText(info.getMsg(5));
        et_BInfo0.setText(info.getMsg(1));
        et_BInfo1.setText(info.getMsg(2));
        et_BInfo2.setText(info.getMsg(3));
        et_BInfo3.setText(info.getMsg(4));
        et_BInfo4.setText(info.getMsg(5));
    }

    /**
     * Created with the no-argument constructor, this handler is bound to the looper of the thread
     * that builds the activity, so every case below may touch views directly.
     */
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case Http_Err:
                    // msg.obj is the text built by the HTTP Fail callbacks, the code followed
                    // directly by the error text.
                    ToastView.showToast(context, msg.obj.toString());
                    break;
                case Msg_ChangeText:// 生成图片
                    // Bit 1 covers modes 1 and 3, and bit 2 covers modes 2 and 3. For example,
                    // mode 3 (binary 11) renders both halves, while mode 4 (binary 100) matches
                    // neither bit and is rendered by the third block.
                    if ((screentype & 1) == 1) {
                        str0 = et_AInfo0.getText().toString();
                        str1 = et_AInfo1.getText().toString();
                        str2 = et_AInfo2.getText().toString();
                        str3 = et_AInfo3.getText().toString();
                        str4 = et_AInfo4.getText().toString();
                        // An empty field is replaced by the template's mark name, so the preview
                        // shows the placeholder label instead of a blank.
                        if (TextUtils.isEmpty(str0)) {
                            str0 = tempObja.getMarkName(1);
                        }
                        if (TextUtils.isEmpty(str1)) {
                            str1 = tempObja.getMarkName(2);
                        }
                        if (TextUtils.isEmpty(str2)) {
                            str2 = tempObja.getMarkName(3);
                        }
                        if (TextUtils.isEmpty(str3)) {
                            str3 = tempObja.getMarkName(4);
                        }
                        if (TextUtils.isEmpty(str4)) {
                            str4 = tempObja.getMarkName(5);
                        }
                        // The values are written into the template object before getBmp, which
                        // renders from them. The stored picture is updated as well.
                        tempObja.setItemValue(1, str0);
                        tempObja.setItemValue(2, str1);
                        tempObja.setItemValue(3, str2);
                        tempObja.setItemValue(4, str3);
                        tempObja.setItemValue(5, str4);
                        bmpa = StyleUtil.getBmp(tempObja);
                        imgView0.setImageBitmap(bmpa);
                        config.setStylePicA(bmpa);
                    }
                    if ((screentype & 2) == 2) {
                        str5 = et_BInfo0.getText().toString();
                        str6 = et_BInfo1.getText().toString();
                        str7 = et_BInfo2.getText().toString();
                        str8 = et_BInfo3.getText().toString();
                        str9 = et_BInfo4.getText().toString();
                        if (TextUtils.isEmpty(str5)) {
                            str5 = tempObjb.getMarkName(1);
                        }
                        if (TextUtils.isEmpty(str6)) {
                            str6 = tempObjb.getMarkName(2);
                        }
                        if (TextUtils.isEmpty(str7)) {
                            str7 = tempObjb.getMarkName(3);
                        }
                        if (TextUtils.isEmpty(str8)) {
                            str8 = tempObjb.getMarkName(4);
                        }
                        if (TextUtils.isEmpty(str9)) {
                            str9 = tempObjb.getMarkName(5);
                        }
                        tempObjb.setItemValue(1, str5);
                        tempObjb.setItemValue(2, str6);
                        tempObjb.setItemValue(3, str7);
                        tempObjb.setItemValue(4, str8);
                        tempObjb.setItemValue(5, str9);
                        bmpb = StyleUtil.getBmp(tempObjb);
                        imgView1.setImageBitmap(bmpb);
                        config.setStylePicB(bmpb);
                    }
                    if (screentype == 4) {
                        str0 = et_AInfo0.getText().toString();
                        str1 = et_AInfo1.getText().toString();
                        str2 = et_AInfo2.getText().toString();
                        str3 = et_AInfo3.getText().toString();
                        str4 = et_AInfo4.getText().toString();
                        if (TextUtils.isEmpty(str0)) {
                            str0 = tempObja.getMarkName(1);
                        }
                        if (TextUtils.isEmpty(str1)) {
                            str1 = tempObja.getMarkName(2);
                        }
                        if (TextUtils.isEmpty(str2)) {
                            str2 = tempObja.getMarkName(3);
                        }
                        if (TextUtils.isEmpty(str3)) {
                            str3 = tempObja.getMarkName(4);
                        }
                        if (TextUtils.isEmpty(str4)) {
                            str4 = tempObja.getMarkName(5);
                        }
                        tempObja.setItemValue(1, str0);
                        tempObja.setItemValue(2, str1);
                        tempObja.setItemValue(3, str2);
                        tempObja.setItemValue(4, str3);
                        tempObja.setItemValue(5, str4);
                        bmpa = StyleUtil.getBmp(tempObja);
                        imgView0.setImageBitmap(bmpa);
                        config.setStylePicA(bmpa);
                        // In mode 4, B uses the very same bitmap as A, so both previews and both
                        // stored pictures are identical.
                        bmpb = bmpa;
                        imgView1.setImageBitmap(bmpb);
                        config.setStylePicB(bmpb);
                    }
                    break;
                case Msg_SVTip:
                    VersionAlert(new_version, new_code);
                    break;
                case 423:// 去连接墨水屏
                    // Started by a QR result carrying a valid MAC. The new BleObj gets the default
                    // password, queued battery/software and hardware version queries, and state 1
                    // before connecting. Connect completes asynchronously through Ble_ConnectED.
                    isGetScreenSize = true;
                    train_result = "";
                    String ble_map = (String) msg.obj;
                    bleObj = new BleObj();
                    bleObj.setPwd(config.getEsl_defpwd());
                    bleObj.setCmdBatterSV();
                    bleObj.setCmdHV();
                    bleObj.setMac(ble_map);
                    bleObj.setState(1);
                    bleCore.setBleObj(bleObj);
                    bleCore.connect();
                    break;
                case Interrup_Map:
                    // Disconnects at the user's request and shows the result at once. The dialog
                    // is closed first, so the Ble_DisConnect that follows does not show a second
                    // result.
                    bleCore.disConnect();
                    alertDial.dismiss();
                    train_result += bleObj.getMac() + getString(R.string.disconnect_map);
                    showAlertDial(train_result);
                    break;
                case Ble_ConnectED://蓝牙连接
                    // After connecting, sendCmd sends whatever commands are queued in bleObj,
                    // which at this point are the info queries from the 423 handler.
                    tv_trainmsg.setText(getString(R.string.ble_train_data_start) + bleObj.getMac());
                    bleCore.sendCmd();
                    break;
                // Ble_TrainSucc arrives twice per BLE transfer. While isGetScreenSize is set, the
                // screen size read from "sv" must match screenEnum. Type 800 must report S800X480C7
                // and type 600 must report S600X448, and any other type always counts as a
                // mismatch. A match queues the picture through 9999. The second Ble_TrainSucc,
                // after the picture commands, only reports success and disconnects.
                case Ble_TrainSucc://传输成功
                    if (isGetScreenSize) {
                        // The software version string from the reply is parsed by EslSVInfo to get
                        // the screen size reported by the label.
                        String sv = (String) bleObj.getJson().opt("sv");
                        EslSVInfo info = new EslSVInfo(sv);
                        ScreenType sType = info.getScreenSize();
                        int state = 0;
                        if (screenEnum.type == 800) {
                            if (sType == ScreenType.S800X480C7) {
                                state = 1;
                            }
                        } else if (screenEnum.type == 600) {
                            if (sType == ScreenType.S600X448) {
                                state = 1;
                            }
                        }
                        if (state == 1) {
                            eslObj.setSVersion(sv);
                            isGetScreenSize = false;
                            // The picture commands are built in a separate 9999 message on the
                            // same, already-open connection.
                            mhandler.sendEmptyMessage(9999);
                        } else {
                            bleCore.disConnect();
                            // On a size mismatch, the link is closed and the reason replaces
                            // train_result. Ble_DisConnect then appends a reason chosen by
                            // bleObj's state.
                            train_result = bleObj.getMac() + getString(R.string.esl_sizediff);
                            tv_trainmsg.setText(train_result);
                        }
                    } else {
                        tv_trainmsg.setText(getString(R.string.train_succ) + bleObj.getMac());
                        bleCore.disConnect();
                    }
                    break;
                case Ble_TrainFail://传输失败
                    // The failure text is shown and the link is closed; the resulting
                    // Ble_DisConnect appends the reason from bleObj's error info.
                    Log.i("bear_", "BLE_Train_Fail ----------------- " + ErrInfo.getReason(MapActivity.this, bleObj.getErrinfo()));
                    tv_trainmsg.setText(getString(R.string.ble_train_fail) + bleObj.getMac());
                    bleCore.disConnect();
                    break;
                // Every BLE path ends here, so the result dialog is built here. A bleObj state of
                // 0 counts as a finished transfer and is recorded in the statistics. Any other
                // state appends the error text. The flag is cleared so a later Ble_TrainSucc is
                // not taken for a size check.
                case Ble_DisConnect://蓝牙断开连接
                    Log.i("bear_", "BLE_DisConnect ----------------- ");
                    if (isGetScreenSize) {
                        isGetScreenSize = false;
                    }
                    if (bleObj.getState() == 0) {
                        train_result += "\n" + getString(R.string.esl_trainend);
                        JSONObject json = bleObj.getJson();
                        // Records the label's MAC and software version in tongJi with the BLE scan
                        // label.
                        tongJi.addObj(bleObj.getMac(), json.optString("sv"), "快捷投图-扫描Ble");
                    } else {
                        train_result += ErrInfo.getReason(context, bleObj.getErrinfo());
                    }
                    // After the user's own disconnect (Interrup_Map) its result is already shown.
                    if (!alertDial.isShowing()) break;
                    alertDial.dismiss();
                    showAlertDial(train_result);
                    break;
                case 9999://传输图片指令
                    // Slot layout per mode: mode 1 writes A to slot 1 and shows (1, 0); mode 2
                    // writes B to slot 2 and shows (0, 2); mode 4 writes A to slot 1 and shows (1,
                    // 1). Any other value, which includes 3, writes A to slot 1 and B to slot 2
                    // and shows (1, 2).
                    if (screentype == 1) {
                        byte[] savedata = BmpData.getBmpSeven(bmpa);
                        bleObj.setCmdSaveDataV2(savedata, 1, "");
                        bleObj.setCmdPic_show(1, 0);
                    } else if (screentype == 2) {
                        byte[] savedata = BmpData.getBmpSeven(bmpb);
                        bleObj.setCmdSaveDataV2(savedata, 2, "");
                        bleObj.setCmdPic_show(0, 2);
                    } else if (screentype == 4) {
                        byte[] savedata = BmpData.getBmpSeven(bmpa);
                        bleObj.setCmdSaveDataV2(savedata, 1, "");
                        bleObj.setCmdPic_show(1, 1);
                    } else {
                        byte[] savedata = BmpData.getBmpSeven(bmpa);
                        byte[] savedata1 = BmpData.getBmpSeven(bmpb);
                        bleObj.setCmdSaveDataV2(savedata, 1, "");
                        bleObj.setCmdSaveDataV2(savedata1, 2, "");
                        bleObj.setCmdPic_show(1, 2);
                    }
                    // The state is set to 2 and the object handed back to bleCore before sending,
                    // so the next Ble_TrainSucc is taken as the picture result.
                    bleObj.setState(2);
                    bleCore.setBleObj(bleObj);
                    bleCore.sendCmd();
                    break;
                case NFC_SaveShowPic://sv hv mac 完毕传输指令
                    // Marks the picture phase, so the next NFC_TrainSucc saves the label instead
                    // of reading info.
                    nfc_status = NFC_SaveShowPic;
                    String pwd = "";
                    // The password flag comes from the label's own pwd value, read in the info
                    // phase. A label that reports a password gets the configured password;
                    // otherwise an empty one is used.
                    if (eslObj.isScanPwd()) {
                        pwd = config.getEsl_pwd();
                    }
                    nfcObj.setCurrPwd(pwd);
                    // Only logs the bitmap sizes; nothing here checks them against the screen.
                    if (bmpa != null) {
                        Log.w(TAG, bmpa.getWidth() + "  " + bmpa.getHeight());
                    }
                    if (bmpb != null) {
                        Log.w(TAG, bmpb.getWidth() + " " + bmpb.getHeight());
                    }
                    // Same slot and show layout as the 9999 BLE handler, using the NFC command
                    // builder. Train_CMD then sends the commands to the tag.
                    if (screentype == 1) {
                        byte[] savedata = BmpData.getBmpSeven(bmpa);
                        nfcObj.setCmdSaveDataV2(savedata, 1, "");
                        nfcObj.setCmdShowPic(1, 0);
                    } else if (screentype == 2) {
                        byte[] savedata = BmpData.getBmpSeven(bmpb);
                        nfcObj.setCmdSaveDataV2(savedata, 2, "");
                        nfcObj.setCmdShowPic(0, 2);
                    } else if (screentype == 4) {
                        byte[] savedata = BmpData.getBmpSeven(bmpa);
                        nfcObj.setCmdSaveDataV2(savedata, 1, "");
                        nfcObj.setCmdShowPic(1, 1);
                    } else {
                        byte[] savedata = BmpData.getBmpSeven(bmpa);
                        byte[] savedata1 = BmpData.getBmpSeven(bmpb);
                        nfcObj.setCmdSaveDataV2(savedata, 1, "");
                        nfcObj.setCmdSaveDataV2(savedata1, 2, "");
                        nfcObj.setCmdShowPic(1, 2);
                    }
                    nfcThread.Train_CMD();
                    break;
                case NFC_InitFail:
                case NFC_TrainFail:
                    // Init and transfer failures end the same way: the progress dialog closes and
                    // the reason from nfcObj's error info is shown.
                    cancelProgress();
                    showAlertDial(ErrInfo.getReason(MapActivity.this, nfcObj.getErr_info()));
                    break;
                // Step 1 of the NFC flow, after the tag session opened. nfc_status NFC_SV marks
                // that the next NFC_TrainSucc carries device info, not a picture result. The clock
                // is sent as a 14-digit year-to-second string.
                case NFC_InitSucc:

                    nfc_status = NFC_SV;
                    nfcObj.setEslType(0);
                    Date date = new Date();
                    // A fixed locale keeps the formatted digits and field layout independent of
                    // the device locale.
                    SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
                    String cur_time = formatter.format(date);
                    nfcObj.setCmdTime(cur_time);
                    nfcObj.setCmdSV();
                    nfcObj.setCmdHV();
                    nfcObj.setCmdMac();
                    nfcObj.setCmdBatter();
                    nfcObj.setCmdIC();
                    nfcObj.setCmdIsPwd();
                    nfcObj.setCmdIsAuth();
                    nfcThread.Train_CMD();
                    break;
                // NFC_TrainSucc means different things by phase. In phase NFC_SV it returns device
                // info: the label must pass the seven-colour check, and its MAC, versions, password
                // flag and battery are copied into eslObj before the picture is queued through
                // NFC_SaveShowPic. In phase NFC_SaveShowPic the picture was written, so the label's
                // first message is saved to the database and counted.
                case NFC_TrainSucc:// 传输完毕
                    if (nfc_status == NFC_SV) {
                        JSONObject json = nfcObj.getJson();
                        StringBuilder sv_des = new StringBuilder();
                        // isNotSevenTable writes the reason into sv_des. The break stops before
                        // eslObj is changed or a picture is queued.
                        if (NfcUtil.isNotSevenTable(context, json, screenEnum, sv_des)) {
                            cancelProgress();
                            showAlertDial(sv_des.toString());
                            break;
                        }
                        eslObj.setMac(json.optString("mac"));
                        eslObj.setSVersion(json.optString("sv"));
                        eslObj.setHVersion(json.optString("hv"));
                        eslObj.setScanPwd(json.optBoolean("pwd"));
                        eslObj.pvbat = json.optInt("pv_bat");
                        mhandler.sendEmptyMessage(NFC_SaveShowPic);
                    } else {
                        // The text saved as the label's first message is B's first field in B-only
                        // mode and A's first field otherwise. These come from the values the last
                        // Msg_ChangeText render stored.
                        String saveString = screentype == 2 ? str5 : str0;
                        Log.i("bear_", "mac = " + eslObj.getMac() + " - saveString" + saveString);
                        eslObj.setInfo_MSG1(saveString);
                        // A label seen for the first time is inserted first. The update always
                        // follows, so an existing record also gets the new message, versions and
                        // battery value.
                        if (DBEsl.queryByMac(db, eslObj.getMac()) == null) {
                            DBEsl.insert(db, eslObj);
                        }
                        DBEsl.update(db, eslObj);
                        showAlertDial(getString(R.string.train_succ));
                        cancelProgress();
                        // Records the label in tongJi with the NFC label, using the MAC and
                        // software version read in the info phase.
                        tongJi.addObj(eslObj.getMac(), eslObj.getSVersion(), "快捷投图-NFC");
                    }

                    break;
                case Msg_CheckSVRes:
                    cancelProgress();
                    // A null reply ends the check silently after closing the progress dialog.
                    if (msg.obj == null) {
                        return;
                    }
                    try {
                        JSONObject info = new JSONObject(msg.obj.toString());
                        int code = info.getInt("result_code");
                        if (code == HttpKey.SUCC) {
                            // result_msg is itself a JSON string and is parsed a second time. Each
                            // key is optional, and a missing key leaves the field's earlier value.
                            JSONObject msgs = new JSONObject(info.getString("result_msg"));
                            if (msgs.has("name")) {
                                new_name = msgs.getString("name");
                            }
                            if (msgs.has("version")) {
                                new_version = msgs.getString("version");
                            }
                            if (msgs.has("url")) {
                                new_uri = msgs.getString("url");
                            }
                            if (msgs.has("desc")) {
                                new_desc = msgs.getString("desc");
                                new_desc = new_desc.replace("121", "\n");
                            }
                            if (msgs.has("versionCode")) {
                                new_code = msgs.getLong("versionCode");
                            }
                            if (DBG) {
                                Log.i(TAG, "new_code = " + new_code);
                                Log.i(TAG, "versionCode = " + versionCode);
                            }
                            // Example: installed code 12 and server code 13 give 13 > 12, so
                            // Msg_SVTip shows the update popup; equal codes show nothing.
                            if (new_code > versionCode) {
                                mhandler.sendEmptyMessage(Msg_SVTip);
                            }
                        } else {
                            ToastView.showToast(context, info.getString("result_msg"));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;
                case Http_RoomRes:
                    // The list is cleared in place. If parsing throws partway, the rooms parsed
                    // before the error stay in the list.
                    list_room.clear();
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        JSONArray array = json.getJSONArray("result_msg");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            RoomObj obj1 = new RoomObj(obj);
                            list_room.add(obj1);
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Sorting happens before the default entry is inserted, so the default always
                    // stays at index 0.
                    FinalUtils.GroupSortByTime(list_room, true);

                    RoomObj roomObj = new RoomObj();
                    roomObj.setRoom_name(getString(R.string.if_default));
                    list_room.add(0, roomObj);
                    adapter.notifyDataSetChanged();
                    // Selecting index 0 leaves the default room selected after each reload.
                    sp_room.setSelection(0);
                    break;
                case Http_GroupInfoRes:
                    String room_id = currRoom.getRoom_id();
                    // Stored participants of the room are deleted before the new ones are
                    // inserted, so the database holds only the latest reply. A parse error partway
                    // leaves just the part already inserted.
                    DBStaff.deleteRoom(db, room_id);// 删除老数据
                    groupInfos.clear();
                    try {
                        JSONObject json = new JSONObject(msg.obj.toString());
                        JSONArray array = json.getJSONArray("result_msg");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);
                            InfoObj inobj = new InfoObj(obj);
                            DBStaff.insert(db, inobj);
                            groupInfos.add(inobj);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // Shows the first participant and resets paging to the new count.
                    updateMsg();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reused across taps, as described for onResume. Its password is changed for each picture
     * transfer.
     */
    private NfcObj nfcObj = null;
    /**
     * Phase of the current NFC transfer, NFC_SV or NFC_SaveShowPic, which NFC_TrainSucc uses to
     * tell an info reply from a picture result.
     */
    private int nfc_status = 0;
    private NfcAdapter nfcAdapter;
    /**
     * Time of the last back press that showed the exit hint; 0 until the first press.
     */
    private long exitTime = 0;
    private NfcThread nfcThread;

    /**
     * Any edit in the ten info fields re-renders the previews through Msg_ChangeText, so they
     * always match the text. Programmatic setText triggers it too.
     */
    class InfoTextWatch implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            mhandler.sendEmptyMessage(Msg_ChangeText);// 生成图片
        }
    }

    private class RoomAdapter implements ISpView<RoomObj> {
        /**
         * Reused as a scratch variable on every call; the holder that matters is the one stored in
         * each row view's tag.
         */
        ViewHolder holder = null;

        @Override
        public View getView(Context context, RoomObj roomObj, View view) {
            if (view == null) {
                // A row view is inflated only when the spinner supplies none to recycle. Otherwise
                // the holder stored in its tag is reused, and only the text changes.
                view = View.inflate(context, R.layout.sp_room, null);
                holder = new ViewHolder();
                holder.textView = view.findViewById(R.id.tv_item0);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }
            holder.textView.setText(roomObj.getRoom_name());
            return view;
        }

        class ViewHolder {
            private TextView textView;
        }
    }

    /**
     * Request codes match those sent from this class. 1 is the QR scan, whose text must contain a
     * valid MAC before a BLE connection is started. Select_TempA and Select_TempB pick the A and B
     * templates and save them per screen type. Edit_TempA and Edit_TempB return from the template
     * editor and rebuild both halves, since the template may have changed.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DBG) {
            Log.w(TAG, "requestCode " + requestCode + "  resultCode " + resultCode);
        }
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 1:
                    String scanResult = data.getStringExtra("result");
                    // stringIsMac returns an empty result when the scan holds no valid MAC. The
                    // dialog shows the raw scan text, but message 423 carries the MAC that was
                    // returned.
                    String mac = FinalUtils.stringIsMac(scanResult);
                    if (!TextUtils.isEmpty(mac)) {
                        tv_trainmsg.setText(getResources().getString(R.string.ble_connect_start) + scanResult);
                        // The dialog is shown before the connect message is posted, so its
                        // disconnect button is available during the whole transfer.
                        alertDial.show();

                        Message msg = new Message();
                        msg.what = 423;
                        msg.obj = mac;
                        mhandler.sendMessage(msg);
                    } else {
                        ToastView.showToast(context, getResources().getString(R.string.mac_error));
                    }
                    break;
                case IntentKey.Select_TempA:
                    // The chosen id is stored under the screen type's A key, and setStyle then
                    // recomputes the mode from both ids.
                    styleAid = data.getStringExtra("temp_id");
                    DBInfo.updateString(db, screenEnum.type, DBKey.Key_TempAId, styleAid);
                    setStyle(styleAid, styleBid);
                    break;
                case IntentKey.Select_TempB:
                    styleBid = data.getStringExtra("temp_id");
                    DBInfo.updateString(db, screenEnum.type, DBKey.Key_TempBId, styleBid);
                    setStyle(styleAid, styleBid);
                    break;
                // Request code 2 is accepted and ignored.
                case 2:
                    break;
                case IntentKey.Edit_TempA:
                case IntentKey.Edit_TempB:
                    setStyle(styleAid, styleBid);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Derives screentype from which template ids are set and persists it under "screennum". 0
     * means neither is set, 1 means A only, 2 means B only, 3 means A and B differ, and 4 means
     * the same template feeds both. Bit 1 marks A in use (1 and 3) and bit 2 marks B in use (2 and
     * 3). Value 4 carries neither bit, so it gets its own branches here and in the
     * Msg_ChangeText, 9999 and NFC_SaveShowPic handlers.
     */
    private void setStyle(String aStyle, String bStyle) {
        Log.w(TAG, "aStyle = " + aStyle);
        Log.w(TAG, "bStyle = " + bStyle);
        // The first test checks the styleBid field rather than the bStyle parameter; every caller
        // passes styleBid as the second argument.
        if (aStyle.equals("") && styleBid.equals("")) {
            screentype = 0;
        } else if ((!aStyle.equals("")) && bStyle.equals("")) {
            screentype = 1;
            btnTurnStyle.setImageResource(R.mipmap.icon_turn_style_a);
        } else if (aStyle.equals("") && (!bStyle.equals(""))) {
            screentype = 2;
            btnTurnStyle.setImageResource(R.mipmap.icon_turn_style_b);
        } else if (aStyle.equals(bStyle)) {
            screentype = 4;
            btnTurnStyle.setImageResource(R.mipmap.icon_turn_style_ab);
        } else {
            screentype = 3;
            btnTurnStyle.setImageResource(R.mipmap.icon_turn_style_ab);
        }
        DBInfo.updateInt(db, screenEnum.type, DBKey.Key_ScreenNum, screentype);
        // All previews, info panels and stored pictures are reset first, so only the branches that
        // match the new mode show anything.
        imgView0.setImageResource(R.mipmap.ic_empty);
        imgView1.setImageResource(R.mipmap.ic_empty);
        ll_ainfo.setVisibility(View.GONE);
        tv_ainfo.setVisibility(View.INVISIBLE);
        ll_binfo.setVisibility(View.GONE);
        tv_binfo.setVisibility(View.INVISIBLE);
        config.setStylePicA(null);
        config.setStylePicB(null);
        if ((screentype & 1) == 1) {
            tv_ainfo.setVisibility(View.VISIBLE);
            ll_ainfo.setVisibility(View.VISIBLE);
            // The A template is loaded from the database and showDefName is called before
            // rendering; the B branch below renders without that call.
            tempObja = StyleUtil.getStyle(context, db, screenEnum, styleAid);
            tempObja.showDefName();
            bmpa = StyleUtil.getBmp(tempObja);
            imgView0.setImageBitmap(bmpa);
            tv_ainfo.setVisibility(View.VISIBLE);
            tv_ainfo.setText(R.string.screen_ainfo);
            tv_img0name.setText(tempObja.getName());
            config.setStylePicA(bmpa);
        }
        if ((screentype & 2) == 2) {
            ll_binfo.setVisibility(View.VISIBLE);
            tv_binfo.setVisibility(View.VISIBLE);
            tempObjb = StyleUtil.getStyle(context, db, screenEnum, styleBid);
            bmpb = StyleUtil.getBmp(tempObjb);
            imgView1.setImageBitmap(bmpb);
            tv_img1name.setText(tempObjb.getName());
            config.setStylePicB(bmpb);
        }
        // Mode 4 loads A again, shows only the A fields under the combined label, and uses A's
        // bitmap and name for both previews.
        if (screentype == 4) {
            ll_ainfo.setVisibility(View.VISIBLE);
            ll_binfo.setVisibility(View.GONE);
            tv_binfo.setVisibility(View.INVISIBLE);
            tv_ainfo.setVisibility(View.VISIBLE);
            tv_ainfo.setText(R.string.screen_abinfo);
            tempObja = StyleUtil.getStyle(context, db, screenEnum, styleAid);
            tempObja.showDefName();
            bmpa = StyleUtil.getBmp(tempObja);
            imgView0.setImageBitmap(bmpa);
            tv_img0name.setText(tempObja.getName());
            config.setStylePicA(bmpa);
            config.setStylePicB(bmpa);
            imgView1.setImageBitmap(bmpa);
            tv_img1name.setText(tempObja.getName());
        }
        //替换hint 字上的内容
        String in_str = context.getString(R.string.input);
        int mark;
        if (tempObja != null) {
            StyleObjItem itemobj = tempObja.getItemObj(1);
            if (TextUtils.isEmpty(itemobj.name)) {
                et_AInfo0.setVisibility(View.GONE);
            } else {
                et_AInfo0.setVisibility(View.VISIBLE);
                et_AInfo0.setHint(in_str + itemobj.name);
            }
            StyleObjItem itemobj1 = tempObja.getItemObj(2);
            if (TextUtils.isEmpty(itemobj1.name)) {
                et_AInfo1.setVisibility(View.GONE);
            } else {
                et_AInfo1.setVisibility(View.VISIBLE);
                et_AInfo1.setHint(in_str + itemobj1.name);
            }
            StyleObjItem itemobj2 = tempObja.getItemObj(3);
            if (TextUtils.isEmpty(itemobj2.name)) {
                et_AInfo2.setVisibility(View.GONE);
            } else {
                et_AInfo2.setVisibility(View.VISIBLE);
                et_AInfo2.setHint(in_str + itemobj2.name);
            }
            StyleObjItem itemobj3 = tempObja.getItemObj(4);
            if (TextUtils.isEmpty(itemobj3.name)) {
                et_AInfo3.setVisibility(View.GONE);
            } else {
                et_AInfo3.setVisibility(View.VISIBLE);
                et_AInfo3.setHint(in_str + itemobj3.name);
            }
            StyleObjItem itemobj4 = tempObja.getItemObj(5);
            if (TextUtils.isEmpty(itemobj4.name)) {
                et_AInfo4.setVisibility(View.GONE);
            } else {
                et_AInfo4.setVisibility(View.VISIBLE);
                et_AInfo4.setHint(in_str + itemobj4.name);
            }
        }
        // B fields are set up only when a B template is in use and the mode is not 4, because in
        // mode 4 B shares A's fields.
        if (tempObjb != null && screentype != 4 && (!styleBid.equals(""))) {
            ll_binfo.setVisibility(View.VISIBLE);
            mark = tempObjb.getEnMark();
            Log.e(TAG, "mark = " + mark);
            Log.e(TAG, tempObjb.getJsonStr());
            StyleObjItem itemobj = tempObjb.getItemObj(1);
            if (TextUtils.isEmpty(itemobj.name)) {
                et_BInfo0.setVisibility(View.GONE);
            } else {
                et_BInfo0.setVisibility(View.VISIBLE);
                et_BInfo0.setHint(in_str + itemobj.name);
            }
            StyleObjItem itemobj1 = tempObjb.getItemObj(2);
            if (TextUtils.isEmpty(itemobj1.name)) {
                et_BInfo1.setVisibility(View.GONE);
            } else {
                et_BInfo1.setVisibility(View.VISIBLE);
                et_BInfo1.setHint(in_str + itemobj1.name);
            }
            StyleObjItem itemobj2 = tempObjb.getItemObj(3);
            if (TextUtils.isEmpty(itemobj2.name)) {
                et_BInfo2.setVisibility(View.GONE);
            } else {
                et_BInfo2.setVisibility(View.VISIBLE);
                et_BInfo2.setHint(in_str + itemobj2.name);
            }
            StyleObjItem itemobj3 = tempObjb.getItemObj(4);
            if (TextUtils.isEmpty(itemobj3.name)) {
                et_BInfo3.setVisibility(View.GONE);
            } else {
                et_BInfo3.setVisibility(View.VISIBLE);
                et_BInfo3.setHint(in_str + itemobj3.name);
            }
            StyleObjItem itemobj4 = tempObjb.getItemObj(5);
            if (TextUtils.isEmpty(itemobj4.name)) {
                et_BInfo4.setVisibility(View.GONE);
            } else {
                et_BInfo4.setVisibility(View.VISIBLE);
                et_BInfo4.setHint(in_str + itemobj4.name);
            }
        } else {
            ll_binfo.setVisibility(View.GONE);
            tv_binfo.setVisibility(View.INVISIBLE);
        }

        // Posts a render, so the previews show the current field texts rather than the blank
        // template images set above.
        mhandler.sendEmptyMessage(Msg_ChangeText);
    }

    /**
     * 获取房间
     */
    private void GetRoom() {
        // Asks for all rooms on one page, from page 0 with up to 10000 entries. The callback may
        // run off the main thread, so it only posts a message to mhandler.
        String uri = "https://server.example:5678/room/query?token=" + config.getToken() + "&page=0&perPage=10000";
        new HttpRequest().GetCmd(uri, new HttpRequestCall() {
            @Override
            public void Succ(String result) {
                Message msg = new Message();
                msg.what = Http_RoomRes;
                msg.obj = result;
                mhandler.sendMessage(msg);
            }

            @Override
            public void Fail(int code, String error) {
                Message msg = new Message();
                msg.what = Http_Err;
                // An int followed by a String concatenates without a separator. For example, code
                // 404 and error "Not Found" give "404Not Found".
                msg.obj = code + error;
                mhandler.sendMessage(msg);
            }
        });
    }

    /**
     * 获取一个房间的人信息
     *
     * @param room_id
     */
    private void SyncGroupInfo(String room_id) {
        Log.w(TAG, "room_id " + room_id);
        // Same request shape as GetRoom, but starting from page 1 and filtered by the room id.
        String uri = "https://server.example:5678/participant/query?token=" + config.getToken()
                + "&room_id=" + room_id + "&page=1&perPage=10000";
        new HttpRequest().GetCmd(uri, new HttpRequestCall() {
            @Override
            public void Succ(String result) {
                Message msg = new Message();
                msg.what = Http_GroupInfoRes;
                msg.obj = result;
                mhandler.sendMessage(msg);
            }

            @Override
            public void Fail(int code, String error) {
                Message msg = new Message();
                msg.what = Http_Err;
                msg.obj = code + error;
                mhandler.sendMessage(msg);
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
            // Example: with exitTime at 0, the first press always shows the hint. A second press
            // 1500 ms later finishes the activity, while one 2500 ms later shows the hint again.
            // The key is consumed in both cases.
            if (System.currentTimeMillis() - exitTime > 2000) { // 如果两次按下的时间差大于2秒，则不退出
                ToastView.showToast(context, getString(R.string.key_appexit));// 将这个消息通知用户
                exitTime = System.currentTimeMillis(); // 更新exitTime
            } else {
                finish();
            }
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The "do not remind" checkbox of the update popup, kept so the cancel handler can read its
     * state.
     */
    private CheckBox popCheckBos;

    /**
     * 新版提示
     */
    private void VersionAlert(String new_version, long new_code) {
        // The whole build-and-show sequence sits inside the null check, so it happens only on the
        // first call. Later calls find popUpdate set and show nothing.
        View contentView = getLayoutInflater().inflate(R.layout.pop_update, null);
        if (popUpdate == null) {
            popUpdate = new PopupWindow(contentView, DensityUtil.dip2px(this, 300), DensityUtil.dip2px(this, 220), true);
            popUpdate.setOutsideTouchable(true);
            popUpdate.setOnDismissListener(new PopupWindow.OnDismissListener() {

                @Override
                public void onDismiss() {
                    backgroundAlpha(MapActivity.this, 1.0f);
                }
            });
            popCheckBos = contentView.findViewById(R.id.checkbox);
            TextView text_cancle = contentView.findViewById(R.id.pop_cancle);
            TextView text_version = contentView.findViewById(R.id.text_version);
            // The window is dimmed while the popup is open, and the dismiss listener sets its
            // alpha back to 1.0.
            backgroundAlpha(MapActivity.this, 0.5f);
            text_version.setText(new_version);
            // The box starts checked when checks are already off. On cancel, a checked box stores
            // false for Key_CheckSV and an unchecked box stores true.
            if (checkSV) {
                popCheckBos.setChecked(false);
            } else {
                popCheckBos.setChecked(true);
            }
            text_cancle.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (popCheckBos.isChecked()) {
                        DBInfo.updateBoolean(db, 0, DBKey.Key_CheckSV, false);
                    } else {
                        DBInfo.updateBoolean(db, 0, DBKey.Key_CheckSV, true);
                    }
                    popUpdate.dismiss();
                }
            });
            if (popUpdate.isShowing()) {
                popUpdate.dismiss();// 关闭
            } else {
                popUpdate.showAtLocation(styleView, Gravity.CENTER, 0, 0);
            }
        }
    }

    /**
     * 设置Alpha 直接改变
     *
     * @param bgAlpha
     */
    public void backgroundAlpha(Activity context, float bgAlpha) {
        Window window = context.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Valid values range from 0.0 to 1.0. FLAG_DIM_BEHIND is added along with the new
        // attributes so the change takes effect.
        lp.alpha = bgAlpha; // 0.0-1.0
        context.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        context.getWindow().setAttributes(lp);
    }

    public void scanBarcode() {
        // Scanning starts only through CameraUtil's permission flow; when the permission is
        // granted later, onRequestPermissionsResult calls onPermissionGranted.
        CameraUtil.checkPermission(this);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == CameraUtil.REQUEST_CODE_PERMIISON) {
            // The scan starts only if every requested permission was granted. An empty
            // grantResults array leaves isAllGranted true.
            boolean isAllGranted = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                    isAllGranted = false;
                }
            }
            if (isAllGranted) {
                CameraUtil.onPermissionGranted(this);
            }
        }
    }

    private void setPageText(int all) {
        // Shows the one-based position out of the total. For example, showInfoNo 1 with 3
        // participants gives "2/3"; a total of 0 or less shows "0/0".
        if (all <= 0) {
            pageText.setText("0/0");
        } else {
            pageText.setText((showInfoNo + 1) + "/" + all);
        }
    }

}

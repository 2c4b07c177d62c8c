/*
 * Lets the user pick and crop pictures, turn them into a dithered image for the current screen
 * size, and then send that image over NFC or Bluetooth LE or upload it. Buttons open the cropper,
 * and onActivityResult builds floydBmp according to getBMPflag: a whole dithered picture, an
 * undithered base that shows the drag frame, or a dithered piece laid over the base at the dragged
 * rectangle. For NFC, onNewIntent stores the tag and onResume starts a session; the callbacks post
 * ids to mhandle, where nfc_status moves the work from a status query to the image write. For
 * Bluetooth LE, a scanned MAC becomes message 423, which connects; the send, disconnect and result
 * dialog then follow through mhandle. floydBmp, eslObj, tag and the two status fields are shared
 * by all these steps, and mhandle runs all of them on the main thread.
 */
package com.galnevia.sevencolor.activity.floyd;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.example.thirdlibrary.BmpData;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.comm.HttpKey;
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
import com.sl.fnble.BleCore;
import com.sl.fnble.BleCoreCallBack;
import com.sl.fnble.BleObj;
import com.sl.fnnfc.comm.NfcCallBack;
import com.sl.fnnfc.comm.NfcObj;
import com.sl.fnnfc.comm.NfcThread;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import dither.bear.com.floyd.DirtherUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class FloydActivity extends BaseActivity {
    /**
     * Chooses what the next crop result produces: 0 is a full-screen dithered picture, 1 is an
     * undithered base with the drag frame shown, and 2 is a dithered piece pasted at the dragged
     * rectangle.
     */
    int getBMPflag = 0;
    /**
     * Rectangle reported by the drag frame, which gives the crop size and the paste position. The
     * start values match the frame created in initView (100, 100, 300, 400), so the default crop
     * is 200 x 300.
     */
    private int left = 100;
    private int top = 100;
    private int right = 300;
    private int bottom = 400;

    private DragView imageFloyd;

    private LinearLayout layoutMake;
    private Button btnCancel;
    private Button btnSure;

    private ImageView imageNfc;
    private ImageView imageScanQr;
    private Button btnGetBmp;
    private Button btnMakeCard;

    private AlertDialog alertDial;
    private TextView tv_trainmsg;
    private String train_result;
    private BleCore bleCore;
    BleObj bleObj;
    private EslObj eslObj;

    /**
     * Image that is written by NFC or Bluetooth or uploaded. Null means nothing is ready, and each
     * send path checks for that before it starts.
     */
    private Bitmap floydBmp = null;
    /**
     * Bitmap decoded from the last crop. It is set back to null after each use, so a null value in
     * onActivityResult means this crop gave nothing.
     */
    private Bitmap cropBmp = null;

    /**
     * Built as a field on the main thread with no Looper passed, so it takes that thread's Looper.
     * The Bluetooth, NFC and HTTP callbacks only post ids here, and all UI work and sending steps
     * run in this one place.
     */
    private Handler mhandle = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Init and train failures are handled the same way. The library's error code
                // becomes readable text, and clearing tag stops onResume from starting the same
                // tag again.
                case NFC_InitFail:
                case NFC_TrainFail:
                    cancelProgress();
                    String Err_info = nfcObj.getErr_info();
                    String erro1 = ErrInfo.getReason(context, Err_info);
                    showAlertDial(erro1);
                    if (tag != null) {
                        tag = null;
                    }
                    break;
                // Tag connected: this queues a 14-digit local timestamp and queries for versions,
                // MAC, battery, IC and the password and auth flags. Setting nfc_status to NFC_SV
                // first means the next train success is read as the answer to this query.
                case NFC_InitSucc:
                    nfcObj.setEslType(0);
                    nfc_status = NFC_SV;
                    Date date = new Date();
                    @SuppressLint("SimpleDateFormat") SimpleDateFormat formatter_date = new SimpleDateFormat("yyyyMMddHHmmss", Locale.CHINA);
                    String time = formatter_date.format(date);
                    nfcObj.setCmdTime(time);
                    nfcObj.setCmdSV();
                    nfcObj.setCmdHV();
                    nfcObj.setCmdMac();
                    nfcObj.setCmdBatter();
                    nfcObj.setCmdIC();
                    nfcObj.setCmdIsPwd();
                    nfcObj.setCmdIsAuth();

                    nfcThread.Train_CMD();
                    break;
                case NFC_TrainSucc:
                    // First success is the query reply. The tag is checked against screenEnum, and
                    // on a mismatch the reason written into stringBuilder is shown and the session
                    // ends there.
                    if (nfc_status == NFC_SV) {
                        JSONObject json = nfcObj.getJson();
                        StringBuilder stringBuilder = new StringBuilder();
                        if (NfcUtil.isNotSevenTable(context, json, screenEnum, stringBuilder)) {
                            cancelProgress();
                            showAlertDial(stringBuilder.toString());
                        } else {
                            // Looks up the record by the reported MAC and inserts a new one if
                            // none exists, so the update below always has a row to write versions
                            // and flags into.
                            String mac = json.optString("mac");
                            eslObj = DBEsl.queryByMac(db, mac);
                            if (eslObj == null) {
                                eslObj = new EslObj();
                                eslObj.setMac(mac);
                                DBEsl.insert(db, eslObj);
                            }
                            eslObj.SVersion = json.optString("sv");
                            eslObj.HVersion = json.optString("hv");

                            eslObj.scan_pwd = json.optBoolean("pwd");
                            eslObj.auth = json.optBoolean("auth");
                            DBEsl.update(db, eslObj);

                            // Starts the write step through the handler, in the same way as all
                            // other steps.
                            mhandle.sendEmptyMessage(NFC_SaveShowPic);
                        }
                    } else if (nfc_status == NFC_SaveShowPic) {
                        if (tag != null) {
                            tag = null;
                        }
                        showAlertDial(getString(R.string.train_succ));
                        cancelProgress();

                        tongJi.addObj(eslObj.mac, eslObj.SVersion, "美颜-NFC");
                    }

                    break;

                case NFC_SaveShowPic:
                    // Sets the status before Train_CMD, so the success that follows goes to the
                    // second branch above. The configured password is used only when the tag
                    // reported that it needs one.
                    nfc_status = NFC_SaveShowPic;
                    String ESLPWD = "";
                    if (eslObj.scan_pwd) {
                        ESLPWD = config.getEsl_pwd();
                    } else {
                        ESLPWD = "";
                    }
                    nfcObj.setCurrPwd(ESLPWD);
                    // Encodes floydBmp with BmpData.getBmpSeven, then queues a save of that data
                    // and a command to show it.
                    byte[] bgpixel_data = BmpData.getBmpSeven(floydBmp);
                    nfcObj.setCmdSaveDataV2(bgpixel_data, 1, "");
                    nfcObj.setCmdShowPic(1, 1);
                    nfc_status = NFC_SaveShowPic;
                    nfcThread.Train_CMD();
                    break;
                case Ble_ConnectED:
                    // Once connected, sendCmd runs the commands queued on bleObj in case 423.
                    tv_trainmsg.setText(getString(R.string.ble_train_data_start) + bleObj.getMac());
                    bleCore.sendCmd();
                    break;
                case Ble_DisConnect:
                    // State 0 after the link drops counts as success. Any other state turns the
                    // device's error code into text.
                    if (bleObj.getState() == 0) {
                        train_result = bleObj.getMac() + getString(R.string.ble_train_succ);
                        tongJi.addObj(bleObj.getMac(), bleObj.getJson().optString("sv"), "美颜-扫描蓝牙");
                    } else {
                        train_result = bleObj.getMac() + ErrInfo.getReason(context, bleObj.getErrinfo());
                    }
                    // After the user's own disconnect (506) its result is already shown.
                    if (!alertDial.isShowing()) break;
                    alertDial.dismiss();
                    showAlertDial(train_result);
                    break;
                // Success and failure both just disconnect. The final message is built and shown
                // in Ble_DisConnect.
                case Ble_TrainSucc:
                    tv_trainmsg.setText(getString(R.string.train_succ) + bleObj.getMac());
                    bleCore.disConnect();
                    break;
                case Ble_TrainFail:
                    tv_trainmsg.setText(getString(R.string.ble_train_fail) + bleObj.getMac());
                    bleCore.disConnect();
                    break;
                // Sent by the dialog's disconnect button. It closes the link and the wait dialog,
                // then shows train_result with the interrupt text added.
                case Interrup_Map:
                    bleCore.disConnect();
                    alertDial.dismiss();
                    train_result = train_result + bleObj.getMac() + getString(R.string.disconnect_map);
                    showAlertDial(train_result);
                    break;
                // Posted from the scan result with the MAC in msg.obj. A new BleObj is loaded with
                // queries for battery, software version and hardware version, the encoded floydBmp
                // and a show command. State is set to 2 before connect, so only a later state of 0
                // reads as success.
                case 423:
                    String mac = (String) msg.obj;
                    bleObj = new BleObj();

                    bleObj.setPwd(config.getEsl_defpwd());
                    bleObj.setCmdBatterSV();
                    bleObj.setMac(mac);
                    bleObj.setState(2);
                    ESLPWD = "";
                    bleObj.setPwd(ESLPWD);
                    bleObj.setCmdHV();
                    byte[] bmpSeven = BmpData.getBmpSeven(floydBmp);
                    bleObj.setCmdSaveDataV2(bmpSeven, 1, "");
                    bleObj.setCmdPic_show(1, 1);
                    bleCore.setBleObj(bleObj);
                    bleCore.connect();
                    break;
                // Ids 990, 991 and 992 come from the upload callback: success, a server refusal
                // whose result_msg is shown, and a network failure.
                case 990:
                    ToastView.showToast(context, R.string.fd_updated);
                    break;
                case 991:
                    String result = msg.obj.toString();
                    ToastView.showToast(context, getString(R.string.fd_updatefail) + result);
                    break;
                case 992:
                    ToastView.showToast(context, R.string.fd_neterr);
                    break;
                default:
                    break;
            }
        }
    };
    /**
     * Created on the first NFC session with the default password and cleared on later sessions, so
     * one object is reused across taps.
     */
    private NfcObj nfcObj = null;

    /**
     * Decides what NFC_TrainSucc means: NFC_SV for the status reply, NFC_SaveShowPic for the
     * finished write.
     */
    private int nfc_status = 0;

    DirtherUtils dirtherUtils;

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
        // nothing
    }

    /**
     * Views are set up first. nfcAdapter may stay null when the device has no NFC, and every use
     * below checks for that.
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        showStatusView(true);
        setTitle(getResources().getString(R.string.set_floyd));
        showAddBtn(true);
        setAddbtnsrc(R.mipmap.ic_style_save);

        initView();
        initData();
        // Nfc 变量初始化
        nfcAdapter = NfcUtil.InitNfc(context);
    }

    private NfcAdapter nfcAdapter;
    private NfcThread nfcThread;

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_floyd;
    }

    private void initView() {
        imageFloyd = findViewById(R.id.image_floyd);
        // The drag frame is created with the same rectangle as the fields above, and its layer 0
        // is then hidden.
        imageFloyd.addDragView(R.layout.my_self_view, 100, 100, 300, 400, false, false, 150, 150);
        if (imageFloyd.getmMoveLayoutVisiable(0) != View.GONE) {
            imageFloyd.setmMoveLayoutVisiable(0);
        }

        // When the user finishes placing the frame, flag 2 is set and the cropper opens at the
        // frame size. For example, a 200 x 300 frame asks for a 2:3 crop scaled to 200 x 300.
        imageFloyd.setLocationListener(new DragView.onLocationListener() {
            @Override
            public void locationRect(int l, int t, int r, int b) {
                left = l;
                top = t;
                right = r;
                bottom = b;

                getBMPflag = 2;
                showPictureDialog(right - left, bottom - top);
            }
        });

        layoutMake = findViewById(R.id.layout_btn_make);
        btnCancel = findViewById(R.id.btn_cancel);
        btnCancel.setOnClickListener(this);
        btnSure = findViewById(R.id.btn_sure);
        btnSure.setOnClickListener(this);

        imageNfc = findViewById(R.id.image_nfc);
        imageNfc.setOnClickListener(this);
        imageScanQr = findViewById(R.id.image_scan_qr);
        imageScanQr.setOnClickListener(this);

        btnGetBmp = findViewById(R.id.btn_get);
        btnGetBmp.setOnClickListener(this);
        btnMakeCard = findViewById(R.id.btn_mk_pg);
        btnMakeCard.setOnClickListener(this);

        // Wait dialog for the Bluetooth send. It cannot be cancelled, so the only way out before
        // the result is its disconnect button.
        View view = LayoutInflater.from(context).inflate(R.layout.ble_training, null);
        tv_trainmsg = view.findViewById(R.id.tv_item0);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);

        builder.setCancelable(false);

        builder.setNegativeButton(R.string.disconnect_map, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {
                mhandle.sendEmptyMessage(Interrup_Map);
            }
        });
        alertDial = builder.create();
    }

    private void initData() {
        dirtherUtils = new DirtherUtils();
    }

    /**
     * Refreshes the NFC icon on each focus change, so it shows the current state after the user
     * turns NFC on or off in settings and comes back.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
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
        // Ble
        if (bleCore == null) bleCore = new BleCore(context);
        bleCore.setOnBleCoreCallBack(new BleCoreCallBack() {
            @Override
            public void DisConnect(int reasion) {
                mhandle.sendEmptyMessage(Ble_DisConnect);
            }

            @Override
            public void Connect() {
                mhandle.sendEmptyMessage(Ble_ConnectED);
            }

            @Override
            public void TrainsFail(int reasion) {
                mhandle.sendEmptyMessage(Ble_TrainFail);
            }

            @Override
            public void TrainsSucc() {
                mhandle.sendEmptyMessage(Ble_TrainSucc);
            }
        });

        // Nfc
        nfcThread = NfcThread.getIntance(context);
        // The NFC callbacks are also set again on each start and only post ids to mhandle.
        nfcThread.setCallBack(new NfcCallBack() {
            @Override
            public void Init_SUCC() {
                mhandle.sendEmptyMessage(NFC_InitSucc);
            }

            @Override
            public void Init_FAIL() {
                mhandle.sendEmptyMessage(NFC_InitFail);
            }

            @Override
            public void Train_SUCC() {
                mhandle.sendEmptyMessage(NFC_TrainSucc);
            }

            @Override
            public void Train_FAIL() {
                mhandle.sendEmptyMessage(NFC_TrainFail);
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
    }

    // 用于 Nfc
    protected Tag tag;

    /**
     * A tag found while this screen is in front arrives here. Without an image the tag is ignored
     * with a hint. Otherwise it is stored, and the session starts in onResume.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent != null) {
            if (floydBmp == null) {
                ToastView.showToast(context, R.string.fd_selpic);
                return;
            }

            tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        } else {
            tag = null;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (DBG) Log.w(TAG, "onResume()...");
        // Foreground dispatch is turned on at each resume, so tags come to this activity.
        if (nfcAdapter != null) {
            NfcUtil.EnableForeground(this, nfcAdapter);
        }
        if (tag == null) return;

        // NFC
        if(progressShowing) return;
        showProgress(getString(R.string.nfc_train_wait));

        // The object is reused across sessions. clear() resets it before the new tag is handed to
        // nfcThread.
        if (nfcObj == null) {
            nfcObj = new NfcObj();
            nfcObj.setCurrPwd(config.getEsl_defpwd());
        } else {
            nfcObj.clear();
        }
        nfcThread.setNfcObj(nfcObj);

        nfcThread.setTag(tag);
        nfcThread.Init_CMD();

        // Vibrates for one second when a session starts.
        Utils.Vibrate(context, 1000);

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Drops both bitmaps and the background and hides the frame and buttons, so every send
            // path then reports that no picture is chosen.
            case R.id.btn_cancel:
                if (imageFloyd.getmMoveLayoutVisiable(0) !=
                        View.GONE) {
                    imageFloyd.setmMoveLayoutVisiable(0);
                }
                if (layoutMake.getVisibility() != View.GONE) {
                    layoutMake.setVisibility(View.GONE);
                }

                floydBmp = null;
                cropBmp = null;
                imageFloyd.setBackground(null);

                break;
            case R.id.image_nfc:
            case R.id.btn_nfc:
                if (nfcAdapter != null) {
                    if (nfcAdapter.isEnabled()) {
                        ToastView.showToast(context,getString(R.string.nfc_sync));
                    } else {
                        // 开启 NFC
                        NfcUtil.OpenNfc(this);
                    }
                }

                break;
            // A fast repeat click is ignored. Flag 0 asks for a crop at full screen size.
            case R.id.btn_get:
                if (!FinalUtils.isFastClick()) {
                    return;
                }
                //获取图片
                getBMPflag = 0;
                showPictureDialog(screenEnum.width, screenEnum.height);
                break;
            // Flag 1 asks for a full-screen base that is not dithered. The frame and buttons
            // appear after the crop.
            case R.id.btn_mk_pg:
                //制作屏保
                if (!FinalUtils.isFastClick()) {
                    return;
                }
                getBMPflag = 1;
                showPictureDialog(screenEnum.width, screenEnum.height);
                break;
            // Hides the frame and buttons, then calls getLog(0) on the drag view.
            case R.id.btn_sure:
                if (!FinalUtils.isFastClick()) {
                    return;
                }
                if (imageFloyd.getmMoveLayoutVisiable(0) != View.GONE) {
                    imageFloyd.setmMoveLayoutVisiable(0);
                }
                if (layoutMake.getVisibility() != View.GONE) {
                    layoutMake.setVisibility(View.GONE);
                }

                imageFloyd.getLog(0);

                break;
            // Needs an image and Bluetooth switched on. After that, the camera permission check
            // comes first.
            case R.id.image_scan_qr:
                //扫描二维码
                if (!FinalUtils.isFastClick()) {
                    return;
                }
                if (floydBmp == null) {
                    ToastView.showToast(context, R.string.fd_selpic);
                    return;
                }
                if (!BleUtil.getBleIsOpen(context, this)) return;

                scanBarcode();

                break;
            // Upload needs an image and asks for confirmation before sending.
            case R.id.top_icon:// 上传
                if (!FinalUtils.isFastClick()) {
                    return;
                }
                if (floydBmp == null) {
                    ToastView.showToast(context, R.string.fd_selpic);
                    return;
                }
                showUpBgDialog();
                break;
            case R.id.top_return:// 返回
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * 获取已选择相册中的图片
     */
    private void showPictureDialog(int mWidth, int mHeigth) {
        CropImage.activity()
                .setGuidelines(CropImageView.Guidelines.ON)
                .setFixAspectRatio(true)
                .setRequestedSize(mWidth, mHeigth)
                .setAspectRatio(mWidth, mHeigth)
                .start(this);
    }

    /**
     * 启动二维码扫描
     */
    public void scanBarcode() {
        CameraUtil.checkPermission(this);
    }

    // 权限回调
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] longs) {
        super.onRequestPermissionsResult(requestCode, permissions, longs);
        if (requestCode == CameraUtil.REQUEST_CODE_PERMIISON) {
            boolean havepermission = true;
            for (int i = 0; i < longs.length; i++) {
                if (longs[i] != PackageManager.PERMISSION_GRANTED) {
                    havepermission = false;
                }
            }
            if (havepermission) {
                // 权限允许
                CameraUtil.onPermissionGranted(this);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (DBG) Log.w(TAG, "requestCode " + requestCode + "  resultCode " + resultCode);

        // A cancelled crop skips decoding. A failed decode leaves cropBmp null.
        if (requestCode == CropImage.CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
            CropImage.ActivityResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                Uri resultUri = result.getUri();
                Log.e(TAG, resultUri.toString());
                try {
                    cropBmp = MediaStore.Images.Media.getBitmap(getContentResolver(), resultUri);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            // Without a new bitmap, only flag 1 goes on, because it can still show the frame and
            // buttons over the current image.
            if (cropBmp == null && getBMPflag != 1) return;

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (getBMPflag == 0) {
                        // Scales to the screen size, then dithers with level 4.
                        floydBmp = dirtherUtils.getDirtherBmp(zoomImage(cropBmp,screenEnum.width,screenEnum.height),4);
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), floydBmp);
                        imageFloyd.setBackground(drawable);
                        if (imageFloyd.getmMoveLayoutVisiable(0) !=
                                View.GONE) {
                            imageFloyd.setmMoveLayoutVisiable(0);
                        }
                        if (layoutMake.getVisibility() != View.GONE) {
                            layoutMake.setVisibility(View.GONE);
                        }
                    } else if (getBMPflag == 1) {
                        // The base is only scaled, not dithered, and the frame and buttons are
                        // made visible for the next step.
                        if (cropBmp != null) {
                            floydBmp = zoomImage(cropBmp, screenEnum.width, screenEnum.height);
                            BitmapDrawable drawable = new BitmapDrawable(getResources(), floydBmp);
                            imageFloyd.setBackground(drawable);
                            imageFloyd.setmMoveLayoutVisiable(0);
                        }
                        if (imageFloyd.getmMoveLayoutVisiable(0) !=
                                View.VISIBLE) {
                            imageFloyd.setmMoveLayoutVisiable(0);
                        }
                        if (layoutMake.getVisibility() != View.VISIBLE) {
                            layoutMake.setVisibility(View.VISIBLE);
                        }

                    } else {
                        // Scales the crop to the frame size, for example 200 x 300, then dithers
                        // it. BmpUtil.getCardBmp places it on floydBmp at left and top.
                        Bitmap cardBmp = zoomImage(cropBmp,right - left,bottom - top);
                        // 底片取图
                        cardBmp = dirtherUtils.getDirtherBmp(cardBmp, 4);
                        //覆盖图片
                        floydBmp = BmpUtil.getCardBmp(FloydActivity.this, floydBmp, cardBmp, left, top);
                        BitmapDrawable drawable = new BitmapDrawable(getResources(), floydBmp);
                        imageFloyd.setBackground(drawable);
                        if (imageFloyd.getmMoveLayoutVisiable(0) !=
                                View.GONE) {
                            imageFloyd.setmMoveLayoutVisiable(0);
                        }
                        if (layoutMake.getVisibility() != View.GONE) {
                            layoutMake.setVisibility(View.GONE);
                        }
                    }
                    // Cleared so that a later crop that fails cannot reuse this bitmap.
                    cropBmp = null;
                }
            });
        } else if (requestCode == 1) {
            if (resultCode == RESULT_OK) {
                String ScanResult = data.getStringExtra("result");

                // stringIsMac gives an empty string when the scan is not a MAC. In that case only
                // a hint is shown.
                String mac = FinalUtils.stringIsMac(ScanResult);

                if (!mac.equals("")) {
                    tv_trainmsg.setText(getResources().getString(R.string.ble_connect_start) + ScanResult);
                    // 弹框进行等待
                    alertDial.show();
                    Message msg = new Message();
                    msg.what = 423;
                    msg.obj = mac;
                    mhandle.sendMessage(msg);
                } else {
                    ToastView.showToast(context,getResources().getString(R.string.mac_error));
                }
                // 获取到数据进行连接
            }
        }
    }

    /**
     * 对图片的拉伸
     *
     * @param bitmap
     * @param newWidth
     * @param newHeight
     * @return
     */
    public static Bitmap zoomImage(Bitmap bitmap, int newWidth,
                                   int newHeight) {
        // 获取这个图片的宽和高
        float width = bitmap.getWidth();
        float height = bitmap.getHeight();
        // 创建操作图片用的matrix对象
        Matrix matrix = new Matrix();
        // 计算宽高缩放率
        float scaleWidth = newWidth / width;
        float scaleHeight = newHeight / height;
        // 缩放图片动作
        matrix.postScale(scaleWidth, scaleHeight);
        return Bitmap.createBitmap(bitmap, 0, 0, (int) width,
                (int) height, matrix, true);
    }


    /**
     * 上传前弹出提示对话框
     */
    private void showUpBgDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.title_addbg);
        builder.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                uploadBg(floydBmp);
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
     * 上传底片到服务器
     */
    private void uploadBg(Bitmap bitmap) {
        // The image goes to a file through BmpUtil. It is sent as a multipart form with image,
        // token and desc fields.
        String token = config.getToken();
        File file = BmpUtil.bitmapChangeFile(bitmap);

        //创建OkHttpClient
        OkHttpClient client = new OkHttpClient();
        MultipartBody.Builder builder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        if (file != null) {
            // MediaType.parse() 里面是上传的文件类型。
            RequestBody body = RequestBody.create(MediaType.parse("image/*"), file);
            String filename = file.getName();
            // 参数分别为， 请求key 文件名称 RequestBody
            builder.addFormDataPart("image", filename, body)
                    .addFormDataPart("token", token)
                    .addFormDataPart("desc", filename);
        }
        // The query carries the token, the file name, screenEnum.type as size, and color 7.
        Request request = new Request.Builder()
                .url("https://upload.example:5678/picture/upload?token=" + config.getToken()
                        + "&desc=" + file.getName() + "&size=" + screenEnum.type+"&color=7")
                .post(builder.build())
                .build();
        // A copy of the client with a five-second read timeout.
        OkHttpClient mOkHttpClient = client.newBuilder()
                .readTimeout(5000, TimeUnit.MILLISECONDS)
                .build();
        Call call = mOkHttpClient.newCall(request);
        // Runs on an OkHttp worker thread, so results go to mhandle as ids and are not shown from
        // here.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.i("bear_", "e = " + e);
                Message msg = new Message();
                msg.what = 992;
                mhandle.sendMessage(msg);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // result_code equal to HttpKey.SUCC posts 990, and any other code posts 991 with
                // result_msg. A body that is not JSON or lacks these keys is only logged, and no
                // message is posted.
                String resp = response.body().string();
                Log.i("bear_", "response = " + resp);
                try {
                    JSONObject jsonObject = new JSONObject(resp);
                    int code = jsonObject.getInt("result_code");
                    Log.i("bear_", "code = " + code);
                    Message msg = new Message();
                    if (code == HttpKey.SUCC) {
                        // 更新成功
                        msg.what = 990;
                        mhandle.sendMessage(msg);
                    } else {
                        // 更新失败
                        msg.what = 991;
                        msg.obj = jsonObject.getString("result_msg");
                        mhandle.sendMessage(msg);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

}

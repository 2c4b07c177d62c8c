/*
 * Lets the user pick an Excel file, upload it as participants of the current group, then re-query
 * that group before closing the host activity. A tap on the picker area opens
 * ExcelManagerActivity, and onActivityResult stores the returned path. setPushBtn enables the Add
 * button only when that path passes isExcel. Add starts a MyHttpPostFile upload carrying the token
 * and roomid, and its reply reaches mhandler as message 100. A success code there makes
 * SyncGroupInfo send a GET, and that reply closes the activity. One ProgressDialog stays open from
 * the upload until one of these replies, or an error, arrives.
 */
package com.galnevia.sevencolor.activity.InfoGroup;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.InfoGroup.excel.ExcelManagerActivity;
import com.galnevia.sevencolor.comm.DefConfig;
import com.galnevia.sevencolor.comm.HttpKey;
import com.galnevia.sevencolor.comm.MHKey;
import com.galnevia.sevencolor.comm.MyHttpPostFile;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.db.DBKey;
import com.galnevia.sevencolor.obj.ScreenEnum;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.utils.MediaFileUtil;
import com.galnevia.sevencolor.view.Config;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements MHKey so the handler can use its message codes, Http_Err and Http_GroupInfoRes,
 * without qualifying them.
 */
public class BatchAddFragment extends Fragment implements View.OnClickListener, MHKey {
    private static final String TAG = "BatchAddFragment";
    private static final boolean DBG = DefConfig.TEST;

    LinearLayout layoutAddExcel;
    ImageView addExcelIcon;
    TextView textExcelInfo;
    Button btnAdd;

    /**
     * Path from the last accepted picker result; it drives the button state and is the file the
     * Add button uploads.
     */
    String excelPath = "";
    String excelName = "";

    /**
     * Id of the group the upload and sync target, read once per view creation from the stored
     * current-room setting.
     */
    String roomid = "";

    /**
     * Passed to the picker as an extra and as the request code; onActivityResult also expects it
     * back as the result code.
     */
    public final static int FOLDER_RESULT_CODE = 2;

    private Config config;
    private DB db;
    private ScreenEnum screenEnum;
    private ProgressDialog pd_dialog;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_batch_add, container ,false);
        init(view);
        config = Config.getInstance();
        db = DB.getInstance(getContext());
        db.setUserName(config.getUserObj().getUser());
        // The screen type comes from the setting stored under index 0, and the current room id is
        // then looked up under that type, so each screen type keeps its own current room.
        screenEnum = ScreenEnum.byType(DBInfo.getInt(db, 0, DBKey.Key_ScreenSize, 0));
        roomid = DBInfo.getString(db, screenEnum.type, DBKey.Key_RoomCurr, "");
        return view;
    }

    private void init(View view) {
        addExcelIcon = view.findViewById(R.id.add_excel_icon);
        layoutAddExcel = view.findViewById(R.id.layout_add_excel);
        layoutAddExcel.setOnClickListener(this);
        textExcelInfo = view.findViewById(R.id.text_excel_info);
        btnAdd = view.findViewById(R.id.btn_add);
        btnAdd.setOnClickListener(this);
        setPushBtn(excelPath);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btn_add:
                showProgress(R.string.read_excel_file);
                // The dialog opens before the upload starts, so the user cannot tap Add again
                // while the request is running.
                MyHttpPostFile file = new MyHttpPostFile("https://api.server.example:5678/participant/upload" + "?token=" + config.getToken() + "&room_id=" + roomid,
                        excelPath, config.getToken());
                // The upload's reply is delivered to mhandler with what = 100, which is the case
                // that parses the server result.
                file.setHandler(mhandler, 100);
                file.start();
                break;
            case R.id.layout_add_excel:
                Intent intent = new Intent();
                intent.setClass(getActivity(), ExcelManagerActivity.class);
                intent.putExtra("folder_status", FOLDER_RESULT_CODE);
                startActivityForResult(intent, FOLDER_RESULT_CODE);
                break;
            default:
                break;
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only results whose result code equals FOLDER_RESULT_CODE (2) and that carry an Intent
        // are taken; a cancelled picker leaves the previous path and button state as they were.
        if(resultCode == FOLDER_RESULT_CODE & data != null){
            excelPath = data.getStringExtra("file_path");
            excelName = data.getStringExtra("file_name");
            setPushBtn(excelPath);
        }
    }

    /**
     * True only when MediaFileUtil accepts the path and it names an existing regular file, so a
     * deleted file or a directory disables upload.
     */
    private boolean isExcel(String path){
        if(MediaFileUtil.isExcel(path)) {
            File excelFile = new File(path);
            if (excelFile.exists() && excelFile.isFile()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the label, icon and Add button consistent: a valid path shows the path and the Excel
     * icon, and anything else restores the tip text and the add icon.
     */
    private void setPushBtn(String path){
        boolean bEn = isExcel(path);
        if(bEn) {
            textExcelInfo.setText(path);
            addExcelIcon.setImageResource(R.mipmap.icon_excel);
        }else{
            textExcelInfo.setText(R.string.if_tip0);
            addExcelIcon.setImageResource(R.mipmap.icon_add_group);
        }

        if(btnAdd != null)
            btnAdd.setEnabled(bEn);
    }

    private void updatePdDialog(String msg) {
        if (pd_dialog != null)
            pd_dialog.setMessage(msg);
    }

    private void showProgress(int strID) {
        showProgress(getString(strID));
    }

    /**
     * Any dialog still showing is cancelled first, so at most one progress dialog is ever
     * referenced.
     */
    private void showProgress(String msg) {
        if (pd_dialog != null) {
            pd_dialog.cancel();
            pd_dialog = null;
        }
        pd_dialog = new ProgressDialog(getActivity());
        pd_dialog.setMessage(msg);
        pd_dialog.setCancelable(false);
        pd_dialog.setCanceledOnTouchOutside(false);
        pd_dialog.show();
    }

    private void cancelProgress() {
        if (pd_dialog != null)
            pd_dialog.cancel();
        pd_dialog = null;
    }

    /**
     * Built on the thread that creates the fragment, so worker-thread replies are handled there
     * and may update views and show toasts.
     */
    private Handler mhandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Http_Err:
                    cancelProgress();
                    Toast.makeText(getActivity(), R.string.read_file_err, Toast.LENGTH_LONG).show();
                    break;
                // The reply is JSON with result_code. A malformed body goes to the catch block,
                // which closes the dialog and shows update_info_fail.
                case 100:
                    if(DBG) Log.w(TAG, msg.obj.toString());
                    try {
                        JSONObject jsonSet = new JSONObject(msg.obj.toString());
                        int code = jsonSet.getInt("result_code");
                        if (code == HttpKey.SUCC) {
                            if(DBG) Log.w(TAG, "code = " + code);
                            // The dialog is left open here on purpose; the sync reply
                            // (Http_GroupInfoRes) or its failure (Http_Err) closes it.
                            SyncGroupInfo(roomid);
                        }else {
                            cancelProgress();
                            Toast.makeText(getActivity(), jsonSet.getString("result_msg"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        cancelProgress();
                        Toast.makeText(getActivity(), R.string.update_info_fail, Toast.LENGTH_LONG).show();
                    }
                    break;
                // The query result itself is not parsed; its arrival only closes the dialog and
                // finishes the host activity.
                case Http_GroupInfoRes:
                    cancelProgress();
                    getActivity().finish();
                    break;
                // Codes 200 and 201 show the generic network error, while 202 and 223 show the
                // text carried in msg.obj.
                case 200:
                case 201:
                    cancelProgress();
                    Toast.makeText(getActivity(), getString(R.string.err_network), Toast.LENGTH_LONG).show();
                    break;
                case 202:
                case 223:
                    cancelProgress();
                    Toast.makeText(getActivity(), msg.obj.toString(), Toast.LENGTH_LONG).show();
                    break;
            }
        }
    };

    private void SyncGroupInfo(String room_id) {
        Log.w(TAG, "room_id " + room_id);
        // Asks for page 1 with a page size of 10000, so a single request is meant to return the
        // whole participant list of the room.
        String url = "https://api.server.example:5678/participant/query" + "?token=" + config.getToken() + "&room_id=" + room_id + "&page=1&perPage=10000";
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.GetCmd(url, new HttpRequestCall() {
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
                // int + String concatenates, so code 404 and error "x" give "404x". Case Http_Err shows
                // a fixed string instead.
                msg.obj = code + error;
                mhandler.sendMessage(msg);
            }
        });
    }
}

/*
 * Lets the user order the e-paper labels of the current screen type. The order is loaded from the
 * local database, then replaced by the server's list on start, grown by Bluetooth scan results and
 * rearranged by dragging. It is finally uploaded and renumbered, or cleared. Scan and HTTP
 * callbacks never add to or clear the list themselves; they post messages to mHandler, which
 * changes list_esl, mirrors it into DBEslSort and refreshes the adapter. list_esl is shared by
 * reference with DeviceSortAdapter, so a drag in the adapter reorders the same list that
 * updateEslSort later numbers.
 */
package com.galnevia.sevencolor.activity.order;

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
import android.support.v7.widget.helper.ItemTouchHelper;
import android.util.Log;
import android.view.View;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.comm.DefConfig;
import com.galnevia.sevencolor.comm.SortUtil;
import com.galnevia.sevencolor.db.DBEslSort;
import com.galnevia.sevencolor.obj.EslObj;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.utils.BleUtil;
import com.galnevia.sevencolor.view.ToastView;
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

public class DeviceSortActivity extends BaseActivity {

    RecyclerView recyclerView;
    DeviceSortAdapter deviceSortAdapter;
    /**
     * Shared with the adapter as the same instance, so it is changed in place with clear and add
     * rather than reassigned.
     */
    List<EslObj> list_esl;
    /**
     * Scan dialog built in stopDialog, closed either by its stop button or by the timer task.
     */
    AlertDialog dialog;
    DeviceSortItemDragCallBack callBack;
    ItemTouchHelper helper;
    private BleScan bleScan;

    Timer timer =null;
    TimerTask task= null;
    /**
     * True while a stop is pending; the task acts only while this is set, so clearing it also
     * disarms a task that is already firing.
     */
    boolean taskGoing = false;

    /**
     * Restarts the five-second countdown by cancelling any earlier timer and task, so each call
     * pushes the stop time back. Calls come from each accepted advertisement and from stopDialog;
     * for example, advertisements at 0 s and 3 s stop the scan at 8 s, not 5 s.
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
            task.cancel() ;
            task = null;
        }

        // A cancelled Timer cannot schedule again, so a fresh one is created on every restart.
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

        //5秒后停止扫描并关闭对话框
        if (timer != null  && task != null) {
            timer.schedule(task, 5*1000);
        }
        taskGoing = true;
    }

    /**
     * Stops the scan at once and drops any pending countdown; used by the dialog's stop button and
     * by onDestroy.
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
            task.cancel() ;
            task = null;
        }

    }


    /**
     * Created on the main thread with its looper, so all list, database and adapter updates from
     * the scan and network callbacks run there in arrival order.
     */
    Handler mHandler = new Handler()
    {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what)
            {
                // Posted only for MACs that findByMac did not find. The new label is appended with
                // the default number and the list is re-sorted by SortUtil before the view
                // refreshes.
                case Ble_Scan:
                {
                    //发现一个新的墨水屏
                    String jsonMac = (String)msg.obj;
                    EslObj eslObj = new EslObj();
                    eslObj.setMac(jsonMac);
                    eslObj.setNumber(DefConfig.Esl_Default_Serial);//先设置一个大的编号
                    list_esl.add(eslObj);
                    SortUtil.sortNumber(list_esl);
                    deviceSortAdapter.notifyDataSetChanged();
                }
                break;
                case Http_UpdateEslSort:
                {
                    updateEslSort();
                }
                break;
                // The server accepted the upload, so the local table for this screen type is
                // rebuilt in the current list order. Numbering restarts at 1 to match
                // updateEslSort; three rows get 1, 2 and 3.
                case Http_UpdateEslSortRes:
                {
                    DBEslSort.clearSortList(db, screenEnum.type);
                    int number = 1;
                    for (EslObj eslObj:list_esl) {
                        eslObj.setNumber(number++);
                        DBEslSort.addSortObj(db,screenEnum.type,eslObj);
                    }
                    ToastView.showToast(context,getString(R.string.esl_savenum)+list_esl.size());
                }
                break;
                case Http_Err:
                {
                    // Built by the Fail callbacks as the code followed directly by the text, e.g.
                    // 500 and "timeout" give "500timeout".
                    String str = msg.obj.toString();
                    ToastView.showToast(context,str);
                }
                break;
                // The server's list replaces both the list and the table.
                case Http_GetEslSortRes:
                {
                    //查询所有排序的返回
                    try {
                        JSONObject obj = new JSONObject(msg.obj.toString());
                        // Runs only after the body has parsed as JSON, so an unparsable body
                        // leaves both untouched. A parsed body without a data array leaves both
                        // empty.
                        DBEslSort.clearSortList(db, screenEnum.type);
                        list_esl.clear();
                        JSONArray array = obj.optJSONArray("data");
                        if (array != null)
                        {
                            for (int i = 0; i <array.length() ; i++) {
                                JSONObject eslJson = array.optJSONObject(i);
                                EslObj esl = new EslObj();
                                esl.setMac(eslJson.optString("mac"));
                                // optInt yields 0 when an entry has no number.
                                esl.setNumber(eslJson.optInt("number"));
                                list_esl.add(esl);
                                DBEslSort.addSortObj(db,screenEnum.type,esl);
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    deviceSortAdapter.notifyDataSetChanged();
                }break;
                // The server confirmed the empty upload from DelEslSort, so the local list and
                // table are emptied to match.
                case Http_DelEslSortRes:
                {
                    DBEslSort.clearSortList(db,screenEnum.type);
                    list_esl.clear();
                    deviceSortAdapter.notifyDataSetChanged();
                }
                break;
            }
        }
    };


    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_device_sort;
    }

    /**
     * initView must run before initData, because initRecycleView uses the recyclerView that
     * initView looks up.
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        showStatusView(true);
        setTitle(getResources().getString(R.string.device_sort));
        initView();
        initData();
    }

    private void initView() {
        recyclerView = findViewById(R.id.rececle_device);
        findViewById(R.id.btn_scan).setOnClickListener(this);
        findViewById(R.id.btn_sort).setOnClickListener(this);
        findViewById(R.id.btn_selectAll).setOnClickListener(this);

    }

    private void initData() {

        if (list_esl == null) {
            list_esl = new ArrayList<>();
        }
        // Fills the existing list_esl so the instance later given to the adapter stays the same.
        DBEslSort.querySortList(db,screenEnum.type,list_esl);
        initRecycleView();
    }

    private void initRecycleView() {
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);

        deviceSortAdapter = new DeviceSortAdapter(context,list_esl);
        recyclerView.setAdapter(deviceSortAdapter);

        // The drag callback gets the adapter so that moves reach itemMove and reorder list_esl
        // itself.
        callBack = new DeviceSortItemDragCallBack(deviceSortAdapter);
        helper = new ItemTouchHelper(callBack);
        helper.attachToRecyclerView(recyclerView);

    }

    /**
     * Sets up the scanner each time the activity becomes visible, then fetches the server order.
     * That order overwrites whatever initData loaded from the database once its reply arrives.
     */
    @Override
    public void onStart() {
        super.onStart();

        if (bleScan == null) {
            bleScan = BleScan.getInstance(context);
        }
        bleScan.setReUpload(false);
        bleScan.setScanBleName("fntable");
        bleScan.setOnScanCallBack(new BleScanCallBack() {
            @Override
            public void ScanResult(BleScanObj bleScanObj) {

                //广播所带的数据是错误格式的直接返回
                if (BleUtil.isNotSevenTable(bleScanObj.getJson(),screenEnum))
                {
                    return;
                }

                // Every valid advertisement restarts the countdown, including labels already
                // listed, so scanning keeps going while labels keep answering.
                timerStart();

                String jsonMac = bleScanObj.getMac();
                // Known MACs are ignored; only new ones go to the handler.
                EslObj eslObj = findByMac(jsonMac);
                if (eslObj == null) {
                    //列表里面没有存这个标签
                    Message msg = new Message();
                    msg.what = Ble_Scan;
                    msg.obj = jsonMac;
                    mHandler.sendMessage(msg);
                }

            }

            @Override
            public void OnErr(int i) {

            }
        });

        getEslSort();

    }


    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Stops the scan and any pending timer task so nothing touches the dialog or scanner after
        // the activity is gone.
        cancelTimer();

    }

    @Override
    public void onClick(View v) {
        switch (v.getId())
        {
            case R.id.top_return:
            {
                this.finish();
            }
            break;
            case R.id.btn_scan:
            {
                if (DBG) Log.w(TAG,"点击扫描");
                DBEslSort.querySortList(db,screenEnum.type,list_esl);

                BluetoothManager bluetoothManager= (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter mBluetoothAdapter = bluetoothManager.getAdapter();
                // A null adapter means the device has no Bluetooth.
                if(mBluetoothAdapter == null) {
                    showAlertDial(R.string.no_support_ble);
                    return;
                }
                if (!mBluetoothAdapter.isEnabled()) {
                    Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                    // Returns after asking the user to enable Bluetooth, so scan must be tapped
                    // again once it is on.
                    startActivityForResult(enableBtIntent, 1);
                    return;
                }
                BleUtil.checkLocationPermission(this);
                // Any running scan is stopped so scanDevice starts a fresh one.
                if (bleScan.isScan()) {
                    bleScan.stopScanDevice();
                }
                bleScan.scanDevice();
                // stopDialog also starts the countdown, so the scan ends after five seconds even
                // if no label answers.
                stopDialog();
            }
            break;
            case R.id.btn_sort:
            {
                saveDialog();
            }
            break;
            case R.id.btn_selectAll:
            {
                deleteDialog();
            }
            break;
        }
    }

    /**
     * Not cancelable, so only the stop button or the timer task can close it.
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

    private void saveDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.make_sure_save_sort);
        builder.setPositiveButton(R. string.btn_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                // The upload goes through the handler's Http_UpdateEslSort case, which calls
                // updateEslSort.
                mHandler.sendEmptyMessage(Http_UpdateEslSort);
                dialog.dismiss();
            }
        });
        builder.setNegativeButton(R. string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();

            }
        });
        builder.show();
    }

    private void deleteDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.make_sure_delete_sort);
        builder.setPositiveButton(R. string.btn_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {

                // Only requests the server-side clear; the list and table are emptied later, when
                // Http_DelEslSortRes arrives.
                DelEslSort();
                deviceSortAdapter.notifyDataSetChanged();
            }
        });
        builder.setNegativeButton(R. string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                dialog.dismiss();

            }
        });
        builder.show();
    }

    /**
     * Linear search returning the first label with an equal MAC, or null when none matches.
     */
    private EslObj findByMac(String mac) {
        for(EslObj eslObj : list_esl)
        {
            if (eslObj.getMac().equals(mac)) {
                return eslObj;
            }
        }

        return null;
    }

    /**
     * Uploads the whole list in display order. Numbers are sent as strings based on position
     * starting at 1, not the stored numbers, so a list [B, A] sends B as "1" and A as "2". The
     * screen type also goes as a string under size.
     */
    private void updateEslSort()
    {
        JSONObject object = new JSONObject();
        try {
            object.put("token",config.getToken());
            object.put("size",""+screenEnum.type);
            object.put("color",7);
            JSONArray jsonArray = new JSONArray();
            int i=1;
            for (EslObj eslObj:list_esl) {
                JSONObject object1 = new JSONObject();
                object1.put("mac",eslObj.getMac());
                object1.put("color",7);
                object1.put("number",""+i++);
                jsonArray.put(object1);
            }
            object.put("esls",jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequest httpRequest = new HttpRequest();
        // Both callbacks only post messages, leaving all UI and list work to the main-thread
        // handler.
        httpRequest.PostCmd("https://esl-server.example:5678/esl/upload/all", object.toString(), new HttpRequestCall() {
            @Override
            public void Succ(String obj) {
                mHandler.sendEmptyMessage(Http_UpdateEslSortRes);
            }

            @Override
            public void Fail(int code, String err) {

                Message message = new Message();
                message.what = Http_Err;
                message.obj = code+err;
                mHandler.sendMessage(message);
            }
        });
    }

    private void getEslSort()
    {
        // Token, screen type and the constant color are passed as query parameters; the raw
        // response body goes to the handler unparsed.
        String url = "https://esl-server.example:5678/esl/query/all?color=7&token="+config.getToken()+"&size="+screenEnum.type;
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.GetCmd(url, new HttpRequestCall() {
            @Override
            public void Succ(String obj) {
                Message message = new Message();
                message.what = Http_GetEslSortRes;
                message.obj = obj;
                mHandler.sendMessage(message);
            }

            @Override
            public void Fail(int code, String err) {
                Message message = new Message();
                message.what = Http_Err;
                message.obj = code+err;
                mHandler.sendMessage(message);
            }
        });
    }

    /**
     * Clears the server order by sending an empty esls array to the same endpoint that
     * updateEslSort uses.
     */
    private void DelEslSort()
    {
        JSONObject object = new JSONObject();
        try {
            object.put("token",config.getToken());
            object.put("size",""+screenEnum.type);
            object.put("color",7);
            JSONArray jsonArray = new JSONArray();
            object.put("esls",jsonArray);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpRequest httpRequest = new HttpRequest();
        httpRequest.PostCmd("https://esl-server.example:5678/esl/upload/all", object.toString(), new HttpRequestCall() {
            @Override
            public void Succ(String obj) {
                mHandler.sendEmptyMessage(Http_DelEslSortRes);
            }

            @Override
            public void Fail(int code, String err) {
                Message message = new Message();
                message.what = Http_Err;
                message.obj = code+err;
                mHandler.sendMessage(message);
            }
        });
    }
}

/*
 * Lists the locally stored background pictures and syncs them with the server. When launched with
 * the select_bg extra, tapping one returns its id and save path to the caller; otherwise rows
 * offer deletion. Every path goes through mhandler: onStart and pull-to-refresh send Http_Pic,
 * which starts a sync, and a successful sync sends Http_PicRes, which reloads the list from the
 * database with update(). Deletion stores the chosen row in picObj and opens a dialog. From there,
 * a server removal ends in Http_DelPicRes, which hides the row in the database, while a local
 * removal deletes the row and its file at once. The HTTP callbacks only post messages, so list and
 * view changes happen in handleMessage.
 */
package com.galnevia.sevencolor.activity.bgmanager;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.activity.floyd.FloydActivity;
import com.galnevia.sevencolor.adapter.StyleBgAdapter;
import com.galnevia.sevencolor.db.DBPic;
import com.galnevia.sevencolor.obj.PicBgObj;
import com.galnevia.sevencolor.obj.StylePicObj;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.utils.FileUtil;
import com.galnevia.sevencolor.utils.FinalUtils;
import com.galnevia.sevencolor.view.ToastView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 模板底图
 */
public class StyleBgActivity extends BaseActivity {

    /**
     * Pull-to-refresh container; its spinner is stopped by Http_PicRes or by the 3-second timer
     * set in onRefresh, whichever runs first.
     */
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rcv_bg;
    /**
     * Backing rows for the adapter; update() clears and refills this same list object rather than
     * replacing it, so notifyDataSetChanged is enough to redraw.
     */
    private List<StylePicObj> list_picpath;
    private StyleBgAdapter adapter;
    /**
     * True in pick mode, where a tap returns a result and delete buttons are disabled; false in
     * manage mode.
     */
    private boolean selectbg=false;
    /**
     * Row whose delete button was pressed last; the dialog buttons and DelPicBg read it after
     * Del_btn returns.
     */
    private StylePicObj picObj;

    @Override
    protected void init(Bundle savedInstanceState) {
        showAddBtn(true);
        setAddbtnsrc(R.mipmap.icon_add);
        // The extra defaults to false, so a plain launch opens the manage view.
        selectbg = getIntent().getBooleanExtra("select_bg", false);
        if (selectbg) {
            setTitle(R.string.title_temp_bg);
        } else {
            setTitle(R.string.title_picbg);
        }
        init_ids();
        init_data();
    }

    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_style_bg;
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so the list re-syncs each time the screen becomes visible again,
        // including when returning from another activity.
        mhandler.sendEmptyMessage(Http_Pic);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
            case R.id.top_return:
                finish();
                break;
            case R.id.top_icon:
                skipActivity(FloydActivity.class, 1);
                break;
        }
    }

    private void init_ids() {
        rcv_bg = findViewById(R.id.rcv_bg);
        swipeRefreshLayout = findViewById(R.id.swrefresh);
    }

    /**
     * The list is filled from the database by update() before the adapter is created, so the first
     * draw already shows stored rows; the server sync later refreshes them.
     */
    private void init_data() {
        if (list_picpath == null) {
            list_picpath = new ArrayList<>();
        }
        list_picpath.clear();
        //同步刷新
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.color_theme));
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                mhandler.sendEmptyMessage(Http_Pic);
                // Stops the spinner after 3000 ms even if the sync has not answered yet.
                mhandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 3000);
            }
        });
        update();
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rcv_bg.setLayoutManager(layoutManager);
        adapter = new StyleBgAdapter(context, list_picpath);
        if (selectbg) {
            // Delete buttons are shown only in manage mode.
            adapter.setDelEn(false);
        } else {
            adapter.setDelEn(true);
        }
        adapter.setOnClick(new StyleBgAdapter.MyOnClick() {
            @Override
            public void OnClickBG(int position) {
                // In manage mode a tap does nothing; only pick mode returns a result and closes.
                if (!selectbg)
                    return;
                StylePicObj obj = list_picpath.get(position);
                Intent intent = new Intent();
                intent.putExtra("pic_saveurl", obj.getPic_saveurl());
                intent.putExtra("pic_id", obj.getPic_id());
                setResult(RESULT_OK, intent);
                finish();
            }

            @Override
            public void Del_btn(int position) {
                // Kept in a field because the dialog buttons act on it later.
                picObj = list_picpath.get(position);
                // The confirm dialog opens only when FinalUtils.DelDefPicStyle returns true for
                // this id; otherwise the bg_no_del message is shown and nothing is deleted.
                if (FinalUtils.DelDefPicStyle(picObj.getPic_id()))
                    DelDialog();
                else {
                    showAlertDial(R.string.bg_no_del);
                }

            }
        });
        rcv_bg.setAdapter(adapter);
    }

    /**
     * Rebuilds list_picpath from the DBPic rows for the current screen width and height, copying
     * id, save path and name into StylePicObj items.
     */
    private void update() {
        list_picpath.clear();
        List<PicBgObj> pics = new ArrayList<>();
        DBPic.AllData(db, screenEnum.width, screenEnum.height, 7, pics);
        for (PicBgObj obj : pics) {
            // Rows whose show flag is 0 are skipped; Http_DelPicRes sets this flag after a server
            // removal, which is how removed pictures leave the list.
            if (obj.getShow() == 0) continue;
            StylePicObj style = new StylePicObj();
            style.setPic_id(obj.getId());
            style.setPic_saveurl(obj.getSave_url());
            style.setPic_name(obj.getName());
            Log.w(TAG, obj.getName());
            Log.w(TAG, obj.getSave_url());
            list_picpath.add(style);
        }
    }

    private void DelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_delbg);
        builder.setMessage(picObj.getPic_name());
        builder.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The confirm button asks the server to remove the picture; the list changes only
                // once that request succeeds.
                DelPicBg();
                dialog.dismiss();
            }
        });
        // The neutral button removes the picture on the device alone: it deletes the database row
        // and the saved file, then redraws, with no server call.
        builder.setNeutralButton("本地删除", (dialog, which) -> {
            DBPic.delete(db, picObj.getPic_id());
            FileUtil.deleteSingleFile(StyleBgActivity.this, picObj.getPic_saveurl());
            update();
            adapter.notifyDataSetChanged();
            dialog.dismiss();
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @SuppressLint("HandlerLeak")
    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case Http_Pic:
                    // The progress dialog stays up until Http_PicRes or Http_Err cancels it.
                    showProgress("同步模板底图");
                    new HttpRequest().SyncPic(db, new HttpRequestCall() {
                        @Override
                        public void Succ(String msg) {
                            mhandler.sendEmptyMessage(Http_PicRes);
                        }

                        @Override
                        public void Fail(int code, String msg) {
                            Message msg1 = new Message();
                            msg1.what = Http_Err;
                            // The error text is the code and message joined with no separator; for
                            // example, 500 and "busy" give "500busy".
                            msg1.obj = code + msg;
                            mhandler.sendMessage(msg1);
                        }
                    });
                    break;
                case Http_PicRes:
                    cancelProgress();
                    swipeRefreshLayout.setRefreshing(false);
                    update();
                    adapter.notifyDataSetChanged();
                    break;
                case Http_DelPicRes://删除图片
                    // msg.obj holds the id that DelPicBg removed; picObj may point at another
                    // background by now.
                    PicBgObj picBg = DBPic.queryByPicId(db, (String) msg.obj);
                    // Setting show to 0 hides the row instead of deleting it, so the next update()
                    // leaves it out.
                    picBg.setShow(0);
                    DBPic.update(db, picBg);
                    update();
                    adapter.notifyDataSetChanged();
                    break;
                case Http_Err:
                    cancelProgress();
                    ToastView.showToast(context, msg.obj.toString());
                    break;
            }
        }
    };

    private void DelPicBg() {
        // Captured in a final local so the success callback reports the id of this request, even
        // if picObj changes before the reply arrives.
        final String pic_id = picObj.getPic_id();
        JSONObject json = new JSONObject();
        try {
            json.put("token", config.getToken());
            json.put("id", pic_id);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new HttpRequest().PostCmd("https://api.example:5678/picture/remove", json.toString(), new HttpRequestCall() {
            @Override
            public void Succ(String msg) {
                // The id travels in msg.obj, and the Http_DelPicRes case reads it from there.
                mhandler.obtainMessage(Http_DelPicRes, pic_id).sendToTarget();
            }

            @Override
            public void Fail(int code, String msg) {
                Message msg1 = new Message();
                msg1.what = Http_Err;
                msg1.obj = code + msg;
                mhandler.sendMessage(msg1);
            }
        });

    }
}

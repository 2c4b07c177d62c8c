/*
 * Shows the locally stored styles as a vertical list of rendered previews and lets the user
 * refresh, delete, edit or pick one. Each onStart rebuilds list_temps from the database and
 * list_pic from it, one preview per style. Pull-to-refresh downloads all styles, replaces the
 * database contents and rebuilds. A delete is confirmed in a dialog, posted to the server, and
 * applied locally only when the server's reply reaches the handler. In selection mode a tap
 * returns the chosen "temp_id" to the caller instead.
 */
package com.galnevia.sevencolor.activity.template;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.Temp.StyleObj;
import com.galnevia.sevencolor.Temp.StyleUtil;
import com.galnevia.sevencolor.activity.base.BaseActivity;
import com.galnevia.sevencolor.adapter.StyleListAdapter;
import com.galnevia.sevencolor.comm.IntentKey;
import com.galnevia.sevencolor.comm.Utils;
import com.galnevia.sevencolor.db.DBPic;
import com.galnevia.sevencolor.db.DBStyle;
import com.galnevia.sevencolor.obj.FontObj;
import com.galnevia.sevencolor.obj.StylePicObj;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.utils.FinalUtils;
import com.galnevia.sevencolor.view.ToastView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 样本列表
 */
public class StyleListActivity extends BaseActivity {
    private SwipeRefreshLayout swipeRefreshLayout;
    private RecyclerView rcv_stylelist;
    /**
     * Backing list of the adapter: the same instance is handed to StyleListAdapter, so it is
     * cleared and refilled in place, never reassigned.
     */
    private List<StylePicObj> list_pic;
    /**
     * Styles read from the database; entry i here produces entry i of list_pic.
     */
    private List<StyleObj> list_temps;
    private StyleListAdapter adapter;

    /**
     * From the "select_style" extra: 0 means manage mode (list title, delete enabled), other
     * values mean picking a style for the caller.
     */
    private int styleflg = 0;
    /**
     * Style picked for deletion in onBtnCmd; the dialog and the delete-success branch of the
     * handler both read it, so it must stay set until the reply arrives.
     */
    private StyleObj edStyleObj = null;

    /**
     * 初始化
     */
    @Override
    protected void init(Bundle savedInstanceState) {
        showStatusView(true);
        setTitle(R.string.set_style_list);
        showAddBtn(true);
        Intent intent = getIntent();
        styleflg = intent.getIntExtra("select_style", 0);
        if (styleflg == 0) {
            setTitle(R.string.set_style_list);
        } else {
            setTitle(R.string.choose_style);
        }
        // The lists are created only once, so an existing instance is not swapped out from under
        // the adapter.
        if (list_pic == null) {
            list_pic = new ArrayList<>();
        }
        if (list_temps == null) {
            list_temps = new ArrayList<>();
        }
        // init_ids creates the adapter, which init_data then configures.
        init_ids();
        init_data();
    }

    @Override
    protected void onBaseCreate(Bundle savedInstanceState) {
    }

    /**
     * 布局ID
     *
     * @return resource的R.layout的值
     */
    @Override
    protected int setContentLayoutId() {
        return R.layout.activity_style_list;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.top_return:
                onBackPressed();
                break;
            case R.id.top_icon:
                skipActivity(StyleCreateActivityNew.class);
                break;
        }
    }

    /**
     * Rebuilding on every onStart lets changes made in the create or edit screens show when the
     * user returns here.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (DBG) Log.w(TAG, "onStart()...");
        updatePicList();
    }

    AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        }
    };

    private void updatePicList() {
        // Both lists are emptied first, otherwise each rebuild would append a second copy of every
        // style.
        list_temps.clear();
        list_pic.clear();

        //获取系统字库
        List<FontObj> fontList = Utils.getList_font(context);
        // Loads the stored styles for the current screen size into list_temps.
        DBStyle.allTemp(db, screenEnum.width, screenEnum.height, list_temps);
        // For each style: give it the system font list, load its background by picture id for the
        // screen size, apply default names, then render the preview bitmap that the list row shows
        // with the style's name and id.
        for (StyleObj styleObj : list_temps) {
            styleObj.setList_font(fontList);
            Bitmap bgbmp = DBPic.getBmpByPicID(db, screenEnum.width, screenEnum.height, styleObj.getPicId());
            styleObj.setBgBmp(bgbmp);
            styleObj.showDefName();
            Bitmap bmp = StyleUtil.getBmp(styleObj);
            StylePicObj stylePicObj = new StylePicObj();
            stylePicObj.setBmp(bmp);
            stylePicObj.setName(styleObj.getName());
            stylePicObj.setStyle_id(styleObj.getId());
            list_pic.add(stylePicObj);
        }
        adapter.notifyDataSetChanged();
    }

    private void init_ids() {
        rcv_stylelist = findViewById(R.id.rcv_stylelist);
        swipeRefreshLayout = findViewById(R.id.style_fresh);
        swipeRefreshLayout.setRefreshing(false);
        swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.color_theme));
        swipeRefreshLayout.setProgressBackgroundColorSchemeResource(android.R.color.white);
        // A pull queries the server; the spinner stops when the reply is handled, or after 3000 ms
        // at the latest, even if no reply has come.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                queryTemp();
                mhandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                }, 3000);
            }
        });

        LinearLayoutManager linearlayoutManager = new LinearLayoutManager(context);
        linearlayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        rcv_stylelist.setLayoutManager(linearlayoutManager);
        adapter = new StyleListAdapter(context, list_pic);
        adapter.setOnClick(new StyleListAdapter.OnClick() {
            @Override
            public void onBtnCmd(int pos) {
                // Looks the style up in the database by id before asking FinalUtils whether it may
                // be deleted; refused styles only get an alert.
                String sid = list_pic.get(pos).getStyle_id();
                edStyleObj = DBStyle.queryByTempId(db, sid);
                if (FinalUtils.DelDefPicStyle(sid)) {
                    DelDialog();
                } else {
                    showAlertDial(R.string.style_no_del);
                }

            }

            @Override
            public void onItemClick(StyleListAdapter.ViewHolder holder, int pos) {
                // Both selection flags return the tapped style's id with RESULT_OK and close; in
                // manage mode a tap does nothing.
                if (styleflg == IntentKey.Select_TempA) {
                    Intent intent = new Intent();
                    intent.putExtra("temp_id", list_pic.get(pos).getStyle_id());
                    setResult(RESULT_OK, intent);
                    finish();
                } else if (styleflg == IntentKey.Select_TempB) {
                    Intent intent = new Intent();
                    intent.putExtra("temp_id", list_pic.get(pos).getStyle_id());
                    setResult(RESULT_OK, intent);
                    finish();
                }
            }

            @Override
            public void onBtnSetClick(StyleListAdapter.ViewHolder holder, int pos) {
                // The editor is opened without a "select_style" extra, so its selectStyle is 0 and
                // it closes without setting RESULT_OK.
                String sid = list_pic.get(pos).getStyle_id();
                Intent intent = new Intent();
                intent.setClass(context, StyleEditActivity.class);
                intent.putExtra("temp_id", sid);
                startActivityForResult(intent, IntentKey.Edit_Temp);
            }
        });
        rcv_stylelist.setAdapter(adapter);
    }

    private void init_data() {
        // Deleting is allowed only in manage mode.
        if (styleflg == 0) {
            adapter.setDel_En(true);
        } else {
            adapter.setDel_En(false);

        }
    }

    private void DelDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.title_delstyle); //标题
        // Shows the name of edStyleObj, which onBtnCmd sets just before opening this dialog.
        builder.setMessage(edStyleObj.getName()); //主要内容
        builder.setPositiveButton(R.string.btn_sure, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();

                // The request is sent before the progress view appears; the 311 and -1 branches
                // cancel it.
                deleteTemp(edStyleObj.getId());

                showProgress(getString(R.string.tp_deling) + edStyleObj.getName());
            }
        });
        builder.setNegativeButton(R.string.btn_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.create().show();
    }

    private void queryTemp() {
        // Asks for page 1 with up to 1000 styles, color 7, authenticated by the token in the query
        // string; e.g. token "abc" gives "?token=abc&page=1&perPage=1000&color=7".
        String url = "https://styles.example:5678/style/query" + "?token="
                + config.getToken() + "&page=1&perPage=1000&color="
                + 7;
        new HttpRequest().GetCmd(url, new HttpRequestCall() {
            @Override
            public void Succ(String response) {
                Message message = new Message();
                message.obj = response;
                message.what = Http_TempRes;
                mhandler.sendMessage(message);
            }

            @Override
            public void Fail(int connectState, String errorDesc) {
                Message message = new Message();
                message.what = Http_Err;
                message.obj = connectState + errorDesc;
                mhandler.sendMessage(message);
            }
        });
    }

    private void deleteTemp(String tid) {
        // The body carries the token and the style id; if a put throws, whatever was already added
        // is still sent.
        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("token", config.getToken());
            jsonData.put("id", tid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        new HttpRequest().PostCmd("https://styles.example:5678/style/remove", jsonData.toString(), new HttpRequestCall() {

            @Override
            public void Succ(String headers) {
                mhandler.sendEmptyMessage(Http_TempDelRes);
            }

            @Override
            public void Fail(int connectState, String errorDesc) {
                Message message = new Message();
                message.what = Http_Err;
                message.obj = connectState + errorDesc;
                mhandler.sendMessage(message);
            }
        });
    }

    private Handler mhandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Shared by failed queries and failed deletes: any progress view is closed and the
                // state code with its description is shown.
                case Http_Err:
                    cancelProgress();
                    ToastView.showToast(context, msg.obj.toString());
                    break;
                // The whole local style table is replaced by the downloaded styles and the list is
                // rebuilt from it.
                case Http_TempRes:
                    if (swipeRefreshLayout.isRefreshing()) {
                        swipeRefreshLayout.setRefreshing(false);
                    }
                    // The local templates are replaced by the server's, as at sign-in.
                    DBStyle.clearAll(db);
                    Utils.SaveStyles(context, db, msg.obj.toString());
                    updatePicList();
                    adapter.notifyDataSetChanged();
                    break;
                case Http_TempDelRes:
                    // The local row is removed only after the server confirms; the list is rebuilt
                    // before the progress view is closed.
                    DBStyle.delete(db, edStyleObj.getId());
                    updatePicList();
                    cancelProgress();
                    break;
            }
        }
    };
}

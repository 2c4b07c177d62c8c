/*
 * Gives each subclass screen a shared frame: onCreate loads a base layout with a status-bar strip
 * and a title bar, inflates the subclass layout from setContentLayoutId into its content area,
 * then calls the init and onBaseCreate hooks in that order. Before those hooks run it fills the
 * shared fields (config, userObj, db, screenEnum and the two thread singletons), so subclasses can
 * use them from init on. The screen is registered with the application list and ActivityUtil here
 * and unregistered in onDestroy. Helpers cover the title bar, one reusable progress dialog, alert
 * dialogs, navigation through a single shared Intent, and double-press exit.
 */
package com.galnevia.sevencolor.activity.base;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.app.TSApplication;
import com.galnevia.sevencolor.comm.DefConfig;
import com.galnevia.sevencolor.comm.MHKey;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBInfo;
import com.galnevia.sevencolor.db.DBKey;
import com.galnevia.sevencolor.obj.ScreenEnum;
import com.galnevia.sevencolor.obj.UserObj;
import com.galnevia.sevencolor.thread.InfoThread;
import com.galnevia.sevencolor.thread.TongJiThread;
import com.galnevia.sevencolor.view.Config;

/**
 * 基础Activity
 */
public abstract class BaseActivity extends AppCompatActivity implements View.OnClickListener, MHKey {
    protected Context context;
    /**
     * Time in milliseconds of the last back press that showed the exit hint; 0 means none yet, so
     * the first press shows the hint.
     */
    private long exitTime = 0;
    protected Intent mIntent;
    protected View baseTopView, titleTopView, basestatusView;
    protected ImageView baseReturnImg, baseListImg;
    protected TextView basetitle_tv;
    private TSApplication application;
    private BaseActivity oContext;
    /**
     * Resolves to the runtime subclass name, so logs written by this shared code carry the
     * concrete screen's name.
     */
    protected String TAG = getClass().getSimpleName();
    protected boolean DBG = DefConfig.TEST;
    protected Config config;
    protected DB db;
    protected ScreenEnum screenEnum;
    // The same object as config.getUserObj(), so config.saveUserObj() stores changes made here.
    protected UserObj userObj;
    protected InfoThread infoThread;
    protected TongJiThread tongJi;
    // Set while the progress dialog is showing; screens start no new transfer meanwhile.
    protected boolean progressShowing = false;
    private ProgressDialog progressDialog;


    /**
     * From API 19 the status bar is made translucent, so the layout draws beneath it;
     * basestatusView, sized by resetStatusViewHeight, fills that space and takes the title colour.
     * From API 21 the navigation bar also gets the theme colour.
     */
    protected void setTranslucentStatus() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {//19 大于4.4
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        }
        if (Build.VERSION.SDK_INT >= 21) {//5.0 以上
            getWindow().setNavigationBarColor(ContextCompat.getColor(BaseActivity.this, R.color.color_theme));
        }
    }

    protected abstract int setContentLayoutId();

    /**
     * 初始化TopView
     */
    protected void initTopView() {
        // The subclass layout is inflated with no parent, given match-parent size and added to the
        // content_view frame of the base layout, so setContentView(R.layout.activity_bind_base)
        // must already have run or these lookups find nothing.
        View content_view = LayoutInflater.from(this).inflate(setContentLayoutId(), null, false);
        content_view.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        final FrameLayout contentView = findViewById(R.id.content_view);
        contentView.addView(content_view);
        baseTopView = findViewById(R.id.base_top_view);
        titleTopView = findViewById(R.id.title_top_view);
        basestatusView = findViewById(R.id.basestatus_view);
        baseReturnImg = findViewById(R.id.top_return);
        baseListImg = findViewById(R.id.top_icon);
        // Both title-bar icons report to this activity's onClick, so subclasses tell them apart by
        // the ids top_return and top_icon.
        findViewById(R.id.top_return).setOnClickListener(this);
        findViewById(R.id.top_icon).setOnClickListener(this);
        basetitle_tv = findViewById(R.id.top_title_tv);
    }

    /**
     * 设置TopView背景颜色
     *
     * @param color
     */
    protected void setTopViewBackgroundColor(int color) {
        // Colours the title bar and the status strip together so they read as one band.
        titleTopView.setBackgroundColor(color);
        basestatusView.setBackgroundColor(color);
    }

    /**
     * 设置系统状态条背景颜色
     *
     * @param color
     */
    protected void setStatusBackgroundColor(int color) {
        basestatusView.setBackgroundColor(color);
    }

    /**
     * 重新设置状态栏的高度
     */
    private void resetStatusViewHeight() {
        basestatusView = findViewById(R.id.basestatus_view);
        // The strip's height is set to the system status-bar height in pixels so that it exactly
        // covers the translucent bar; with a missing dimension that height is 0.
        int statusBarHeight = getStatusBarHeight();
        if (statusBarHeight != -1) {
            // 动态的设置隐藏布局的高度
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, statusBarHeight);
            basestatusView.setLayoutParams(params);
        }
    }

    /**
     * 隐藏和显示状态条
     *
     * @param show
     */
    protected void showStatusView(boolean show) {
        if (!show) {
            basestatusView.setVisibility(View.GONE);
        } else {
            basestatusView.setVisibility(View.VISIBLE);
        }
    }

    public void hideTopView() {
        titleTopView.setVisibility(View.GONE);
        basestatusView.setVisibility(View.GONE);
    }

    public void hideBackView() {
        baseReturnImg.setVisibility(View.GONE);
    }

    public void hideRightView() {
        baseListImg.setVisibility(View.GONE);
    }

    public void setAddbtnsrc(int resid) {
        baseListImg.setImageResource(resid);
    }

    protected void showAddBtn(boolean show) {
        baseListImg.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * 设置标题
     *
     * @param strTitleTxt
     */
    protected void setTitle(String strTitleTxt) {
        basetitle_tv.setText(strTitleTxt);
    }

    @Override
    public void setTitle(int titleId) {
        // Overrides the activity title setter so the text goes into the custom title text view.
        setTitle(getString(titleId));
    }

    /**
     * One dialog is reused, so a second call only changes the message.
     */
    protected void showProgress(String msg) {
        // Created lazily on first use and not cancelable, so back cannot close it and only
        // cancelProgress clears progressShowing.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setCancelable(false);
        }
        progressDialog.setMessage(msg);
        progressDialog.show();
        progressShowing = true;
    }

    protected void showProgress(int resId) {
        showProgress(getString(resId));
    }

    protected void cancelProgress() {
        // Works before any showProgress call, since a null dialog is skipped; the flag is cleared
        // either way.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        progressShowing = false;
    }

    protected void showAlertDial(String msg) {
        new AlertDialog.Builder(this).setMessage(msg).setPositiveButton(R.string.btn_sure, null).show();
    }

    protected void showAlertDial(int resId) {
        showAlertDial(getString(resId));
    }

    protected void skipActivity(Class pClass, int requestCode) {
        // All navigation helpers reuse the one mIntent made in onCreate, so extras put on it
        // earlier travel with every later launch; only the target class changes here.
        mIntent.setClass(this, pClass);
        startActivityForResult(mIntent, requestCode);
    }

    public void skipActivity(Class pClass) {
        mIntent.setClass(this, pClass);
        startActivity(mIntent);
    }

    protected void skipActivityFinish(Class pClass) {
        mIntent.setClass(this, pClass);
        startActivity(mIntent);
        // finish runs right after the launch, so this screen leaves the back stack.
        finish();
    }

    protected void skipActivityFinish(Class pClass, int requestCode) {
        mIntent.setClass(this, pClass);
        startActivityForResult(mIntent, requestCode);
        finish();
    }

    public int getStatusBarHeight() {
        int result = 0;
        // 获得状态栏的高度
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // application and oContext must be set before addActivity, which uses both.
        if (application == null) {
            application = (TSApplication) getApplication();
        }
        this.oContext = this;
        // The activity is tracked in both the application list and ActivityUtil. onDestroy undoes
        // both once the screen is finished.
        addActivity();
        context = this;
        config = Config.getInstance();
        userObj = config.getUserObj();
        db = DB.getInstance(context);
        // Same key and row as the screen-size choice in LoginActivity.
        screenEnum = ScreenEnum.byType(DBInfo.getInt(db, 0, DBKey.Key_ScreenSize, 0));
        infoThread = InfoThread.getInstance(context);
        tongJi = TongJiThread.getInstance(context);
        mIntent = new Intent();
        // The base layout must be in place before resetStatusViewHeight and initTopView look up
        // its views, and both must finish before init so subclasses find the title bar and their
        // own layout ready.
        setContentView(R.layout.activity_bind_base);
        setTranslucentStatus();
        ActivityUtil.getInstance().addActivity(BaseActivity.this);
        resetStatusViewHeight();
        initTopView();
        init(savedInstanceState);
        onBaseCreate(savedInstanceState);
    }

    protected abstract void init(Bundle savedInstanceState);

    protected abstract void onBaseCreate(Bundle savedInstanceState);

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // ActivityUtil drops the screen on every destroy, a configuration change included, while
        // the application list keeps it unless the activity is finishing.
        ActivityUtil.getInstance().removeActivity(BaseActivity.this);
        if (isFinishing())
            removeActivity();
    }

    @Override
    public void onBackPressed() {
        // Finishes directly instead of calling super, so back closes just this screen; screens
        // that want double-press exit call exitAfterTwice.
        finish();
    }

    /**
     * 双击调用exit方法，按两次退出应用程序
     */
    public void exitAfterTwice() {
        // Example: with exitTime 0 the first press shows the hint and records the time; a second
        // press 1500 ms later gives a gap of 1500, not over 2000, so all tracked screens are
        // finished and the process ends; a press 3000 ms after the first would only show the hint
        // again.
        if (System.currentTimeMillis() - exitTime > 2000) {
            Toast.makeText(getApplicationContext(), R.string.double_return, Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            //关闭所有Activity
            removeALLActivity();
            //杀掉进程
            System.exit(0);
        }
    }

    /**
     * 添加Activity到容器中
     */
    public void addActivity() {
        application.addActivity_(oContext);// 加被管理list中
    }

    /**
     * 移除 退出指定的Activity
     */
    public void removeActivity() {
        application.removeActivity_(oContext);//移除Activity
    }

    //遍历所有Activity并finish
    public void removeALLActivity() {
        application.removeALLActivity_();
    }


}

/*
 * Keeps one process-wide Application instance in a static field, installs MultiDex before onCreate
 * runs, and registers the crash handler once the app starts. It also keeps a list of open
 * activities so screens can be finished one at a time or all together. init(name) is separate from
 * onCreate and must be called explicitly: it prepares the directories and then copies the bundled
 * fonts.
 */
package com.galnevia.sevencolor.app;

import android.app.Application;
import android.content.Context;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.galnevia.sevencolor.comm.DefConfig;
import com.galnevia.sevencolor.comm.Utils;
import com.galnevia.sevencolor.utils.AssetsUtil;
import com.galnevia.sevencolor.utils.CrashHandler;
import com.galnevia.sevencolor.view.Config;

import java.util.ArrayList;
import java.util.List;

public class TSApplication extends Application {
    private static String TAG = "TSApplication";

    /**
     * Set in onCreate, so getInstance and getApplication both return null until Android has
     * created the application.
     */
    private static TSApplication application;
    /**
     * Created in onCreate, so the activity methods must not run before the application exists;
     * addActivity_ skips an activity that is already listed.
     */
    private List<AppCompatActivity> oList;
    private static boolean DBG = DefConfig.TEST;//是否打印日志

    public static TSApplication getInstance() {
        return application;
    }

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Running in attachBaseContext makes the classes in secondary dex files loadable before
        // onCreate and anything it calls.
        MultiDex.install(this);
    }

    public void onCreate() {
        super.onCreate();
        application = this;
        oList = new ArrayList<AppCompatActivity>();
        CrashHandler.getInstance().init(this);
    }

    public void init(String name) {
        // Directories are set up first, and only then is the font directory read from Config as
        // the copy target.
        Utils.initDir(Config.getInstance(), name);
        if (DBG) Log.w(TAG, "字体加载");
        // Copies the asset folder "fonts" into the font directory that Config reports.
        AssetsUtil.getInstance(this).copyAssetsToDst(getApplicationContext(), "fonts", Config.getInstance().getFontdir());
    }

    public static TSApplication getApplication() {
        return application;
    }

    public void addActivity_(AppCompatActivity activity) {
        if (!oList.contains(activity)) {
            oList.add(activity);
        }
    }

    public void removeActivity_(AppCompatActivity activity) {
        if (oList.contains(activity)) {
            oList.remove(activity);
            // The activity is finished only when it was in the list; an unknown activity is left
            // running.
            activity.finish();
        }
    }

    /**
     * Finishes each listed activity but does not clear oList, so the finished activities stay in
     * the list.
     */
    public void removeALLActivity_() {
        for (AppCompatActivity activity : oList) {
            activity.finish();
        }
    }

}

/*
 * Splash screen that picks the app's first screen. A "first" flag in the "flag" preferences sends
 * the very first launch to the navigation guide; later launches store the app type in Config and
 * open the map screen when a saved token is less than a day old, otherwise the login screen. The
 * intent is fixed here and started later by the posted Runnable, which captures it as final.
 */
package com.galnevia.sevencolor.activity.welcome;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.LoginActivity;
import com.galnevia.sevencolor.activity.Simple.MapActivity;
import com.galnevia.sevencolor.app.TSApplication;
import com.galnevia.sevencolor.comm.SPKey;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.view.Config;

public class WelcomeActivity extends Activity {

    private DB dbbase;
    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000; a saved login older than this
     * falls back to the login screen.
     */
    private final long NO_LOGIN_TIME = 1000 * 60 * 60 * 24;
    private int apptype = 0;
    private TSApplication app;
    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_welcome);
        // Must be read before routing, since the non-first branch writes it into Config.
        apptype = getResources().getInteger(R.integer.app_type);
        shipToNavigationOrFrame();
        Log.w("Welcome", "APPTYPE = " + apptype);
    }


    private void shipToNavigationOrFrame() {
        SharedPreferences settings = getSharedPreferences("flag", MODE_PRIVATE);
        boolean hasFirst = settings.getBoolean("first", true);
        final Intent intent = new Intent();
        if (hasFirst) {
            intent.setClass(this, NavigationActivity.class);
            intent.putExtra("status", 0);
            SharedPreferences.Editor editor = settings.edit();
            editor.putBoolean("first", false);
            // apply writes the flag in the background; because it is now false, the guide is
            // chosen only on the launch that found the key missing or true.
            editor.apply();
        } else {
            Config conf = Config.getInstance();
            conf.setInt(SPKey.APP_TYPE, apptype);
            Log.w("Wellcome", "APPTYPE " + apptype);
            long time = System.currentTimeMillis();
            // Example: a non-empty token with a time flag 3 h old gives 10,800,000 ms, under
            // 86,400,000, so the saved user is bound to the application and database before the
            // map opens; an empty token goes to login whatever the time.
            if (!conf.getToken().equals("") && time - conf.getTimeFlag() < NO_LOGIN_TIME) {
                app = TSApplication.getApplication();
                app.init(conf.getUserObj().getUser());
                dbbase = DB.getInstance(this);
                dbbase.setUserName(conf.getUserObj().getUser());
                intent.setClass(this, MapActivity.class);
            } else {
                intent.setClass(this, LoginActivity.class);
            }

        }
        // The splash stays 1.5 s before the chosen screen opens. Finishing removes it from the
        // back stack. Leaving the splash with back opens nothing, and onDestroy drops the wait.
        handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Nothing opens once the user has left the splash with back.
                if (isFinishing())
                    return;
                startActivity(intent);
                finish();
            }
        }, 1500);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        handler.removeCallbacksAndMessages(null);
    }


}

/*
 * Sends one JSON record per call, holding a device MAC, a software version, a remark, the current
 * user and the app label with its version, to a fixed HTTP endpoint on a dedicated looper thread.
 * getInstance builds the thread once, starts it and blocks on a latch until run() has created the
 * handler. addObj builds the JSON on the caller's thread and posts it as message 100. The looper
 * hands that message to update, which does the POST. Because one looper drains the queue, uploads
 * run one at a time in the order they were posted.
 */
package com.galnevia.sevencolor.thread;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.galnevia.sevencolor.view.Config;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

public class TongJiThread extends Thread {
    private final String TAG = "TongJiThread";
    private final boolean DBG = false;
    private static TongJiThread instance;
    private Handler handler;
    /**
     * Kept as is if the package lookup in the constructor fails; otherwise the versionName is
     * appended after two spaces.
     */
    private String appinfo = "示例标牌";
    private String username = "";
    /**
     * Counted down once in run(), right after the handler is assigned; getInstance waits on it.
     */
    private final CountDownLatch ready = new CountDownLatch(1);

    /**
     * Only the first call creates and starts the thread, and waits until its handler exists. Later
     * calls return the same instance and ignore their context.
     */
    public static TongJiThread getInstance(Context context) {
        if (instance == null) {
            instance = new TongJiThread(context);
            instance.start();
            try {
                // The handler is null until run() executes on the new thread, so without this wait
                // a quick addObj call could hit a null handler.
                instance.ready.await();
            } catch (InterruptedException e) {
                // If the wait is interrupted, the instance is still returned, and run() may not
                // have set the handler yet.
                e.printStackTrace();
            }
        }
        return instance;
    }

    private TongJiThread(Context context) {
        PackageManager packageManager = context.getPackageManager();
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            appinfo = "示例标牌  " + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }

    public void addObj(String mac, String sVer, String remark) {
        JSONObject jsonObject = new JSONObject();
        // Read again on every call, so each record carries whoever is the current user when addObj
        // is called.
        username = Config.getInstance().getUserObj().getUser();

        try {
            // With org.json, putting a null value removes the key, so a null mac, sVer or remark
            // is simply left out of the record.
            jsonObject.put("mac", mac);
            jsonObject.put("app_type", appinfo);
            jsonObject.put("sVer", sVer);
            jsonObject.put("remark", remark);
            jsonObject.put("username", username);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        Message message = new Message();
        // 100 is the only code handleMessage acts on; the payload travels as a String rather than
        // the JSONObject itself.
        message.what = 100;
        message.obj = jsonObject.toString();
        handler.sendMessage(message);
    }

    @Override
    public void run() {
        // Must come before the no-argument Handler constructor, which binds to the current
        // thread's looper and throws if there is none.
        Looper.prepare();

        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 100:
                        update(msg.obj.toString());
                        break;
                }
            }
        };
        ready.countDown();

        // Blocks for the life of the thread, handling queued messages in order.
        Looper.loop();
    }

    /**
     * Opens a new connection per record, writes the JSON as a UTF-8 body, then reads the whole
     * reply into one string, dropping line breaks.
     */
    private void update(String js) {
        try {
            URL url = new URL("http://telemetry.example:2000/statistics/record");
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.setRequestMethod("POST");
            conn.setUseCaches(false);
            conn.setInstanceFollowRedirects(true);
            conn.setRequestProperty("Content-Type", "application/json");
            conn.connect();

            DataOutputStream dos = new DataOutputStream(conn.getOutputStream());

            byte[] d = js.getBytes("utf-8");
            dos.write(d, 0, d.length);
            dos.flush();
            dos.close();


            // This call waits for the server's reply; for an HTTP error status it throws
            // IOException, which falls into the catch below.
            InputStream is = conn.getInputStream();//获取返回值
            InputStreamReader isr = new InputStreamReader(is, "utf-8");
            BufferedReader br = new BufferedReader(isr);
            String data;
            String result = "";
            while ((data = br.readLine()) != null) {
                result += data;
            }
            dos.close();
            is.close();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

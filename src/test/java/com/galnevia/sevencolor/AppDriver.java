package com.galnevia.sevencolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.galnevia.sevencolor.activity.LoginActivity;
import com.galnevia.sevencolor.activity.SelectScreenActivity;
import com.galnevia.sevencolor.activity.Simple.MapActivity;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.concurrent.Callable;

/**
 * Drives the app's screens under Robolectric as a person would (type, tap, follow the screen the
 * app opens), and opens accounts on the server stand-in. Shared by the job tests.
 */
public final class AppDriver
{
    public static final String SERVER = "https://server.example:5678";
    private static final Random random = new Random();

    private AppDriver()
    {
    }

    /** Grants the permissions the screens check before they act (location, storage, camera, Bluetooth). */
    public static void grantPermissions()
    {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA,
                Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
    }

    /** Starts a screen with its intent and runs it to resumed. */
    public static <T extends Activity> T open(Class<T> cls, Intent intent)
    {
        intent.setClass(RuntimeEnvironment.getApplication(), cls);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    public static <T extends Activity> T open(Class<T> cls)
    {
        return open(cls, new Intent());
    }

    /** Runs the main looper (and lets the app's threads work) until the condition holds. */
    public static void waitFor(String what, Callable<Boolean> condition, long timeoutMs)
    {
        long end = System.currentTimeMillis() + timeoutMs;
        try
        {
            while (!condition.call())
            {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out waiting for " + what);
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
        } catch (AssertionError e)
        {
            throw e;
        } catch (Exception e)
        {
            throw new AssertionError(e);
        }
        ShadowLooper.idleMainLooper();
    }

    /** Lets the app's delayed messages (splash, retries) fire. */
    public static void idle(long ms)
    {
        ShadowLooper.idleMainLooper(ms, java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    /** Waits for the screen that the given one starts, and opens it with the intent it was given. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T follow(final Activity from, Class<T> expected, long timeoutMs)
    {
        final Intent[] next = new Intent[1];
        waitFor(expected.getSimpleName() + " to start", () -> {
            next[0] = shadowOf(from).getNextStartedActivity();
            return next[0] != null;
        }, timeoutMs);
        assertNotNull(next[0].getComponent());
        assertEquals(expected.getName(), next[0].getComponent().getClassName());
        return Robolectric.buildActivity(expected, next[0]).setup().get();
    }

    /** Hands the result of a finished screen back to the screen that started it. */
    public static void returnResult(Activity caller, Activity finished)
    {
        Intent started = shadowOf(caller).peekNextStartedActivity();
        shadowOf(caller).receiveResult(started != null ? started : finished.getIntent(),
                shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
        ShadowLooper.idleMainLooper();
    }

    public static void type(Activity activity, int id, String text)
    {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    /** Taps the shown view with that id (a hidden twin with the same id is passed over). */
    public static void click(Activity activity, int id)
    {
        View view = shown(activity.getWindow().getDecorView(), id);
        assertNotNull("no view " + id, view);
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    private static View shown(View view, int id)
    {
        if (view.getVisibility() != View.VISIBLE)
            return null;
        if (view.getId() == id)
            return view;
        if (view instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++)
            {
                View found = shown(((android.view.ViewGroup) view).getChildAt(i), id);
                if (found != null)
                    return found;
            }
        return null;
    }

    public static String text(Activity activity, int id)
    {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String lastToast()
    {
        return ShadowToast.getTextOfLatestToast();
    }

    /** A request to the server stand-in from outside the app (as another client would make). */
    public static JSONObject server(String method, String path, JSONObject body)
    {
        try
        {
            HttpURLConnection conn = (HttpURLConnection) new URL(SERVER + path).openConnection();
            conn.setRequestMethod(method);
            conn.setRequestProperty("Content-Type", "application/json");
            if (body != null)
            {
                conn.setDoOutput(true);
                try (OutputStream out = conn.getOutputStream())
                {
                    out.write(body.toString().getBytes(StandardCharsets.UTF_8));
                }
            }
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            try (InputStream in = conn.getInputStream())
            {
                byte[] b = new byte[4096];
                for (int n; (n = in.read(b)) > 0; )
                    buf.write(b, 0, n);
            }
            return new JSONObject(buf.toString("UTF-8"));
        } catch (Exception e)
        {
            throw new AssertionError(e);
        }
    }

    /** A phone number that no account has yet. */
    public static String newPhone()
    {
        return "139" + String.format("%08d", random.nextInt(100000000));
    }

    /** The SMS code the server stand-in issued to the phone. */
    public static String smsCode(String phone)
    {
        return server("GET", "/stub/sms?phone=" + phone, null).optString("result_msg");
    }

    /** Opens a new account on the server stand-in; returns {user, password, phone}. */
    public static String[] newAccount()
    {
        try
        {
            String phone = newPhone();
            String user = "u" + Long.toHexString(System.nanoTime()) + random.nextInt(1000);
            server("POST", "/user/register/verification", new JSONObject().put("phone", phone));
            JSONObject reply = server("POST", "/user/register", new JSONObject().put("user", user)
                    .put("passwd", "pw123456").put("phone", phone).put("cert", smsCode(phone)));
            assertEquals(reply.toString(), 200, reply.optInt("result_code"));
            return new String[]{user, "pw123456", phone};
        } catch (org.json.JSONException e)
        {
            throw new AssertionError(e);
        }
    }

    /**
     * Signs in on the login screen as a person would: types the account, taps login, picks the
     * screen size (R.id.btn_800 or R.id.btn_600) while the account's data is synced, and lands on
     * the main screen, which is returned.
     */
    public static MapActivity signIn(String user, String password, int screenButton)
    {
        grantPermissions();
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.edit_user, user);
        type(login, R.id.edit_passwd, password);
        click(login, R.id.btn_login);
        SelectScreenActivity select = follow(login, SelectScreenActivity.class, 10000);
        if (select.findViewById(R.id.ll_item0).getVisibility() == View.VISIBLE)
            click(select, screenButton);
        waitFor("the sync to finish", select::isFinishing, 20000);
        returnResult(login, select);
        idle(200);
        return follow(login, MapActivity.class, 5000);
    }

    /** A new account, signed in on the 800x480 screen size. */
    public static MapActivity signInNewAccount()
    {
        String[] account = newAccount();
        return signIn(account[0], account[1], R.id.btn_800);
    }

    /** The text of the latest toast, also of one the app shows in its own layout (view.ToastView). */
    public static String toastText()
    {
        android.widget.Toast toast = ShadowToast.getLatestToast();
        if (toast == null || toast.getView() == null)
            return lastToast();
        return ((TextView) toast.getView().findViewById(R.id.tv_item0)).getText().toString();
    }

    /**
     * A new start of the app's process: Config reads again what this install saved, and the
     * request thread (thread.InfoThread), which keeps the Config it was made with, is made again.
     */
    public static void restartApp()
    {
        try
        {
            java.lang.reflect.Field field = com.galnevia.sevencolor.view.Config.class.getDeclaredField("config");
            field.setAccessible(true);
            field.set(null, null);
        } catch (ReflectiveOperationException e)
        {
            throw new AssertionError(e);
        }
        Object thread = org.robolectric.util.ReflectionHelpers.getStaticField(com.galnevia.sevencolor.thread.InfoThread.class, "infoThread");
        if (thread != null)
            ((android.os.Handler) org.robolectric.util.ReflectionHelpers.getField(thread, "threadHandler")).getLooper().quitSafely();
        org.robolectric.util.ReflectionHelpers.setStaticField(com.galnevia.sevencolor.thread.InfoThread.class, "infoThread", null);
    }

    /** The row at a position of a RecyclerView, scrolled into view and laid out (e.g. to tap: row(...).performClick()). */
    public static View row(Activity activity, int listId, int position)
    {
        final android.support.v7.widget.RecyclerView list = activity.findViewById(listId);
        list.scrollToPosition(position);
        waitFor("row " + position, () -> {
            idle(20);
            return list.findViewHolderForAdapterPosition(position) != null;
        }, 10000);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Holds a label to the phone while the screen is in front (tag: FakeLabel.tap()): pause, new intent, resume. */
    public static void nfcTap(Activity activity, Intent tag)
    {
        android.app.Instrumentation instrumentation = androidx.test.platform.app.InstrumentationRegistry.getInstrumentation();
        instrumentation.callActivityOnPause(activity);
        instrumentation.callActivityOnNewIntent(activity, tag);
        instrumentation.callActivityOnResume(activity);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Turns Bluetooth on. Robolectric gives each test a new adapter, while the app's scanner
     * (com.sl.fnble.BleScan) and its list of scanned labels (obj.EslList), process singletons,
     * outlive a test: the scanner is made again and the list emptied, as in a new process.
     */
    public static void bluetoothOn()
    {
        android.bluetooth.BluetoothAdapter.getDefaultAdapter().enable();
        org.robolectric.util.ReflectionHelpers.setStaticField(com.sl.fnble.BleScan.class, "instance", null);
        com.galnevia.sevencolor.obj.EslList.getInstance().clear();
    }

    /** Turns NFC on: the phone has it and it is enabled (before the screen that reads tags is opened). */
    public static void nfcOn()
    {
        Application app = RuntimeEnvironment.getApplication();
        org.robolectric.shadows.ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(android.content.pm.PackageManager.FEATURE_NFC, true);
        shadowOf(android.nfc.NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
    }

    /** The Settings tab, opened from the main screen's bottom bar. */
    public static com.galnevia.sevencolor.activity.SettingActivityNew settings(MapActivity map)
    {
        click(map, R.id.tab_setting);
        return follow(map, com.galnevia.sevencolor.activity.SettingActivityNew.class, 5000);
    }

    /** The message of the latest alert the app shows. */
    public static String alertMessage()
    {
        return String.valueOf(shadowOf(org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog()).getMessage());
    }

    /**
     * Confirms the latest alert and waits for the summary alert that follows; returns its message.
     * The phone's clock runs on meanwhile, so a connection to a label out of range times out.
     */
    public static String confirmAndWaitForSummary()
    {
        android.app.AlertDialog confirm = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the summary", () -> {
            idle(100);
            android.app.AlertDialog latest = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
            return latest != confirm && !android.text.TextUtils.isEmpty(shadowOf(latest).getMessage());
        }, 60000);
        return alertMessage();
    }

    /** The picture as a seven-colour label shows it (encoded for the panel and decoded back). */
    public static android.graphics.Bitmap sevenColours(android.graphics.Bitmap picture)
    {
        int w = picture.getWidth();
        int h = picture.getHeight();
        return android.graphics.Bitmap.createBitmap(stub.natives.ShadowBmpDataTrain.decodeSeven(
                com.example.thirdlibrary.BmpData.getBmpSeven(picture), w, h), w, h, android.graphics.Bitmap.Config.ARGB_8888);
    }
}

package com.galnevia.sevencolor.activity;

import static com.galnevia.sevencolor.AppDriver.click;
import static com.galnevia.sevencolor.AppDriver.follow;
import static com.galnevia.sevencolor.AppDriver.idle;
import static com.galnevia.sevencolor.AppDriver.toastText;
import static com.galnevia.sevencolor.AppDriver.open;
import static com.galnevia.sevencolor.AppDriver.server;
import static com.galnevia.sevencolor.AppDriver.text;
import static com.galnevia.sevencolor.AppDriver.type;
import static com.galnevia.sevencolor.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import com.galnevia.sevencolor.AppDriver;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.Simple.MapActivity;
import com.galnevia.sevencolor.activity.welcome.WelcomeActivity;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBEsl;
import com.galnevia.sevencolor.db.DBPic;
import com.galnevia.sevencolor.db.DBStyle;
import com.galnevia.sevencolor.obj.RoomList;
import com.galnevia.sevencolor.thread.HttpRequest;
import com.galnevia.sevencolor.thread.HttpRequestCall;
import com.galnevia.sevencolor.thread.InfoThread;
import com.galnevia.sevencolor.view.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

/** Sign in with its sync and the saved session (J2, J3), registration (J4) and password reset (J5). */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    /**
     * Serves only as the key under which the label is renamed on the server and later looked up in
     * the local database, so both uses must match.
     */
    private static final String MAC = "A4:C1:38:00:11:22";

    /** A token of the account, got as another client of the server would get it. */
    private static String token(String[] account) throws Exception {
        // getString throws when the reply has no token, so a failed login stops the test here with
        // a JSON error instead of passing on an empty token.
        return server("POST", "/user/login", new JSONObject().put("user", account[0]).put("passwd", account[1]))
                .getString("token");
    }

    private static boolean canSignIn(String user, String password) throws Exception {
        // A reply without result_code gives 0 from optInt and so counts as a refusal, like any
        // code other than 200.
        return server("POST", "/user/login", new JSONObject().put("user", user).put("passwd", password))
                .optInt("result_code") == 200;
    }

    /** Taps the code button and waits until the server stand-in has issued the SMS code. */
    private static String requestCode(Activity screen, String phone) {
        type(screen, R.id.edit_phone, phone);
        click(screen, R.id.btn_code);
        // The app sends the request on its own thread, so this polls the stub's SMS endpoint until
        // it answers 200, meaning a code exists for that phone, and only then reads the code.
        waitFor("the SMS code", () -> server("GET", "/stub/sms?phone=" + phone, null).optInt("result_code") == 200, 5000);
        return AppDriver.smsCode(phone);
    }

    /** Opens the screen the login screen's button leads to. */
    private static <T extends Activity> T fromLogin(int button, Class<T> screen) {
        // Screens check these permissions before they act.
        AppDriver.grantPermissions();
        LoginActivity login = open(LoginActivity.class);
        click(login, button);
        // One second is enough because these buttons open the next screen directly, with no
        // request to wait for.
        return follow(login, screen, 1000);
    }

    /** Puts a picture into the account on the server, as the upload form does; returns its id. */
    private static String uploadPicture(String token) throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "bg.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // A blank 800x480 picture, matching the size=800 sent in the upload URL.
            Bitmap.createBitmap(800, 480, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        final String[] reply = new String[1];
        // Uses the app's own upload code. Fail stores "{}" so the wait below still ends, and
        // getString("id") then fails the test at once instead of timing out.
        new HttpRequest().UploadImage(AppDriver.SERVER + "/picture/upload?token=" + token + "&size=800&color=7",
                token, file.getPath(), new HttpRequestCall() {
                    @Override
                    public void Succ(String result) {
                        reply[0] = result;
                    }

                    @Override
                    public void Fail(int code, String error) {
                        reply[0] = "{}";
                    }
                });
        // waitFor idles the main looper, which is where the callback that fills reply[0] gets to
        // run.
        waitFor("the upload", () -> reply[0] != null, 10000);
        return new JSONObject(reply[0]).getString("id");
    }

    @Test
    public void signInDownloadsTheAccountAndKeepsTheSessionForADay() throws Exception {
        // Clears the Config and request thread left over from earlier tests, so the sign-in starts
        // as in a new process.
        AppDriver.restartApp();
        String[] account = AppDriver.newAccount();
        String token = token(account);
        // A room, a style, a picture and a label name are all created on the server before
        // sign-in, so that each assertion after signIn shows one kind of data that the sync
        // brought down.
        String roomId = server("POST", "/room/add", new JSONObject().put("token", token).put("name", "Hall A")
                .put("msg1_name", "Name")).getString("room_id");
        // The \A delimiter makes next() return the whole raw style1 file as a single token. The
        // copy then gets a unique _id, a name to look for and colour 7.
        JSONObject style = new JSONObject(new Scanner(RuntimeEnvironment.getApplication().getResources()
                .openRawResource(R.raw.style1), "UTF-8").useDelimiter("\\A").next());
        String styleId = "S" + System.nanoTime();
        server("POST", "/style/save", style.put("_id", styleId).put("temp_name", "Server style").put("color", 7)
                .put("token", token));
        String pictureId = uploadPicture(token);
        server("POST", "/esl/rename", new JSONObject().put("token", token).put("mac", MAC).put("name", "Door 1"));

        MapActivity map = AppDriver.signIn(account[0], account[1], R.id.btn_800);

        DB db = DB.getInstance(map);
        assertEquals("Hall A", RoomList.getInstance().get(roomId).getRoom_name());
        // The picture counts as downloaded only if its saved file exists and is not empty; a
        // missing file has length 0.
        assertTrue(new File(DBPic.queryByPicId(db, pictureId).getSave_url()).length() > 0);
        assertEquals("Server style", DBStyle.queryByTempId(db, styleId).getName());
        assertEquals("Door 1", DBEsl.queryByMac(db, MAC).getName());

        // The next start (the guide was seen on the first) goes straight to the main screen...
        RuntimeEnvironment.getApplication().getSharedPreferences("flag", Context.MODE_PRIVATE).edit()
                .putBoolean("first", false).commit();
        // Restarted so that Config reads again the flag just written and the saved session.
        AppDriver.restartApp();
        WelcomeActivity welcome = open(WelcomeActivity.class);
        // Gives the welcome screen's delayed step time to fire before the next started screen is
        // looked for.
        idle(1500);
        follow(welcome, MapActivity.class, 1000);
        // ...but not once the sign-in is a day old; the login screen then offers the saved password.
        RuntimeEnvironment.getApplication().getSharedPreferences("table", Context.MODE_PRIVATE).edit()
                .putLong("time_flag", System.currentTimeMillis() - 25 * 3600 * 1000L).commit();
        // time_flag now lies 25 × 3600 × 1000 = 90,000,000 ms in the past, one hour more than a
        // day.
        AppDriver.restartApp();
        welcome = open(WelcomeActivity.class);
        idle(1500);
        LoginActivity login = follow(welcome, LoginActivity.class, 1000);
        // The password field is filled from what the app saved during the first sign-in, not typed
        // by the test.
        assertEquals(account[1], text(login, R.id.edit_passwd));
    }

    @Test
    public void loginRefusesAnEmptyFieldTheTestNameAndAWrongPassword() throws Exception {
        String[] account = AppDriver.newAccount();
        AppDriver.grantPermissions();
        LoginActivity login = open(LoginActivity.class);
        type(login, R.id.edit_user, account[0]);
        type(login, R.id.edit_passwd, "");
        click(login, R.id.btn_login);
        // Read right after the tap with no wait, because the empty field is rejected before any
        // request is sent.
        assertEquals(login.getString(R.string.set_userpwd_empty), toastText());

        // The name "test" draws an alert with set_tip0 rather than a toast, again without a server
        // round trip.
        type(login, R.id.edit_user, "test");
        type(login, R.id.edit_passwd, "x");
        click(login, R.id.btn_login);
        assertEquals(login.getString(R.string.set_tip0), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        type(login, R.id.edit_user, account[0]);
        type(login, R.id.edit_passwd, account[1] + "x");
        click(login, R.id.btn_login);
        // The wrong password can only be refused by the server, so the test waits for the server's
        // message to show as a toast.
        waitFor("the refusal", () -> "wrong user name or password".equals(toastText()), 5000);
        // No screen was started, so the refused login stays on the login screen.
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void registerWithAnSmsCode() throws Exception {
        RegisterActivityNew register = fromLogin(R.id.btn_register, RegisterActivityNew.class);
        // nanoTime keeps the user name unique across tests and runs.
        String user = "r" + System.nanoTime();
        type(register, R.id.edit_user, user);
        type(register, R.id.edit_passwd, "secret1");
        type(register, R.id.edit_repasswd, "secret1");
        type(register, R.id.edit_code, requestCode(register, AppDriver.newPhone()));
        type(register, R.id.edit_company, "Acme");
        type(register, R.id.edit_contact, "Bob");
        type(register, R.id.edit_email, "bob@acme.example");
        click(register, R.id.btn_register);
        waitFor("the account", () -> "registered".equals(toastText()), 5000);
        // Lets the screen's delayed close run after the success toast.
        idle(2000);
        assertTrue(register.isFinishing());
        assertTrue(canSignIn(user, "secret1"));
        JSONObject info = server("POST", "/user/login", new JSONObject().put("user", user).put("passwd", "secret1"))
                .getJSONObject("user_info");
        // The three fields are joined into one string so that a single assertion compares them
        // all. The company typed on the form comes back under "name".
        assertEquals("Acme Bob bob@acme.example", info.getString("name") + " " + info.getString("contact") + " " + info.getString("email"));
    }

    @Test
    public void registerRefusesAnEmptyNameDifferentPasswordsAndAWrongCode() throws Exception {
        RegisterActivityNew register = fromLogin(R.id.btn_register, RegisterActivityNew.class);
        type(register, R.id.edit_passwd, "secret1");
        type(register, R.id.edit_repasswd, "secret2");
        // The name is still empty and the two passwords differ, yet only the empty-field message
        // appears, so the name is checked first.
        click(register, R.id.btn_register);
        assertTrue(toastText().endsWith(register.getString(R.string.cannot_empty)));

        String user = "r" + System.nanoTime();
        type(register, R.id.edit_user, user);
        click(register, R.id.btn_register);
        assertEquals(register.getString(R.string.pwd_not_match), toastText());

        type(register, R.id.edit_repasswd, "secret1");
        // Appending "0" makes the code one digit longer than the one issued, so it cannot match.
        type(register, R.id.edit_code, requestCode(register, AppDriver.newPhone()) + "0");
        click(register, R.id.btn_register);
        waitFor("the refusal", () -> "wrong verification code".equals(toastText()), 5000);
        idle(2000);
        assertFalse(register.isFinishing());
        // The account was not created, so the refused registration left nothing on the server.
        assertFalse(canSignIn(user, "secret1"));
    }

    @Test
    public void resetAForgottenPassword() throws Exception {
        String[] account = AppDriver.newAccount();
        ForgetActivityNew forget = fromLogin(R.id.btn_forget, ForgetActivityNew.class);
        // account[2] is the phone of an existing account, which a reset code needs.
        type(forget, R.id.edit_code, requestCode(forget, account[2]));
        type(forget, R.id.edit_passwd, "newpass9");
        type(forget, R.id.edit_repasswd, "newpass9");
        click(forget, R.id.btn_forget);
        waitFor("the screen to close", forget::isFinishing, 5000);
        // The new password is now accepted, so the reset reached the server.
        assertTrue(canSignIn(account[0], "newpass9"));
    }

    @Test
    public void resetRefusesDifferentPasswordsAndAWrongCode() throws Exception {
        String[] account = AppDriver.newAccount();
        ForgetActivityNew forget = fromLogin(R.id.btn_forget, ForgetActivityNew.class);
        String code = requestCode(forget, account[2]);
        type(forget, R.id.edit_code, code);
        type(forget, R.id.edit_passwd, "newpass9");
        type(forget, R.id.edit_repasswd, "newpass8");
        click(forget, R.id.btn_forget);
        // The mismatch is caught on the phone, so the toast is there right after the tap.
        assertEquals(forget.getString(R.string.pwd_not_match), toastText());

        type(forget, R.id.edit_repasswd, "newpass9");
        type(forget, R.id.edit_code, code + "0");
        click(forget, R.id.btn_forget);
        waitFor("the refusal", () -> "wrong verification code".equals(toastText()), 5000);
        assertFalse(forget.isFinishing());
        // The old password still works, so neither refused attempt changed the account.
        assertTrue(canSignIn(account[0], account[1]));
    }

    @Test
    public void codeRequestsOfTwoScreensRightAfterTheStartEachGetTheirOwnReply() throws Exception {
        // The forget request needs the phone of an existing account; the register request gets a
        // new one.
        String phone = AppDriver.newAccount()[2];
        // A fresh request thread, so both requests arrive right after it is made.
        AppDriver.restartApp();
        final List<String> replies = new ArrayList<>();
        // Each handler records its own name with the what value it receives, so the record shows
        // which reply reached which screen.
        Handler register = new Handler(Looper.getMainLooper(), msg -> replies.add("register " + msg.what));
        Handler forget = new Handler(Looper.getMainLooper(), msg -> replies.add("forget " + msg.what));
        InfoThread requests = InfoThread.getInstance(RuntimeEnvironment.getApplication());
        // Both requests are queued back to back with different what values, 100 and 101.
        requests.VerCodeReg(register, 100, AppDriver.newPhone());
        requests.VerCodeForget(forget, 101, phone);
        waitFor("both replies", () -> replies.size() == 2, 5000);
        // Passes only if each handler got its own value; a crossed reply would show as "register
        // 101" or "forget 100".
        assertTrue(replies.toString(), replies.contains("register 100") && replies.contains("forget 101"));
    }
}

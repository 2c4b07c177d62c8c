/*
 * Robolectric tests drive the account screens under basic settings: changing the password, viewing
 * and editing the profile with an SMS code, and the bind login. Each test makes a new account with
 * AppDriver.newAccount, signs it in and opens basic settings the way a user taps through. Each
 * test then checks the toasts the screens raise and the server stub's records read from
 * /stub/state.
 */
package com.galnevia.sevencolor.activity;

import static com.galnevia.sevencolor.AppDriver.click;
import static com.galnevia.sevencolor.AppDriver.follow;
import static com.galnevia.sevencolor.AppDriver.server;
import static com.galnevia.sevencolor.AppDriver.text;
import static com.galnevia.sevencolor.AppDriver.toastText;
import static com.galnevia.sevencolor.AppDriver.type;
import static com.galnevia.sevencolor.AppDriver.waitFor;
import static org.junit.Assert.assertEquals;

import com.galnevia.sevencolor.AppDriver;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.Simple.MapActivity;
import com.galnevia.sevencolor.activity.tablebind.MainActivity;
import com.galnevia.sevencolor.view.Config;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The account screens of the basic settings: password and profile (J24), and the bind login (J28). */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /** Signs the account in and opens Settings, then its basic settings, as a person taps them. */
    private static BasicSettingActivity basicSettings(String[] account) {
        // account[0] is the user name and account[1] is the password.
        MapActivity map = AppDriver.signIn(account[0], account[1], R.id.btn_800);
        SettingActivityNew settings = AppDriver.settings(map);
        click(settings, R.id.btn_basic_setting);
        return follow(settings, BasicSettingActivity.class, 1000);
    }

    private static JSONObject serverUser(String user) {
        // Reads the stub's whole state and picks out the user's object by name.
        return server("GET", "/stub/state", null).optJSONObject("result_msg").optJSONObject("users").optJSONObject(user);
    }

    @Test
    public void changeThePasswordAfterRefusedTries() throws Exception {
        String[] account = AppDriver.newAccount();
        BasicSettingActivity basic = basicSettings(account);
        click(basic, R.id.btn_set_pwd);
        PwdChangeActivity change = follow(basic, PwdChangeActivity.class, 1000);
        // With every field empty the screen refuses with a toast and does not contact the server.
        click(change, R.id.btn_sure);
        assertEquals(change.getString(R.string.pwd_cannot_empty), toastText());
        type(change, R.id.et_oldpwd, account[1]);
        type(change, R.id.et_newpwd, "changed1");
        type(change, R.id.et_newpwdagain, "changed2");
        click(change, R.id.btn_sure);
        // The two new passwords differ, so the screen refuses before any request is sent.
        assertEquals(change.getString(R.string.pwd_not_match), toastText());
        type(change, R.id.et_oldpwd, "wrong1");
        type(change, R.id.et_newpwdagain, "changed1");
        click(change, R.id.btn_sure);
        // A wrong old password is rejected by the server, so its toast arrives later and has to be
        // polled.
        waitFor("the refusal", () -> "old password is wrong".equals(toastText()), 5000);

        type(change, R.id.et_oldpwd, account[1]);
        click(change, R.id.btn_sure);
        // A successful change opens the login screen, and the new password is both stored on the
        // server and filled in on that screen.
        LoginActivity login = follow(change, LoginActivity.class, 5000);
        assertEquals("changed1", serverUser(account[0]).getString("passwd"));
        assertEquals("changed1", text(login, R.id.edit_passwd));
    }

    @Test
    public void viewAndEditTheProfileWithAnSmsCode() throws Exception {
        String[] account = AppDriver.newAccount();
        BasicSettingActivity basic = basicSettings(account);
        click(basic, R.id.btn_set_info);
        UserInfoActivity info = follow(basic, UserInfoActivity.class, 1000);
        // account[2] is the account's phone number.
        assertEquals(account[2], text(info, R.id.text_phone));
        click(info, R.id.top_icon);
        UserInfoEditActivity edit = follow(info, UserInfoEditActivity.class, 1000);
        String phone = AppDriver.newPhone();
        type(edit, R.id.edit_contact, "Ann Lee");
        type(edit, R.id.edit_phone, phone);
        type(edit, R.id.edit_mail, "ann.lee@mail");
        click(edit, R.id.top_icon);
        // An address with no dot after the @ is refused on the device with a toast.
        assertEquals(edit.getString(R.string.email_err), toastText());
        type(edit, R.id.edit_mail, "ann.lee@mail.example");
        click(edit, R.id.btn_code);
        // Polls until the stub has recorded a code for the new phone.
        waitFor("the SMS code", () -> server("GET", "/stub/sms?phone=" + phone, null).optInt("result_code") == 200, 5000);
        // Appending "0" makes the code wrong, so the server refuses it.
        type(edit, R.id.edit_code, AppDriver.smsCode(phone) + "0");
        click(edit, R.id.top_icon);
        waitFor("the refusal", () -> "wrong verification code".equals(toastText()), 5000);

        type(edit, R.id.edit_code, AppDriver.smsCode(phone));
        click(edit, R.id.top_icon);
        waitFor("the change", edit::isFinishing, 5000);
        // returnResult hands the edit screen's result back to the profile screen, which then shows
        // the new values.
        AppDriver.returnResult(info, edit);
        assertEquals("Ann Lee", text(info, R.id.text_contact));
        assertEquals(phone, text(info, R.id.text_phone));
        assertEquals("ann.lee@mail.example", serverUser(account[0]).getString("email"));
    }

    @Test
    public void bindLoginStoresItsTokenAndOpensTheBindScreen() throws Exception {
        String[] account = AppDriver.newAccount();
        BasicSettingActivity basic = basicSettings(account);
        click(basic, R.id.btn_bind);
        follow(basic, MainActivity.class, 5000);
        // The base token stored by the bind login must map to this account's user name in the
        // stub's tokens table.
        String token = Config.getInstance().getBaseToken();
        assertEquals(account[0], server("GET", "/stub/state", null).optJSONObject("result_msg")
                .optJSONObject("tokens").optString(token));
    }
}

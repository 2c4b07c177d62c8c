package com.galnevia.sevencolor.activity.welcome;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.ImageView;

import com.galnevia.sevencolor.AppDriver;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.LoginActivity;
import com.galnevia.sevencolor.activity.Simple.MapActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** The launcher: its splash, the first-run guide, and the saved login of the last day. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /** Opens the launcher, lets its 1.5 s splash pass, and returns the screen it leads to. */
    private static <T extends android.app.Activity> T start(Class<T> expected) {
        WelcomeActivity welcome = AppDriver.open(WelcomeActivity.class);
        AppDriver.idle(1600);
        T next = AppDriver.follow(welcome, expected, 2000);
        assertTrue(welcome.isFinishing());
        return next;
    }

    @Before
    public void restartApp() {
        AppDriver.restartApp();
    }

    @Test
    public void firstRunShowsTheGuideOnceThenLogin() {
        NavigationActivity guide = start(NavigationActivity.class);
        assertEquals(0, guide.getIntent().getIntExtra("status", -1));
        assertNotNull(((ImageView) guide.findViewById(R.id.show_img)).getDrawable());
        guide.btnNext.performClick();
        AppDriver.follow(guide, LoginActivity.class, 1000);
        assertTrue(guide.isFinishing());
        // The second start skips the guide; with no saved login it asks to sign in.
        start(LoginActivity.class);
    }

    @Test
    public void savedLoginOpensTheMainScreenForADay() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("flag", Context.MODE_PRIVATE).edit().putBoolean("first", false).commit();
        AppDriver.signInNewAccount();
        start(MapActivity.class);
        // A day and a second later, at the next start of the process, the login has run out.
        app.getSharedPreferences("table", Context.MODE_PRIVATE).edit()
                .putLong("time_flag", System.currentTimeMillis() - 86_401_000L).commit();
        restartApp();
        start(LoginActivity.class);
    }
}

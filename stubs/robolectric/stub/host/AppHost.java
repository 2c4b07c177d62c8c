package stub.host;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.galnevia.sevencolor.AppDriver;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.LoginActivity;
import com.galnevia.sevencolor.activity.Simple.MapActivity;
import com.galnevia.sevencolor.activity.welcome.NavigationActivity;
import com.galnevia.sevencolor.activity.welcome.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

/**
 * Stands in for the phone that hosts the app: starts it at its launcher under Robolectric, as a
 * first run, and prints each screen it passes through and what that screen shows. With
 * -Dapp.user and -Dapp.password it also signs in on the login screen with that account.
 * Run: mvn -q test -Dtest=AppHost (README).
 */
@RunWith(RobolectricTestRunner.class)
public class AppHost
{
    @Test
    public void start()
    {
        Activity welcome = AppDriver.open(WelcomeActivity.class);
        show(welcome);
        AppDriver.idle(1600);
        Activity guide = AppDriver.follow(welcome, NavigationActivity.class, 5000);
        show(guide);
        AppDriver.click(guide, R.id.text_next);
        Activity login = AppDriver.follow(guide, LoginActivity.class, 5000);
        show(login);
        String user = System.getProperty("app.user", "");
        if (!user.isEmpty())
        {
            allowPermissions(login);
            try
            {
                MapActivity main = AppDriver.signIn(user, System.getProperty("app.password", ""), R.id.btn_800);
                show(main);
            } catch (AssertionError e)
            {
                System.out.println("== sign-in refused: " + AppDriver.toastText());
            }
        }
    }

    /** The phone's user allows the permissions that the login screen asked for when it opened. */
    private static void allowPermissions(Activity login)
    {
        ShadowActivity.PermissionsRequest request = shadowOf(login).getLastRequestedPermission();
        if (request == null)
            return;
        shadowOf(login).getNextStartedActivity();
        AppDriver.grantPermissions();
        int[] granted = new int[request.requestedPermissions.length]; // all PERMISSION_GRANTED (0)
        login.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
    }

    private static void show(Activity activity)
    {
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + activity.getTitle() + ")");
        print(activity.getWindow().getDecorView());
    }

    private static void print(View view)
    {
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView)
        {
            String text = ((TextView) view).getText().toString().trim();
            if (text.isEmpty() && view instanceof EditText)
                text = "<" + ((EditText) view).getHint() + ">";
            if (!text.isEmpty())
                System.out.println("   " + (view instanceof Button ? "[" + text + "]" : text));
        }
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                print(((ViewGroup) view).getChildAt(i));
    }
}

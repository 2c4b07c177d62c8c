/*
 * Robolectric tests of the dithering screen, reached from Settings or from the background list. A
 * helper builds a two-colour 200x100 PNG and feeds it through the cropper's gallery pick. The
 * tests then read the screen's background bitmap to check its size, palette and colours. They also
 * write it to labels by NFC and by QR over Bluetooth, paste a second picture into a dragged
 * rectangle, upload it as a background, and check the message for a refused upload. One test calls
 * the library's dithering directly with the black/white/yellow palette.
 */
package com.galnevia.sevencolor.activity.floyd;

import static com.galnevia.sevencolor.AppDriver.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Instrumentation;
import android.bluetooth.BluetoothAdapter;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.activity.SettingActivityNew;
import com.galnevia.sevencolor.activity.Simple.MapActivity;
import com.galnevia.sevencolor.activity.bgmanager.StyleBgActivity;
import com.galnevia.sevencolor.activity.qrcode.CaptureActivity;
import com.galnevia.sevencolor.db.DB;
import com.galnevia.sevencolor.db.DBEsl;
import com.galnevia.sevencolor.db.DBPic;
import com.galnevia.sevencolor.obj.PicBgObj;
import com.galnevia.sevencolor.view.Config;
import com.sl.comm.ScreenType;
import com.theartofdev.edmodo.cropper.CropImageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNfcAdapter;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stub.camera.ShadowQrCamera;
import stub.label.FakeLabel;

@RunWith(RobolectricTestRunner.class)
public class FloydTest
{
    /**
     * The seven opaque ARGB colours that every sampled pixel of a dithered picture must belong to.
     */
    private static final List<Integer> SEVEN = Arrays.asList(Color.BLACK, Color.WHITE, 0xFFFF0000, 0xFFFFFF00,
            0xFF0000FF, 0xFF00FF00, 0xFFFF8000);

    /** Signs in, opens the Settings tab and taps one of its buttons. */
    private static SettingActivityNew fromSettings(int button)
    {
        MapActivity map = signInNewAccount();
        SettingActivityNew settings = settings(map);
        click(settings, button);
        return settings;
    }

    private static FloydActivity openFromSettings()
    {
        return follow(fromSettings(R.id.btn_floyd), FloydActivity.class, 5000);
    }

    /** Taps a button that starts the cropper, and picks a PNG of the given colour, left half, right half. */
    private static void pickPhoto(FloydActivity floyd, int button, int left, int right) throws Exception
    {
        // Pixels with x below 100 take the left colour and the rest take the right colour.
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        for (int x = 0; x < 200; x++)
            for (int y = 0; y < 100; y++)
                photo.setPixel(x, y, x < 100 ? left : right);
        File file = File.createTempFile("photo", ".png", floyd.getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file))
        {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(floyd, button);
        CropImageActivity crop = follow(floyd, CropImageActivity.class, 5000);
        // The cropper first starts an ACTION_GET_CONTENT gallery pick. The test answers it with
        // the PNG's file URI and then hands the cropper's result back to floyd.
        Intent gallery = shadowOf(crop).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, gallery.getAction());
        shadowOf(crop).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        returnResult(floyd, crop);
    }

    /** Waits past the screen's double-tap guard (FinalUtils.isFastClick), then taps. */
    private static void tap(FloydActivity floyd, int id) throws InterruptedException
    {
        Thread.sleep(1000);
        click(floyd, id);
    }

    private static String dialogText()
    {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Returns null while no alert has been shown. Callers compare with
        // expected.equals(dialogText()), so a null result simply fails the comparison.
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    private static Bitmap picture(FloydActivity floyd)
    {
        // The picture is taken from image_floyd's background, which must be a BitmapDrawable or
        // the cast throws.
        return ((BitmapDrawable) floyd.findViewById(R.id.image_floyd).getBackground()).getBitmap();
    }

    /** Presses the view at x, y and moves the finger by dx, dy. */
    private static void drag(View view, int x, int y, int dx, int dy)
    {
        // All three events share down time and event time t, so the gesture has no duration. The
        // move and the up land on the same point.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
        idle(100);
    }

    /** The ids of the backgrounds of this screen size the app lists. */
    private static List<String> backgroundIds()
    {
        List<PicBgObj> pictures = new ArrayList<>();
        // Reads the stored backgrounds for 800, 480 and 7 into pictures, and only their ids are
        // kept.
        DBPic.AllData(DB.getInstance(RuntimeEnvironment.getApplication()), 800, 480, 7, pictures);
        List<String> ids = new ArrayList<>();
        for (PicBgObj picture : pictures)
            ids.add(picture.getId());
        return ids;
    }

    /** Taps upload and confirms it. */
    private static void upload(FloydActivity floyd) throws InterruptedException
    {
        tap(floyd, R.id.top_icon);
        // Confirms the upload by pressing the positive button of the latest alert.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void dithersAPhotoAndWritesItToLabelsByNfcAndQr() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        ShadowNfcAdapter.setNfcHardwareExists(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        shadowOf(NfcAdapter.getDefaultAdapter(app)).setEnabled(true);
        BluetoothAdapter.getDefaultAdapter().enable();
        FloydActivity floyd = openFromSettings();
        // Tapping the NFC icon before any picture is chosen should show the nfc_sync toast.
        click(floyd, R.id.image_nfc);
        assertEquals(floyd.getString(R.string.nfc_sync), toastText());
        pickPhoto(floyd, R.id.btn_get, Color.rgb(250, 20, 10), Color.rgb(10, 10, 240));
        Bitmap dithered = picture(floyd);
        assertEquals(800, dithered.getWidth());
        assertEquals(480, dithered.getHeight());
        // The output is 800x480 even though the photo is 200x100. The test expects the left colour
        // at x 100 and the right colour at x 700, each snapped to pure palette red and blue.
        assertEquals(0xFFFF0000, dithered.getPixel(100, 240));
        assertEquals(0xFF0000FF, dithered.getPixel(700, 240));
        // Samples every seventh pixel each way: x from 0 to 798 and y from 0 to 476, which gives
        // 115 by 69 points.
        for (int x = 0; x < 800; x += 7)
            for (int y = 0; y < 480; y += 7)
                assertTrue(SEVEN.contains(dithered.getPixel(x, y)));

        FakeLabel tapped = new FakeLabel("A4:C1:38:00:14:01", ScreenType.S800X480C7);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // The tag intent is delivered the way Android delivers one to a foreground activity:
        // pause, then new intent, then resume.
        instrumentation.callActivityOnPause(floyd);
        instrumentation.callActivityOnNewIntent(floyd, tapped.tap());
        instrumentation.callActivityOnResume(floyd);
        waitFor("the NFC write", () -> floyd.getString(R.string.train_succ).equals(dialogText()), 20000);
        tapped.takeAway();
        // The tapped label must show exactly the dithered bitmap at index 0, and the DB row for
        // its MAC must hold its version.
        assertTrue(tapped.getShown(0).sameAs(dithered));
        assertEquals(tapped.getVersion(), DBEsl.queryByMac(DB.getInstance(app), tapped.getMac()).getSVersion());

        FakeLabel scanned = new FakeLabel("A4:C1:38:00:14:02", ScreenType.S800X480C7);
        scanned.putInRange();
        tap(floyd, R.id.image_scan_qr);
        CaptureActivity capture = follow(floyd, CaptureActivity.class, 5000);
        ShadowQrCamera.showQr(scanned.getMac());
        returnResult(floyd, capture);
        // The Bluetooth write reports the label's MAC followed by ble_train_succ in an alert.
        waitFor("the BLE write", () -> (scanned.getMac() + floyd.getString(R.string.ble_train_succ)).equals(dialogText()), 20000);
        scanned.outOfRange();
        assertTrue(scanned.getShown(0).sameAs(dithered));
    }

    @Test
    public void pastesADitheredCardIntoTheDraggedRectangle() throws Exception
    {
        FloydActivity floyd = openFromSettings();
        // Picking a white photo through btn_mk_pg shows the making buttons and a card as the
        // DragView's first child.
        pickPhoto(floyd, R.id.btn_mk_pg, Color.WHITE, Color.WHITE);
        assertEquals(View.VISIBLE, floyd.findViewById(R.id.layout_btn_make).getVisibility());
        DragView dragView = floyd.findViewById(R.id.image_floyd);
        View card = dragView.getChildAt(0);
        assertEquals(View.VISIBLE, card.getVisibility());
        drag(card, 190, 290, -100, -200);
        drag(card, 10, 10, -60, -60);
        // After the two drags the card must measure 150 by 150. The checks below take its edges as
        // 40 and 190 in view pixels.
        assertEquals(150, card.getLayoutParams().width);
        assertEquals(150, card.getLayoutParams().height);
        // Converts view pixels to picture pixels. For example, a view 400 wide gives scaleX 2.0,
        // so the card's left edge at 40 maps to x 80 in the 800-wide picture.
        float scaleX = 800f / dragView.getWidth(), scaleY = 480f / dragView.getHeight();
        pickPhoto(floyd, R.id.btn_sure, 0xFF00FF00, 0xFF00FF00);
        Bitmap made = picture(floyd);
        int left = Math.round(40 * scaleX), top = Math.round(40 * scaleY);
        int right = Math.round(190 * scaleX), bottom = Math.round(190 * scaleY);
        // Each edge is checked 2 px outside (white) and 1 to 2 px inside (green). The 5 px offset
        // along the edge keeps the probes away from the corners.
        assertEquals(Color.WHITE, made.getPixel(left - 2, top + 5));
        assertEquals(Color.WHITE, made.getPixel(left + 5, top - 2));
        assertEquals(0xFF00FF00, made.getPixel(left + 1, top + 1));
        assertEquals(0xFF00FF00, made.getPixel(right - 2, bottom - 2));
        assertEquals(Color.WHITE, made.getPixel(right + 2, bottom - 5));
        assertEquals(Color.WHITE, made.getPixel(right - 5, bottom + 2));
    }

    @Test
    public void uploadsTheDitheredPhotoAsABackgroundThatTheListThenShows() throws Exception
    {
        StyleBgActivity backgrounds = follow(fromSettings(R.id.btn_bg_manage), StyleBgActivity.class, 5000);
        // Waits for the sync dialog to close so that the list and the database hold the same
        // backgrounds.
        waitFor("the background sync", () -> !ShadowDialog.getLatestDialog().isShowing(), 20000);
        RecyclerView.Adapter<?> rows = ((RecyclerView) backgrounds.findViewById(R.id.rcv_bg)).getAdapter();
        List<String> before = backgroundIds();
        assertEquals(before.size(), rows.getItemCount());
        click(backgrounds, R.id.top_icon);
        FloydActivity floyd = follow(backgrounds, FloydActivity.class, 5000);
        pickPhoto(floyd, R.id.btn_get, Color.rgb(250, 20, 10), Color.rgb(10, 10, 240));
        Bitmap dithered = picture(floyd);
        upload(floyd);
        waitFor("the upload", () -> floyd.getString(R.string.fd_updated).equals(toastText()), 10000);
        click(floyd, R.id.top_return);
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Restart and start replay the list screen coming back to the foreground, after which its
        // list should gain the uploaded background.
        instrumentation.callActivityOnRestart(backgrounds);
        instrumentation.callActivityOnStart(backgrounds);
        waitFor("the new background", () -> rows.getItemCount() == before.size() + 1, 20000);
        List<String> added = backgroundIds();
        // Removing the earlier ids leaves the new background's id, and its stored bitmap must
        // equal the dithered picture.
        added.removeAll(before);
        assertTrue(DBPic.getBmpByPicID(DB.getInstance(floyd), 800, 480, added.get(0)).sameAs(dithered));
    }

    /** The black/white/yellow palette writes yellow where the picture is yellow. */
    @Test
    public void dithersToBlackWhiteAndYellow()
    {
        Bitmap yellow = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        yellow.eraseColor(0xFFFFFF00);
        Bitmap dithered = com.example.thirdlibrary.DirtherUtils.getDirtherBmp(yellow,
                com.example.thirdlibrary.DirtherUtils.PALETTE_BWY);
        // Pixel (1, 1) is inside the 4x4 all-yellow input.
        assertEquals(0xFFFFFF00, dithered.getPixel(1, 1));
    }

    @Test
    public void showsTheServersReasonWhenItRefusesTheUpload() throws Exception
    {
        FloydActivity floyd = openFromSettings();
        pickPhoto(floyd, R.id.btn_get, Color.WHITE, Color.BLACK);
        // Replaces the signed-in user's token so that the server refuses the upload.
        Config.getInstance().getUserObj().setToken("expired");
        upload(floyd);
        String failed = floyd.getString(R.string.fd_updatefail);
        waitFor("the refusal", () -> toastText() != null && toastText().startsWith(failed), 10000);
        // The toast is longer than fd_updatefail alone, so more text follows the failure message.
        assertTrue(toastText().length() > failed.length());
    }
}

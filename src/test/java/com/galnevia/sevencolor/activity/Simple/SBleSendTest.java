/*
 * Tests SBleActivity, the bulk BLE send screen opened from the map screen with btn_map. The first
 * test places five fake labels in range and checks three things: which labels the scan counts, the
 * order of the send summary, and which labels end up holding a picture. The second test drives the
 * screen's lifecycle by hand. It checks that the shared BleScan scan stops on destroy and that a
 * later scan adds nothing to the shared EslList.
 */
package com.galnevia.sevencolor.activity.Simple;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Instrumentation;

import androidx.test.platform.app.InstrumentationRegistry;

import com.galnevia.sevencolor.AppDriver;
import com.galnevia.sevencolor.R;
import com.galnevia.sevencolor.obj.EslList;
import com.sl.comm.ScreenType;
import com.sl.fnble.BleScan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.label.FakeLabel;

/**
 * Each test puts its fake labels in range before signing in, so the screen's scan finds them.
 */
@RunWith(RobolectricTestRunner.class)
public class SBleSendTest {
    /**
     * The main screen's picture (one template on both sides) goes to every seven-colour label of
     * the chosen size the scan found, in the list's order; a label that refuses the password goes
     * back to the tail of the queue, twice, and the summary lists every attempt in turn.
     */
    @Test
    public void sendsTheMainPicturesToEveryScannedLabel() {
        AppDriver.bluetoothOn();
        FakeLabel one = new FakeLabel("A4:C1:38:07:00:01", ScreenType.S800X480C7);
        FakeLabel locked = new FakeLabel("A4:C1:38:07:00:02", ScreenType.S800X480C7);
        FakeLabel two = new FakeLabel("A4:C1:38:07:00:03", ScreenType.S800X480C7);
        FakeLabel small = new FakeLabel("A4:C1:38:07:00:04", ScreenType.S600X448);
        // foreign has the right size but is unauthorised; together with small it is left out of
        // the count.
        FakeLabel foreign = new FakeLabel("A4:C1:38:07:00:05", ScreenType.S800X480C7);
        locked.setPassword("999999");
        foreign.setAuthorised(false);
        for (FakeLabel label : new FakeLabel[]{one, locked, two, small, foreign})
            label.putInRange();
        MapActivity map = AppDriver.signInNewAccount();
        AppDriver.click(map, R.id.btn_map);
        SBleActivity send = AppDriver.follow(map, SBleActivity.class, 5000);
        // The scan is over once the screen's dialog closes; the test waits up to 20 seconds for
        // that.
        AppDriver.waitFor("the scan", () -> !send.dialog.isShowing(), 20000);
        // "3" counts one, locked and two: small has the other size and foreign is unauthorised.
        assertEquals("3", AppDriver.text(send, R.id.tv_esllist));
        // Selects every listed label, then starts the send from the top icon.
        AppDriver.click(send, R.id.all_check);
        AppDriver.click(send, R.id.top_icon);
        String[] lines = AppDriver.confirmAndWaitForSummary().trim().split("\n");
        // Five lines: three first attempts in list order, then two retries of locked, which goes
        // back to the tail of the queue each time it refuses.
        assertEquals(5, lines.length);
        for (int i = 0; i < 3; i++)
            assertTrue(lines[i].startsWith(EslList.getInstance().getList().get(i).getMac()));
        assertTrue(lines[3].startsWith(locked.getMac() + " Failed"));
        assertTrue(lines[4].startsWith(locked.getMac() + " Failed"));
        // Both picture slots hold the same picture, because the main screen puts one template on
        // both sides.
        assertTrue(one.getShown(0).sameAs(one.getShown(1)));
        assertTrue(two.getShown(0).sameAs(two.getShown(1)));
        assertNull(locked.getPicture(1));
        assertNull(small.getPicture(1));
        assertNull(foreign.getPicture(1));
    }

    /**
     * Leaving the screen while it scans stops the scan, which outlives screens, and a later scan
     * no longer reaches the closed screen.
     */
    @Test
    public void leavingTheScreenStopsItsScan() {
        AppDriver.bluetoothOn();
        MapActivity map = AppDriver.signInNewAccount();
        AppDriver.click(map, R.id.btn_map);
        SBleActivity send = AppDriver.follow(map, SBleActivity.class, 5000);
        // The scan is already running when the screen opens.
        assertTrue(BleScan.getInstance(send).isScan());
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        // Pause, stop and destroy are called in the order the platform uses when a screen is left.
        instrumentation.callActivityOnPause(send);
        instrumentation.callActivityOnStop(send);
        instrumentation.callActivityOnDestroy(send);
        assertFalse(BleScan.getInstance(send).isScan());
        // The list size is taken after destroy, so any later growth could only come from the
        // closed screen still receiving scan results.
        int known = EslList.getInstance().size();
        new FakeLabel("A4:C1:38:07:00:06", ScreenType.S800X480C7).putInRange();
        // A new label in range and a fresh one-second scan on the same BleScan instance must leave
        // the list size unchanged.
        BleScan.getInstance(send).scanDevice();
        AppDriver.idle(1000);
        BleScan.getInstance(send).stopScanDevice();
        assertEquals(known, EslList.getInstance().size());
    }
}

/*
 * Checks how EslSVInfo parses a label's version string into type, screen size, battery type,
 * function and version number, and that it marks malformed strings as not enabled. Two valid forms
 * are tested: a 12-character string and a 13-character one.
 */
package com.sl.comm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EslSVInfoTest
{
    @Test
    public void shortFormGivesTypeScreenBatteryAndVersion()
    {
        EslSVInfo info = new EslSVInfo("FD103BS00120");
        assertTrue(info.isEnable());
        assertEquals(EslSVInfo.TYPE_Fn, info.getType());
        assertEquals(ScreenType.S800X480C7, info.getScreenSize());
        assertEquals(BatteType.ChongDian, info.getBatteType());
        assertTrue(info.IsDScreen());
        assertEquals(12, info.getVersion());
    }

    @Test
    public void longFormKeepsDefaultBatteryAndReadsFunc()
    {
        // For the 13-character form, the expected results are the bus type, a plain 800 by 480
        // screen, JainXing battery, 1A1 as its function, IsDScreen false and version 7.
        EslSVInfo info = new EslSVInfo("G8F1A1BS0007X");
        assertTrue(info.isEnable());
        assertEquals(EslSVInfo.TYPE_BUS, info.getType());
        assertEquals(ScreenType.S800X480, info.getScreenSize());
        assertEquals(BatteType.JainXing, info.getBatteType());
        assertEquals("1A1", info.getFunc());
        assertFalse(info.IsDScreen());
        assertEquals(7, info.getVersion());
    }

    @Test
    public void unknownTypeScreenOrLengthIsNotEnabled()
    {
        // Each string differs from the valid short form in one place: the first character, the
        // second, the sixth, or a dropped last character. Null is refused too.
        assertFalse(new EslSVInfo("XD103BS00120").isEnable());
        assertFalse(new EslSVInfo("F1103BS00120").isEnable());
        assertFalse(new EslSVInfo("FD103AS00120").isEnable());
        assertFalse(new EslSVInfo("FD103BS0012").isEnable());
        assertFalse(new EslSVInfo(null).isEnable());
    }

    @Test
    public void versionThatIsNotANumberIsNotEnabled()
    {
        // These put letters where the valid strings have digits: the ninth character, the eighth
        // to eleventh, and the tenth of the long form.
        assertFalse(new EslSVInfo("FD103BS0X120").isEnable());
        assertFalse(new EslSVInfo("FD103BSSSSS0").isEnable());
        assertFalse(new EslSVInfo("G8F1A1BS0X07X").isEnable());
    }
}

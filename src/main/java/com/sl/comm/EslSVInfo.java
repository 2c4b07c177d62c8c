/*
 * Decodes a label's SV string into a type, screen size, battery type, function code, double-screen
 * flag and version number. The constructor does all the parsing and the getters only read the
 * result. A 12-character string goes through parseShortForm and a 13-character one through
 * parseLongForm. Any other length, or a null or empty string, leaves every field at its default.
 * Each form checks fixed positions in order and returns at the first mismatch, so isEnable is true
 * only when every check and the integer parse pass; fields set before the failing step keep their
 * parsed values.
 */
package com.sl.comm;

import android.text.TextUtils;
import android.util.Log;

public class EslSVInfo
{
    /**
     * Type codes chosen by parseType from the first SV character; TYPE_NONE marks an unknown
     * letter.
     */
    public final static int TYPE_NONE = -1;
    public final static int TYPE_Fn = 1;
    public final static int TYPE_Oed = 2;
    public final static int TYPE_Tuo = 3; // 脱货
    public final static int TYPE_HaiNan = 4;


    public final static int TYPE_Ring = 5;
    public final static int TYPE_Party = 6; // 党建
    public final static int TYPE_JiZhan = 7;
    public final static int TYPE_POE = 8;

    public final static int TYPE_BOX = 9;
    public final static int TYPE_BUS = 10;
    private boolean enabled = false;

    /**
     * These defaults are what a null, empty or wrong-length SV leaves: type -1, SNONE, version 0,
     * func "0", JainXing and no double screen.
     */
    private int type = TYPE_NONE;
    private ScreenType screenSize = ScreenType.SNONE;
    private int version = 0;
    private String func = "0";

    /**
     * Long-form SV strings carry no battery character, so they always keep this JainXing default.
     */
    private BatteType batteType = BatteType.JainXing;

    private boolean dScreen = false;

    public EslSVInfo(String sv)
    {
        if (TextUtils.isEmpty(sv))
        {
            return;
        }
        // Length alone picks the layout: "F4102B000120" (12 characters) is short form and
        // "F4F002B000120" (13) is long form.
        if (sv.length() == 12)
        {
            parseShortForm(sv);
        } else if (sv.length() == 13)
        {
            parseLongForm(sv);
        }
    }

    /**
     * Maps one case-sensitive character to a ScreenType. '0' yields SNONE but still returns true,
     * so parsing goes on; any unlisted character, including lowercase 'a' to 'd', yields SNONE and
     * returns false. S800X480 and S1360X480 have no character here.
     */
    private boolean parseScreenSize(char c)
    {
        if (c == '0')
        {
            this.screenSize = ScreenType.SNONE; //未知尺寸
        } else if (c == '2')
        {
            this.screenSize = ScreenType.S152X296; //152X296
        } else if (c == '3')
        {
            this.screenSize = ScreenType.S128X296; //128X296
        } else if (c == '4')
        {
            this.screenSize = ScreenType.S400X300; //400X300
        } else if (c == '5')
        {
            this.screenSize = ScreenType.S768X256; //768X256
        } else if (c == '6')
        {
            this.screenSize = ScreenType.S640X384; //640X384
        } else if (c == '7')
        {
            this.screenSize = ScreenType.S600X448; //600X448
        } else if (c == '8')
        {
            this.screenSize = ScreenType.S800X480; //800X480
        } else if (c == '9')
        {
            this.screenSize = ScreenType.S880X528; //880X528
        } else if (c == 'A')
        {
            this.screenSize = ScreenType.S960X640; //960X640
        } else if (c == 'B')
        {
            this.screenSize = ScreenType.S960X680; //960X680
        } else if (c == 'C')
        {
            this.screenSize = ScreenType.S800X480Y; //800X480 四色
        } else if (c == 'D')
        {
            this.screenSize = ScreenType.S800X480C7; // 800x480 七色
        } else
        {
            this.screenSize = ScreenType.SNONE; //未知尺寸
            return false;
        }
        return true;
    }

    /**
     * Short layout: [0] type, [1] screen, [2] battery hex digit, [3..4] two-digit func, [5] 'B',
     * [6..10] version, [11] unread. Trace "F4102B000120": Fn, S400X300, battery '1' gives
     * ChongDian, func "02" sets dScreen, "00012" gives version 12, and enabled becomes true.
     */
    private void parseShortForm(String sv)
    {
        enabled = false; //先假设不成功
        if (TextUtils.isEmpty(sv))
        {
            return;
        }
        if (sv.length() != 12)
        {
            return;
        }
        if (!parseType(sv.charAt(0)))
        {
            return;
        }
        if (!parseScreenSize(sv.charAt(1)))
        {
            return;
        }
        // Battery and func are parsed before the 'B' check, so they keep their values even when
        // the rest of the string fails.
        parseBatteType(sv.substring(2, 3));
        func = sv.substring(3, 5);
        checkDScreen(func);
        Log.w("EslSVInfo", func);
        if (sv.charAt(5) != 'B')
        {
            return;
        }
        // replace drops every 'S' among the five characters, so both "S0012" and "00S12" give 12.
        String vt = sv.substring(6, 11).replace("S", "");
        // Anything but digits left after removing 'S', or nothing left, leaves enabled false.
        try
        {
            version = Integer.parseInt(vt);
        } catch (NumberFormatException e)
        {
            return;
        }
        enabled = true;
    }

    /**
     * Long layout: [0] type, [1] screen, [2] literal 'F', [3..5] three-digit func, [6] 'B',
     * [7..11] version, [12] unread, with no battery character. Trace "F4F002B000120": func "002",
     * dScreen taken from "0002", version 12.
     */
    private void parseLongForm(String sv)
    {
        enabled = false; //先假设不成功
        if (!parseType(sv.charAt(0)))
        {
            return;
        }
        if (!parseScreenSize(sv.charAt(1)))
        {
            return;
        }
        if (sv.charAt(2) != 'F')
        {
            return;
        }
        func = sv.substring(3, 6);
        // Prefixing "0" gives four hex digits, which make two bytes, so checkDScreen tests the
        // byte formed by func's last two characters.
        checkDScreen("0" + func);
        Log.w("EslSVInfo", "0" + func);
        if (sv.charAt(6) != 'B')
        {
            return;
        }
        // Same version rule as the short form, shifted one position to the right.
        String vt = sv.substring(7, 12).replace("S", "");
        try
        {
            version = Integer.parseInt(vt);
        } catch (NumberFormatException e)
        {
            return;
        }
        enabled = true;
    }

    // 取十六进制串的最后一个字节，检查 0x02 位
    private void checkDScreen(String type)
    {
        // Each pair of hex digits becomes one byte. For example, "03" gives 0x03, which has 0x02
        // set, so true; "05" gives false; "0002" has last byte 0x02, so true.
        byte[] bytes = hexToBytes(type);
        byte b = bytes[bytes.length - 1];
        byte f = 0x02;
        if ((byte) (b & f) == f)
        {
            dScreen = true;
        } else
        {
            dScreen = false;
        }
    }


    /**
     * Combines the first two characters as the high and low nibble. A non-hex low character gives
     * digit -1, which the masks turn into 0xFF, and OR-ing that makes the whole result 0xFF.
     */
    private byte hexToByte(String inHex)
    {
        inHex = inHex.toLowerCase();
        byte hex1 = (byte) (Character.digit(inHex.charAt(0), 16) & 0xff);
        byte hex2 = (byte) (Character.digit(inHex.charAt(1), 16) & 0xff);

        return (byte) (((hex1 << 4) | hex2));

    }

    /**
     * Reads two characters per byte; because the length is halved with integer division, an odd
     * trailing character is ignored.
     */
    private byte[] hexToBytes(String hexString)
    {
        hexString = hexString.toLowerCase();
        byte[] pdusource = new byte[hexString.length() / 2];
        int pos = 0;
        for (int i = 0; i < pdusource.length; i++)
        {
            pdusource[i] = (byte) (((Character.digit(hexString.charAt(pos++), 16) & 0xff) << 4) | (Character.digit(hexString.charAt(pos++), 16) & 0xff));
        }
        return pdusource;
    }


    /**
     * True only when bit 0x02 of the func's last byte is set; false by default.
     */
    public boolean IsDScreen()
    {
        return dScreen;
    }

    public BatteType getBatteType()
    {
        return batteType;
    }

    /**
     * Two hex characters from a short SV, three from a long one, or "0" when no parse got that
     * far.
     */
    public String getFunc()
    {
        return func;
    }

    public ScreenType getScreenSize()
    {
        return screenSize;
    }

    public int getType()
    {
        return this.type;
    }

    /**
     * Stays 0 unless the version characters parsed as an integer.
     */
    public int getVersion()
    {
        return version;
    }

    public boolean isEnable()
    {
        return enabled;
    }

    /**
     * Left-pads with "00" and keeps the last two characters, so "1" becomes "01". Only the low two
     * bits count; for example, '6' gives 0x06 & 3 = 2, which is GuangFu. The masked value is
     * always 0 to 3, so batteType is always reassigned, and a non-hex digit gives 0xFF and so
     * JainXing.
     */
    private void parseBatteType(String t)
    {
        t = "00" + t;
        int k = t.length();
        String t0 = t.substring(k - 2);

        byte bt = hexToByte(t0);
        bt &= 0x3;
        if (bt == 0)
        {
            this.batteType = BatteType.LiYa;
        } else if (bt == 1)
        {
            this.batteType = BatteType.ChongDian;
        } else if (bt == 2)
        {
            this.batteType = BatteType.GuangFu;

        } else if (bt == 3)
        {
            this.batteType = BatteType.JainXing;
        }
    }

    /**
     * Case-sensitive letter lookup; an unlisted letter sets TYPE_NONE and returns false, which
     * stops either parse before the screen character is read.
     */
    private boolean parseType(char c)
    {
        // 'T' and 'M' both give 3 (TYPE_Tuo).
        if (c == 'G')
        {
            this.type = TYPE_BUS;
        } else if (c == 'B')
        {
            this.type = TYPE_BOX;
        } else if (c == 'Y')
        {
            this.type = TYPE_POE;
        }
        else if (c == 'F')
        {
            this.type = TYPE_Fn;
        } else if (c == 'O')
        {
            this.type = TYPE_Oed;
        } else if (c == 'T')
        {
            this.type = TYPE_Tuo;
        } else if (c == 'H')
        {
            this.type = TYPE_HaiNan;
        } else if (c == 'R')
        {
            this.type = TYPE_Ring;
        } else if (c == 'P')
        {
            this.type = TYPE_Party;
        } else if (c == 'M')
        {
            this.type = TYPE_Tuo;
        } else if (c == 'J')
        {
            this.type = TYPE_JiZhan;
        } else
        {
            this.type = TYPE_NONE;
            return false;
        }
        return true;
    }

}

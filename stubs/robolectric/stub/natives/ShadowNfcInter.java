/*
 * Stand-in for the native library "nfclib" behind com.sl.nfc.NfcInter (the label maker's frame
 * codec), which is not in the tree. Listed in robolectric.properties. It builds the command frames
 * BleObj and NfcObj queue, reads the label's replies into their fields and JSON, and reads scan
 * adverts. stub.label.FakeLabel answers these frames.
 *
 * Protocol decided here (the label stand-in follows it):
 * - Opcode = the command number the code already uses (0x41 version, 0x46 hardware version, 0x43
 *   MAC, 0x28 show, 0x6a password ...). Selectors: 1000..1004 -> 0x5b IC part n, 600..604 -> 0x5c
 *   auth part n, 1291..1294 -> 0x81 part n, 9xx -> first frame of 0xnn - 900.
 * - BLE frame: op, seq, payload, XOR (the FrameUtil.buildFrame layout). BLE reply: op, seq, status,
 *   payload, XOR. The picture header BleObj builds itself (op 0x27) is answered the same way.
 * - NFC frame: 0x20, op, Esl_Type, seq, area (4 bytes), param, length (2 bytes), data, XOR, so 12
 *   bytes are added to the data. NFC reply: op, status, payload, XOR, 90 00.
 * - Status: 0 ok, 1 checksum, 2 unknown command, 3 unzip, 4 length, 5 data length, 7 no data,
 *   8 parameter, 9 password (the codes ErrInfo names).
 * - Payloads: show/clear a, b, password(6); password change old(6), new(6); super reset key(6);
 *   set time yyyyMMddHHmmss. Replies: 0x41 n, sv(n), battery mV(2); 0x44/0x4f battery mV(2),
 *   light(2); 0x46 hv; 0x43 MAC(6); 0x5b four IC bytes; 0x56 / 0x76 one flag byte; 0x83 time.
 *   Other commands go out with no payload and the label answers "unknown command".
 * - Scan advert: name "fntable" and manufacturer data, company 0xFFFF, then esl_def, ScreenType
 *   value, flags (1 authorised, 2 password set), base version, sub version, battery mV(2),
 *   BatteType code, light(2).
 */
package stub.natives;

import com.sl.fnble.BleObj;
import com.sl.fnble.BleScanObj;
import com.sl.fnnfc.comm.NfcObj;
import com.sl.nfc.NfcInter;

import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Locale;

@Implements(NfcInter.class)
public class ShadowNfcInter {

    /** Factory password of every label type: a label holding it counts as having no password. */
    public static final String DEFAULT_PWD = "000000";
    public static final int COMPANY = 0xFFFF;
    public static final int OP_PICTURE = 0x27;
    public static final int OP_NFC_PICTURE = 0x1e;
    public static final int OP_NFC_BLOCK = 0x96;

    private static byte seq = 0;

    @Implementation
    protected static void __staticInitializer__() {
    }

    @Implementation
    protected static String GetConfing(int Esl_Type) {
        return DEFAULT_PWD;
    }

    @Implementation
    protected static byte[] GetBleCmd(int Esl_Type, BleObj bleobj) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(opcode(Esl_Type));
        out.write(++seq);
        if (part(Esl_Type) >= 0) out.write(part(Esl_Type));
        byte[] payload = payload(Esl_Type, bleobj, true);
        out.write(payload, 0, payload.length);
        out.write(0);
        return sealed(out.toByteArray());
    }

    @Implementation
    protected static byte[] GetNfcCmd(int Esl_Type, NfcObj nfcobj) {
        return GetNfcCmd5(NfcObj.Esl_Type, opcode(Esl_Type), payload(Esl_Type, nfcobj, false), 0, Math.max(part(Esl_Type), 0));
    }

    @Implementation
    protected static byte[] GetNfcCmd5(int Esl_Type, int type, byte[] object, int Area, int Param) {
        byte[] frame = new byte[object.length + 12];
        frame[0] = 0x20;
        frame[1] = (byte) type;
        frame[2] = (byte) Esl_Type;
        frame[3] = ++seq;
        for (int i = 0; i < 4; i++) frame[4 + i] = (byte) (Area >> (24 - 8 * i));
        frame[8] = (byte) Param;
        frame[9] = (byte) (object.length >> 8);
        frame[10] = (byte) object.length;
        System.arraycopy(object, 0, frame, 11, object.length);
        return sealed(frame);
    }

    @Implementation
    protected static int BleAalysis(int Escl_Type, BleObj bleobj, byte[] bt) {
        int ret;
        int op = Escl_Type == 30 ? OP_PICTURE : opcode(Escl_Type);
        if (bt.length < 4) {
            ret = 4;
        } else if (xor(bt, bt.length) != 0) {
            ret = 1;
        } else if ((bt[0] & 0xff) != op) {
            ret = 2;
        } else {
            ret = bt[2] & 0xff;
        }
        if (ret != 0) {
            ReflectionHelpers.callInstanceMethod(bleobj, "ErrInfo", ReflectionHelpers.ClassParameter.from(String.class, Escl_Type + "-" + ret));
            return ret;
        }
        read(op, part(Escl_Type), Arrays.copyOfRange(bt, 3, bt.length - 1), bleobj.getJson(), "isauth");
        return 0;
    }

    @Implementation
    protected static int Analysis(int Escl_Type, NfcObj nfcobj, byte[] bt) {
        if (bt == null) return 100;
        int n = bt.length - 2;
        if (n < 3) return 101;
        if (bt[n] != (byte) 0x90 || bt[n + 1] != 0) return 102;
        if (xor(bt, n) != 0) return 1;
        if ((bt[0] & 0xff) != opcode(Escl_Type)) return 2;
        if (bt[1] != 0) return bt[1] & 0xff;
        read(opcode(Escl_Type), part(Escl_Type), Arrays.copyOfRange(bt, 2, n - 1), nfcobj.getJson(), "auth");
        return 0;
    }

    @Implementation
    protected static int BleScanAlysis(BleScanObj spical, int time, byte[] object) {
        for (int i = 0; i + 1 < object.length && object[i] != 0; i += (object[i] & 0xff) + 1) {
            int len = object[i] & 0xff;
            if (i + len >= object.length) return 4;
            if (object[i + 1] == 0x09) spical.setName(new String(object, i + 2, len - 1));
            if (time != 0 || object[i + 1] != (byte) 0xff || len < 13 || u16(object, i + 2) != COMPANY) continue;
            int p = i + 4;
            JSONObject json = spical.getJson();
            try {
                json.put("esl_def", object[p] & 0xff);
                json.put("screensize", object[p + 1] & 0xff);
                json.put("isauth", (object[p + 2] & 1) != 0);
                json.put("ispwd", (object[p + 2] & 2) != 0);
                json.put("basev", object[p + 3] & 0xff);
                json.put("subv", object[p + 4] & 0xff);
                json.put("batter", u16(object, p + 5) / 1000.0);
                json.put("batter_type", object[p + 7] & 0xff);
                json.put("pv_bat", u16(object, p + 8));
            } catch (JSONException e) {
                return 8;
            }
            return 0;
        }
        return 1;
    }

    /** One-byte opcode of a command number or selector. */
    public static int opcode(int cmd) {
        if (cmd >= 1000 && cmd <= 1004) return 0x5b;
        if (cmd >= 600 && cmd <= 604) return 0x5c;
        if (cmd >= 1291 && cmd <= 1294) return 0x81;
        if (cmd >= 900 && cmd < 1000) return cmd - 900;
        return cmd & 0xff;
    }

    /** Part number carried by a selector, -1 for a plain command. */
    private static int part(int cmd) {
        if (cmd >= 1000 && cmd <= 1004) return cmd - 1000;
        if (cmd >= 600 && cmd <= 604) return cmd - 600;
        if (cmd >= 1291 && cmd <= 1294) return cmd - 1290;
        if (cmd >= 900 && cmd < 1000) return 1;
        return -1;
    }

    /**
     * The fields a command carries, read from BleObj or NfcObj by name: numbers as one byte,
     * strings as their bytes padded with '0' to at least six.
     */
    private static byte[] payload(int cmd, Object obj, boolean ble) {
        String[] names;
        switch (cmd) {
            case 0x28:
                names = ble ? new String[]{"showa", "showb", "currpwd"} : new String[]{"pic_typeA", "pic_typeB", "currPwd"};
                break;
            case 0x1d:
                names = ble ? new String[]{"pic_clear0", "pic_clear1", "currpwd"} : new String[]{"cls_a", "cls_b", "currPwd"};
                break;
            case 0x6a:
                names = ble ? new String[]{"oldpwd", "newpwd"} : new String[]{"old_pwd", "new_pwd"};
                break;
            case 0x6d:
                names = new String[]{ble ? "super_unpwd" : "reset_def"};
                break;
            case 0x45:
                names = new String[]{"settime"};
                break;
            default:
                names = new String[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (String name : names) {
            Object value = ReflectionHelpers.getField(obj, name);
            if (value instanceof String) {
                String s = (String) value;
                if (s.length() < 6) s = (s + "000000").substring(0, 6);
                out.write(s.getBytes(), 0, s.length());
            } else {
                out.write(((Number) value).intValue());
            }
        }
        return out.toByteArray();
    }

    /** Stores a reply's payload under the JSON keys the app reads. */
    private static void read(int op, int part, byte[] p, JSONObject json, String authKey) {
        try {
            switch (op) {
                case 0x41:
                    json.put("sv", new String(p, 1, p[0]));
                    json.put("batter", u16(p, 1 + p[0]) / 1000.0);
                    break;
                case 0x44:
                case 0x4f:
                    json.put("batter", u16(p, 0) / 1000.0);
                    json.put("pv_bat", u16(p, 2));
                    break;
                case 0x46:
                    json.put("hv", new String(p));
                    break;
                case 0x43:
                    json.put("mac", mac(p));
                    break;
                case 0x5b:
                    json.put("ic", (part == 0 ? "" : json.optString("ic")) + hex(p));
                    break;
                case 0x56:
                    json.put(authKey, p[0] != 0);
                    break;
                case 0x76:
                    json.put("pwd", p[0] != 0);
                    break;
                case 0x83:
                    json.put("devicetime", new String(p));
                    break;
                default:
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /** Writes the XOR of the bytes before the last one into the last one. */
    public static byte[] sealed(byte[] frame) {
        frame[frame.length - 1] = xor(frame, frame.length - 1);
        return frame;
    }

    public static byte xor(byte[] data, int length) {
        int x = 0;
        for (int i = 0; i < length; i++) x ^= data[i];
        return (byte) x;
    }

    public static int u16(byte[] b, int at) {
        return ((b[at] & 0xff) << 8) | (b[at + 1] & 0xff);
    }

    /** "AA:BB:CC:DD:EE:FF" from six bytes. */
    public static String mac(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 6; i++) s.append(i == 0 ? "" : ":").append(String.format(Locale.ROOT, "%02X", b[i]));
        return s.toString();
    }

    private static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format(Locale.ROOT, "%02X", x));
        return s.toString();
    }
}

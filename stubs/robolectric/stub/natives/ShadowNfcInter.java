/*
 * Stand-in for the native library "nfclib" behind com.sl.nfc.NfcInter (the label maker's frame
 * codec), which is not in the tree. Listed in robolectric.properties. It builds the command frames
 * BleObj and NfcObj queue, reads the label's replies into their fields and JSON, and reads scan
 * adverts. stub.label.FakeLabel answers these frames.
 *
 * Protocol decided here (the label stand-in follows it):
 * - Opcode = the command number the code already uses (0x41 version, 0x46 hardware version, 0x43
 *   MAC, 0x28 show, 0x6a password ...; NfcThread's decimal case numbers are the same opcodes).
 *   Selectors: 1000..1004 -> 0x5b IC part n, 600..604 -> 0x5c auth part n, 1291..1294 -> 0x81
 *   part n, 9xx -> frame 0 of a run of 0xnn - 900, whose next frames are parts 1, 2 ...
 * - BLE frame: op, seq, part (parted() commands only), payload, XOR (the FrameUtil.buildFrame
 *   layout); a parted frame carries SLICE bytes of the payload, slice n in part n, and the reply
 *   analysis asks for the next frame of a run while some is left. BLE reply: op | 0x80 (so no
 *   reply starts with the '*' of a block answer, which BleCore tells apart by it), seq, status,
 *   payload, XOR. The picture header BleObj builds itself (op 0x27) is answered the same way.
 * - NFC frame: 0x20, op, Esl_Type, seq, area (4 bytes), param (the part), length (2 bytes), data,
 *   XOR, so 12 bytes are added to the data. NFC reply: op, status, payload, XOR, 90 00.
 * - Status: 0 ok, 1 checksum, 2 unknown command, 3 unzip, 4 length, 5 data length, 7 no data,
 *   8 parameter, 9 password (the codes ErrInfo names).
 * - Payloads: the fields SETS names for the command (show/clear a, b, password(6); password change
 *   old(6), new(6); super reset key(6); set time yyyyMMddHHmmss; settings). Replies: 0x41 n, sv(n),
 *   battery mV(2); 0x44/0x4f battery mV(2), light(2); 0x46 hv; 0x43 MAC(6); 0x5b four IC bytes;
 *   0x56 / 0x76 one flag byte; 0x83 time; a READS command the payload kept for its setting.
 *   Opcodes in neither table are unknown commands.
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

    /** BLE bytes a parted frame carries. */
    public static final int SLICE = 40;

    private static byte seq = 0;
    // the run of frames being built (opcode, last part) and whether the last BLE frame left some
    private static int run = -1;
    private static int runPart;
    private static boolean more;

    /**
     * Settings: opcode, the BleObj fields | the NfcObj fields it sends. A number goes as one byte
     * or as many as ":n" says, big-endian (a double in thousandths); a string as its length and
     * bytes, or with ":n" as its bytes padded with '0' to at least n. No fields: an action.
     */
    private static final String[] SETS = {
            "28 showa showb currpwd:6 | pic_typeA pic_typeB currPwd:6",
            "1d pic_clear0 pic_clear1 currpwd:6 | cls_a cls_b currPwd:6",
            "6a oldpwd:6 newpwd:6 | old_pwd:6 new_pwd:6", "6d super_unpwd:6 | reset_def:6", "45 | settime:14",
            "27 local_a local_b local_x1:2 local_y1:2 local_x2:2 local_y2:2 |",
            "18 serial:4 | serail:4", "1a group | group", "24 | adjust_num:2 adjust_sss:2",
            "2a power broadcaset:2 start_h start_m low_time active | tmp_power tmp_broadcaset:2 tmp_start_h tmp_start_m tmp_low_time tmp_active",
            "2b power broadcaset:2 active | tmp_power tmp_broadcaset:2 tmp_active",
            "2e | user_name", "2f | user_pass", "32 | base_bind", "33 | base_run_p1:2 base_run_p2:2",
            "38 g_sh g_sm g_eh g_em g_inter:2 g_enable | gar_sh gar_sm gar_eh gar_em gar_interval:2 gar_en",
            "3a | uuid:4", "3c | battype", "42 bleesldef | nfcesldef",
            "47 ble_defadv ble_tmpadv ble_tmpadvtime:2 | br_def_adv br_tmp_adv br_tmp_time:2",
            "48 ble_frame |", "49 wifimac | wifimac", "4b | dhcp", "4c | ip:4 mask:4 gay:4", "58 | screensize",
            "59 | isBind", "5a nfclabel |", "5c auth_value | auth", "60 wifiname | wifi_name", "61 wifipwd | wifi_passwd",
            "62 server_uri | server_uri", "63 server_port | server_port", "6c | ADC:2",
            "78 ble_sh ble_sm ble_eh ble_em | ble_sh ble_sm ble_eh ble_em ble_en", "82 wholetest | wholetest",
            "84 wf_sh wf_sm wf_eh wf_em wf_inter:2 wf_en | wifi_sh wifi_sm wifi_eh wifi_em wifi_inter:2 wifi_timeen",
            "86 | ap1_name", "87 | ap1_passwd",
            "da t0_epd1 t0_epd2 t0_year t0_month t0_day t0_hour t0_min | timer0_epd1 timer0_epd2 timer0_Y timer0_M timer0_D timer0_h timer0_m",
            "db t1_epd1 t1_epd2 t1_year t1_month t1_day t1_hour t1_min | timer1_epd1 timer1_epd2 timer1_Y timer1_M timer1_D timer1_h timer1_m",
            "20 |", "25 |", "2c |", "39 |", "3e |", "64 |", "77 |"};

    /**
     * Reads: opcode, the opcode whose kept payload answers it, and the JSON keys (NfcKey) read
     * from that payload as SETS lays it out (":s" a string). 7a reads the ticket info 79
     * (NfcCommands frames 30 79 / 30 7a). A read of its own opcode answers what the label came
     * with (its serial number) or nothing (no modem, Wi-Fi debug, PCBA or OTA data).
     */
    private static final String[] READS = {
            "2d 2a ble_power ble_broadcast:2 ble_starth ble_startm ble_lowtime ble_active",
            "30 2e user_name:s", "31 2f user_pwd:s", "3d 3c bat_type", "4a 42 esldef", "55 59 isbind",
            "4d 4c ip:4 subnet_mask:4 gateway:4", "57 5a nfclabel:s", "7b 62 server_ip:s", "7c 63 server_port:s",
            "7d 60 wifi_name:s", "7e 61 wifi_pwd:s", "7a 79", "35 35 sn:s", "21 21", "29 29", "34 34", "36 36",
            "80 80", "81 81", "f0 f0", "f1 f1", "f2 f2", "f3 f3", "f4 f4"};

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
        int part = frame(Esl_Type);
        byte[] payload = payload(Esl_Type, bleobj, true);
        more = part >= 0 && payload.length > SLICE * (part + 1);
        if (part >= 0) payload = Arrays.copyOfRange(payload, Math.min(SLICE * part, payload.length), Math.min(SLICE * (part + 1), payload.length));
        out.write(opcode(Esl_Type));
        out.write(++seq);
        if (part >= 0) out.write(part);
        out.write(payload, 0, payload.length);
        out.write(0);
        return sealed(out.toByteArray());
    }

    @Implementation
    protected static byte[] GetNfcCmd(int Esl_Type, NfcObj nfcobj) {
        return GetNfcCmd5(NfcObj.Esl_Type, opcode(Esl_Type), payload(Esl_Type, nfcobj, false), 0, Math.max(frame(Esl_Type), 0));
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
        } else if ((bt[0] & 0xff) != (op | 0x80)) {
            ret = 2;
        } else {
            ret = bt[2] & 0xff;
        }
        if (ret != 0) {
            ReflectionHelpers.callInstanceMethod(bleobj, "ErrInfo", ReflectionHelpers.ClassParameter.from(String.class, Escl_Type + "-" + ret));
            return ret;
        }
        read(op, part(Escl_Type), Arrays.copyOfRange(bt, 3, bt.length - 1), bleobj.getJson(), "isauth");
        return Escl_Type == run && more ? 1 : 0;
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
    protected static int BleScanAlysis(BleScanObj device, int mode, byte[] record) {
        for (int i = 0; i + 1 < record.length && record[i] != 0; i += (record[i] & 0xff) + 1) {
            int len = record[i] & 0xff;
            if (i + len >= record.length) return 4;
            if (record[i + 1] == 0x09) device.setName(new String(record, i + 2, len - 1));
            if (mode != 0 || record[i + 1] != (byte) 0xff || len < 13 || u16(record, i + 2) != COMPANY) continue;
            int p = i + 4;
            JSONObject json = device.getJson();
            try {
                json.put("esl_def", record[p] & 0xff);
                json.put("screensize", record[p + 1] & 0xff);
                json.put("isauth", (record[p + 2] & 1) != 0);
                json.put("ispwd", (record[p + 2] & 2) != 0);
                json.put("basev", record[p + 3] & 0xff);
                json.put("subv", record[p + 4] & 0xff);
                json.put("batter", u16(record, p + 5) / 1000.0);
                json.put("batter_type", record[p + 7] & 0xff);
                json.put("pv_bat", u16(record, p + 8));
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
        return parted(cmd) ? 0 : -1;
    }

    /** Part number of the frame being built: a 9xx selector starts a run, its opcode goes on. */
    private static int frame(int cmd) {
        if (cmd >= 900 && cmd < 1000) {
            run = cmd - 900;
            runPart = 0;
            return 0;
        }
        return cmd == run ? ++runPart : part(cmd);
    }

    /** Commands whose BLE frames carry a part number. */
    public static boolean parted(int op) {
        return op == 0x5a || op == 0x5b || op == 0x5c || op == 0x81;
    }

    /** The opcode whose kept payload answers a read command, -1 for no read. */
    public static int readOf(int op) {
        String[] read = entry(READS, op);
        return read == null ? -1 : Integer.parseInt(read[1], 16);
    }

    public static boolean isSetting(int op) {
        return entry(SETS, op) != null;
    }

    private static String[] entry(String[] table, int op) {
        for (String e : table) if (Integer.parseInt(e.substring(0, 2), 16) == op) return e.split(" ");
        return null;
    }

    /** The fields SETS names for a command, read from BleObj or NfcObj by name. */
    private static byte[] payload(int cmd, Object obj, boolean ble) {
        String[] fields = entry(SETS, opcode(cmd));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        boolean bleSide = true;
        for (int i = 1; fields != null && i < fields.length; i++) {
            bleSide &= !fields[i].equals("|");
            if (bleSide != ble || fields[i].equals("|")) continue;
            String[] f = fields[i].split(":");
            Object value = ReflectionHelpers.getField(obj, f[0]);
            int n = f.length > 1 ? Integer.parseInt(f[1]) : 1;
            if (value == null || value instanceof String) {
                byte[] s = value == null ? new byte[0] : ((String) value).getBytes();
                if (f.length == 1) out.write(s.length);
                out.write(s, 0, s.length);
                for (int k = s.length; f.length > 1 && k < n; k++) out.write('0');
            } else {
                long v = value instanceof Double ? Math.round((Double) value * 1000) : ((Number) value).longValue();
                for (int k = n - 1; k >= 0; k--) out.write((int) (v >> (8 * k)));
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
                    String[] keys = entry(READS, op);
                    for (int i = 2, at = 0; keys != null && i < keys.length && at < p.length; i++) {
                        String[] k = keys[i].split(":");
                        int v = 0;
                        if (k.length > 1 && k[1].equals("s")) {
                            json.put(k[0], new String(p, at + 1, p[at] & 0xff));
                            at += (p[at] & 0xff) + 1;
                            continue;
                        }
                        for (int n = k.length > 1 ? Integer.parseInt(k[1]) : 1; n > 0; n--) v = v << 8 | p[at++] & 0xff;
                        json.put(k[0], v);
                    }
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

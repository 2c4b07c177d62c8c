/*
 * Queues named commands for a Bluetooth label and turns them, one call at a time, into byte frames
 * to send, then routes each reply to a decoder and collects the results in a JSON object. The
 * public set/get methods store their arguments in fields and add a key to two lists: the pending
 * list and a retry copy. getCmdData picks the first pending key in a fixed priority order, removes
 * it, records its command code in lastCmd, and has NfcInter build the frame from this object's
 * fields. parse must follow the getCmdData call whose reply it handles, because it decodes by
 * lastCmd. Image data waits in a packet queue and goes out as a header frame followed by a raw
 * data frame, and RedRepeatEnable refills the pending list from the retry copy.
 */
package com.sl.fnble;

import android.text.TextUtils;
import android.util.Log;

import com.sl.nfc.NfcInter;
import com.sl.fnnfc.comm.NfcCommand;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Passes itself to NfcInter both when building a frame and when decoding a reply, so the parameter
 * fields set here are what those calls work from.
 */
public class BleObj extends BleBase implements NfcCommand {
    /**
     * getCmdData tests this for 0 to choose the 16-byte picture header, and otherwise uses the
     * 17-byte one. setCmdSaveDataV2 tests it for 1 to choose data command 0x60, and otherwise uses
     * 0x27.
     */
    protected int esltype = 0;
    /**
     * Picture packets waiting to be sent. saveData reuses a packet that has the same data command
     * byte, so there is at most one packet per command byte.
     */
    protected PacketQueue list_pic;
    /**
     * Keys still to send. getCmdData removes each key as it builds its frame, and the send order
     * comes from getCmdData's fixed checks, not from the order in which keys were added.
     */
    protected List<String> list_cmd = null;
    /**
     * Every key queued since the last ClearAllCmd, kept so that RedRepeatEnable can rebuild the
     * pending list for a retry.
     */
    protected List<String> list_cmdsave = null;
    private String errorInfo = "";
    /**
     * 标签凭证
     */
    protected String currpwd = NfcInter.GetConfing(100);
    /**
     * Both passwords are cut to six characters by setCmdChPwd.
     */
    protected String oldpwd;
    protected String newpwd;
    /**
     * Set by setCmdBatterSV to the local time in yyyyMMddHHmmss form.
     */
    protected String updatetime = "";

    // 本地刷新
    protected int local_a = 0;
    protected int local_b = 0;
    protected int local_x1 = 0;
    protected int local_y1 = 0;
    protected int local_x2 = 0;
    protected int local_y2 = 0;

    /**
     * Set by setCmdSerial before the 0x18 frame is built.
     */
    protected int serial;
    /**
     * A label is queued only when it is non-empty and at most 200 characters long.
     */
    protected String nfclabel;
    /**
     * setCmdClearScreen keeps both clear modes in 1..7.
     */
    protected int pic_clear0 = 0;
    protected int pic_clear1 = 0;
    protected int bleesldef = 0;

    // 轮播
    protected int g_sh = 0;
    protected int g_sm = 0;
    protected int g_eh = 0;
    protected int g_em = 0;
    protected int g_inter = 0;
    protected int g_enable = 0;

    // 服务器
    protected String server_uri = "";
    protected String server_port = "";

    // wifi
    protected String wifiname;
    protected String wifipwd;

    // wifi工作时间
    protected int wf_sh = 0;
    protected int wf_sm = 0;
    protected int wf_eh = 0;
    protected int wf_em = 0;
    protected int wf_inter = 0;
    protected int wf_en = 0;
    protected String wifimac;

    // 定时器
    protected String super_unpwd;
    protected int t0_epd1;
    protected int t0_epd2;
    protected int t0_year;
    protected int t0_month;
    protected int t0_day;
    protected int t0_hour;
    protected int t0_min;
    protected int t1_epd1;
    protected int t1_epd2;
    protected int t1_year;
    protected int t1_month;
    protected int t1_day;
    protected int t1_hour;
    protected int t1_min;

    // 重发次数
    private int repeatCount = 3;

    /**
     * getCmdData resets this to true on each call and sets it false only for the raw picture data
     * frame.
     */
    protected boolean repose = true;
    /**
     * Non-null only between the call that returned a picture header and the next call, which
     * returns that packet's data.
     */
    protected Packet curr_picObj = null;
    protected int showa = 0;
    protected int showb = 0;
    protected int ble_sh = 0;
    protected int ble_sm = 0;
    protected int ble_eh = 0;
    protected int ble_em = 0;
    protected String auth_value = "";
    /**
     * Holds the low byte of setCmdBFrame's argument, sign-extended through a byte cast.
     */
    protected int ble_frame = 0;
    protected int group = 0;
    /**
     * broadcaset holds the interval divided by 0.625 and truncated. For example, 100 becomes 160.
     */
    protected int power = 15;
    protected int broadcaset = 32;
    protected int start_h = 0;
    protected int start_m = 0;
    protected int low_time = 0;
    protected int active = 0;
    protected int wholetest = 0;
    protected int ble_defadv = 0;
    protected int ble_tmpadv = 0;
    protected int ble_tmpadvtime = 0;
    /**
     * The code of the frame most recently returned by getCmdData, which parse uses to pick a
     * decoder. It is 0x100 for a raw temporary command, 30 for a picture header, and 0 once the
     * queue is empty.
     */
    private int lastCmd = 0;

    /**
     * Leaves the object with empty lists, an empty picture queue, no picture in flight and an
     * empty result object.
     */
    public BleObj() {
        // Replaces the value that the field initializer read from config entry 100.
        currpwd = NfcInter.GetConfing(1);
        if (list_cmd == null) {
            list_cmd = new ArrayList<>();
        }
        if (list_cmdsave == null) {
            list_cmdsave = new ArrayList<>();
        }
        if (list_pic == null) {
            list_pic = new PacketQueue();
        }
        curr_picObj = null;
        json = new JSONObject();
    }

    /**
     * Drops pending keys, the retry copy, queued pictures, any in-flight picture and collected
     * results. repeatCount and lastCmd are left as they are.
     */
    public void ClearAllCmd() {
        list_cmd.clear();
        list_cmdsave.clear();
        list_pic.clear();
        curr_picObj = null;
        json = new JSONObject();
    }

    /**
     * Stores a message for getErrinfo. RedRepeatEnable clears it on retry.
     */
    protected void ErrInfo(String msg) {
        errorInfo = msg;
    }

    /**
     * A mode outside 0..7 becomes 0, so 9 is stored as 0 while 5 stays 5. Calling this again
     * before sending only updates the stored values, because each key is added once.
     */
    public void LocalRefresh(int aa, int ba, int x1, int y1, int x2, int y2) {
        if (aa >= 0 && aa <= 7) {
            local_a = aa;
        } else {
            local_a = 0;
        }
        if (ba >= 0 && ba <= 7) {
            local_b = ba;
        } else {
            local_b = 0;
        }
        local_x1 = x1;
        local_y1 = y1;
        local_x2 = x2;
        local_y2 = y2;

        if (!list_cmd.contains("local_refresh")) {
            list_cmd.add("local_refresh");
        }
        if (!list_cmdsave.contains("local_refresh")) {
            list_cmdsave.add("local_refresh");
        }
    }

    /**
     * Decrements first and allows a retry only while the count stays above 0: a count of 3 returns
     * true twice, then false. A retry restores every key from the retry copy, including keys
     * already sent, clears the error, drops the in-flight picture and calls requeue on the picture
     * queue.
     */
    public boolean RedRepeatEnable() {
        repeatCount--;
        if (repeatCount > 0) {
            list_cmd.clear();
            for (String name : list_cmdsave) {
                list_cmd.add(name);
            }
            errorInfo = "";
            curr_picObj = null;
            list_pic.requeue();
            return true;
        }
        return false;
    }

    /**
     * Looks up an existing packet by its data command byte before adding one, so queuing a second
     * picture with the same command replaces the first picture's data and serial.
     */
    private void saveData(byte[] dat, byte pic_cmd, byte currdat, String num) {

        Packet data = list_pic.findByCmd(currdat);
        if (data == null) {
            data = new Packet();
            list_pic.add(data);
        }
        data.resetCmd(pic_cmd);
        data.setData(dat);
        data.setSerial(num);
        data.setCmd(currdat);
        Log.w("BleObj", currdat + " " + dat.length);

    }

    /**
     * Converts the hex string stored by setCmdAuth into bytes.
     */
    protected byte[] getAuthBytes() {
        return FrameUtil.fromHex(auth_value);
    }

    /**
     * Returns one frame per call, or null when nothing is left. Named keys are checked in the
     * fixed order below, and each key is removed before its frame is built. Picture frames come
     * only after every key above them is consumed, and show, local refresh, clear screen and
     * temporary commands come after the pictures.
     */
    protected byte[] getCmdData() {
        repose = true;

        if (list_cmd.contains("sversion")) {
            list_cmd.remove("sversion");

            // lastCmd is set before the build, so parse decodes the reply to this frame with the
            // same code.
            lastCmd = 0x41;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        if (list_cmd.contains("get_pvbat")) {
            list_cmd.remove("get_pvbat");

            Log.w("BleObj", "获取 光伏电压");
            lastCmd = 0x4f;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        if (list_cmd.contains("hversion")) {
            list_cmd.remove("hversion");

            Log.w("BleObj", "获取 硬件版本");
            lastCmd = 0x46;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        if (list_cmd.contains("set_wifimac")) {

            Log.w("BleObj", "设置 WifiMAC");

            list_cmd.remove("set_wifimac");
            lastCmd = 0x49;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        if (list_cmd.contains("devicetime")) {
            Log.w("BleObj", "获取设备时间");

            list_cmd.remove("devicetime");
            lastCmd = 0x83;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        if (list_cmd.contains("mac")) {
            Log.w("BleObj", "发送 MAC");

            list_cmd.remove("mac");
            lastCmd = 0x43;
            return NfcInter.GetBleCmd(0x43, this);
        }

        if (list_cmd.contains("get_ic_number0")) {
            list_cmd.remove("get_ic_number0");

            Log.w("BleObj", "发送 查询芯片IC");

            // The five IC queries queued together by setCmdIC come out as 1000 through 1004 on
            // successive calls, because they are checked in that order.
            lastCmd = 1000;
            return NfcInter.GetBleCmd(lastCmd, this);
        }
        if (list_cmd.contains("get_ic_number1")) {
            list_cmd.remove("get_ic_number1");
            lastCmd = 1001;
            return NfcInter.GetBleCmd(lastCmd, this);
        }
        if (list_cmd.contains("get_ic_number2")) {
            list_cmd.remove("get_ic_number2");
            lastCmd = 1002;
            return NfcInter.GetBleCmd(lastCmd, this);
        }
        if (list_cmd.contains("get_ic_number3")) {
            list_cmd.remove("get_ic_number3");
            lastCmd = 1003;
            return NfcInter.GetBleCmd(lastCmd, this);
        }
        if (list_cmd.contains("get_ic_number4")) {
            list_cmd.remove("get_ic_number4");
            lastCmd = 1004;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        if (list_cmd.contains("set_factory")) {
            list_cmd.remove("set_factory");

            Log.w("BleObj", "出厂设置");

            lastCmd = 0x25;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        // The five authorization parts queued by setCmdAuth go out in order with codes 600 through
        // 604.
        if (list_cmd.contains("post_auth0")) {
            list_cmd.remove("post_auth0");

            Log.w("BleObj", "授权");

            // 提交授权
            lastCmd = 600;
            return NfcInter.GetBleCmd(lastCmd, this);
        }
        if (list_cmd.contains("post_auth1")) {
            list_cmd.remove("post_auth1");
            lastCmd = 601;
            return NfcInter.GetBleCmd(lastCmd, this);
        }
        if (list_cmd.contains("post_auth2")) {
            list_cmd.remove("post_auth2");
            lastCmd = 602;
            return NfcInter.GetBleCmd(lastCmd, this);
        }
        if (list_cmd.contains("post_auth3")) {
            list_cmd.remove("post_auth3");
            lastCmd = 603;
            return NfcInter.GetBleCmd(lastCmd, this);
        }
        if (list_cmd.contains("post_auth4")) {
            list_cmd.remove("post_auth4");
            lastCmd = 604;
            return NfcInter.GetBleCmd(lastCmd, this);
        }


        if (list_cmd.contains("whole_test")) {
            list_cmd.remove("whole_test");

            Log.w("BleObj", "整机测试");

            lastCmd = 0x82;
            return NfcInter.GetBleCmd(lastCmd, this);
        }
        // The key begins with a space, and setCmdSRefresh adds the same spaced string, so the two
        // must match exactly.
        if (list_cmd.contains(" screen_refresh")) {
            list_cmd.remove(" screen_refresh");

            lastCmd = 0x2c;
            return NfcInter.GetBleCmd(0x2c, this);
        }

        if (list_cmd.contains("getauth")) {
            list_cmd.remove("getauth");

            Log.w("BleObj", "是否 授权");

            lastCmd = 0x56;
            return NfcInter.GetBleCmd(0x56, this);
        }

        if (list_cmd.contains("get_pcba")) {
            list_cmd.remove("get_pcba");

            Log.w("BleObj", "查询 PCBA");

            lastCmd = 0x80;
            return NfcInter.GetBleCmd(0x80, this);
        }

        // 查询PCBA WIFI
        if (list_cmd.contains("get_pcbawifi")) {
            list_cmd.remove("get_pcbawifi");
            Log.w("BleObj", "查询PCBA WIFI");

            lastCmd = 1291;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        // 查询PCBA NB
        if (list_cmd.contains("get_pcbanb")) {
            list_cmd.remove("get_pcbanb");
            Log.w("BleObj", "查询PCBA NB");

            lastCmd = 1292;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        // 查询PCBA SIM
        if (list_cmd.contains("get_pcbasim")) {
            list_cmd.remove("get_pcbasim");
            Log.w("BleObj", "查询PCBA SIM");

            lastCmd = 1293;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        // 查询PCBA NB CGSN
        if (list_cmd.contains("get_pcbnbcgsn")) {
            list_cmd.remove("get_pcbnbcgsn");
            Log.w("BleObj", "查询PCBA NB CGSN");

            lastCmd = 1294;
            return NfcInter.GetBleCmd(lastCmd, this);
        }


        // Builds with code 990 but records 0x5a, so parse handles the reply in its 0x5a branch.
        // setNfcLabel queues this key together with set_nfclabel, which is checked next.
        if (list_cmd.contains("set_nfclabel_f")) {
            list_cmd.remove("set_nfclabel_f");
            Log.w("BleObj", "设置 Nfc标签");

            lastCmd = 0x5a;
            return NfcInter.GetBleCmd(990, this);
        }
        if (list_cmd.contains("set_nfclabel")) {
            list_cmd.remove("set_nfclabel");
            Log.w("BleObj", "设置 Nfc标签");

            lastCmd = 0x5a;
            return NfcInter.GetBleCmd(lastCmd, this);
        }


        // The 0x6d frame sends super_unpwd, the six-character value stored by setCmdUnPwd.
        if (list_cmd.contains("postdefpwd")) {
            list_cmd.remove("postdefpwd");

            Log.w("BleObj", "重置 默认密钥");

            lastCmd = 0x6d;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        if (list_cmd.contains("postserail")) {
            list_cmd.remove("postserail");

            Log.w("BleObj", "设置序号");

            lastCmd = 0x18;
            return NfcInter.GetBleCmd(0x18, this);
        }

        if (list_cmd.contains("postgroup")) {
            list_cmd.remove("postgroup");

            Log.w("BleObj", "设置 组号");

            lastCmd = 0x1a;
            return NfcInter.GetBleCmd(lastCmd, this);
        }


        if (list_cmd.contains("set_esldef")) {
            list_cmd.remove("set_esldef");

            Log.w("BleObj", "设置 设备用途");

            lastCmd = 0x42;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        if (list_cmd.contains("posteslpwd")) {
            list_cmd.remove("posteslpwd");

            Log.w("BleObj", "修改密钥");

            lastCmd = 0x6a;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        // The two timer keys are independent, and timer0 is always checked before timer1.
        if (list_cmd.contains("timer0")) {
            list_cmd.remove("timer0");

            Log.w("BleObj", "设置 定时器0");

            lastCmd = 0xda;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        if (list_cmd.contains("timer1")) {
            list_cmd.remove("timer1");

            Log.w("BleObj", "设置 定时器1");

            lastCmd = 0xdb;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        // Uses the start and stop times stored by setCmdBleClose.
        if (list_cmd.contains("set_ble_work")) {
            list_cmd.remove("set_ble_work");

            Log.w("BleObj", "蓝牙关闭时间");

            lastCmd = 0x78;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        if (list_cmd.contains("change_broadcast")) {
            list_cmd.remove("change_broadcast");

            Log.w("BleObj", "修改 蓝牙广播帧");

            lastCmd = 0x47;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        if (list_cmd.contains("post_broadcast_frame")) {
            list_cmd.remove("post_broadcast_frame");

            Log.w("BleObj", "设置蓝牙 广播值");

            lastCmd = 0x48;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        // post_power and post_power1 are separate keys from the two setCmdPowerInterval overloads.
        // If both are queued, post_power goes first.
        if (list_cmd.contains("post_power")) {
            list_cmd.remove("post_power");

            Log.w("BleObj", "设置   蓝牙功耗");

            lastCmd = 0x2a;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        if (list_cmd.contains("post_power1")) {
            list_cmd.remove("post_power1");

            Log.w("BleObj", "设置   蓝牙功耗1");

            lastCmd = 0x2b;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        if (list_cmd.contains("serveruri")) {
            list_cmd.remove("serveruri");

            Log.w("BleObj", "设置 服务器IP");

            lastCmd = 0x62;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        if (list_cmd.contains("serverport")) {
            list_cmd.remove("serverport");

            Log.w("BleObj", "设置 服务器端口");

            lastCmd = 0x63;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        // The name key is checked before the password key, so setCmdSetAP's two frames go out name
        // first.
        if (list_cmd.contains("ap0_name")) {
            list_cmd.remove("ap0_name");

            Log.w("BleObj", "设置 AP0名称");

            lastCmd = 0x60;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        if (list_cmd.contains("ap0_pwd")) {
            list_cmd.remove("ap0_pwd");

            Log.w("BleObj", "设置 AP0密钥");

            lastCmd = 0x61;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        if (list_cmd.contains("wifi_worktime")) {
            list_cmd.remove("wifi_worktime");

            Log.w("BleObj", "设置 Wifi工作时间");

            lastCmd = 0x84;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        if (list_cmd.contains("openwifi")) {
            list_cmd.remove("openwifi");

            Log.w("BleObj", "打开 Wifi");

            lastCmd = 0x77;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        if (list_cmd.contains("post_garousel")) {
            list_cmd.remove("post_garousel");

            Log.w("BleObj", "设置 轮播");

            lastCmd = 0x38;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        // 头信息已发送，接着发送图片数据
        if (curr_picObj != null) {
            repose = false;

            Log.w("BleObj", "发送 批量 图片数据");

            byte[] ret = curr_picObj.getData();
            curr_picObj = null;
            return ret;
        }

        // Takes the next packet only when none is in flight. An empty queue leaves the field null
        // and falls through to the later keys.
        if (list_pic.size() > 0) {
            curr_picObj = list_pic.poll();
        }

        if (curr_picObj != null) {
            // The headers copy six password bytes, so currpwd must encode to at least six bytes;
            // setPwd cuts it to six characters.
            byte[] b = currpwd.getBytes();

            // Layout for type 0 is: data command, 16-bit length, checksum of the data, six
            // password bytes, block count, index, status and a zero byte. For example, a length of
            // 0x1234 gives ret[1]=0x12 and ret[2]=0x34, and any length above 0xFFFF keeps only its
            // low 16 bits.
            if (esltype == 0) {
                byte[] ret = new byte[16];

                ret[0] = curr_picObj.getDataCmd(); // 数据指令

                int data_len = curr_picObj.getDataLength(); // 数据长度
                ret[1] = (byte) ((0xff00 & data_len) >> 8);
                ret[2] = (byte) (0xff & data_len);

                ret[3] = FrameUtil.checksum(curr_picObj.getData());// 校验码

                ret[4] = b[0]; // 密码
                ret[5] = b[1];
                ret[6] = b[2];
                ret[7] = b[3];
                ret[8] = b[4];
                ret[9] = b[5];

                ret[10] = (byte) (curr_picObj.getBlockCount() & 0xff);

                // The width/height overload of setCmdSaveDataV2 stores width as index and height
                // as status. For example, 296×128 gives ret[11..14] = 0x01, 0x28, 0x00, 0x80.
                int index = curr_picObj.getIndex();
                ret[11] = (byte) ((index >> 8) & 0xff);
                ret[12] = (byte) (index & 0xff);

                int status = curr_picObj.getStatus();
                ret[13] = (byte) ((status >> 8) & 0xff);
                ret[14] = (byte) (status & 0xff);

                ret[15] = 0;

                // Both header layouts record 30, so the header reply is decoded the same way
                // whichever layout was sent.
                lastCmd = 30;
                return FrameUtil.buildFrame((byte) 39, ret);
            } else {
                Log.w("BleObj", "图片 头信息");

                // 图片头信息
                byte[] ret = new byte[17];

                ret[0] = curr_picObj.getDataCmd(); // 数据指令

                int data_len = curr_picObj.getDataLength(); // 数据长度
                ret[1] = (byte) ((0xff0000 & data_len) >> 16);
                ret[2] = (byte) ((0xff00 & data_len) >> 8);
                ret[3] = (byte) (0xff & data_len);

                ret[4] = FrameUtil.checksum(curr_picObj.getData());// 校验码

                ret[5] = b[0];
                ret[6] = b[1];
                ret[7] = b[2];
                ret[8] = b[3];
                ret[9] = b[4];
                ret[10] = b[5];

                // The string overload of setCmdSaveDataV2 pads the serial to six characters, which
                // these six reads rely on.
                b = curr_picObj.getSerial().getBytes();
                ret[11] = b[0];
                ret[12] = b[1];
                ret[13] = b[2];
                ret[14] = b[3];
                ret[15] = b[4];
                ret[16] = b[5];

                lastCmd = 30;
                return FrameUtil.buildFrame((byte) 0x60, ret);
            }

        }

        // Placed after the picture checks, so the show frame goes out only once every queued
        // picture has been sent.
        if (list_cmd.contains("post_show_pic")) {
            list_cmd.remove("post_show_pic");

            Log.w("BleObj", "显示 图片");

            lastCmd = 40;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        // Uses the mode and rectangle stored by LocalRefresh.
        if (list_cmd.contains("local_refresh")) {
            list_cmd.remove("local_refresh");

            lastCmd = 39;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        if (list_cmd.contains("post_clear_screen")) {
            list_cmd.remove("post_clear_screen");

            Log.w("BleObj", "清屏");

            lastCmd = 0x1d;
            return NfcInter.GetBleCmd(lastCmd, this);
        }

        // Returns the stored bytes as they are, without NfcInter. Code 0x100 makes parse save the
        // raw reply as hex.
        if (list_cmd.contains("tmpcmd")) {
            list_cmd.remove("tmpcmd");

            lastCmd = 0x100;
            return tmpdata;
        }


        // Nothing matched. lastCmd 0 and the null return tell the caller the queue is exhausted.
        lastCmd = 0;
        list_cmd.clear();

        return null;
    }

    /**
     * Queues the device time query, which goes out with code 0x83.
     */
    public void getDeviceTime() {
        if (!list_cmd.contains("devicetime")) {
            list_cmd.add("devicetime");
        }
        if (!list_cmdsave.contains("devicetime")) {
            list_cmdsave.add("devicetime");
        }
    }

    public String getErrinfo() {
        return errorInfo;
    }


    @Override
    public JSONObject getJson() {
        return json;
    }

    /**
     * Reports whether the frame just returned was a named command or header (true) or raw picture
     * data (false).
     */
    public boolean getRepose() {
        return repose;
    }

    /**
     * Returns -1 for a null reply. A reply to a temporary command is stored under BleKey.Tmp_Cmd
     * and returns 0, and every other reply goes to NfcInter.BleAalysis with lastCmd.
     */
    protected int parse(byte[] d) {

        if (d == null) {
            return -1;
        }

        int ret = 0;

        // 临时指令的应答原样保存
        if (lastCmd == 0x100) {
            save(BleKey.Tmp_Cmd, FrameUtil.toHex(d));
            ret = 0;
            return ret;
        }

        ret = NfcInter.BleAalysis(lastCmd, this, d);

        // For the label command, a positive result puts set_nfclabel back so that the next
        // getCmdData call sends another 0x5a frame, and the caller sees 0. A zero or negative
        // result removes any pending label key and is returned unchanged.
        if (lastCmd == 0x5a) {
            Log.w("BleObj", "currCmd  ret = " + ret);

            if (ret > 0) {
                if (!list_cmd.contains("set_nfclabel")) {
                    list_cmd.add("set_nfclabel");
                }
                ret = 0;
            } else {
                if (list_cmd.contains("set_nfclabel")) {
                    list_cmd.remove("set_nfclabel");
                }
            }
        }

        return ret;
    }

    /**
     * putOpt does nothing when the key or the value is null, so a null result leaves any earlier
     * entry in place.
     */
    protected void save(String var, Object val) {
        try {
            json.putOpt(var, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The typed variants use put, which replaces any existing value under the same key.
     */
    protected void saveB(String var, boolean val) {
        try {
            json.put(var, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void saveD(String var, double val) {
        try {
            json.put(var, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void saveI(String var, int val) {
        try {
            json.put(var, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    protected void saveS(String var, String val) {
        try {
            json.put(var, val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 0x77. 打开AP
     */
    public void setCmdAPConnect() {
        if (!list_cmd.contains("openwifi")) {
            list_cmd.add("openwifi");
        }
        if (!list_cmdsave.contains("openwifi")) {
            list_cmdsave.add("openwifi");
        }
    }

    /**
     * 授权
     */
    public void setCmdAuth(String value) {
        // Any value that is not exactly 162 characters is ignored: auth_value is left unchanged
        // and nothing is queued. A valid value queues all five parts at once.
        if (value.length() != 162) {
            return;
        }
        auth_value = value;

        if (!list_cmd.contains("post_auth0")) {
            list_cmd.add("post_auth0");
        }

        if (!list_cmd.contains("post_auth1")) {
            list_cmd.add("post_auth1");
        }

        if (!list_cmd.contains("post_auth2")) {
            list_cmd.add("post_auth2");
        }

        if (!list_cmd.contains("post_auth3")) {
            list_cmd.add("post_auth3");
        }

        if (!list_cmd.contains("post_auth4")) {
            list_cmd.add("post_auth4");
        }


        if (!list_cmdsave.contains("post_auth0")) {
            list_cmdsave.add("post_auth0");
        }
        if (!list_cmdsave.contains("post_auth1")) {
            list_cmdsave.add("post_auth1");
        }
        if (!list_cmdsave.contains("post_auth2")) {
            list_cmdsave.add("post_auth2");
        }
        if (!list_cmdsave.contains("post_auth3")) {
            list_cmdsave.add("post_auth3");
        }
        if (!list_cmdsave.contains("post_auth4")) {
            list_cmdsave.add("post_auth4");
        }

    }


    /**
     * 0x48. 设置蓝牙 广播值
     */
    public void setCmdBFrame(int num) {
        // The byte cast sign-extends, so 200 is stored as -56 and 300 is stored as 44.
        ble_frame = (byte) (0xff & num);

        if (!list_cmd.contains("post_broadcast_frame")) {
            list_cmd.add("post_broadcast_frame");
        }
        if (!list_cmdsave.contains("post_broadcast_frame")) {
            list_cmdsave.add("post_broadcast_frame");
        }
    }

    /**
     * 0x41. 获取 电池电压
     */
    public void setCmdBatterSV() {
        // Stamps the local time when the query is queued, not when it is sent.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        updatetime = simpleDateFormat.format(date);

        if (!list_cmd.contains("sversion")) {
            list_cmd.add("sversion");
        }
        if (!list_cmdsave.contains("sversion")) {
            list_cmdsave.add("sversion");
        }
    }

    /**
     * 0x78. 蓝牙关闭时间
     */
    public void setCmdBleClose(int start_h, int start_m, int stop_h, int stop_m) {
        // The hours and minutes are stored unchecked.
        ble_sh = start_h;
        ble_sm = start_m;

        ble_eh = stop_h;
        ble_em = stop_m;

        if (!list_cmd.contains("set_ble_work")) {
            list_cmd.add("set_ble_work");
        }
        if (!list_cmdsave.contains("set_ble_work")) {
            list_cmdsave.add("set_ble_work");
        }
    }


    /**
     * 0x47. 修改 蓝牙广播
     * defadv
     * tmpadv
     * tmpadv_time
     */
    public void setCmdBroadcaset(int defadv, int tmpadv, int time) {
        // Default advertising value, temporary value and temporary duration, all stored unchecked.
        ble_defadv = defadv;
        ble_tmpadv = tmpadv;
        ble_tmpadvtime = time;

        if (!list_cmd.contains("change_broadcast")) {
            list_cmd.add("change_broadcast");
        }
        if (!list_cmdsave.contains("change_broadcast")) {
            list_cmdsave.add("change_broadcast");
        }
    }

    /**
     * 0x6a. 修改密钥
     */
    public void setCmdChPwd(String clear, String curr) {
        // Each new value is padded from the current password and cut to six characters. For
        // example, "12" with a current password of "abcdef" becomes "12abcd", and an 8-character
        // input keeps its first six. Each combined string must be at least six characters long.
        oldpwd = clear + currpwd;
        newpwd = curr + currpwd;
        oldpwd = oldpwd.substring(0, 6);
        newpwd = newpwd.substring(0, 6);

        if (!list_cmd.contains("posteslpwd")) {
            list_cmd.add("posteslpwd");
        }
        if (!list_cmdsave.contains("posteslpwd")) {
            list_cmdsave.add("posteslpwd");
        }
    }

    /**
     * 0x1d. 清屏模式
     */
    public void setCmdClearScreen(int cmd0, int cmd1) {
        // Zero or anything above 7 becomes 7. For example, 3 stays 3, while 0 and 9 both become 7.
        if (cmd0 > 7 || cmd0 == 0) {
            pic_clear0 = 7;
        } else {
            pic_clear0 = cmd0 & 0xff;
        }
        if (cmd1 > 7 || cmd1 == 0) {
            pic_clear1 = 7;
        } else {
            pic_clear1 = (byte) (cmd1 & 0xff);
        }
        if (!list_cmd.contains("post_clear_screen")) {
            list_cmd.add("post_clear_screen");
        }
        if (!list_cmdsave.contains("post_clear_screen")) {
            list_cmdsave.add("post_clear_screen");
        }
    }

    /**
     * 0x38. 修改 轮播
     */
    public void setCmdGarousel(int sh, int sm, int eh, int em, int interval, boolean enable) {
        // The boolean is stored as 1 or 0 for the frame.
        g_sh = sh;
        g_sm = sm;
        g_eh = eh;
        g_em = em;
        g_inter = interval;
        if (enable) {
            g_enable = 1;
        } else {
            g_enable = 0;
        }

        if (!list_cmd.contains("post_garousel")) {
            list_cmd.add("post_garousel");
        }
        if (!list_cmdsave.contains("post_garousel")) {
            list_cmdsave.add("post_garousel");
        }
    }

    /**
     * 0x1a. 设置 组号
     */
    public void setCmdGroup(int i) {
        // Keeps only the low byte, so 300 becomes 44.
        group = 0xff & i;
        if (!list_cmd.contains("postgroup")) {
            list_cmd.add("postgroup");
        }
        if (!list_cmdsave.contains("postgroup")) {
            list_cmdsave.add("postgroup");
        }
    }

    /**
     * 0x46. 查询硬件版本
     */
    public void setCmdHV() {
        if (!list_cmd.contains("hversion")) {
            list_cmd.add("hversion");
        }
        if (!list_cmdsave.contains("hversion")) {
            list_cmdsave.add("hversion");
        }
    }

    /**
     * 查询IC
     */
    public void setCmdIC() {
        // Queues five sequential IC queries that go out as codes 1000 through 1004.
        if (!list_cmd.contains("get_ic_number0")) {
            list_cmd.add("get_ic_number0");
        }
        if (!list_cmd.contains("get_ic_number1")) {
            list_cmd.add("get_ic_number1");
        }
        if (!list_cmd.contains("get_ic_number2")) {
            list_cmd.add("get_ic_number2");
        }
        if (!list_cmd.contains("get_ic_number3")) {
            list_cmd.add("get_ic_number3");
        }
        if (!list_cmd.contains("get_ic_number4")) {
            list_cmd.add("get_ic_number4");
        }

        if (!list_cmdsave.contains("get_ic_number0")) {
            list_cmdsave.add("get_ic_number0");
        }
        if (!list_cmdsave.contains("get_ic_number1")) {
            list_cmdsave.add("get_ic_number1");
        }
        if (!list_cmdsave.contains("get_ic_number2")) {
            list_cmdsave.add("get_ic_number2");
        }
        if (!list_cmdsave.contains("get_ic_number3")) {
            list_cmdsave.add("get_ic_number3");
        }
        if (!list_cmdsave.contains("get_ic_number4")) {
            list_cmdsave.add("get_ic_number4");
        }
    }

    /**
     * 0x56. 是否 授权
     */
    public void setCmdIsAuth() {
        if (!list_cmd.contains("getauth")) {
            list_cmd.add("getauth");
        }
        if (!list_cmdsave.contains("getauth")) {
            list_cmdsave.add("getauth");
        }
    }

    /**
     * 0x43. 发送MAC
     */
    public void setCmdMac() {
        if (!list_cmd.contains("mac")) {
            list_cmd.add("mac");
        }
        if (!list_cmdsave.contains("mac")) {
            list_cmdsave.add("mac");
        }
    }

    /**
     * 0x80. 查询 PCBA
     */
    public void setCmdPCBA() {
        if (!list_cmd.contains("get_pcba")) {
            list_cmd.add("get_pcba");
        }
        if (!list_cmdsave.contains("get_pcba")) {
            list_cmdsave.add("get_pcba");
        }
    }

    /**
     * 查询PCBA WIFI NB SIM NB CGSN 是否正常
     * 1-WIFI  2-NB 3-SIM 4-NB CGSN
     */
    public void setCmdPCBAInfo(int type) {
        // 查询PCBA WIFI 是否正常
        if (type == BleConstant.PCBA_Wifi) {
            if (!list_cmd.contains("get_pcbawifi")) {
                list_cmd.add("get_pcbawifi");
            }
            if (!list_cmdsave.contains("get_pcbawifi")) {
                list_cmdsave.add("get_pcbawifi");
            }
        }

        // 查询PCBA NB 是否正常
        if (type == BleConstant.PCBA_NB) {
            if (!list_cmd.contains("get_pcbanb")) {
                list_cmd.add("get_pcbanb");
            }
            if (!list_cmdsave.contains("get_pcbanb")) {
                list_cmdsave.add("get_pcbanb");
            }
        }

        // 查询PCBA SIM 是否正常
        if (type == BleConstant.PCBA_Sim) {
            if (!list_cmd.contains("get_pcbasim")) {
                list_cmd.add("get_pcbasim");
            }
            if (!list_cmdsave.contains("get_pcbasim")) {
                list_cmdsave.add("get_pcbasim");
            }
        }

        // 查询PCBA NB CGSN 是否正常
        if (type == BleConstant.PCBA_NB_CGSN) {
            if (!list_cmd.contains("get_pcbnbcgsn")) {
                list_cmd.add("get_pcbnbcgsn");
            }
            if (!list_cmdsave.contains("get_pcbnbcgsn")) {
                list_cmdsave.add("get_pcbnbcgsn");
            }
        }

    }

    /**
     * 0x4f. 获取 光伏电压
     */
    public void setCmdPVBat() {
        if (!list_cmd.contains("get_pvbat")) {
            list_cmd.add("get_pvbat");
        }
        if (!list_cmdsave.contains("get_pvbat")) {
            list_cmdsave.add("get_pvbat");
        }
    }


    /**
     * 0x28. 显示图片
     */
    public void setCmdPic_show(int a, int b) {
        // The two values are stored unchecked and sent with code 40 after any queued pictures.
        showa = a;
        showb = b;
        if (!list_cmd.contains("post_show_pic")) {
            list_cmd.add("post_show_pic");
        }
        if (!list_cmdsave.contains("post_show_pic")) {
            list_cmdsave.add("post_show_pic");
        }
    }

    /**
     * 0x2a. 设置   蓝牙功耗
     */
    public void setCmdPowerInterval(int level, int interval, int h, int m, int freq, int zero) {
        // The interval is divided by 0.625 and truncated, so 100 becomes 160. Any nonzero value of
        // zero sets active to 1.
        power = level;
        broadcaset = interval;
        broadcaset = (int) (broadcaset / 0.625);
        start_h = h;
        start_m = m;
        low_time = freq;
        if (zero == 0) {
            active = 0;
        } else {
            active = 1;
        }

        if (!list_cmd.contains("post_power")) {
            list_cmd.add("post_power");
        }
        if (!list_cmdsave.contains("post_power")) {
            list_cmdsave.add("post_power");
        }
    }


    /**
     * 0x2c. 全局刷新
     */
    public void setCmdSRefresh() {
        // Uses the same leading-space key that getCmdData checks.
        if (!list_cmd.contains(" screen_refresh")) {
            list_cmd.add(" screen_refresh");
        }
        if (!list_cmdsave.contains(" screen_refresh")) {
            list_cmdsave.add(" screen_refresh");
        }
    }


    /**
     * 设置图片数据
     */
    public void setCmdSaveDataV2(byte[] dat, int cmd, String num) {
        // Null data or a command of 0 or less is ignored. The command keeps only its low byte, and
        // the serial is padded with zeros and cut to six characters. For example, "12" becomes
        // "120000" and "1234567" becomes "123456".
        if (dat == null) {
            return;
        }
        if (cmd <= 0) {
            return;
        }

        num += "000000";
        num = num.substring(0, 6);

        // The data command is fixed here when the picture is queued, while the header layout is
        // chosen from esltype when the picture is sent.
        if (esltype == 1) {
            saveData(dat, (byte) 0x60, (byte) cmd, num);
        } else {
            saveData(dat, (byte) 0x27, (byte) cmd, num);
        }
    }

    /**
     * 0x18. 设置序号
     */
    public void setCmdSerial(int serial) {
        // Sent with code 0x18.
        this.serial = serial;
        if (!list_cmd.contains("postserail")) {
            list_cmd.add("postserail");
        }
        if (!list_cmdsave.contains("postserail")) {
            list_cmdsave.add("postserail");
        }
    }

    /**
     * 0x60. 设置WIFI
     */
    public void setCmdSetAP(String name, String pwd) {
        // Queues both the name and password keys, and each gets its own frame.
        this.wifiname = name;
        this.wifipwd = pwd;

        if (!list_cmd.contains("ap0_name")) {
            list_cmd.add("ap0_name");
        }
        if (!list_cmdsave.contains("ap0_name")) {
            list_cmdsave.add("ap0_name");
        }
        if (!list_cmd.contains("ap0_pwd")) {
            list_cmd.add("ap0_pwd");
        }
        if (!list_cmdsave.contains("ap0_pwd")) {
            list_cmdsave.add("ap0_pwd");
        }

    }

    /**
     * 0x84. 设置 工作时间
     */
    public void setCmdSetAPWorkTime(int sh, int sm, int eh, int em, int interval, boolean zero) {
        // The boolean is stored as 1 or 0 in wf_en.
        wf_sh = sh;
        wf_eh = eh;

        wf_sm = sm;
        wf_em = em;

        wf_inter = interval;
        if (zero) {
            wf_en = 1;
        } else {
            wf_en = 0;
        }


        if (!list_cmd.contains("wifi_worktime")) {
            list_cmd.add("wifi_worktime");
        }

        if (!list_cmdsave.contains("wifi_worktime")) {
            list_cmdsave.add("wifi_worktime");
        }

    }

    /**
     * 0x62.0x63. 设置服务器
     */
    public void setCmdSetServer(String ip, String port) {
        // Queues the address and port keys. The address goes first because getCmdData checks it
        // first.
        this.server_uri = ip;
        this.server_port = port;

        if (!list_cmd.contains("serveruri")) {
            list_cmd.add("serveruri");
        }
        if (!list_cmdsave.contains("serveruri")) {
            list_cmdsave.add("serveruri");
        }
        if (!list_cmd.contains("serverport")) {
            list_cmd.add("serverport");
        }
        if (!list_cmdsave.contains("serverport")) {
            list_cmdsave.add("serverport");
        }
    }

    /**
     * 0xda. 定时器0
     */
    public void setCmdTimer0(int id, int cmd, int year, int month, int day, int hour, int min) {
        t0_epd1 = id;
        t0_epd2 = cmd;

        // Stores the year minus 2000, so 2000 + n becomes n.
        t0_year = year - 2000;
        t0_month = month;
        t0_day = day;
        t0_hour = hour;
        t0_min = min;

        if (!list_cmd.contains("timer0")) {
            list_cmd.add("timer0");
        }
        if (!list_cmdsave.contains("timer0")) {
            list_cmdsave.add("timer0");
        }
    }

    /**
     * 0xdb. 定时器1
     */
    public void setCmdTimer1(int id, int cmd, int year, int month, int day, int hour, int min) {
        t1_epd1 = id;
        t1_epd2 = cmd;

        // Uses the same year offset as timer 0.
        t1_year = year - 2000;
        t1_month = month;
        t1_day = day;
        t1_hour = hour;
        t1_min = min;

        if (!list_cmd.contains("timer1")) {
            list_cmd.add("timer1");
        }
        if (!list_cmdsave.contains("timer1")) {
            list_cmdsave.add("timer1");
        }
    }

    /**
     * Raw frame set by setCmdTmp and returned unchanged by getCmdData.
     */
    protected byte[] tmpdata;

    /**
     * Copies the bytes, so later changes to the caller's array do not alter the queued frame.
     */
    public void setCmdTmp(byte[] b) {
        tmpdata = new byte[b.length];
        for (int i = 0; i < b.length; i++) {
            tmpdata[i] = b[i];
        }

        if (!list_cmd.contains("tmpcmd")) {
            list_cmd.add("tmpcmd");
        }
        if (!list_cmdsave.contains("tmpcmd")) {
            list_cmdsave.add("tmpcmd");
        }
    }

    /**
     * 0x6d. 重置 默认密钥
     */
    public void setCmdUnPwd(String val) {
        // Pads the given value from the current password and cuts it to six characters, the same
        // way as setCmdChPwd.
        super_unpwd = val + currpwd;
        super_unpwd = super_unpwd.substring(0, 6);

        if (!list_cmd.contains("postdefpwd")) {
            list_cmd.add("postdefpwd");
        }
        if (!list_cmdsave.contains("postdefpwd")) {
            list_cmdsave.add("postdefpwd");
        }
    }

    /**
     * 0x82. 整机测试
     */
    public void setCmdWholeTest(boolean zero) {
        // Stored as 1 or 0 for the 0x82 frame.
        if (zero) {
            wholetest = 1;
        } else {
            wholetest = 0;
        }

        if (!list_cmd.contains("whole_test")) {
            list_cmd.add("whole_test");
        }
        if (!list_cmdsave.contains("whole_test")) {
            list_cmdsave.add("whole_test");
        }
    }

    /**
     * 0x42. 设置 设备用途
     */
    public void setEslDef(int def) {
        // Sent with code 0x42.
        bleesldef = def;

        if (!list_cmd.contains("set_esldef")) {
            list_cmd.add("set_esldef");
        }
        if (!list_cmdsave.contains("set_esldef")) {
            list_cmdsave.add("set_esldef");
        }
    }

    /**
     * 设置标签类型
     */
    public void setEsltype(int def) {
        // Must be set before queuing pictures, because setCmdSaveDataV2 reads it when it queues,
        // and getCmdData reads it again when it sends the header.
        esltype = def;
    }

    /**
     * 0x25. 出厂设置
     */
    public void setFactory() {
        // Queues code 0x25.
        if (!list_cmd.contains("set_factory")) {
            list_cmd.add("set_factory");
        }
        if (!list_cmdsave.contains("set_factory")) {
            list_cmdsave.add("set_factory");
        }
    }

    /**
     * 0x5a. 设置 Nfc标签
     */
    public void setNfcLabel(String nfclabel) {
        // An empty or null label is ignored. A label over 200 characters is stored but queues
        // nothing. Otherwise both label keys are queued, and getCmdData sends the _f one first.
        if (TextUtils.isEmpty(nfclabel)) {
            return;
        }
        this.nfclabel = nfclabel;
        if (this.nfclabel.length() > 200) {
            return;
        }

        if (!list_cmd.contains("set_nfclabel")) {
            list_cmd.add("set_nfclabel");
        }

        if (!list_cmdsave.contains("set_nfclabel")) {
            list_cmdsave.add("set_nfclabel");
        }

        if (!list_cmd.contains("set_nfclabel_f")) {
            list_cmd.add("set_nfclabel_f");
        }

        if (!list_cmdsave.contains("set_nfclabel_f")) {
            list_cmdsave.add("set_nfclabel_f");
        }

    }

    /**
     * 密钥
     */
    public void setPwd(String val) {
        // Prefixes the new value to the current password and keeps six characters. For example,
        // "12" with "abcdef" gives "12abcd". This affects headers built afterwards.
        currpwd = val + currpwd;
        currpwd = currpwd.substring(0, 6);

    }

    /**
     * 设置重发次数
     */
    public void setRepeat(int count) {
        // A count of n gives n-1 successful RedRepeatEnable calls.
        repeatCount = count;
    }

    /**
     * 0x49. 设置 WifiMAC
     */
    public void setWifiMac(String macinfo) {
        // Sent with code 0x49.
        wifimac = macinfo;

        if (!list_cmd.contains("set_wifimac")) {
            list_cmd.add("set_wifimac");
        }
        if (!list_cmdsave.contains("set_wifimac")) {
            list_cmdsave.add("set_wifimac");
        }
    }


    /**
     * Computes d = w*h/4 and then the number of 4000-unit blocks, rounded up, which becomes the
     * packet timeout. For example, 296×128 gives d = 9472, which is 2 blocks with a remainder, so
     * the timeout is 3. Width and height travel as the packet's index and status.
     */
    public void setCmdSaveDataV2(byte[] dat, int cmd, int w, int h) {
        if (dat == null) {
            return;
        }
        if (cmd <= 0) {
            return;
        }

        int d = (w * h) / 4;
        int u = d / 4000;
        if (d % 4000 != 0) {
            u++;
        }

        if (esltype == 1) {
            saveData(dat, (byte) 0x60, (byte) cmd, u, w, h);
        } else {
            saveData(dat, (byte) 0x27, (byte) cmd, u, w, h);
        }
    }

    /**
     * Like the serial overload, it reuses a packet with the same command byte, but it sets index,
     * status and timeout instead of a serial.
     */
    private void saveData(byte[] dat, byte pic_cmd, byte currdat, int timeout, int index, int status) {
        Packet data = list_pic.findByCmd(currdat);
        if (data == null) {
            data = new Packet();
            list_pic.add(data);
        }
        data.resetCmd(pic_cmd);
        data.setData(dat);
        data.setIndex(index);
        data.setStatus(status);
        data.setCmd(currdat);
        data.setTimeout(timeout);

        Log.w("BleObj", currdat + " " + dat.length);

    }


    /**
     * Same scaling and active flag as the six-argument overload, without start time or low-power
     * time. It queues post_power1, which is sent after post_power.
     */
    public void setCmdPowerInterval(int level, int interval, int zero) {
        power = level;
        broadcaset = interval;
        broadcaset = (int) (broadcaset / 0.625);
        if (zero == 0) {
            active = 0;
        } else {
            active = 1;
        }

        if (!list_cmd.contains("post_power1")) {
            list_cmd.add("post_power1");
        }
        if (!list_cmdsave.contains("post_power1")) {
            list_cmdsave.add("post_power1");
        }
    }
}

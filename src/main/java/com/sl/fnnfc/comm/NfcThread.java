/*
 * Runs NFC card exchanges on one dedicated looper thread, so every transceive happens in sequence
 * and away from the caller's thread. Init_CMD posts message 400, which checks the tag, obtains and
 * connects the Fm327Dep card, and reports Init_SUCC or Init_FAIL. Train_CMD posts 403, a
 * dispatcher that removes one recognised key from the command list and posts that key's message
 * code. Each command case arms a 404 timeout, talks to the card, and on success posts 403 again;
 * the chain ends with Train_SUCC when no key is left, or with Train_FAIL on an error or timeout.
 * The card, the NfcObj holding inputs, results and err_info, and the running flag are shared by
 * all these steps.
 */
package com.sl.fnnfc.comm;

import android.content.Context;
import android.nfc.Tag;
import android.nfc.tech.IsoDep;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.sl.nfc.Fm327Dep;
import com.sl.nfc.NfcInter;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * A singleton Thread whose run method owns a Looper; public methods only post messages, and all
 * card work happens inside the handler built in run.
 */
public class NfcThread extends Thread {

    /**
     * Assigned only by getIntance and never reset, so one thread and its looper serve every later
     * caller.
     */
    private static NfcThread instance;
    /**
     * Built on this thread inside run. Any thread may post to it, but handleMessage always runs on
     * the looper thread, so two card exchanges never overlap.
     */
    private static Handler handler;
    /**
     * Counted down in run only after handler has been assigned; getIntance waits on it so that
     * Init_CMD and Train_CMD never see a null handler.
     */
    private final CountDownLatch ready = new CountDownLatch(1);

    /**
     * Last frame sent and last reply received; each step overwrites them, so they only mean
     * something inside the message that set them.
     */
    private byte[] txData;
    private byte[] rxData;
    /**
     * Status of the current step, reset to 0 at the start of every message. 0 is success and any
     * other value fails the step; for code 87 a positive value means more data follows.
     */
    private int lastResult = 0;

    /**
     * Obtained and connected by case 400 and used by every later card case, so Init_CMD has to
     * succeed before Train_CMD can do anything.
     */
    private Fm327Dep card;
    private Tag tag;
    /**
     * Supplies the parameters the steps read (list_pic, tmpdata, gpio_data, gpio_loop, currPwd,
     * the OTA list) and receives err_info and the values saved from replies.
     */
    private NfcObj nfcObj = null;//nfc数据
    private NfcCallBack callBack;
    /**
     * Set by Init_CMD and Train_CMD; 403 stops dispatching once it is false. Failures and the 404
     * timeout clear it.
     */
    private boolean running = false;

    /**
     * Keys still to run. 403 removes one key per round, and the list is cleared when the chain
     * finishes.
     */
    private List<String> cmdList;



    /**
     * The context is not kept. Thread's no-argument constructor runs implicitly, so this thread
     * has no Runnable target.
     */
    private NfcThread(Context context) {
    }

    /**
     * Creates the single instance and starts its thread on the first call, returning once the
     * thread has built its handler. Later calls return that same instance. setTag, setNfcObj and
     * setCallBack must be called before Init_CMD or Train_CMD.
     */
    public static NfcThread getIntance(Context context) {
        if (instance == null) {
            instance = new NfcThread(context);
            instance.start();
            try {
                // Blocks until run calls ready.countDown. If the wait is interrupted, the stack
                // trace is printed and the instance is returned without waiting any longer.
                instance.ready.await();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return instance;
    }

    /**
     * Clears the previous error text and sets running before posting 400, so a failure in 400 can
     * replace err_info with its own code. Returns at once; the outcome arrives later through
     * Init_SUCC or Init_FAIL, called on the looper thread.
     */
    public void Init_CMD() {
        nfcObj.err_info = "";
        running = true;
        handler.sendEmptyMessage(400);
    }

    /**
     * Takes the key list from nfcObj here. 403 then removes keys from that same list object, one
     * per step. Posting 403 rather than a command code lets the dispatcher pick the first step.
     */
    public void Train_CMD() {
        nfcObj.err_info = "";
        cmdList = nfcObj.getList_cmd();
        running = true;
        handler.sendEmptyMessage(403);
    }

    @Override
    public void run() {
        // Does nothing, because the thread was created without a Runnable target.
        super.run();
        // Has to come before new Handler(): the no-argument Handler binds to the current thread's
        // Looper and throws if that thread has none.
        Looper.prepare();
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Cleared on every message so that a case which fails early does not carry over
                // the previous step's status.
                lastResult = 0;
                switch (msg.what) {
                    // Sends each frame of list_pic in order through sendRaw. Each frame gets its
                    // own 60-second timeout, which is removed once that frame succeeds. The first
                    // nonzero result writes err_info as code-result (for example "30-5" when
                    // sendRaw returns 5) and stops the remaining frames. An empty list goes
                    // straight to 403.
                    case 30:
                        for (FrameData data : nfcObj.list_pic) {
                            handler.sendEmptyMessageDelayed(404, 60000);
                            lastResult = NfcCommands.sendRaw(card, data.getData(), data.getType(), data.getName(), nfcObj.currPwd);
                            if (lastResult != 0) {
                                nfcObj.err_info = msg.what + "-" + lastResult;
                                notifyFail(msg.what, lastResult);
                                return;
                            } else {
                                handler.removeMessages(404);
                            }
                        }
                        // Reached only when every frame succeeded, because a failed frame returns
                        // from handleMessage before this line.
                        handler.sendEmptyMessage(403);
                        break;
                    case 34:
                        // Sends the OTA record list in a single call, with a wider 15-second
                        // window. Unlike cases 30, 121 and 122, a failure here does not write
                        // err_info.
                        handler.sendEmptyMessageDelayed(404, 15000);
                        lastResult = RecordUploader.uploadRecords(card, nfcObj.getOtaList());
                        if (lastResult != 0) {
                            notifyFail(msg.what, lastResult);
                        } else {
                            handler.sendEmptyMessage(403);
                        }
                        break;
                    case 78:
                        // Hands nfcObj.gpio_data and nfcObj.gpio_loop to the card's own writeGpio;
                        // its return value is treated like any other step status.
                        handler.sendEmptyMessageDelayed(404, 5000);
                        lastResult = card.writeGpio(nfcObj.gpio_data, nfcObj.gpio_loop);
                        if (lastResult != 0) {
                            notifyFail(msg.what, lastResult);
                        } else {
                            handler.sendEmptyMessage(403);
                        }
                        break;
                    case 87: {
                        handler.sendEmptyMessageDelayed(404, 5000);
                        // 首包命令号加 900，解析结果大于 0 时继续读取后续数据
                        txData = NfcInter.GetNfcCmd(msg.what + 900, nfcObj);
                        rxData = card.transceive(txData);
                        lastResult = NfcInter.Analysis(msg.what, nfcObj, rxData);
                        // No count bounds this loop; it stops as soon as Analysis returns 0 or
                        // less. For example, if the 987 reply analyses to 1 and the following 87
                        // reply to 0, two frames are sent and the step succeeds. A negative result
                        // ends the loop and fails the step. The single 5-second timeout covers
                        // every round.
                        while (lastResult > 0) {
                            txData = NfcInter.GetNfcCmd(msg.what, nfcObj);
                            rxData = card.transceive(txData);
                            lastResult = NfcInter.Analysis(msg.what, nfcObj, rxData);
                        }
                        if (lastResult != 0) {
                            notifyFail(msg.what, lastResult);
                        } else {
                            handler.sendEmptyMessage(403);
                        }
                        break;
                    }
                    case 400:
                        // This case never removes the timeout it arms. A Train_CMD posted within
                        // those five seconds removes it at its first 403; otherwise the timeout
                        // fires as 404 and fails through notifyFail, even after Init_SUCC.
                        handler.sendEmptyMessageDelayed(404, 5000);//启动 超时
                        // getTechList returns technology class names, so this checks that the tag
                        // supports ISO-DEP before Fm327Dep is asked to wrap it.
                        if (Arrays.asList(tag.getTechList()).contains(IsoDep.class.getName())) {
                            card = Fm327Dep.fromTag(tag);
                            if (card == null) {
                                if (callBack != null) {
                                    callBack.Init_FAIL();
                                }
                                running = false;
                                // Init errors are written as code-0: 11 when no card object could
                                // be made, 10 when connect throws, 13 when hasPApdu is false, and
                                // 12 when the tag lacks IsoDep.
                                nfcObj.err_info = "11-0";
                                return;
                            }

                            // Connects only when needed, so a card that is already connected is
                            // reused as it is.
                            if (!card.isConnected()) {
                                try {
                                    card.connect();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    running = false;
                                    nfcObj.err_info = "10-0";
                                    if (callBack != null) {
                                        callBack.Init_FAIL();
                                    }
                                    return;
                                }
                            }

                            // Even a connected card is refused with 13-0 unless hasPApdu is set;
                            // Init_SUCC is reached only after all three checks pass.
                            if (!card.hasPApdu) {
                                nfcObj.err_info = "13-0";
                                running = false;
                                if (callBack != null) {
                                    callBack.Init_FAIL();
                                }
                                return;
                            }


                            if (callBack != null) {
                                callBack.Init_SUCC();
                            }

                        } else {
                            // In this branch running stays as Init_CMD set it, unlike the other
                            // three init failures.
                            nfcObj.err_info = "12-0";
                            if (callBack != null) {
                                callBack.Init_FAIL();
                            }
                        }
                        break;

                    case 121: {
                        // Ticket write (121) and read (122) call NfcCommands directly instead of
                        // NfcInter, and record err_info as code-result, for example "121-4" when
                        // writeTicketInfo returns 4.
                        handler.sendEmptyMessageDelayed(404, 5000);//超时
                        lastResult = NfcCommands.writeTicketInfo(card, nfcObj);
                        if (lastResult != 0) {
                            nfcObj.err_info = msg.what + "-" + lastResult;
                            notifyFail(msg.what, lastResult);
                        } else {
                            handler.sendEmptyMessage(403);
                            break;
                        }
                        break;
                    }
                    case 122: {
                        handler.sendEmptyMessageDelayed(404, 5000);//超时
                        lastResult = NfcCommands.readTicketInfo(card, nfcObj);
                        if (lastResult != 0) {
                            nfcObj.err_info = msg.what + "-" + lastResult;
                            notifyFail(msg.what, lastResult);
                        } else {
                            handler.sendEmptyMessage(403);
                            break;
                        }
                        break;
                    }
                    case 403:
                        // Removing the pending 404 first ends the previous step's timeout here,
                        // before running is checked.
                        handler.removeMessages(404);//移除超时

                        // After any failure or timeout running is false, so a 403 that is still
                        // queued stops here and leaves cmdList untouched.
                        if (!running) {
                            break;
                        }

                        // Keys are tested in this fixed order, not in list order, and only one key
                        // is handled per 403. With [batter, get_buildtime], the first round posts
                        // 244 and the next posts 68. contains and remove compare with equals, and
                        // remove drops only the first occurrence, so a key listed twice runs
                        // twice.
                        if (cmdList.contains("get_buildtime")) {//编译时间
                            Log.d("NfcThread", "获取 编译时间");
                            cmdList.remove("get_buildtime");
                            // break ends this round; the posted code runs next and, if it
                            // succeeds, posts 403 again to pick the following key.
                            handler.sendEmptyMessage(244);
                            break;
                        }

                        if (cmdList.contains("post_clearnv")) {//清除NV
                            Log.d("NfcThread", "清除NV");
                            cmdList.remove("post_clearnv");
                            handler.sendEmptyMessage(57);
                            break;
                        }

                        if (cmdList.contains("isbind")) {//获取 绑定状态
                            Log.d("NfcThread", "绑定状态");
                            cmdList.remove("isbind");
                            handler.sendEmptyMessage(85);
                            break;
                        }

                        if (cmdList.contains("post_battype")) {//设置电池类型
                            Log.d("NfcThread", "设置电池类型");
                            cmdList.remove("post_battype");
                            handler.sendEmptyMessage(60);
                            break;
                        }

                        if (cmdList.contains("get_battype")) {//读取电池类型
                            Log.d("NfcThread", "读取电池类型");
                            cmdList.remove("get_battype");
                            handler.sendEmptyMessage(61);
                            break;
                        }

                        if (cmdList.contains("postadc")) {
                            Log.d("NfcThread", "设置 ADC电压");
                            cmdList.remove("postadc");
                            handler.sendEmptyMessage(108);
                            break;
                        }

                        if (cmdList.contains("whole_test")) {
                            Log.d("NfcThread", "设置 整机测试");
                            cmdList.remove("whole_test");
                            handler.sendEmptyMessage(130);
                            break;
                        }

                        if (cmdList.contains("get_pcba")) {
                            Log.d("NfcThread", "获取 PCBA信息");
                            cmdList.remove("get_pcba");
                            handler.sendEmptyMessage(128);
                            break;
                        }

                        if (cmdList.contains("get_pcbawifi")) {
                            Log.d("NfcThread", "获取 PCBA Wifi信息");
                            cmdList.remove("get_pcbawifi");
                            handler.sendEmptyMessage(1291);
                            break;
                        }

                        if (cmdList.contains("get_pcbanb")) {
                            Log.d("NfcThread", "获取 PCBA NB信息");
                            cmdList.remove("get_pcbanb");
                            handler.sendEmptyMessage(1292);
                            break;
                        }

                        if (cmdList.contains("get_pcbasim")) {
                            Log.d("NfcThread", "获取 PCBA IMSI信息");
                            cmdList.remove("get_pcbasim");
                            handler.sendEmptyMessage(1293);
                            break;
                        }

                        if (cmdList.contains("get_pcbnbcgsn")) {
                            Log.d("NfcThread", "获取 PCBA NB_CGSN信息");
                            cmdList.remove("get_pcbnbcgsn");
                            handler.sendEmptyMessage(1294);
                            break;
                        }

                        // These three keys are dispatched without a log line; otherwise they work
                        // like the others.
                        if (cmdList.contains("get_imei")) {
                            cmdList.remove("get_imei");
                            handler.sendEmptyMessage(52);
                            break;
                        }

                        if (cmdList.contains("get_imsi")) {
                            cmdList.remove("get_imsi");
                            handler.sendEmptyMessage(53);
                            break;
                        }

                        if (cmdList.contains("get_gsv")) {
                            cmdList.remove("get_gsv");
                            handler.sendEmptyMessage(54);
                            break;
                        }

                        if (cmdList.contains("devicetime")) {
                            Log.d("NfcThread", "获取 设备时间");
                            cmdList.remove("devicetime");
                            handler.sendEmptyMessage(131);
                            break;
                        }

                        if (cmdList.contains("sversion")) {
                            Log.d("NfcThread", "获取 软件版本号");
                            cmdList.remove("sversion");
                            handler.sendEmptyMessage(65);
                            break;
                        }

                        if (cmdList.contains("get_pwdstate")) {
                            Log.d("NfcThread", "获取 是否加密");
                            cmdList.remove("get_pwdstate");
                            handler.sendEmptyMessage(118);
                            break;
                        }

                        if (cmdList.contains("get_low_power")) {
                            Log.d("NfcThread", "设置 蓝牙低功耗状态");
                            cmdList.remove("get_low_power");
                            handler.sendEmptyMessage(45);
                            break;
                        }

                        // equals is used for the match, so the list entry has to carry this
                        // leading space exactly as written.
                        if (cmdList.contains(" screen_refresh")) {
                            Log.d("NfcThread", "查询 屏刷新次数");
                            cmdList.remove(" screen_refresh");
                            handler.sendEmptyMessage(44);
                            break;
                        }

                        // Code 87 is the multi-packet read, which first sends code 987 and then
                        // repeats 87 while Analysis reports more data.
                        if (cmdList.contains("nfc_label")) {
                            Log.d("NfcThread", "获取 NFC标签");
                            cmdList.remove("nfc_label");
                            handler.sendEmptyMessage(87);
                            break;
                        }

                        if (cmdList.contains("get_esldef")) {
                            Log.d("NfcThread", "获取 设备用途");
                            cmdList.remove("get_esldef");
                            handler.sendEmptyMessage(74);
                            break;
                        }

                        if (cmdList.contains("post_power")) {
                            Log.d("NfcThread", "设置 蓝牙功率");
                            cmdList.remove("post_power");
                            handler.sendEmptyMessage(42);
                            break;
                        }

                        // Matching is exact, so post_power and post_power1 are separate keys; when
                        // both are present, post_power runs first.
                        if (cmdList.contains("post_power1")) {
                            Log.d("NfcThread", "设置 工厂蓝牙广播功率与间隔参数");
                            cmdList.remove("post_power1");
                            handler.sendEmptyMessage(43);
                            break;
                        }

                        if (cmdList.contains("updatetime")) {
                            Log.d("NfcThread", "更新时间");
                            cmdList.remove("updatetime");
                            handler.sendEmptyMessage(69);
                            break;
                        }

                        if (cmdList.contains("time_adjust")) {
                            Log.d("NfcThread", "校准时间");
                            cmdList.remove("time_adjust");
                            handler.sendEmptyMessage(36);
                            break;
                        }

                        if (cmdList.contains("hversion")) {
                            Log.d("NfcThread", "获取 硬件版本号");
                            cmdList.remove("hversion");
                            handler.sendEmptyMessage(70);
                            break;
                        }

                        if (cmdList.contains("set_esldef")) {
                            Log.d("NfcThread", "设置 设备用途");
                            cmdList.remove("set_esldef");
                            handler.sendEmptyMessage(66);
                            break;
                        }

                        if (cmdList.contains("set_wifimac")) {
                            Log.d("NfcThread", "设置 Wifi MAC 地址");
                            cmdList.remove("set_wifimac");
                            handler.sendEmptyMessage(73);
                            break;
                        }

                        if (cmdList.contains("mac")) {
                            Log.d("NfcThread", "获取 MAC");
                            cmdList.remove("mac");
                            handler.sendEmptyMessage(67);
                            break;
                        }

                        if (cmdList.contains("batter")) {
                            Log.d("NfcThread", "获取 电量");
                            cmdList.remove("batter");
                            handler.sendEmptyMessage(68);
                            break;
                        }

                        // The five IC keys map to consecutive codes 1000 to 1004, and all of them
                        // go through the shared NfcInter case.
                        if (cmdList.contains("get_ic_number0")) {
                            Log.d("NfcThread", "获取 IC0");
                            cmdList.remove("get_ic_number0");
                            handler.sendEmptyMessage(1000);
                            break;
                        }

                        if (cmdList.contains("get_ic_number1")) {
                            Log.d("NfcThread", "获取 IC1");
                            cmdList.remove("get_ic_number1");
                            handler.sendEmptyMessage(1001);
                            break;
                        }
                        if (cmdList.contains("get_ic_number2")) {
                            Log.d("NfcThread", "获取 IC2");
                            cmdList.remove("get_ic_number2");
                            handler.sendEmptyMessage(1002);
                            break;
                        }
                        if (cmdList.contains("get_ic_number3")) {
                            Log.d("NfcThread", "获取 IC3");
                            cmdList.remove("get_ic_number3");
                            handler.sendEmptyMessage(1003);
                            break;
                        }
                        if (cmdList.contains("get_ic_number4")) {
                            Log.d("NfcThread", "获取 IC4");
                            cmdList.remove("get_ic_number4");
                            handler.sendEmptyMessage(1004);
                            break;
                        }

                        if (cmdList.contains("set_factory")) {
                            Log.d("NfcThread", "设置 初始化");
                            cmdList.remove("set_factory");
                            handler.sendEmptyMessage(37);
                            break;
                        }

                        if (cmdList.contains("post_poe_reset")) {
                            Log.w("NfcThread", "POE 重置");
                            cmdList.remove("post_poe_reset");
                            handler.sendEmptyMessage(62);
                            break;
                        }

                        if (cmdList.contains("screen_size")) {
                            Log.d("NfcThread", "设置 屏尺寸");
                            cmdList.remove("screen_size");
                            handler.sendEmptyMessage(88);
                            break;
                        }

                        if (cmdList.contains("post_basebind")) {
                            Log.d("NfcThread", "基站 绑定设置 ");
                            cmdList.remove("post_basebind");
                            handler.sendEmptyMessage(50);
                            break;
                        }

                        if (cmdList.contains("post_baseparam")) {
                            Log.d("NfcThread", "基站 运行参数");
                            cmdList.remove("post_baseparam");
                            handler.sendEmptyMessage(51);
                            break;
                        }

                        if (cmdList.contains("set_bind")) {
                            Log.d("NfcThread", "设置 绑定与解绑");
                            cmdList.remove("set_bind");
                            handler.sendEmptyMessage(89);
                            break;
                        }
                        if (cmdList.contains("post_bindv2")) {
                            Log.w("NfcThread", "设置 绑定与解绑");
                            cmdList.remove("post_bindv2");
                            handler.sendEmptyMessage(58);
                            break;
                        }

                        if (cmdList.contains("post_user_name")) {
                            Log.w("NfcThread", "设置 用户名称");
                            cmdList.remove("post_user_name");
                            handler.sendEmptyMessage(46);
                            break;
                        }
                        if (cmdList.contains("post_pass_pwd")) {
                            Log.w("NfcThread", "设置 用户密码");
                            cmdList.remove("post_pass_pwd");
                            handler.sendEmptyMessage(47);
                            break;
                        }
                        if (cmdList.contains("get_user_name")) {
                            Log.w("NfcThread", "获取  用户名称");
                            cmdList.remove("get_user_name");
                            handler.sendEmptyMessage(48);
                            break;
                        }
                        if (cmdList.contains("get_pass_pwd")) {
                            Log.w("NfcThread", "获取  用户密码");
                            cmdList.remove("get_pass_pwd");
                            handler.sendEmptyMessage(49);
                            break;
                        }

                        if (cmdList.contains("ap0_name")) {
                            Log.d("NfcThread", "设置 AP0名称");
                            cmdList.remove("ap0_name");
                            handler.sendEmptyMessage(96);
                            break;
                        }

                        if (cmdList.contains("ap0_pwd")) {
                            Log.d("NfcThread", "设置 AP0密钥");
                            cmdList.remove("ap0_pwd");
                            handler.sendEmptyMessage(97);
                            break;
                        }
                        if (cmdList.contains("get_wifiname")) {
                            Log.d("NfcThread", "获取 AP0名称");
                            cmdList.remove("get_wifiname");
                            handler.sendEmptyMessage(125);
                            break;
                        }
                        if (cmdList.contains("get_wifipwd")) {
                            Log.d("NfcThread", "获取 AP0密码");
                            cmdList.remove("get_wifipwd");
                            handler.sendEmptyMessage(126);
                            break;
                        }

                        if (cmdList.contains("ap1_name")) {
                            Log.d("NfcThread", "设置 AP1名称");
                            cmdList.remove("ap1_name");
                            handler.sendEmptyMessage(134);
                            break;
                        }

                        if (cmdList.contains("ap1_pwd")) {
                            Log.d("NfcThread", "设置 AP1密钥");
                            cmdList.remove("ap1_pwd");
                            handler.sendEmptyMessage(135);
                            break;
                        }

                        if (cmdList.contains("serveruri")) {
                            Log.d("NfcThread", "设置 服务器IP");
                            cmdList.remove("serveruri");
                            handler.sendEmptyMessage(98);
                            break;
                        }

                        if (cmdList.contains("get_serverip")) {
                            Log.d("NfcThread", "获取 服务器IP");
                            cmdList.remove("get_serverip");
                            handler.sendEmptyMessage(123);
                            break;
                        }
                        if (cmdList.contains("serverport")) {
                            Log.d("NfcThread", "设置 服务器端口");
                            cmdList.remove("serverport");
                            handler.sendEmptyMessage(99);
                            break;
                        }

                        if (cmdList.contains("get_serverport")) {
                            Log.d("NfcThread", "获取 服务器Port");
                            cmdList.remove("get_serverport");
                            handler.sendEmptyMessage(124);
                            break;
                        }


                        if (cmdList.contains("wifi_worktime")) {
                            Log.d("NfcThread", "设置 Wifi工作时间");
                            cmdList.remove("wifi_worktime");
                            handler.sendEmptyMessage(132);
                            break;
                        }

                        // Each debug key is its own exact string, so get_wifidebug does not also
                        // match get_wifidebug1 to get_wifidebug3.
                        if (cmdList.contains("get_wifidebug")) {
                            Log.d("NfcThread", "获取 Wifi调试信息0");
                            cmdList.remove("get_wifidebug");
                            handler.sendEmptyMessage(240);
                            break;
                        }
                        if (cmdList.contains("get_wifidebug1")) {
                            Log.d("NfcThread", "获取 Wifi调试信息1");
                            cmdList.remove("get_wifidebug1");
                            handler.sendEmptyMessage(241);
                            break;
                        }
                        if (cmdList.contains("get_wifidebug2")) {
                            Log.d("NfcThread", "获取 Wifi调试信息2");
                            cmdList.remove("get_wifidebug2");
                            handler.sendEmptyMessage(242);
                            break;
                        }
                        if (cmdList.contains("get_wifidebug3")) {
                            Log.d("NfcThread", "获取 Wifi调试信息3");
                            cmdList.remove("get_wifidebug3");
                            handler.sendEmptyMessage(243);
                            break;
                        }

                        if (cmdList.contains("post_garousel")) {
                            Log.d("NfcThread", "设置 轮播");
                            cmdList.remove("post_garousel");
                            handler.sendEmptyMessage(56);
                            break;
                        }

                        // post_local and get_local are served by the ticket cases 121 and 122
                        // through NfcCommands, not by NfcInter.
                        if (cmdList.contains("post_local")) {
                            Log.d("NfcThread", "设置 位置");
                            cmdList.remove("post_local");
                            handler.sendEmptyMessage(121);
                            break;
                        }

                        if (cmdList.contains("get_local")) {
                            Log.d("NfcThread", "获取 位置");
                            cmdList.remove("get_local");
                            handler.sendEmptyMessage(122);
                            break;
                        }

                        if (cmdList.contains("post_auth0")) {
                            Log.d("NfcThread", "设置 授权");
                            cmdList.remove("post_auth0");
                            handler.sendEmptyMessage(600);
                            break;
                        }
                        if (cmdList.contains("getauth")) {
                            Log.d("NfcThread", "获取 授权状态");
                            cmdList.remove("getauth");
                            handler.sendEmptyMessage(86);
                            break;
                        }
                        if (cmdList.contains("postserail")) {
                            Log.d("NfcThread", "设置 序号");
                            cmdList.remove("postserail");
                            handler.sendEmptyMessage(24);
                            break;
                        }
                        if (cmdList.contains("posteslpwd")) {
                            Log.d("NfcThread", "设置 通讯密码");
                            cmdList.remove("posteslpwd");
                            handler.sendEmptyMessage(106);
                            break;
                        }
                        if (cmdList.contains("postgroup")) {
                            Log.d("NfcThread", "设置 组号");
                            cmdList.remove("postgroup");
                            handler.sendEmptyMessage(26);
                            break;
                        }

                        if (cmdList.contains("set_dhcp")) {
                            Log.d("NfcThread", "设置 DHCP");
                            cmdList.remove("set_dhcp");
                            handler.sendEmptyMessage(75);
                            break;
                        }
                        if (cmdList.contains("set_IP")) {
                            Log.d("NfcThread", "设置 IP");
                            cmdList.remove("set_IP");
                            handler.sendEmptyMessage(76);
                            break;
                        }
                        if (cmdList.contains("get_IP")) {
                            Log.d("NfcThread", "获取 IP");
                            cmdList.remove("get_IP");
                            handler.sendEmptyMessage(77);
                            break;
                        }

                        if (cmdList.contains("timer0")) {
                            Log.d("NfcThread", "定时器 0");
                            cmdList.remove("timer0");
                            handler.sendEmptyMessage(218);
                            break;
                        }
                        if (cmdList.contains("timer1")) {
                            Log.d("NfcThread", "定时器 1");
                            cmdList.remove("timer1");
                            handler.sendEmptyMessage(219);
                            break;
                        }
                        if (cmdList.contains("change_broadcast")) {
                            Log.d("NfcThread", "设置 蓝牙广播帧");
                            cmdList.remove("change_broadcast");
                            handler.sendEmptyMessage(71);
                            break;
                        }

                        if (cmdList.contains("postdefpwd")) {
                            Log.d("NfcThread", "设置  默认密钥");
                            cmdList.remove("postdefpwd");
                            handler.sendEmptyMessage(109);
                            break;
                        }

                        if (cmdList.contains("get_blevalue")) {
                            Log.d("NfcThread", "获取 蓝牙频偏值");
                            cmdList.remove("get_blevalue");
                            handler.sendEmptyMessage(41);
                            break;
                        }

                        if (cmdList.contains("set_ble_work")) {
                            Log.d("NfcThread", "蓝牙工作时间");
                            cmdList.remove("set_ble_work");
                            handler.sendEmptyMessage(120);
                            break;
                        }

                        // Code 30 sends the frames held in nfcObj.list_pic, which has to be filled
                        // before Train_CMD; the list is emptied when the chain completes.
                        if (cmdList.contains("post_save_data2")) {
                            Log.d("NfcThread", "设置  图片数据");
                            cmdList.remove("post_save_data2");
                            handler.sendEmptyMessage(30);
                            break;
                        }

                        if (cmdList.contains("post_clear_screen")) {
                            Log.d("NfcThread", "清屏");
                            cmdList.remove("post_clear_screen");
                            handler.sendEmptyMessage(29);
                            break;
                        }

                        if (cmdList.contains("openwifi")) {
                            Log.d("NfcThread", "Open Wifi");
                            cmdList.remove("openwifi");
                            handler.sendEmptyMessage(119);
                            break;
                        }


                        if (cmdList.contains("post_show_pic")) {
                            Log.d("NfcThread", "显示图片");
                            cmdList.remove("post_show_pic");
                            handler.sendEmptyMessage(40);
                            break;
                        }

                        if (cmdList.contains("ota_start")) {
                            Log.d("NfcThread", "打开  OTA");
                            cmdList.remove("ota_start");
                            handler.sendEmptyMessage(32);
                            break;
                        }
                        if (cmdList.contains("ota_enable")) {
                            Log.d("NfcThread", "获取 OTA状态");
                            cmdList.remove("ota_enable");
                            handler.sendEmptyMessage(33);
                            break;
                        }
                        // Code 34 hands the whole OTA list to RecordUploader in one step, with the
                        // longer 15-second timeout.
                        if (cmdList.contains("ota_train")) {
                            Log.d("NfcThread", "OTA中。。。");
                            cmdList.remove("ota_train");
                            handler.sendEmptyMessage(34);
                            break;
                        }
                        // Code 78 is the GPIO write; it reads gpio_data and gpio_loop from nfcObj
                        // when it runs, not when the key is queued.
                        if (cmdList.contains("gpio_data")) {
                            Log.w("NfcThread", "gpio数据");
                            cmdList.remove("gpio_data");
                            handler.sendEmptyMessage(78);
                            break;
                        }
                        // Code 256 sends nfcObj.tmpdata exactly as given, with no NfcInter
                        // framing.
                        if (cmdList.contains("tmpcmd")) {
                            Log.d("NfcThread", "临时命令");
                            cmdList.remove("tmpcmd");
                            handler.sendEmptyMessage(256);
                            break;
                        }
                        // Checked last, so the reboot is sent only after every other recognised
                        // key in the list has been handled.
                        if (cmdList.contains("esl_reboot")) {
                            Log.d("NfcThread", "重启");
                            cmdList.remove("esl_reboot");
                            handler.sendEmptyMessage(100);
                            break;
                        }


                        // Reached only when no recognised key is left. Clearing also drops any
                        // keys this dispatcher does not know, and emptying list_pic stops the next
                        // Train_CMD from resending old frames.
                        cmdList.clear();
                        nfcObj.list_pic.clear();
                        if (callBack != null) {
                            callBack.Train_SUCC();
                        }
                        break;
                    case 404:
                        // Fires when a step has not removed its timeout in time. It is reported as
                        // code 14 with result 0.
                        Log.d("NfcThread", "启动 超时");
                        notifyFail(14, 0);
                        // Set again here because notifyFail clears running only when a callback is
                        // registered.
                        running = false;
                        break;
                    // Stores the raw reply as a hex string under NfcKey.TmpCmd. A null reply fails
                    // the step through notifyFail with code 100, and err_info is not written.
                    case 256: {
                        handler.sendEmptyMessageDelayed(404, 5000);
                        byte[] rep = card.transceive(nfcObj.tmpdata);
                        if (rep == null) {
                            notifyFail(msg.what, 100);
                        } else {
                            nfcObj.save(NfcKey.TmpCmd, HexUtil.toHexString(rep));
                            handler.sendEmptyMessage(403);
                        }
                        break;
                    }
                    // Every code listed here uses the same single exchange: NfcInter builds the
                    // frame for the code from nfcObj, and Analysis takes the reply together with
                    // nfcObj and returns the step status. This path does not write err_info.
                    case 24: case 26: case 29: case 32: case 33: case 36: case 37:
                    case 40: case 41: case 42: case 43: case 44: case 45: case 46: case 47:
                    case 48: case 49: case 50: case 51: case 52: case 53: case 54:
                    case 56: case 57: case 58: case 60: case 61: case 62:
                    case 65: case 66: case 67: case 68: case 69: case 70: case 71:
                    case 73: case 74: case 75: case 76: case 77:
                    case 85: case 86: case 88: case 89:
                    case 96: case 97: case 98: case 99: case 100:
                    case 106: case 108: case 109:
                    case 118: case 119: case 120: case 123: case 124: case 125: case 126:
                    case 128: case 130: case 131: case 132: case 134: case 135:
                    case 218: case 219:
                    case 240: case 241: case 242: case 243: case 244:
                    case 600:
                    case 1000: case 1001: case 1002: case 1003: case 1004:
                    case 1291: case 1292: case 1293: case 1294:
                        // If the exchange returns after the 5 seconds are up, the due 404 sits in
                        // the queue ahead of the 403 posted on success. The step is then reported
                        // as failed, and that 403 stops because running was cleared.
                        handler.sendEmptyMessageDelayed(404, 5000);
                        txData = NfcInter.GetNfcCmd(msg.what, nfcObj);
                        rxData = card.transceive(txData);
                        lastResult = NfcInter.Analysis(msg.what, nfcObj, rxData);
                        if (lastResult != 0) {
                            notifyFail(msg.what, lastResult);
                        } else {
                            handler.sendEmptyMessage(403);
                        }
                        break;
                    default:
                        // A code without its own case is passed over, and the chain moves straight
                        // on to the next key.
                        handler.sendEmptyMessage(403);
                        break;
                }
            }

        };
        // Released only after handler is assigned and before loop, because Looper.loop does not
        // return while the looper runs.
        ready.countDown();
        // Processes the posted messages one at a time on this thread; nothing in this class quits
        // the loop.
        Looper.loop();
    }

    /**
     * Every use null-checks the callback, so it may be left unset. In that case no result is
     * reported, and notifyFail leaves running set.
     */
    public void setCallBack(NfcCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * Has to be set before Init_CMD or Train_CMD, since both write nfcObj.err_info at once on the
     * caller's thread.
     */
    public void setNfcObj(NfcObj nfcObj) {
        this.nfcObj = nfcObj;
    }

    /**
     * Read only by case 400, so a new tag takes effect at the next Init_CMD.
     */
    public void setTag(Tag tag) {
        this.tag = tag;
    }

    /**
     * Removes the pending timeout so that the step that just failed is not reported a second time
     * by 404. The error text, where there is any, has been written by the caller before this call.
     */
    private void notifyFail(int cmd, int code) {
        handler.removeMessages(404);
        if (callBack != null) {
            // running is cleared only inside the callback check, so without a callback it stays
            // true after a failure, even though no further 403 is posted.
            if (running) {
                running = false;
            }
            callBack.Train_FAIL();
        }
    }
}

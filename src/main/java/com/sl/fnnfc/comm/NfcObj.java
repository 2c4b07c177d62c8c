/*
 * Collects requests for an NFC label as an ordered list of command-name strings, plus the
 * parameter fields each command needs. Each setter or getter-style method stores its arguments in
 * fields and appends its command name to list_cmd only if the name is not already there. A name
 * therefore appears once, keeps the position of its first request, and later calls only overwrite
 * its parameters. Nothing here talks to a device: list_cmd, the protected parameter fields, the
 * picture list and the OTA list are read from outside. Results are written into a JSONObject
 * through the save methods and read back with get, and clear() empties the queue and the results.
 */
package com.sl.fnnfc.comm;

import com.sl.nfc.NfcInter;
import com.sl.fnble.FrameUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NfcObj implements NfcCommand{
    /**
     * Starts as whatever NfcInter.GetConfing(1) returns when the object is built; setCurrPwd
     * replaces it with a six-character form.
     */
    protected String currPwd = NfcInter.GetConfing(1);
    /**
     * Written together with the static Esl_Type by setEslType, so it holds this object's own copy
     * of the last type set through it.
     */
    protected int device = 0;
    protected String err_info = "";
    private String wifimac;
    /**
     * Default used until setCmdTime replaces it; the replacement string is stored as given, with
     * no format check.
     */
    private String settime ="20200101120000";

    //设置标签是否绑定基站
    protected int isBind;

    //设备类型
    public static int Esl_Type;
    //选择码
    protected int nfcesldef = 0;

    //ble 工作时段
    protected int ble_sh ;
    protected int ble_sm ;
    protected int ble_eh ;
    protected int ble_em ;
    protected int ble_en ;

    //wifi 工作时段
    protected int wifi_sh ;
    protected int wifi_sm ;
    protected int wifi_eh ;
    protected int wifi_em ;
    protected int wifi_inter ;
    protected int wifi_timeen ;

    /**
     * Set together by setCmdChBroad and stored as given, without the 0.625 conversion that
     * setCmdBlePower applies.
     */
    protected int br_def_adv;
    protected int br_tmp_adv;
    protected int br_tmp_time;
    //adjust
    protected int adjust_num;
    protected int adjust_sss;
    //dhcp
    private int dhcp = 0;
    /**
     * Filled by setIP from its three arguments in order: ip from ip0, mask from ip1, gay from ip2.
     */
    private int ip = 0;
    private int mask = 0;
    private int gay = 0;

    //gpio
    public byte gpio_data[];
    /**
     * Stored by setGpioData alongside gpio_data, which keeps the caller's array itself, so later
     * changes to that array are seen here.
     */
    public boolean gpio_loop = false;

    //清屏动作
    protected int cls_a = 0;
    protected int cls_b = 0;
    //电池
    protected int battype = 0;
    //用户名
    protected String user_name = "";
    //用户密码
    protected String user_pass = "";
    //wifi名称
    protected String wifi_name = "";
    //wifi密码
    protected String wifi_passwd = "";
    //ap1名称
    protected String ap1_name = "";
    //ap1密码
    protected String ap1_passwd = "";
    //serverIP
    protected String server_uri = "";
    //serverPort
    protected String server_port = "";
    //授权码
    protected String auth = "";
    //串口设置
    protected int serail = 0;
    //修改前密码
    protected String old_pwd = "";
    //修改后密码
    protected String new_pwd = "";
    //分组
    protected int group = 0;
    //基站绑定
    protected int base_bind = 0;
    //基站运行参数
    protected int base_run_p1 = 0;
    protected int base_run_p2 = 0;
    //电池电压
    protected double ADC = 0;
    //复位默认密码
    protected String reset_def = "";

    //临时命令
    protected int tmp_power = 0x0f;
    /**
     * Default 0x0020 until a setCmdBlePower overload replaces it with an interval divided by
     * 0.625.
     */
    protected int tmp_broadcaset = 0x0020;//32
    protected int tmp_start_h = 0;
    protected int tmp_start_m = 0;
    protected int tmp_low_time = 0;
    /**
     * Only the lowest bit of the caller's value is kept, so this is always 0 or 1 once a setter
     * has run.
     */
    protected byte tmp_active = 0;

    //轮播设置
    protected int gar_sh = 0;
    protected int gar_sm = 0;
    protected int gar_eh = 0;
    protected int gar_em = 0;
    protected int gar_interval = 0;
    protected int gar_en = 0;
    //整机测试
    protected int wholetest = 0;

    protected int screensize = 0;

    //定时器0
    protected int timer0_epd1;
    protected int timer0_epd2;
    /**
     * Holds the year minus 2000, forced to 0 when that offset is below 20 (see setCmdTimer0).
     */
    protected int timer0_Y;
    protected int timer0_M;
    protected int timer0_D;
    protected int timer0_h;
    protected int timer0_m;
    //定时器1
    protected int timer1_epd1;
    protected int timer1_epd2;
    protected int timer1_Y;
    protected int timer1_M;
    protected int timer1_D;
    protected int timer1_h;
    protected int timer1_m;

    //返回数据
    private JSONObject json;
    //图片A类型
    protected int pic_typeA = 0;
    //图片B类型
    protected int pic_typeB = 0;
    //图片数据
    protected List<FrameData> list_pic;

    //临时数据
    protected byte[] tmpdata = null;
    //命令列表
    protected List<String> list_cmd = null;
    //OTA缓冲数据
    protected List<ResponseBuilder> list_ota;

    //位置信息
    protected String city ;
    protected int line;
    protected int train_code;
    protected int carry_code;
    protected int train_no;
    protected int carry_no;
    protected int ring_no;

    /**
     * Set by setCmdBindV2 and queued as post_bindv2.
     */
    protected int uuid;

    /**
     * Builds empty command, OTA and picture lists and an empty result object, so every setter can
     * append without a null check.
     */
    public NfcObj(){
        if( list_cmd == null){
            list_cmd = new ArrayList<>();
        }else{
            list_cmd.clear();
        }
        if( list_ota == null){
            list_ota = new ArrayList<>();
        }else{
            list_ota.clear();
        }

        json = new JSONObject();

        if( list_pic == null){
            list_pic = new ArrayList<>();
        }
        list_pic.clear();
    }

    /**
     * Stores the value and queues post_basebind. The contains check used throughout keeps each
     * name once: a second call only overwrites base_bind and leaves the queue order unchanged.
     */
    public void BaseBindTime(int bind) {
        base_bind = bind;
        if( !list_cmd.contains("post_basebind") ) {
            list_cmd.add("post_basebind");
        }
    }

    public void BaseRunParam(int p1,int p2){
        base_run_p1 = p1;
        base_run_p2 = p2;
        if( !list_cmd.contains("post_baseparam") ) {
            list_cmd.add("post_baseparam");
        }
    }

    public void ClearNV(){
        if( !list_cmd.contains("post_clearnv") ) {
            list_cmd.add("post_clearnv");
        }
    }

    public void GetNfcLabel(){
        if( !list_cmd.contains("nfc_label") ) {
            list_cmd.add("nfc_label");
        }
    }

    public void ReBoot(){
        if( !list_cmd.contains("esl_reboot") ) {
            list_cmd.add("esl_reboot");
        }
    }

    /**
     * Esl_Type is static, so this returns the type last set through setEslType on any instance,
     * not just one.
     */
    public static int getEsl_Type() {
        return Esl_Type;
    }

    // 获取OTA列表
    List<ResponseBuilder> getOtaList(){
        // Returns the list object itself, which setOTAData and clear() empty and refill in place.
        return list_ota;
    }
    //清除数据
    public void clear(){
        // Resets the queue, the Wi-Fi and server strings, auth, the error text, the OTA and
        // picture lists and the results. Other parameter fields, such as ap1_name, user_name and
        // the timers, keep their values and are reused if their command is queued again.
        list_cmd.clear();
        wifi_name = "";
        wifi_passwd = "";
        server_uri = "";
        server_port = "";
        err_info = "";
        auth = "";
        list_ota.clear();
        list_pic.clear();
        // A new object is made instead of emptying the old one, so a JSONObject obtained earlier
        // from getJson still holds the previous results.
        json = new JSONObject();
    }

    //返回json数据
    public Object get(String key){
        // opt returns null when the key has never been saved, so callers must expect null as well
        // as the stored type.
        return json.opt(key);
    }
    //字符串转数据--------
    protected byte[] getAuthBytes(){
        // Converts the hex text stored by setCmdAuth into bytes using FrameUtil.fromHex.
        return FrameUtil.fromHex(auth);
    }

    /**
     * Only queues get_battype; it returns nothing and reads no value.
     */
    public void getBatType(){
        if( !list_cmd.contains("get_battype") ) {
            list_cmd.add("get_battype");
        }
    }
    public String getErr_info(){return err_info;}
    public void getEslDef(){
        if( !list_cmd.contains("get_esldef") ) {
            list_cmd.add("get_esldef");
        }
    }

    public void getGSV(){
        if( !list_cmd.contains("get_gsv") ) {
            list_cmd.add("get_gsv");
        }
    }
    public void getIMEI(){
        if( !list_cmd.contains("get_imei") ) {
            list_cmd.add("get_imei");
        }
    }
    public void getIP(){
        if( !list_cmd.contains("get_IP") ) {
            list_cmd.add("get_IP");
        }
    }
    public JSONObject getJson() {
        return json;
    }
    public List<String> getList_cmd() {
        return list_cmd;
    }
    public void getSN(){
        if( !list_cmd.contains("get_imsi") ) {
            list_cmd.add("get_imsi");
        }
    }
    /**
     * Queues the name read before the password read, each at most once.
     */
    public void getUserInfo(){
        if( !list_cmd.contains("get_user_name") ) {
            list_cmd.add("get_user_name");
        }
        if( !list_cmd.contains("get_pass_pwd") ) {
            list_cmd.add("get_pass_pwd");
        }

    }

    /**
     * A JSONException is printed and swallowed, so a failed put leaves the key unset and the
     * caller is not told.
     */
    protected void save(String key,Object obj){
        try {
            json.put(key,obj);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Stores a boolean result; saveZ below does exactly the same.
     */
    public void saveB(String key,boolean val){
        try {
            json.put(key,val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * org.json rejects NaN and infinite doubles with JSONException, which is printed here, and the
     * key is simply not stored.
     */
    public void saveD(String key,double val){
        try {
            json.put(key,val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    protected void saveI(String key,int val){
        try {
            json.put(key,val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void saveS(String key,String val){
        try {
            json.put(key,val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    /**
     * Same as saveB: stores a boolean under the key and prints any JSONException.
     */
    public void saveZ(String key,boolean val){
        try {
            json.put(key,val);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void setBatType(int battype){
        this.battype = battype;
        if( !list_cmd.contains("post_battype") ) {
            list_cmd.add("post_battype");
        }
    }

    /**
     * Stores the voltage value and queues postadc.
     */
    public void setCmdADC(double adc){
        this.ADC = adc;
        if( !list_cmd.contains("postadc") ) {
            list_cmd.add("postadc");
        }
    }

    /**
     * On the first call this queues ap0_name before ap0_pwd; repeated calls only replace the two
     * strings.
     */
    public void setCmdAP0(String wifi_name,String wifi_passwd){
        this.wifi_name = wifi_name;
        if( !list_cmd.contains("ap0_name") ) {
            list_cmd.add("ap0_name");
        }
        this.wifi_passwd = wifi_passwd;
        if( !list_cmd.contains("ap0_pwd") ) {
            list_cmd.add("ap0_pwd");
        }
    }

    public void setCmdAP1(String name,String pass){
        this.ap1_name = name;
        if( !list_cmd.contains("ap1_name") ) {
            list_cmd.add("ap1_name");
        }
        this.ap1_passwd = pass;
        if( !list_cmd.contains("ap1_pwd") ) {
            list_cmd.add("ap1_pwd");
        }
    }

    /**
     * The string is kept as given; getAuthBytes converts it to bytes later.
     */
    public void setCmdAuth(String auth){
        this.auth = auth;
        if( !list_cmd.contains("post_auth0") ) {
            list_cmd.add("post_auth0");
        }
    }

    public void setCmdBatter(){
        if( !list_cmd.contains("batter") ) {
            list_cmd.add("batter");
        }
    }
    /**
     * The boolean is stored as 1 or 0 before set_bind is queued.
     */
    public void setCmdBind(boolean value){
        if( value ) isBind = 1;
        else isBind = 0;
        if( !list_cmd.contains("set_bind") ) {
            list_cmd.add("set_bind");
        }
    }

    public void setCmdBindV2(int uuid){
        this.uuid = uuid;
        if( !list_cmd.contains("post_bindv2") ) {
            list_cmd.add("post_bindv2");
        }
    }

    public void setCmdBleCloseTime(int b_sh,int b_sm,int b_eh,int b_em,boolean val) {
        ble_sh = b_sh;
        ble_sm = b_sm;
        ble_eh = b_eh;
        ble_em = b_em;
        if( val ) ble_en = 1;
        else ble_en = 0;
        if( !list_cmd.contains("set_ble_work") ) {
            list_cmd.add("set_ble_work");
        }
    }

    /**
     * The interval is divided by 0.625 and truncated by the int cast. For example, br 100 gives
     * 160, and br 33 gives 52.8, which becomes 52. Only bit 0 of eps is kept, so 3 gives 1 and 2
     * gives 0.
     */
    public void setCmdBlePower(int power,int br,int h,int m,int time,int eps){
        tmp_power = power;
        //广播间隔按0.625换算
        tmp_broadcaset = (int) (br/0.625);
        tmp_start_h = h;
        tmp_start_m = m;
        tmp_low_time = time;
        tmp_active = (byte)(eps&1);
        if( !list_cmd.contains("post_power") ) {
            list_cmd.add("post_power");
        }
    }

    public void setCmdBlePowerState(){
        if( !list_cmd.contains("get_low_power") ) {
            list_cmd.add("get_low_power");
        }
    }

    public void setCmdBleValue() {
        if( !list_cmd.contains("get_blevalue") ) {
            list_cmd.add("get_blevalue");
        }
    }
    /**
     * All three values are stored unchanged before change_broadcast is queued.
     */
    public void setCmdChBroad(int def , int temp , int time) {
        br_def_adv = def;
        br_tmp_adv = temp;
        br_tmp_time = time;
        if( !list_cmd.contains("change_broadcast") ) {
            list_cmd.add("change_broadcast");
        }
    }

    public void setCmdClearScreen(int a , int b) {
        cls_a = a;
        cls_b = b;
        if( !list_cmd.contains("post_clear_screen") ) {
            list_cmd.add("post_clear_screen");
        }
    }

    public void setCmdDeviceTime(){
        if( !list_cmd.contains("devicetime") ) {
            list_cmd.add("devicetime");
        }
    }
    /**
     * The boolean becomes gar_en 1 or 0; the times and the interval are stored as given.
     */
    public void setCmdGarousel(int sh , int sm , int eh , int em,int interval,boolean value) {
        gar_sh = sh;
        gar_sm = sm;
        gar_eh = eh;
        gar_em = em;
        gar_interval = interval;
        if( value ) gar_en = 1;
        else gar_en = 0;
        if( !list_cmd.contains("post_garousel") ) {
            list_cmd.add("post_garousel");
        }
    }
    public void setCmdGetAP0(){
        if( !list_cmd.contains("get_wifiname") ) {
            list_cmd.add("get_wifiname");
        }
        if( !list_cmd.contains("get_wifipwd") ) {
            list_cmd.add("get_wifipwd");
        }
    }
    public void setCmdGetBuildTime(){
        if( !list_cmd.contains("get_buildtime") ) {
            list_cmd.add("get_buildtime");
        }
    }
    public void setCmdGetLocal(){
        if( !list_cmd.contains("get_local") ) {
            list_cmd.add("get_local");
        }
    }

    /**
     * Queues the server IP read before the port read.
     */
    public void setCmdGetServerConfig(){
        if( !list_cmd.contains("get_serverip") ) {
            list_cmd.add("get_serverip");
        }
        if( !list_cmd.contains("get_serverport") ) {
            list_cmd.add("get_serverport");
        }
    }
    public void setCmdGroup(int group) {
        this.group = group;
        if( !list_cmd.contains("postgroup") ) {
            list_cmd.add("postgroup");
        }
    }
    public void setCmdHV(){
        if( !list_cmd.contains("hversion") ) {
            list_cmd.add("hversion");
        }
    }

    /**
     * Queues five separate reads, numbered 0 to 4 in that order, each at most once.
     */
    public void setCmdIC() {
        if( !list_cmd.contains("get_ic_number0") ) {
            list_cmd.add("get_ic_number0");
        }
        if( !list_cmd.contains("get_ic_number1") ) {
            list_cmd.add("get_ic_number1");
        }
        if( !list_cmd.contains("get_ic_number2") ) {
            list_cmd.add("get_ic_number2");
        }
        if( !list_cmd.contains("get_ic_number3") ) {
            list_cmd.add("get_ic_number3");
        }
        if( !list_cmd.contains("get_ic_number4") ) {
            list_cmd.add("get_ic_number4");
        }
    }

    public void setCmdIsAuth(){
        if( !list_cmd.contains("getauth") ) {
            list_cmd.add("getauth");
        }
    }

    public void setCmdIsBind(){
        if( !list_cmd.contains("isbind") ) {
            list_cmd.add("isbind");
        }
    }

    public void setCmdIsPwd(){
        if( !list_cmd.contains("get_pwdstate") ) {
            list_cmd.add("get_pwdstate");
        }
    }
    public void setCmdMac(){
        if( !list_cmd.contains("mac") ) {
            list_cmd.add("mac");
        }
    }

    public void setCmdOTAStart(){
        if( !list_cmd.contains("ota_start") ) {
            list_cmd.add("ota_start");
        }
    }

    public void setCmdOTAStatus(){
        if( !list_cmd.contains("ota_enable") ) {
            list_cmd.add("ota_enable");
        }
    }

    public void setCmdOpenWifi(){
        if( !list_cmd.contains("openwifi") ) {
            list_cmd.add("openwifi");
        }
    }
    public void setCmdPCBA(){
        if( !list_cmd.contains("get_pcba") ) {
            list_cmd.add("get_pcba");
        }
    }
    /**
     * Only the four NfcConstant PCBA values queue a command; any other type returns without
     * changing anything.
     */
    public void setCmdPCBAInfo(int type){
        if( type == NfcConstant.PCBA_Wifi ) {
            if( !list_cmd.contains("get_pcbawifi") ) {
                list_cmd.add("get_pcbawifi");
            }
        }else if( type == NfcConstant.PCBA_NB ) {
            if( !list_cmd.contains("get_pcbanb") ) {
                list_cmd.add("get_pcbanb");
            }
        }else if( type == NfcConstant.PCBA_Sim ) {
            if( !list_cmd.contains("get_pcbasim") ) {
                list_cmd.add("get_pcbasim");
            }
        }else if( type == NfcConstant.PCBA_NB_CGSN ) {
            if( !list_cmd.contains("get_pcbnbcgsn") ) {
                list_cmd.add("get_pcbnbcgsn");
            }
        }
    }
    /**
     * The password is stored as given, without the six-character padding that setCmdResetPwd and
     * setCurrPwd apply.
     */
    public void setCmdResetDef(String pwd){
        reset_def = pwd;
        if( !list_cmd.contains("postdefpwd") ) {
            list_cmd.add("postdefpwd");
        }
    }

    /**
     * Both passwords are padded with "000000" and cut to six characters: "12" becomes "120000" and
     * "1234567" becomes "123456".
     */
    public void setCmdResetPwd(String old,String now){
        old_pwd = old+"000000";
        old_pwd = old_pwd.substring(0,6);
        new_pwd = now+"000000";
        new_pwd = new_pwd.substring(0,6);
        if( !list_cmd.contains("posteslpwd") ) {
            list_cmd.add("posteslpwd");
        }
    }

    public void setCmdSCreenTimes(){
        if( !list_cmd.contains(" screen_refresh") ) {
            list_cmd.add(" screen_refresh");
        }
    }

    public void setCmdSV(){
        if( !list_cmd.contains("sversion") ) {
            list_cmd.add("sversion");
        }
    }
    /**
     * If data is null or type is 0 or less, the method returns before anything is stored or
     * queued. The name is padded or cut to six characters. There is one FrameData per type, so
     * calling twice with type 2 overwrites the first entry's data, name and flag instead of adding
     * a second one. The post_save_data2 command is shared by all entries.
     */
    public void setCmdSaveDataV2(byte data[],int type,String name){
        if( data == null ) return ;
        if( type <= 0 ) return ;
        name = name+"000000";
        name = name.substring(0,6);

        FrameData pd = findPicByPos(type);
        if(pd == null){
            pd = new FrameData();
            list_pic.add(pd);
        }
        pd.setFlags((byte)1);
        pd.setData(data);
        pd.setType((byte) type);
        pd.setName(name);

        if( !list_cmd.contains("post_save_data2") ) {
            list_cmd.add("post_save_data2");
        }
    }

    public void setCmdScreenSize(int size){
        screensize = size;
        if( !list_cmd.contains("screen_size") ) {
            list_cmd.add("screen_size");
        }
    }

    public void setCmdSerail(int serail){
        this.serail = serail;
        if( !list_cmd.contains("postserail") ) {
            list_cmd.add("postserail");
        }
    }

    /**
     * Linear search that returns the first entry whose type equals position, or null if none does;
     * setCmdSaveDataV2 relies on the null to add a new entry.
     */
    private FrameData findPicByPos(int position) {
        for (FrameData i : list_pic) {
            if (i.getType() == position) {
                return i;
            }
        }
        return null;
    }

    public void setCmdServer(String uri,String port){
        server_uri = uri;
        if( !list_cmd.contains("serveruri") ) {
            list_cmd.add("serveruri");
        }
        server_port = port;
        if( !list_cmd.contains("serverport") ) {
            list_cmd.add("serverport");
        }
    }
    /**
     * The city is left-padded with zeros and only its last four characters are kept: "21" becomes
     * "0000021", which yields "0021", and "12345" yields "2345". The other values go through
     * Integer.parseInt in order. Non-numeric text throws NumberFormatException before post_local
     * is queued, but the fields assigned before the failing one keep their new values.
     */
    public void setCmdSetLocal(String city, String line, String train_code,
                               String carry_code, String train_no, String carry_no,
                               String ring_no) {
        this.city = ("00000"+city).substring(("00000"+city).length()-4);
        this.line = Integer.parseInt(line);
        this.train_code = Integer.parseInt(train_code);
        this.carry_code = Integer.parseInt(carry_code);
        this.train_no = Integer.parseInt(train_no);
        this.carry_no = Integer.parseInt(carry_no);
        this.ring_no = Integer.parseInt(ring_no);
        if( !list_cmd.contains("post_local") ) {
            list_cmd.add("post_local");
        }

    }
    /**
     * Stores the two picture types and queues post_show_pic.
     */
    public void setCmdShowPic(int a,int b){
        pic_typeA = a;
        pic_typeB = b;
        if( !list_cmd.contains("post_show_pic") ) {
            list_cmd.add("post_show_pic");
        }
    }

    /**
     * Replaces the default settime and queues updatetime.
     */
    public void setCmdTime(String time){
        settime = time;
        if( !list_cmd.contains("updatetime") ) {
            list_cmd.add("updatetime");
        }
    }

    /**
     * Stores both values and queues time_adjust.
     */
    public void setCmdTimeAdjust(int num,int sss){
        adjust_num = num;
        adjust_sss = sss;
        if( !list_cmd.contains("time_adjust") ) {
            list_cmd.add("time_adjust");
        }
    }

    /**
     * The year is stored as an offset from 2000 and forced to 0 below 20: 2025 gives 25, 2019
     * gives 19 and then 0, and 0 gives -2000 and then 0. The month, day, hour and minute are not
     * range-checked.
     */
    public void setCmdTimer0(int color,int anim,int y,int M,int d,int h,int m){
        timer0_epd1 = color;
        timer0_epd2 = anim;
        timer0_Y = y-2000;
        if( timer0_Y < 20) timer0_Y = 0;
        timer0_M = M;
        timer0_D = d;
        timer0_h = h;
        timer0_m = m;
        if( !list_cmd.contains("timer0") ) {
            list_cmd.add("timer0");
        }
    }
    /**
     * Same rules as setCmdTimer0, writing the timer1 fields and queuing timer1.
     */
    public void setCmdTimer1(int color,int anim,int y,int M,int d,int h,int m){
        timer1_epd1 = color;
        timer1_epd2 = anim;
        timer1_Y = y-2000;
        if( timer1_Y < 20) timer1_Y = 0;
        timer1_M = M;
        timer1_D = d;
        timer1_h = h;
        timer1_m = m;
        if( !list_cmd.contains("timer1") ) {
            list_cmd.add("timer1");
        }
    }

    /**
     * Copies the bytes element by element, so later changes to the caller's array do not affect
     * tmpdata. A null array throws before tmpcmd is queued.
     */
    public void setCmdTmp(byte data[]){
        tmpdata = new byte[data.length];
        for(int i=0;i<tmpdata.length;i++)tmpdata[i] = data[i];
        if( !list_cmd.contains("tmpcmd") ) {
            list_cmd.add("tmpcmd");
        }
    }

    /**
     * The boolean is stored as 1 or 0 before whole_test is queued.
     */
    public void setCmdWholeTest(boolean value){
        if( value ) wholetest = 1;
        else wholetest = 0;
        if( !list_cmd.contains("whole_test") ) {
            list_cmd.add("whole_test");
        }
    }

    /**
     * Each of the four debug methods queues its own name, so calling several of them queues
     * several reads.
     */
    public void setCmdWifiDebug(){
        if( !list_cmd.contains("get_wifidebug") ) {
            list_cmd.add("get_wifidebug");
        }
    }    public void setCmdWifiDebug1(){
        if( !list_cmd.contains("get_wifidebug1") ) {
            list_cmd.add("get_wifidebug1");
        }
    }    public void setCmdWifiDebug2(){
        if( !list_cmd.contains("get_wifidebug2") ) {
            list_cmd.add("get_wifidebug2");
        }
    }    public void setCmdWifiDebug3(){
        if( !list_cmd.contains("get_wifidebug3") ) {
            list_cmd.add("get_wifidebug3");
        }
    }

    /**
     * The boolean becomes wifi_timeen 1 or 0; the start time, end time and interval are stored
     * unchanged.
     */
    public void setCmdWifiTime(int sh , int sm , int eh , int em,int interval,boolean value) {
        wifi_sh = sh;
        wifi_sm = sm;
        wifi_eh = eh;
        wifi_em = em;
        wifi_inter = interval;
        if( value ) wifi_timeen = 1;
        else wifi_timeen = 0;
        if( !list_cmd.contains("wifi_worktime") ) {
            list_cmd.add("wifi_worktime");
        }
    }

    /**
     * Pads with "000000" and cuts to six characters, as setCmdResetPwd does, but queues no
     * command.
     */
    public void setCurrPwd(String pwd) {
        this.currPwd = pwd+"000000";
        currPwd = currPwd.substring(0,6);
    }

    /**
     * The boolean is stored as 1 or 0 before set_dhcp is queued.
     */
    public void setDHCP(boolean value){
        if( value ) dhcp = 1;
        else dhcp = 0;
        if( !list_cmd.contains("set_dhcp") ) {
            list_cmd.add("set_dhcp");
        }
    }

    /**
     * Replaces the error text returned by getErr_info; clear() resets it to an empty string.
     */
    public void setErrInfo(String error){
        err_info = error;
    }

    public void setEslDef(int value){
        nfcesldef = value;
        if( !list_cmd.contains("set_esldef") ) {
            list_cmd.add("set_esldef");
        }
    }

    /**
     * Writes the static Esl_Type shared by every instance as well as this object's device; no
     * command is queued.
     */
    public void setEslType(int type){
        Esl_Type = type;
        device = type;
    }

    public void setFactory(){
        if( !list_cmd.contains("set_factory") ) {
            list_cmd.add("set_factory");
        }
    }

    /**
     * Keeps a reference to the caller's array rather than a copy.
     */
    public void setGpioData(byte[] data,boolean value){
        gpio_data = data;
        gpio_loop = value;
        if( !list_cmd.contains("gpio_data") ) {
            list_cmd.add("gpio_data");
        }
    }

    /**
     * The three values are stored in the order ip, mask, gay before set_IP is queued.
     */
    public void setIP(int ip0,int ip1,int ip2){
        ip = ip0;
        mask = ip1;
        gay = ip2;
        if( !list_cmd.contains("set_IP") ) {
            list_cmd.add("set_IP");
        }
    }
    /**
     * Empties the internal list and copies the caller's entries into it, so later changes to the
     * caller's list do not alter it. An empty list still queues ota_train.
     */
    public void setOTAData(List<ResponseBuilder> ota){
        list_ota.clear();
        for(ResponseBuilder data:ota){
            list_ota.add(data);
        }
        if( !list_cmd.contains("ota_train") ) {
            list_cmd.add("ota_train");
        }
    }
    /**
     * Queues post_poe_reset without storing any parameter.
     */
    public void setPOEReset(){
        if( !list_cmd.contains("post_poe_reset") ) {
            list_cmd.add("post_poe_reset");
        }
    }

    /**
     * Both values are stored unpadded; post_user_name is queued before post_pass_pwd.
     */
    public void setUserInfo(String name,String pwd){
        user_name = name;
        user_pass = pwd;
        if( !list_cmd.contains("post_user_name") ) {
            list_cmd.add("post_user_name");
        }
        if( !list_cmd.contains("post_pass_pwd") ) {
            list_cmd.add("post_pass_pwd");
        }
    }
    //设置 WIFI MAC
    public void setWifiMac(String mac){
        // The address string is stored as given before set_wifimac is queued.
        wifimac = mac;
        if( !list_cmd.contains("set_wifimac") ) {
            list_cmd.add("set_wifimac");
        }
    }

    //ble ---------------
    public void setCmdBlePower(int tx, int interval, int type) {
        // Uses the same 0.625 division and bit-0 rule as the six-argument overload, but queues
        // post_power1 instead of post_power. It leaves the start time and low-power time
        // untouched.
        tmp_power = tx;
        tmp_broadcaset = (int) (interval/0.625);
        tmp_active = (byte) (type&1);
        if( !list_cmd.contains("post_power1") ) {
            list_cmd.add("post_power1");
        }
    }
}

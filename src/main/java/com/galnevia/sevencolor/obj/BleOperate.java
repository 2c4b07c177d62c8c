/*
 * Keeps one shared queue of BLE objects to work through, plus a list of MAC strings so that a
 * device already known is not queued twice. Add and TrainFail push objects onto the FnQueue, and
 * NextBle takes the next one off and marks it. ReMove forgets only the MAC, so the same device can
 * be added again.
 */
package com.galnevia.sevencolor.obj;

import android.content.Context;

import com.galnevia.sevencolor.comm.FnQueue;
import com.sl.fnble.BleObj;

import java.util.ArrayList;
import java.util.List;

public class BleOperate {
    private Context context;
    static private BleOperate bleOperate;
    private List<String> list_mac;
    private FnQueue fnQueue;
    /**
     * Creates the single instance on the first call; a context passed on later calls is ignored.
     */
    static public BleOperate getInstance(Context context) {
        if (bleOperate == null) {
            bleOperate = new BleOperate(context);
        }
        return bleOperate;
    }

    private BleOperate(Context con) {
        context = con;
        list_mac = new ArrayList<>();
        fnQueue = new FnQueue();
    }

    /**
     * Returns false and queues nothing when the MAC is already listed; otherwise the MAC is
     * recorded and obj is queued.
     */
    public boolean Add(BleObj obj) {
        String mac = obj.getMac();
        if (list_mac.contains(mac)) {//如果已经有mac
            return false;
        }
        list_mac.add(mac);//将mac加入到已经有的列表
        fnQueue.add(obj);//加入到FnQueue队列里
        return true;
    }

    /**
     * Re-queues obj without the duplicate check that Add makes, so a failed device goes back in
     * line even though its MAC is still listed.
     */
    public void TrainFail(BleObj obj){
        fnQueue.add(obj);
        if (!list_mac.contains(obj.getMac())) {//如果mac不存在，则将mac加入
            list_mac.add(obj.getMac());
        }
    }

    public BleObj NextBle(){
        // A null from the queue is returned as it is, and no state is set on it.
        BleObj nextbleObj = (BleObj) fnQueue.get();
        if(nextbleObj!=null){//如果下一个蓝牙连接不为空
            nextbleObj.setState(1);//并且要设置状态为连接
        }
        return nextbleObj;
    }
    /**
     * Only the MAC list changes; an object already in the queue stays there.
     */
    public void ReMove(String mac) {
        list_mac.remove(mac);
    }

}

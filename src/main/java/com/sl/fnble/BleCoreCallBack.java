/*
 * BleCore reports through it: run finished, run failed with a code, link dropped, link ready.
 */
package com.sl.fnble;

public interface BleCoreCallBack
{
    /**
     * 控制完成
     */
    public void TrainsSucc();
    /**
     * 控制失败
     * @param errCode 错误码
     */
    public void TrainsFail(int errCode);

    public void DisConnect(int errCode);

    public void Connect();
}

/*
 * Receives accepted scan results and scan-failure error codes from BleScan.
 */
package com.sl.fnble;

/**
 * 扫描回调
 */
public interface BleScanCallBack {
    void ScanResult(BleScanObj device);

    void OnErr(int error);
}

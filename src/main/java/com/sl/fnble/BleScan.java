/*
 * Runs a Bluetooth LE scan for devices advertising a configured name and reports each accepted
 * device to one registered BleScanCallBack. getInstance builds a single shared scanner, and its
 * constructor picks either the pre-21 LeScanCallback path or the API 21+ ScanCallback path;
 * scanDevice and stopScanDevice start and stop whichever path was picked. Both listeners share the
 * devices list, which is looked up by MAC. Each listener passes every advertisement to
 * NfcInter.BleScanAlysis with a mode chosen from scanName and drops the advertisement unless that
 * call returns 0. A device already seen is reported again only when reUpload is true and more than
 * updateTime milliseconds have passed since its last report.
 */
package com.sl.fnble;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;

import com.sl.nfc.NfcInter;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class BleScan {

	private static String TAG = "BleScan";
	private static boolean debug;
	private static BleScan instance = null;

	/**
	 * Only the listener for the running API level is created and the other stays null, so
	 * scanDevice and stopScanDevice must branch on the same SDK_INT < 21 test.
	 */
	private BleScan(Context cxt) {
		if(devices == null)
			devices = new ArrayList<>();
		devices.clear();

		if(Build.VERSION.SDK_INT < 21) {
			callback = new LeScanListener();
		} else {
			scanCallback = new LollipopScanListener();
		}

		BluetoothManager manager = (BluetoothManager) cxt.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
		// getAdapter returns null on hardware without Bluetooth; scanDevice and stopScanDevice
		// then return without doing anything.
		adapter =manager.getAdapter() ;
		scanning = false;

	}

	/**
	 * Creates the instance lazily; the Context is used only on the first call, and later calls
	 * ignore it.
	 */
	public static BleScan getInstance(Context cxt) {

		if (instance == null)
			instance = new BleScan(cxt);

		return instance;
	}

	public boolean isScan(){
		return  scanning;
	}

	private boolean scanning = false;//是否正在扫描设备
	private BluetoothAdapter adapter;
	private String scanName = BleConstant.Name_Esl_Base;
	/**
	 * When false, a MAC already in devices is never reported again until scanDevice clears the
	 * list.
	 */
	private boolean reUpload = true;//是否重复上报
	/**
	 * Minimum gap in milliseconds between two reports for the same MAC; with the default 0, any
	 * later sighting with a later timestamp is reported.
	 */
	private long	updateTime = 0;//上报时间

	private LollipopScanListener scanCallback ;
	private LeScanListener callback;
	private BleScanCallBack cb;
	private List<BleScanObj> devices ;

	public void scanDevice() {

		if (adapter == null)
			return;

		// Clearing here makes every device count as new in each scan, so each one is reported at
		// least once per scan.
		devices.clear();
		if (debug) Log.w(TAG, "扫描 " + scanName);
		if (android.os.Build.VERSION.SDK_INT < 21) {
			adapter.startLeScan(callback);
		} else {
			List<ScanFilter> filters = new ArrayList<ScanFilter>();

			// On API 21+ the exact-name match is done by the system filter; on older APIs
			// LeScanListener compares the name itself.
			ScanFilter filter = new ScanFilter.Builder().setDeviceName(scanName).build();
			filters.add(filter);
			ScanSettings settings = buildScanSettings();
			// The scanner is null while Bluetooth is off; no scan starts then.
			BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
			if (scanner == null)
				return;
			scanner.startScan(filters, settings, scanCallback);
		}

		// Only set when a scan was actually started, because both early returns above skip it.
		scanning = true;
	}

	public void setOnScanCallBack(@NonNull BleScanCallBack cb) {
		this.cb = cb;
	}

	public void setReUpload(boolean reUpload){
		this.reUpload =reUpload;
	}

	public void setScanBleName(String name) {
		scanName = name;
	}

	public void setUpdateTime(long time){
		this.updateTime = time;
	}

	public void stopScanDevice() {

		if (adapter == null)
			return;

		if (debug) Log.w(TAG, "停止扫描");
		if (Build.VERSION.SDK_INT < 21) {
			adapter.stopLeScan(callback);
		} else {
			BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
			// stopScan matches by callback instance, so this must be the same object given to
			// startScan. With Bluetooth off the scanner is null and no scan is running.
			if (scanner != null)
				scanner.stopScan(scanCallback);
		}
		scanning = false;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	class LollipopScanListener extends ScanCallback {


		@Override
		public void onBatchScanResults(List<ScanResult> results) {
			super.onBatchScanResults(results);
		}

		@Override
		public void onScanFailed(int errorCode) {
			// The error code is forwarded unchanged to the callback's OnErr.
			Log.e(TAG, "扫描 errorCode = " + errorCode);
			if(cb != null)
				cb.OnErr(errorCode);
			super.onScanFailed(errorCode);
		}

		@Override
		public void onScanResult(int callbackType, ScanResult result) {

			// The upper-cased MAC is used for the lookup in devices.
			String macStr = result.getDevice().getAddress().toUpperCase(Locale.getDefault());

			if (debug) {
				Log.w(TAG, "MyScanCallback" + "" +
						"  name " + result.getDevice().getName() +
						"  mac:" + macStr + "  rssi  " + result.getRssi() +
						" " + FrameUtil.toHex(result.getScanRecord().getBytes()));
			}

			BleScanObj device = findByMac(macStr);
			long now = System.currentTimeMillis();

			if (device == null) {
				device = new BleScanObj();
				device.setMac(result.getDevice().getAddress());
				device.setRssi(result.getRssi());
				device.setRecord(FrameUtil.toHex(result.getScanRecord().getBytes()));

				int ret = -1;
				// The mode passed to the parser is 1 for the Ring name, 2 for the JinXing name and
				// 0 for any other scanName.
				if(scanName.equals(BleConstant.Name_Esl_Ring)){
					ret = NfcInter.BleScanAlysis(device,1,result.getScanRecord().getBytes());
				} else if(scanName.equals(BleConstant.Name_Esl_JinXing)){
					ret = NfcInter.BleScanAlysis(device,2,result.getScanRecord().getBytes());
				} else {
					ret = NfcInter.BleScanAlysis(device,0,result.getScanRecord().getBytes());
				}

				if (debug) {
					Log.w(TAG,FrameUtil.toHex(result.getScanRecord().getBytes()));
					Log.w(TAG,device.getJson().toString());
				}

				// A device the parser rejects is not added, so its next advertisement is treated
				// as new and parsed again.
				if(ret != 0)
					return;

				device.setTime(now);
				devices.add(device);
				if(cb != null)
					cb.ScanResult(device);
			} else {

				if (!reUpload){
					if (debug) {
						Log.w(TAG, "不重复上报");
					}
					return;
				}

				long last = device.getTime();
				// RSSI and record are stored before parsing, so a rejected repeat still leaves the
				// new values on the object but produces no report.
				device.setRssi(result.getRssi());
				device.setRecord(FrameUtil.toHex(result.getScanRecord().getBytes()));

				int ret = -1;
				if(scanName.equals(BleConstant.Name_Esl_Ring)){
					ret = NfcInter.BleScanAlysis(device,1,result.getScanRecord().getBytes());
				} else if(scanName.equals(BleConstant.Name_Esl_JinXing)){
					ret = NfcInter.BleScanAlysis(device,2,result.getScanRecord().getBytes());
				} else {
					ret = NfcInter.BleScanAlysis(device,0,result.getScanRecord().getBytes());
				}

				if(ret != 0)
					return;

				// time moves only when a report is sent, so the gap is measured from the last
				// report. Example: updateTime 1000, last 5000; at now 5800 the gap of 800 is too
				// small and nothing happens; at 6100 the gap of 1100 passes, the callback fires
				// and time becomes 6100.
				if ((now - last) > updateTime) {
					device.setTime(now);
					if(cb != null)
						cb.ScanResult(device);
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private ScanSettings buildScanSettings() {
		ScanSettings.Builder builder = new ScanSettings.Builder();
		builder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);

		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
			builder.setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
		}

		return builder.build();
	}

	class LeScanListener implements BluetoothAdapter.LeScanCallback {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {

			String deviceName = device.getName();
			String mac = device.getAddress().toUpperCase(Locale.getDefault());

			if (debug) {
				Log.w(TAG, "MyLeScanCallback name: " + deviceName);
				Log.w(TAG, "mac:" + mac);
				Log.w(TAG, "RSSI: " + rssi);
			}

			// Many advertisements carry no name, so nameless devices are skipped before the
			// comparison.
			if (TextUtils.isEmpty(deviceName))
				return;

			if (deviceName.equals(scanName)) {
				BleScanObj scanObj = findByMac(mac);

				if (scanObj == null) {
					scanObj = new BleScanObj();
					scanObj.setMac(mac);
					scanObj.setRssi(rssi);
					scanObj.setRecord(FrameUtil.toHex(scanRecord));
					int ret = -1;
					if(scanName.equals(BleConstant.Name_Esl_Ring)){
						ret = NfcInter.BleScanAlysis(scanObj,1,scanRecord);
					} else if(scanName.equals(BleConstant.Name_Esl_JinXing)){
						ret = NfcInter.BleScanAlysis(scanObj,2,scanRecord);
					} else {
						ret = NfcInter.BleScanAlysis(scanObj,0,scanRecord);
					}

					if(ret != 0)
						return;

					scanObj.setTime(System.currentTimeMillis());
					devices.add(scanObj);
					if(cb != null)
						cb.ScanResult(scanObj);
				} else {

					if (!reUpload){
						if (debug) {
							Log.w(TAG, "不重复上报");
						}
						return;
					}

					long now =  System.currentTimeMillis();
					long last = scanObj.getTime();
					scanObj.setRssi(rssi);
					scanObj.setRecord(FrameUtil.toHex(scanRecord));

					int ret = -1;
					if(scanName.equals(BleConstant.Name_Esl_Ring)){
						ret = NfcInter.BleScanAlysis(scanObj,1,scanRecord);
					} else if(scanName.equals(BleConstant.Name_Esl_JinXing)){
						ret = NfcInter.BleScanAlysis(scanObj,2,scanRecord);
					} else {
						ret = NfcInter.BleScanAlysis(scanObj,0,scanRecord);
					}

					if(ret != 0)
						return;

					if ((now - last) > updateTime) {
						scanObj.setTime(now);
						if(cb != null)
							cb.ScanResult(scanObj);
					}
				}
			}
		}
	}

	/**
	 * Linear search with an exact, case-sensitive string match; returns the first match, or null
	 * when nothing matches.
	 */
	private BleScanObj findByMac(String mac) {

		for (BleScanObj device : devices) {
			if (device.getMac().equals(mac)) {
				return device;
			}
		}
		return null;
	}
}

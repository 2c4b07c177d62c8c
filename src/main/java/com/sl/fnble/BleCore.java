/*
 * Drives one BLE GATT link to the device whose MAC comes from the BleObj, and sends that object's
 * command batches over characteristic ff02 of service ff01. Connecting runs connect, then
 * discoverServices, then enableNotify, then the descriptor write, ending in the Connect callback.
 * After that, sendCmd pulls batches until getCmdData returns null and then reports TrainsSucc. A
 * batch needing a reply is written whole, and the device's notification goes to BleObj.parse,
 * whose zero result starts the next batch; other batches go through ChunkSender piece by piece.
 * pendingData, needReply and retryCount are shared between the send methods and the GATT
 * callbacks, and failures surface as TrainsFail codes.
 */
package com.sl.fnble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.util.UUID;

public class BleCore {
    private Context context;
    private BluetoothGatt gatt;
    private GattCallback gattCallback;
    /**
     * Set from connect until the link comes up, drops or finishes its descriptor write; a second
     * connect while it is set is refused with 101.
     */
    private boolean connecting;

    /**
     * Supplies the MAC and every batch; sendCmd sets it to null after the last batch.
     */
    private BleObj bleObj;
    private BleCoreCallBack callBack;

    // 当前批次的命令数据
    private byte[] cmdData;

    // 是否需要应答
    private boolean needReply = true;

    // 每次发到通道里的数据
    private byte[] pendingData;
    // 分包发送
    private ChunkSender chunker = null;
    // 重发次数
    private int retryCount = 0;

    public BleCore(Context context) {
        this.context = context;
    }

    /**
     * Needs setBleObj first. It only starts the connection; progress arrives through GattCallback
     * and ends in Connect, or in DisConnect when the link fails.
     */
    public void connect() {
        if (bleObj == null || connecting) {
            if (callBack != null) {
                callBack.TrainsFail(101);
            }
            return;
        }
        connecting = true;
        BluetoothManager bluetoothManager = (BluetoothManager) context.getApplicationContext().getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
        BluetoothDevice dev = bluetoothAdapter.getRemoteDevice(bleObj.getMac());
        gattCallback = new GattCallback();
        // Before API 23, connectGatt has no transport parameter; from 23 on, TRANSPORT_LE asks for
        // a Low Energy link.
        if (Build.VERSION.SDK_INT < 23) {
            gatt = dev.connectGatt(context, false, gattCallback);
        } else {
            gatt = dev.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
        }
    }

    /**
     * Drops the field at once; close runs later in onConnectionStateChange when STATE_DISCONNECTED
     * arrives.
     */
    public void disConnect() {
        connecting = false;
        if (gatt != null) {
            gatt.disconnect();
            gatt = null;
        }
    }

    /**
     * Runs the link's event chain; its gatt parameters shadow the outer field.
     */
    private class GattCallback extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            Log.w("BleCore", "onConnectionStateChange() " + gatt.getDevice().getAddress() + "  status " + status + "  newState " + newState);
            switch (newState) {
                case BluetoothProfile.STATE_CONNECTED:
                    // Service discovery must finish before enableNotify can find service ff01; its
                    // result arrives in onServicesDiscovered.
                    gatt.discoverServices();
                    connecting = false;
                    break;
                case BluetoothProfile.STATE_DISCONNECTED: {
                    // 释放连接
                    if (gatt != null) {
                        gatt.close();
                    }
                    // Only status 133 reports -1; status 8 and every other status report 0.
                    if (status == 8) {
                        connecting = false;
                        if (callBack != null) {
                            callBack.DisConnect(0);
                        }
                        return;
                    }

                    if (status == 133) {
                        connecting = false;
                        if (callBack != null) {
                            callBack.DisConnect(-1);
                        }
                        return;
                    } else {
                        connecting = false;
                        if (callBack != null) {
                            callBack.DisConnect(0);
                        }
                        return;
                    }
                }

            }

        }


        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            super.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);

        }


        /**
         * 读有返回值
         *
         * @param gatt
         * @param characteristic
         * @param status
         */

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {

        }

        /**
         * 通知的内容来自： sendNextPacket() 或  sendCmd()
         *
         * @param gatt           连接设备
         * @param characteristic 特征库
         * @param status         通知状态
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Only writes to ff02 drive the send chain.
            if (!characteristic.getUuid().toString().equals("0000ff02-0000-1000-8000-00805f9b34fb"))
                return; // 不是ff02
            // Up to three resends of the same pendingData: retryCount goes 1, 2, 3, and a fourth
            // failed write passes the GATT status to TrainsFail. retryCount is cleared only by a
            // successful write.
            if (status != 0) {
                // 错误处理
                if (retryCount < 3) {
                    retryCount++;
                    writeData(pendingData, needReply); // 重发
                } else {
                    if (callBack != null) {
                        callBack.TrainsFail(status);
                    }
                }
                return;
            }
            // A successful write restores the full retry budget for the next packet.
            retryCount = 0;
            // A write that needs a reply waits for the device's notification in
            // onCharacteristicChanged.
            if (!needReply) {
                // 分包发送，继续发
                sendNextPacket();
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            String uuid = characteristic.getUuid().toString();
            if (!uuid.equals("0000ff02-0000-1000-8000-00805f9b34fb"))
                return;
            if (pendingData == null) {
                return; // nothing waits for a reply
            }
            // A reply starting with '*' answers a chunk; anything else is a batch reply for
            // bleObj.
            byte[] byteValue = characteristic.getValue();
            if (byteValue[0] == '*') {
                // onResponse decides whether the chunk sequence may go on; false ends the run with
                // code 42.
                if (chunker.onResponse(byteValue)) {
                    sendNextPacket();
                    return;
                }
                if (callBack != null) {
                    callBack.TrainsFail(42);
                }
            } else {
                // parse returns 0 to accept the reply and move to the next batch; any other value
                // is passed to TrainsFail as the error code.
                int ret = bleObj.parse(characteristic.getValue());
                if (ret != 0) {
                    if (callBack != null) {
                        callBack.TrainsFail(ret);
                    }
                } else {
                    // 继续发每批次里的下条数据
                    sendCmd();
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Status is not checked; a missing ff01 service shows up in enableNotify as
            // TrainsFail(100).
            enableNotify();
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            super.onReliableWriteCompleted(gatt, status);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            super.onDescriptorRead(gatt, descriptor, status);
        }

        // 准备好,BLE已经连接成功
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // Fires once the notification descriptor write finishes, whatever its status; from
            // here the link is ready for sendCmd.
            if (callBack != null) {
                callBack.Connect();
            }
            connecting = false;

        }

    }

    // 每个批次
    public void sendCmd() {
        // A null batch means the run is complete.
        cmdData = bleObj.getCmdData();

        if (cmdData == null) {
            bleObj.setState(0); // 回到默认状态
            if (callBack != null) {
                callBack.TrainsSucc();
            }
            // Cleared, so the next run must begin with setBleObj.
            bleObj = null;
        } else {
            needReply = bleObj.getRepose(); // 检查是否需要应答

            if (needReply) {
                // Copied so that a retry in onCharacteristicWrite resends exactly these bytes,
                // apart from the array getCmdData returned.
                pendingData = new byte[cmdData.length];
                System.arraycopy(cmdData, 0, pendingData, 0, cmdData.length);

                writeData(pendingData, needReply); //写数据，开始发送新一批次数据
            } else {
                // One ChunkSender is kept for the connection and only reset between batches.
                if (chunker == null)
                {
                    chunker = new ChunkSender();
                } else {
                    chunker.reset();
                }
                // Hands the whole batch and 0xA000 to the ChunkSender; sendNextPacket then writes
                // its first piece.
                chunker.setBuffer(cmdData, 0xA000);
                sendNextPacket(); // 分包开始发送
            }
        }
    }

    /**
     * Must be called before connect and again before each new run of sendCmd.
     */
    public void setBleObj(BleObj bleObj) {
        this.bleObj = bleObj;
    }

    public void setOnBleCoreCallBack(BleCoreCallBack callBack) {
        this.callBack = callBack;
    }

    /**
     * 必须调用这个方法，后续才能正常使用
     */
    private void enableNotify() {
        // 搜寻服务下   ff01;
        BluetoothGattService bluetoothGattService = gatt.getService(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"));
        // Without service ff01 the Connect callback never fires, and the run fails with 100.
        if (bluetoothGattService == null) {
            if (callBack != null) {
                callBack.TrainsFail(100);
            }
            return;
        }
        //BluetoothGattCharacteristic 特征库  搜寻（ff01）服务下特征库ff02 特征库1
        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));
        // 设定ff02 为接收通知
        gatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);

        // 写入通知描述符，完成后回调 onDescriptorWrite
        BluetoothGattDescriptor descriptor = bluetoothGattCharacteristic.getDescriptor(
                UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"));
        descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
        gatt.writeDescriptor(descriptor);
    }

    /**
     * 蓝牙端写数据
     *
     * @param data  待发数据
     * @param reply 是否需要应答
     */
    private void writeData(byte[] data, boolean reply) {

        // 搜寻 ff01 服务
        BluetoothGattService bluetoothGattService = gatt.getService(UUID.fromString("0000ff01-0000-1000-8000-00805f9b34fb"));
        if (bluetoothGattService == null) {
            Log.e("BleCore", "service is null");
            if (callBack != null) {
                callBack.TrainsFail(100);
            }
            return;
        }
        //BluetoothGattCharacteristic 特征库  搜寻（ff01）服务下特征库ff02 特征库1
        BluetoothGattCharacteristic bluetoothGattCharacteristic = bluetoothGattService.getCharacteristic(UUID.fromString("0000ff02-0000-1000-8000-00805f9b34fb"));

        // A reply write is acknowledged and keeps ff02 notifications flowing to
        // onCharacteristicChanged. A no-reply write skips the acknowledgement and turns local
        // notification delivery off, so the chain advances only from onCharacteristicWrite.
        if (reply) {
            gatt.setCharacteristicNotification(bluetoothGattCharacteristic, true);
            bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
        } else {
            gatt.setCharacteristicNotification(bluetoothGattCharacteristic, false);
            bluetoothGattCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
        }
        //写数据
        bluetoothGattCharacteristic.setValue(data);
        // The outcome comes back in onCharacteristicWrite, which retries, waits for a reply or
        // sends the next packet.
        gatt.writeCharacteristic(bluetoothGattCharacteristic);
    }

    /**
     * Writes the ChunkSender's next piece, and its waiting flag decides whether that piece waits
     * for a '*' notification or moves on at write completion. When the chunker is exhausted,
     * pendingData becomes null so later notifications are ignored, and sendCmd fetches the next
     * batch.
     */
    private void sendNextPacket() {
        pendingData = chunker.nextChunk();
        needReply = chunker.waiting;
        if (pendingData != null) {
            writeData(pendingData, needReply);
        } else {
            sendCmd(); // 要处理下次的数据
        }
    }
}

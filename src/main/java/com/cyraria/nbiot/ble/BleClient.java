/*
 * Runs one BLE link to a vehicle controller: it scans for named devices, connects by MAC address,
 * finds the notify and write characteristics, enables notifications and then sends a handshake
 * built from the match key. Outgoing commands go through sendCommand once the connected flag is
 * set. Each incoming notification is copied into a Message and handed to the handler, which either
 * checks and decodes an encrypted frame and dispatches it by its first byte to a listener, or
 * checks a 20-byte CRC frame for the data listener, depending on receiveMode. Listeners and
 * queryType are plain fields set by the setters, so each must be set before its response arrives.
 * Failed connections are retried after 500 ms, and the outcome is reported through
 * connectionStateListener.
 */
package com.cyraria.nbiot.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.cyraria.nbiot.BleUuids;
import com.cyraria.nbiot.ble2.BleCommandBuilder;
import com.cyraria.nbiot.ble2.ByteConverter;
import com.cyraria.nbiot.ble2.Crc16Util;
import com.cyraria.nbiot.ble2.FrameDecoder;
import com.cyraria.nbiot.ble2.GattNotifier;
import com.cyraria.nbiot.ble2.TimeCodec;
import com.cyraria.nbiot.bean.HelmetLockStatus;
import com.cyraria.nbiot.bean.QueryIoTInfomation;
import com.cyraria.nbiot.bean.QueryVehicleInformation;
import com.cyraria.nbiot.enumation.CommandResultEnum;
import com.cyraria.nbiot.interfaces.ConnectionState;
import com.cyraria.nbiot.interfaces.OnConnectionStateChangeListener;
import com.cyraria.nbiot.interfaces.OnDataReceiveListener;
import com.cyraria.nbiot.interfaces.OnDeviceFindListener;
import com.cyraria.nbiot.interfaces.OnLockListener;
import com.cyraria.nbiot.interfaces.OnOpenBatteryCoverListener;
import com.cyraria.nbiot.interfaces.OnOpenSaddleListener;
import com.cyraria.nbiot.interfaces.OnOpenTailBoxListener;
import com.cyraria.nbiot.interfaces.OnQueryHelmetILockInfoStartListener;
import com.cyraria.nbiot.interfaces.OnQueryHelmetLockStatusListener;
import com.cyraria.nbiot.interfaces.OnQueryIoTInfoListener;
import com.cyraria.nbiot.interfaces.OnQueryVehicleInfoListener;
import com.cyraria.nbiot.interfaces.OnUnlockHelmetListener;
import com.cyraria.nbiot.interfaces.OnUnlockListener;
import com.cyraria.nbiot.log.DefaultLogger;
import com.cyraria.nbiot.log.Logger;
import com.cyraria.nbiot.util.DeviceUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * BLE 底层通信核心类：负责扫描/连接/发送指令/接收数据/解包/回调触发。
 **/
public class BleClient {
    private BluetoothAdapter bluetoothAdapter;
    /**
     * Devices seen during the current scan, used so each is reported once. It is replaced by a new
     * list on every startScan and stays null until the first scan.
     */
    private List<BluetoothDevice> scannedDevices;
    /**
     * Counts failed attempts since the last success or give-up. The failure that finds it at 3
     * resets it to 0 and reports STATE_CONNECTED_FAILED.
     */
    private int connectRetryCount;    //重连次数，最多3次
    /**
     * Only its write lock is ever taken, in sendCommand, so it serves as a plain mutual-exclusion
     * lock around the shared write characteristic.
     */
    ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
    private Context context;  //上下文
    private BluetoothGatt bluetoothGatt;  //GATT
    private OnLockListener lockListener;
    private OnUnlockListener unlockListener;
    private OnQueryIoTInfoListener queryIoTInfoListener;
    private OnQueryVehicleInfoListener queryVehicleInfoListener;
    private Logger logger = DefaultLogger.getInstance();
    /**
     * Found in onServicesDiscovered. While it is null, sendCommand logs and refuses to write.
     */
    private BluetoothGattCharacteristic writeCharacteristic = null;
    /**
     * Set true by markConnected after service discovery, and false on disconnect or a failed
     * connection. It gates every sendCommand.
     */
    private boolean connected = false;
    private OnDeviceFindListener deviceFindListener;
    private OnUnlockHelmetListener unlockHelmetListener;
    private OnOpenTailBoxListener openTailBoxListener;
    private OnOpenSaddleListener openSaddleListener;
    private OnOpenBatteryCoverListener batteryCoverListener;
    private OnQueryHelmetLockStatusListener helmetLockStatusListener;
    private OnQueryHelmetILockInfoStartListener helmetILockInfoStartListener;
    private OnDataReceiveListener dataReceiveListener;
    private OnConnectionStateChangeListener connectionStateListener;
    /**
     * Receives the handshake result from a 0x01 response, so initialize must have set it before
     * that response arrives.
     */
    private KeyCallback keyCallback;
    private BleCommandBuilder commandBuilder;
    /**
     * Fed to buildTextCommand for the handshake written 500 ms after notifications are enabled.
     */
    private String matchKey;  //密钥
    private String deviceAddress;  //设备的 MAC 地址
    /**
     * Stays 0 until a query listener setter runs, and whichever of the two setters ran last
     * decides how a 0x31 response is read. With 0, a 0x31 response calls nothing.
     */
    private int queryType;  //查询类型：1 IoT 信息 / 2 头盔锁状态
    /**
     * 1 decodes notifications as encrypted command responses, and 2 decodes them as raw
     * CRC-checked data frames. Any other value makes the handler drop every notification.
     */
    private int receiveMode = 1;   //接收模式

    /**
     * 构造方法：初始化上下文 + 构建器 + 蓝牙适配器
     */
    public BleClient(Context context) {
        this.context = context;
        this.commandBuilder = new BleCommandBuilder();  //构建器
        // BluetoothManager.getAdapter returns null on a device without Bluetooth. In that case
        // scanning, connecting and enableNotification all return early.
        initAdapter();   //初始化蓝牙
    }

    /**
     * 设置连接状态变化监听
     */  
    public void setConnectionStateListener(OnConnectionStateChangeListener connectionStateListener) {
        this.connectionStateListener = connectionStateListener;
    }

    /**
     * 初始化设备连接与密钥回调
     */  
    public void initialize(String deviceAddress, String matchKey, KeyCallback keyCallback) {
        this.keyCallback = keyCallback;
        this.matchKey = matchKey;
        this.deviceAddress = deviceAddress;
        // Connection starts at once. The key and callback are stored first because the handshake
        // and its 0x01 reply read them later, from other callbacks.
        connectDevice();   //连接设备
    }

    /**
     * 断开蓝牙连接
     */  
    public void disconnect() {
        // Cleared first so that sendCommand refuses at once, even when no GATT object exists.
        connected = false;
        if (bluetoothGatt != null) {
            stopScan();
            // Only requests the disconnect. The GATT object is closed later in
            // onConnectionStateChange, when the disconnected state is reported.
            bluetoothGatt.disconnect();
            if (scannedDevices != null) {
                scannedDevices.clear();
            }
        }
    }

    /**
     * 判断蓝牙是否已连接
     */  
    private boolean isConnected() {
        if (!this.connected) {
            logger.error("NBBleSDK::", "Error Code:" + CommandResultEnum.RESULT_DEVICE_DISCONNECTED.getCode() + ",Error Msg:" + CommandResultEnum.RESULT_DEVICE_DISCONNECTED.getMsg());
        }

        return this.connected;
    }

    /**
     * 初始化蓝牙适配器
     */  
    private void initAdapter() {
        bluetoothAdapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
    }

    /**
     * 标记为已连接
     */  
    private void markConnected() {
        this.connected = true;
    }

    /**
     * 发送指令到蓝牙设备
     */  
    public void sendCommand(byte[] command) {
        // Commands issued before service discovery has finished are dropped with a logged error,
        // not queued.
        if (!isConnected()) {
            return;
        }
        if (writeCharacteristic == null || bluetoothGatt == null) {
            logger.error("NBBleSDK::", "Send command fail,service not found!");
            return;
        }
        rwLock.writeLock().lock();
        try {
            // The legacy writeCharacteristic call sends whatever value the characteristic holds, so
            // the value must be set first, and no other command may set its own before the write.
            writeCharacteristic.setValue(command);
            bluetoothGatt.writeCharacteristic(writeCharacteristic);
        } finally {
            rwLock.writeLock().unlock();
        }
    }

    /**
     * 启用特征通知
     */
    public void enableNotification(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, boolean enable) {
        if (bluetoothAdapter == null || gatt == null) {
            return;
        }
        // The local subscription is set first. GattNotifier handles the remote side, and the
        // handshake is scheduled only when the local call succeeds.
        if(!gatt.setCharacteristicNotification(characteristic, enable)){
            logger.debug("NBBleSDK::","Setting proper notification status for characteristic failed!");
        }else {
            logger.debug("NBBleSDK::","setCharacteristicNotification success!");
            GattNotifier.enableNotifications(gatt, characteristic);

            // The handshake built from matchKey is written 500 ms after notifications are enabled.
            // Its reply, with first byte 0x01, is handled in dispatchResponse.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    sendCommand(commandBuilder.buildTextCommand(matchKey));  //自动发送握手鉴权指令
                }
            }, 500);
        }
    }

    public void startScan() {
        if (bluetoothAdapter == null) {
            return;
        }
        // Stopping first keeps scanCallback registered only once. The new list means devices found
        // by an earlier scan are reported again.
        stopScan();
        scannedDevices = new ArrayList<>();

        bluetoothAdapter.startLeScan(scanCallback);
    }

    public void stopScan() {
        if (bluetoothAdapter == null) {
            return;
        }
        bluetoothAdapter.stopLeScan(scanCallback);
    }

    public BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            // Advertisers with no name or no address are skipped, so they never reach
            // deviceFindListener.
            if (device == null || TextUtils.isEmpty(device.getName()) || TextUtils.isEmpty(device.getAddress())) {
                return;
            }

            // Within one scan, each device is passed to the listener only on first sight, as
            // judged by DeviceUtil.containsDevice.
            if (!DeviceUtil.containsDevice(device, scannedDevices)) {
                logger.debug("NBBleSDK::", "device MAC : " + device.getAddress());
                scannedDevices.add(device);
                if (deviceFindListener != null) {
                    deviceFindListener.onFindDevice(device);
                }
            }
        }
    };

    public void scanDevices(OnDeviceFindListener onDeviceFindListener) {
        if (bluetoothAdapter == null) {
            return;
        }

        // Stored before scanning so that the first result can reach it.
        this.deviceFindListener = onDeviceFindListener;
        startScan();
    }

    public void connectDevice() {
        if (bluetoothAdapter == null) {
            return;
        }

        stopScan();
        BluetoothDevice bluetoothDevice = bluetoothAdapter.getRemoteDevice(deviceAddress);
        // Any previous GATT client is closed first, so only one is held at a time.
        if (bluetoothGatt != null) {
            bluetoothGatt.close();
            bluetoothGatt = null;
        }
        // autoConnect false asks for a direct connection attempt. The result arrives in
        // gattCallback.onConnectionStateChange.
        bluetoothGatt = bluetoothDevice.connectGatt(context, false, gattCallback);
    }

    private void processEncryptedPacket(byte[] bytes) {
        // The unscrambled copy is made from the raw notification, while the checksum and payload
        // are read from the raw bytes as received.
        byte[] unscrambledFrame = FrameDecoder.unscrambleFrame(bytes);
        // A checksum failure is logged as a match-key error, and the frame is dropped with no
        // listener called.
        if (BleCommandBuilder.verifyChecksum(bytes)){
            byte[] data = FrameDecoder.extractPayload(bytes);
            // requireNonNull throws if no payload could be extracted, and the handler's catch
            // discards that exception.
            this.dispatchResponse(Objects.requireNonNull(data), unscrambledFrame);
        }else {
            logger.debug("NBBleSDK::", "Match key error--Error Code:" + CommandResultEnum.RESULT_MATCH_KEY_FAILED.getCode());

        }

    }

    /**
     * Steps the connection through its stages, each started from the previous callback: connected,
     * then an MTU request, then service discovery, then notification setup and the handshake.
     */
    public final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Any non-success status goes to the retry branch below, even one reported together
            // with a disconnect.
            if (status == BluetoothGatt.GATT_SUCCESS) {
                if (newState == BluetoothProfile.STATE_CONNECTED) {
                    connectRetryCount = 0;
                    logger.debug("NBBleSDK::", "  Connect device : [" + deviceAddress + "] success");
                    stopScan();
                    // Discovery only starts in onMtuChanged, so connection setup depends on that
                    // callback arriving after the 251-byte MTU request.
                    gatt.requestConnectionPriority(BluetoothGatt.CONNECTION_PRIORITY_HIGH); //高性能
                    gatt.requestMtu(251);
                } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    //断开连接
                    connected = false;
                    // Reset so that the next connection gets a full set of retries.
                    connectRetryCount = 0;
                    if (connectionStateListener != null) {
                        // The value 0 tells the listener that the link is down. The handshake
                        // success path reports 1.
                        connectionStateListener.onConnectionStateChange(0);
                    }
                    logger.debug("NBBleSDK::", "device : [" + deviceAddress + "] disconnect");

                    // The GATT object is closed here, which completes an earlier disconnect()
                    // call.
                    gatt.disconnect();
                    gatt.close();
                }
            } else {
                //连接失败
                connected = false;
                gatt.disconnect();
                gatt.close();
                logger.debug("NBBleSDK::", "device : [" + deviceAddress + "] " + newState);
                // Trace: failures with the counter at 0, 1 and 2 each schedule another
                // connectDevice after 500 ms, so a device that never answers gets four attempts.
                // The fourth failure finds 3, resets the counter and reports
                // STATE_CONNECTED_FAILED.
                if (connectRetryCount < 3) {
                    connectRetryCount++;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            connectDevice();
                        }
                    }, 500);

                } else {
                    connectRetryCount = 0;               
                    if (connectionStateListener != null) {
                        connectionStateListener.onConnectionStateChange(ConnectionState.STATE_CONNECTED_FAILED);  //通知连接失败
                    }
                }
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            super.onMtuChanged(gatt, mtu, status);
            // Discovery starts whatever status the MTU request returned.
            gatt.discoverServices();
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            logger.debug("NBBleSDK::", "onServicesDiscovered::status::" + status);
            // Every characteristic of every service is checked, and each UUID is logged.
            for (int i = 0; i < gatt.getServices().size(); i++) {
                for (int j = 0; j < gatt.getServices().get(i).getCharacteristics().size(); j++) {
                    logger.debug("NBBleSDK::", "onServicesDiscovered::UUID::" + gatt.getServices().get(i).getCharacteristics().get(j).getUuid());
                    if (gatt.getServices().get(i).getCharacteristics().get(j).getUuid().equals(BleUuids.NOTIFY_CHARACTERISTIC)) {
                        final BluetoothGattCharacteristic characteristic = gatt.getServices().get(i).getCharacteristics().get(j);
                        // Notification setup for the captured characteristic is posted to run 100
                        // ms later on the handler's thread, not inside this callback.
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                enableNotification(gatt, characteristic, true);
                            }
                        }, 100);
                    }

                    if (gatt.getServices().get(i).getCharacteristics().get(j).getUuid().equals(BleUuids.WRITE_CHARACTERISTIC)) {
                        // If more than one characteristic matches, the last one found is kept.
                        writeCharacteristic = gatt.getServices().get(i).getCharacteristics().get(j);
                    }
                }
            }

            // The connected flag is set right after the loop, whatever the discovery status and
            // whether a write characteristic was found. This happens before the delayed
            // notification setup and handshake have run, and sendCommand still checks
            // writeCharacteristic on its own.
            markConnected();

        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            super.onCharacteristicRead(gatt, characteristic, status);


        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (BleUuids.WRITE_CHARACTERISTIC.equals(characteristic.getUuid())) {
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    logger.debug("NBBleSDK::", "CharacteristicWriteSuccess");
                }
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            if (BleUuids.NOTIFY_CHARACTERISTIC.equals(characteristic.getUuid())) {

                // Empty notifications are discarded before being queued.
                if (characteristic.getValue().length <= 0) {
                    return;
                }

                // The value is copied into a Bundle and sent to the handler. As a result, parsing
                // and every listener call run on the handler's thread rather than in this
                // callback.
                Message msg = new Message();
                msg.what = 1;
                Bundle bundle = new Bundle();
                bundle.putByteArray("data", characteristic.getValue());
                msg.setData(bundle);
                handler.sendMessage(msg);
            }
        }
    };

    /**
     * Created with no Looper argument, so it is bound to the Looper of the thread that constructs
     * BleClient, and that thread must have one. Delayed reconnects, notification setup, the
     * handshake and all response parsing run there.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            byte[] bytes = msg.getData().getByteArray("data");

            try {
                // Values other than 1 and 2 match no case, so the packet is ignored.
                switch (receiveMode) {
                    case 1:
                        processEncryptedPacket(bytes);
                        break;
                    case 2:
                        handleDataPacket(bytes);
                        break;
                }

            } catch (Exception e) {
                // 解析异常直接忽略
            }
        }
    };

    /**
     * 根据指令类型解析返回数据并回调对应监听
     */  
    private void dispatchResponse(byte[] arr, byte[] unscrambledFrame) {
        // arr is the extracted payload, and its first byte selects the response type. Codes above
        // 0x7F are cast to byte because a Java byte holding 0xC0 compares as -64.
        switch(arr[0]){
            case (byte) 0xC0:
                // 0xC0 reports success without checking any status byte.
                this.batteryCoverListener.OnOpenBatteryCoverSuccess();
                break; 
            case (byte) 0x81:
                // 开电池仓
                if (arr[2] == 0x00){
                    this.batteryCoverListener.OnOpenBatteryCoverSuccess();
                }else{
                    this.batteryCoverListener.OnOpenBatteryCoverFail(
                            CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(),
                            CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                }
                break;
            // 0xFB needs 11 bytes because indexes 0 to 10 are read. A shorter payload reports
            // RESULT_UNKNOWN_ERROR.
            case (byte) 0xFB:
                // 头盔锁 查询锁信息
                if (arr.length < 11){
                    // 不完整 未知错误
                    helmetILockInfoStartListener.onQueryHelmetILockInfoStartFail(
                            CommandResultEnum.RESULT_UNKNOWN_ERROR.getCode(),
                            CommandResultEnum.RESULT_UNKNOWN_ERROR.getMsg());
                }else{
                    // 头盔锁信息
                    byte lockStatus = arr[1];
                    byte[] version = {arr[2], arr[3]};
                    byte[] hardwareVersion = {arr[4], arr[5]};
                    byte batteryLevel = arr[6];
                    byte[] bleMac = {arr[7], arr[8], arr[9], arr[10]};
                    helmetILockInfoStartListener.onQueryHelmetILockInfoStartSuccess(
                            lockStatus,
                            version,
                            hardwareVersion,
                            batteryLevel,
                            bleMac
                    );
                }
                break;
            // 0x31 is read according to queryType. With no matching listener set, the branch
            // returns without a callback.
            case (byte) 0x31:
                // 查询IoT收集信息
                if (this.queryType == 0x01) {
                    if (this.queryIoTInfoListener == null){
                        return;
                    }
                    // Eight bytes are needed because the highest index read is arr[7].
                    if (arr.length < 8) {
                        // 不完整 则当做指令发送失败处理
                        this.queryIoTInfoListener.onQueryIoTInfoFail(
                                CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(),
                                CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                    }else{
                        QueryIoTInfomation queryIoTInfo = new QueryIoTInfomation();
                        // 直接转int，+有符号，会导致错误
                        int highVoltage = arr[1] & 0xff;
                        int lowVoltage = arr[2] & 0xff;
                        int powerStatus = arr[3] & 0xff;
                        int majorVersion = arr[5] & 0xff;
                        int minorVersion = arr[6] & 0xff;
                        int revision = arr[7] & 0xff;
                        queryIoTInfo.setVoltage(ByteConverter.combineUnsigned(arr[1], arr[2]));
                        int unlockedBit = (powerStatus & 0x01);  // 直接取第一位，是 1，就是解锁，是 0，就是锁定
                        // Bit 0 set means unlocked, so a powerStatus of 0x03 gives locked false
                        // and 0x02 gives locked true.
                        queryIoTInfo.setLocked(unlockedBit != 0x01);

                        queryIoTInfo.setHighBatteryVoltage(highVoltage);
                        queryIoTInfo.setLowBatteryVoltage(lowVoltage);
                        queryIoTInfo.setPowerStatus(powerStatus);
                        queryIoTInfo.setMajorVersionNumber(majorVersion);
                        queryIoTInfo.setMinorVersionNumber(minorVersion);
                        queryIoTInfo.setVersionRevisions(revision);
                        queryIoTInfo.setUpdateTimes(revision);


                        this.queryIoTInfoListener.onQueryIoTInfoSuccess(queryIoTInfo);
                    }

                }else if (this.queryType == 0x02) {
                    // 查询头盔锁状态
                    if (this.helmetLockStatusListener == null){
                        return;
                    }
                    if (arr.length < 8 ){
                        // 不完整 则当做指令发送失败处理一致
                        this.helmetLockStatusListener.onQueryHelmetLockStatusFail(
                                CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(),
                                CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                    }else{
                        HelmetLockStatus helmetLockStatus = new HelmetLockStatus();
                        int highVoltage = arr[1] & 0xff;
                        int lowVoltage = arr[2] & 0xff;
                        int lockStatus = arr[3] & 0xff;
                        // Voltage is high byte first: arr[1] = 0x01 and arr[2] = 0x2C give 1*256 +
                        // 44 = 300. As with IoT info, bit 0 of arr[3] set means unlocked.
                        helmetLockStatus.setVoltage(highVoltage * 256 + lowVoltage);
                        helmetLockStatus.setLocked((lockStatus & 0x01) != 0x01);
                        this.helmetLockStatusListener.onQueryHelmetLockStatusSuccess(helmetLockStatus);
                    }
                }
                break;
            // 0x15, like 0x05 below, treats arr[1] == 0x01 as success and any other value as
            // failure. With no listener set, the response is dropped.
            case 0x15:
                if (this.lockListener == null) {
                    return;
                } else {
                    if (arr[1] == (byte) 0x01) {
                        this.lockListener.onLockSuccess();
                    }else{
                        this.lockListener.onLockFail(
                                CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(),
                                CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                    }
                }
                break;
            case 0x05:
                if (this.unlockListener == null) {
                    return;
                } else {
                    if (arr[1] == (byte) 0x01) {
                        this.unlockListener.onUnlockSuccess();
                    }else{
                        this.unlockListener.onUnlockFail(
                                CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(),
                                CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                    }
                }
                break;
            case 0x60:
                if (this.queryVehicleInfoListener == null){
                    return;
                }else{
                    // Nine bytes cover indexes 0 to 8, the last of which is read by the copy at
                    // offset 7.
                    if (arr.length < 9) {
                        this.queryVehicleInfoListener.onQueryVehicleInfoFail(
                                CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(),
                                CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                    } else {
                        QueryVehicleInformation vehicleInformation = new QueryVehicleInformation();
                        int batteryPercent = arr[1] & 0xff;
                        int runModeVal = arr[2] & 0xff;
                        byte[] speedBytes = new byte[2];
                        // Three two-byte fields follow, at offsets 3, 5 and 7, and each is decoded
                        // by TimeCodec.readUnsignedShort with its flag false.
                        System.arraycopy(arr, 3, speedBytes, 0, 2);
                        byte[] odometerBytes = new byte[2];
                        System.arraycopy(arr, 5, odometerBytes, 0, 2);
                        byte[] rangeBytes = new byte[2];
                        System.arraycopy(arr, 7, rangeBytes, 0, 2);
                        vehicleInformation.setCurrentBatteryLevel(batteryPercent);
                        vehicleInformation.setPowerPercent(batteryPercent);
                        vehicleInformation.setSpeedMode(runModeVal);
                        // Integer division drops the fraction, so a raw speed of 253 gives 25. The
                        // odometer and range values below are multiplied by 10, so a raw 12 gives
                        // 120.
                        vehicleInformation.setCurrentSpeed(TimeCodec.readUnsignedShort(speedBytes, 0, false) / 10);
                        vehicleInformation.setSingleMileage(TimeCodec.readUnsignedShort(odometerBytes, 0, false) * 10);
                        vehicleInformation.setTotalRange(TimeCodec.readUnsignedShort(odometerBytes, 0, false) * 10);
                        vehicleInformation.setRange(TimeCodec.readUnsignedShort(rangeBytes, 0, false) * 10);
                        vehicleInformation.setRemainingRange(TimeCodec.readUnsignedShort(rangeBytes, 0, false) * 10);
                        this.queryVehicleInfoListener.onQueryVehicleInfoSuccess(vehicleInformation);
                    }
                }
                break;
            case 0x01:
                // 0x01 answers the handshake. If arr[1] is 0x01, arr[2] is passed to keyCallback
                // and state 1 is reported. Otherwise the callback is told of failure and the link
                // is dropped. Masking and casting back leaves arr[2] unchanged.
                if (arr[1] == (byte) 0x01) {
                    this.keyCallback.onKeyReceived(
                            (byte) (arr[2] & 0xff)
                    );
                    logger.debug("NBBleSDK::", "Get Key Success");

                    if (connectionStateListener != null) {
                        connectionStateListener.onConnectionStateChange(1);
                    }
                } else {
                    logger.error("NBBleSDK::", "Get Key Fail");
                    this.keyCallback.onKeyFailed();
                    // disconnect clears the connected flag at once, so any later command is
                    // refused.
                    this.disconnect();
                }
                break;
            case (byte) 0xC3:
                // For 0xC3, arr[3] == 0x00 means success and arr[1] picks the target: 0x03 is the
                // tail box, 0x02 the saddle and 0x08 the helmet. Any other target calls nothing.
                if (arr[3] == (byte) 0x00){
                    if (arr[1] == (byte) 0x03){
                        this.openTailBoxListener.onOpenTailBoxSuccess();
                    }else if(arr[1] == (byte) 0x02){
                        this.openSaddleListener.onOpenSaddleSuccess();
                    }else if (arr[1] == (byte) 0x08){
                        this.unlockHelmetListener.onUnlockHelmetSuccess();
                    }
                }else{
                    if (arr[1] == (byte) 0x03){
                        this.openTailBoxListener.onOpenTailBoxFail(
                                CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(),
                                CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                    }else if(arr[1] == (byte) 0x02){
                        this.openSaddleListener.onOpenSaddleFail(
                                CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(),
                                CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                    }else if(arr[1] == (byte) 0x08){
                        this.unlockHelmetListener.onUnlockHelmetFail(
                                CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getCode(),
                                CommandResultEnum.RESULT_COMMAND_EXECUTE_FAILED.getMsg());
                    }
                }
                break;
            case 0x10:
                // 0x10 only logs, and only when arr[1] is 0x04. No listener is called.
                if (arr[1] == (byte) 0x04){
                    this.logger.error("NBBleSDK::",
                            "Command Error--Error Code:"
                                    + CommandResultEnum.RESULT_DEVICE_POWER_OFF.getCode() +
                                    ",Error Msg" + CommandResultEnum.RESULT_DEVICE_POWER_OFF.getMsg());
                }
                break;
            default:
                break;
        }
    }

    // 解析数据帧：前2字节为后18字节的 CRC16 校验，随后2字节地址 + 16字节数据
    private void handleDataPacket(byte[] bytes) {
        // Only a frame of exactly 20 bytes is checked: bytes 2 to 19 go through the CRC, and its
        // two result bytes must equal bytes 0 and 1 in order. Other lengths of 4 or more report
        // code 3 with the address bytes, and shorter frames report code 1 with a null address.
        // dataReceiveListener must be set whenever receive mode 2 is used.
        if (bytes.length == 20) {
            byte[] pduForCrc = new byte[18];
            System.arraycopy(bytes, 2, pduForCrc, 0, 18);
            byte[] crc16Checksum = Crc16Util.compute(pduForCrc, 0, 18);
            if (bytes[0] == crc16Checksum[0] && bytes[1] == crc16Checksum[1]) {
                byte[] data = new byte[16];
                System.arraycopy(bytes, 4, data, 0, 16);
                // On a match, bytes 2 and 3 are passed as the address and bytes 4 to 19 as the 16
                // data bytes.
                dataReceiveListener.onDataReceiveSuccess(new byte[]{bytes[2], bytes[3]}, data);
            } else {
                //校验失败
                dataReceiveListener.onDataReceiveFail(3, new byte[]{bytes[2], bytes[3]});
            }
        } else if (bytes.length >= 4) {
            //长度不符
            dataReceiveListener.onDataReceiveFail(3, new byte[]{bytes[2], bytes[3]});
        } else {
            // 异常数据
            dataReceiveListener.onDataReceiveFail(1, null);
        }
    }

    /**
     * Listeners are stored without checks. A response that arrives before its listener is set is
     * either dropped by a null check, or raises an exception that the handler discards.
     */
    public void setLockListener(OnLockListener lockListener) {
        this.lockListener = lockListener;
    }

    public void setUnlockListener(OnUnlockListener l) {
        this.unlockListener = l;
    }

    public void setQueryIoTInfoListener(OnQueryIoTInfoListener l) {
        this.queryIoTInfoListener = l;
        // Also switches 0x31 parsing to IoT info, replacing the effect of an earlier
        // setQueryHelmetLockStatusListener call.
        this.queryType = 1;
    }

    public void setQueryVehicleInfoListener(OnQueryVehicleInfoListener l){
        this.queryVehicleInfoListener = l;
    }

    public void setOpenBatteryCoverListener(OnOpenBatteryCoverListener l){
        this.batteryCoverListener = l;
    }

    public void setOpenTailBoxListener(OnOpenTailBoxListener openTailBoxListener) {
        this.openTailBoxListener = openTailBoxListener;
    }

    public void setOpenSaddleListener(OnOpenSaddleListener openSaddleListener) {
        this.openSaddleListener = openSaddleListener;
    }

    public void setUnlockHelmetListener(OnUnlockHelmetListener l){
        this.unlockHelmetListener = l;
    }

    public void setQueryHelmetLockStatusListener(OnQueryHelmetLockStatusListener l) {
        this.helmetLockStatusListener = l;
        // Also switches 0x31 parsing to helmet lock status, replacing the effect of an earlier
        // setQueryIoTInfoListener call.
        this.queryType = 2;
    }

    public void setQueryHelmetILockInfoStartListener(OnQueryHelmetILockInfoStartListener l){
        this.helmetILockInfoStartListener = l;
    }

    public void setDataReceiveListener(OnDataReceiveListener dataReceiveListener) {
        this.dataReceiveListener = dataReceiveListener;
    }

    public void setReceiveMode(int mode) {
        // Read by the handler for each message, so the new mode applies from the next notification
        // it processes.
        this.receiveMode = mode;
    }


}

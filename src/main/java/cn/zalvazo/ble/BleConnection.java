/*
 * Wraps one GATT client connection to a single remote device and forwards the Android GATT
 * callbacks to a caller-supplied BluetoothGattCallback, doing its own bookkeeping first. Outgoing
 * payloads go two ways: whole in one write (writeAll), or split by DataPack into packets. Each
 * packet is written from a main-looper Handler message, and each successful onCharacteristicWrite
 * schedules the next one. Replies on the notify characteristic are read again and again and joined
 * by DataUnpack until complete, and only then reach the client. One outgoing transfer runs at a
 * time, guarded by mIsBigdataOperating and by which of the three operating-characteristic fields
 * is set. The constructor starts the connection itself, so discovery and transfers all follow
 * asynchronously.
 */
package cn.zalvazo.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import cn.zalvazo.app.SensekeyManager;

import java.util.List;
import java.util.UUID;

public class BleConnection {
    public static final int BLE_OPERATE_SUCCESS = 0;
    /**
     * Failure code is 0x0101, outside the single-byte range of the other status constants, so it
     * cannot collide with them.
     */
    public static final int BLE_OPERATE_FAILURE = 0x0101;
    /**
     * These values match the Bluetooth ATT error codes that a GATT callback can report as its
     * status.
     */
    public static final int BLE_OPERATE_READ_NOT_PERMITTED    = 0x02;
    public static final int BLE_OPERATE_WRITE_NOT_PERMITTED   = 0x03;
    public static final int BLE_OPERATE_INSUFFICIENT_AUTHENTICATION = 0x05;
    public static final int BLE_OPERATE_REQUEST_NOT_SUPPORTED = 0x06;
    public static final int BLE_OPERATE_INSUFFICIENT_ENCRYPTION = 0x0f;
    public static final int BLE_OPERATE_INVALID_OFFSET = 0x07;
    public static final int BLE_OPERATE_INVALID_ATTRIBUTE_LENGTH = 0x0d;
    /**
     * onServicesDiscovered uses this status to decide that a failed discovery should not be
     * retried.
     */
    public static final int BLE_OPERATE_NO_CONNECTION = 0x85;

    /**
     * Both write types pass straight to BluetoothGattCharacteristic.setWriteType; choosing
     * NO_RESPONSE also makes each transfer start set writeInterval to 5 ms.
     */
    public static final int BLE_WRITE_TYPE_NO_RESPONSE =
            BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE;
    public static final int BLE_WRITE_TYPE_NORMAL = BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

    final String TAG = "BleConnection";
    
    /**
     * Message codes for mHandler; handleMessage dispatches on these exact values, so each code
     * must stay distinct.
     */
    private final int BIGDATA_OPERATE_WRITE_USERINFO = 12;
    private final int BIGDATA_OPERATE_READ_USERINFO = 13;
    
    private final int SMALLDATA_OPERATE_WRITE = 9;
    private final int BIGDATA_OPERATE_WRITE = 10;
    private final int BIGDATA_OPERATE_READ = 11;
    private final int MSG_CONNECT_DEV   = 80;
    private final int MSG_DISCOVREY_SERIVCES = 81;

    private Context mContext;
    private BluetoothDevice mRemoteDevice = null;
    private BluetoothGatt mBleGatt = null;
    private BluetoothGattCallback mClientCallback = null;
    private DataPack mDataPack;
    private DataUnpack mDataUnpack;

    /**
     * Applied to the target characteristic when a transfer starts, so a change takes effect only
     * for later transfers.
     */
    private int mWriteType = BLE_WRITE_TYPE_NORMAL;
    private BluetoothGattCharacteristic mNotifyListenChar = null;
    private BluetoothGattCharacteristic mNotifyReturnChar = null;
    
    /**
     * Each of these three fields is non-null while its kind of transfer is active. The callbacks
     * compare a characteristic's UUID against them to choose which bookkeeping to apply.
     */
    private BluetoothGattCharacteristic mSmallDataOperatingChar = null;
    private BluetoothGattCharacteristic mBigDataOperatingChar = null;
    private BluetoothGattCharacteristic mUserDataOperatingChar = null;

    /**
     * Set only when discovery succeeds and never cleared here, so later STATE_CONNECTED events on
     * this object do not request discovery again.
     */
    private boolean isServiceDiscovered = false; //是否已经搜索到服务
    /**
     * Busy flag for outgoing transfers. It is set when a transfer starts and cleared on
     * completion, on a reported failure, or on any connection state change.
     */
    private boolean mIsBigdataOperating = false;
    /**
     * Delay in milliseconds before the next packet of a chunked write is sent; it becomes 5 once a
     * no-response write starts, and this class never sets it back to 0.
     */
    public int writeInterval = 0;

    /**
     * Whole payload of writeAll, kept for writeAllData and for the byte count in the completion
     * log.
     */
    private byte[] samllData;

    /**
     * Bound to the main looper, so every read or write request issued from its messages runs on
     * the main thread.
     */
    private Handler mHandler;
    
    
    /**
     * Registered through connectGatt, so every GATT event from the device passes through here
     * before reaching mClientCallback.
     */
    BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // Waits up to 40 ms on the anonymous callback's own monitor before asking for
            // discovery; nothing in this class notifies that monitor, so the full delay elapses.
            if (newState == BluetoothGatt.STATE_CONNECTED && !isServiceDiscovered) {
                synchronized (this) {
                    try {
                        this.wait(40);  //等待发起发现服务请求
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // A false return means the request was not started; it is retried once, 100 ms
                // later, through MSG_DISCOVREY_SERIVCES.
                if (!mBleGatt.discoverServices()) {
                    mHandler.sendEmptyMessageDelayed(MSG_DISCOVREY_SERIVCES, 100);
                }
            }
            // Every state change reaches the client, and afterwards the busy flag is cleared so a
            // new transfer can start after a reconnect.
            mClientCallback.onConnectionStateChange(gatt, status, newState);
            mIsBigdataOperating = false;

        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // A failed discovery is retried after 100 ms unless its status is 0x85. For example,
            // status 129 schedules a retry, while 0x85 does not; in both cases the client still
            // receives the failed callback.
            if ((status != BluetoothGatt.GATT_SUCCESS) && (status != BLE_OPERATE_NO_CONNECTION)) {
                mHandler.sendEmptyMessageDelayed(MSG_DISCOVREY_SERIVCES, 100);
            }
            if(status == BluetoothGatt.GATT_SUCCESS){
                isServiceDiscovered = true;
            }
            mClientCallback.onServicesDiscovered(gatt, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
              ZalvazoBleUtils.LOG_D("BleConnection","BleConnection返回数据回调："+characteristic.getUuid()+"状态："+status+"  数据："+ZalvazoBleUtils.bytes2HexStr(characteristic.getValue()));
            // The notify characteristic is reassembled only while readSerialDatas has marked it as
            // mBigDataOperatingChar; any other read of it is forwarded as it came.
            if (characteristic.getUuid().equals(SensekeyManager.SENSE_LOCK_CHAR_NOTIFY_UUID)) {
                if ((status == BluetoothGatt.GATT_SUCCESS)
                        && (mBigDataOperatingChar != null)
                        && (characteristic.getUuid().equals(mBigDataOperatingChar.getUuid()))) {
                    synchronized (this) {

                     
                        // Each successful read returns one packet. When the joined data is still
                        // incomplete, another read is queued and the client hears nothing. If
                        // DataUnpack needs three packets, two reads pass silently and the third is
                        // forwarded with the joined data. A failed read is forwarded with
                        // mBigDataOperatingChar and mDataUnpack left set.
                        if (splicePackets(characteristic.getValue()) == (BIGDATA_OPERATE_COMPLETE)) {
                            characteristic.setValue(mDataUnpack.getData());
                            // Cleared so that the next readSerialDatas starts reassembly from an
                            // empty DataUnpack, and a plain read() of this characteristic is not
                            // taken for a fragment.
                            mDataUnpack = null;
                            mBigDataOperatingChar = null;
                        } else {
                            mHandler.sendEmptyMessage(BIGDATA_OPERATE_READ);   
                            return;  
                        }
                    }
                } 
            }else if(characteristic.getUuid().equals(SensekeyManager.SENSE_LOCK_CHAR_PASW_UUID)){
            	// Reply to a small-data read started by readSerialDatas; setting the value to
            	// itself leaves the bytes unchanged before forwarding.
            	if ((status == BluetoothGatt.GATT_SUCCESS)
                        && (mSmallDataOperatingChar != null)
                        && (characteristic.getUuid().equals(mSmallDataOperatingChar.getUuid()))) {
                    synchronized (this) {  
                        characteristic.setValue(characteristic.getValue());
                        // the exchange is over, so a later user-information write on PASW is not taken for one
                        mSmallDataOperatingChar = null;
                    }
                } else if((status == BluetoothGatt.GATT_SUCCESS)//读取用户数据
                        && (mUserDataOperatingChar != null)
                        && (characteristic.getUuid().equals(mUserDataOperatingChar.getUuid()))){
                    synchronized (this) {  
                        characteristic.setValue(characteristic.getValue());
                    } 
                }  
            } 
           
            mClientCallback.onCharacteristicRead(gatt, characteristic, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic,
                                          int status) {
            // Completion is matched by UUID against the big, small and user fields in that order,
            // so if one characteristic matches more than one field, the first match decides.
            synchronized (this) {
                if ((mBigDataOperatingChar != null)
                        && (mBigDataOperatingChar.getUuid().equals(characteristic.getUuid()))) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // Packets remain, so the next one is scheduled after writeInterval and the
                        // method returns early. The client therefore sees one
                        // onCharacteristicWrite for the whole transfer, not one per packet.
                        if (mDataPack.hasPackets()) {
                            ZalvazoBleUtils.LOG_D("BleConnection", "收到写数据完成后，连续写数据onCharacteristicWrite : " + characteristic.getUuid());
                            mHandler.sendEmptyMessageDelayed(BIGDATA_OPERATE_WRITE, writeInterval);
                            return;
                        } else {
                            // Math.max(1, …) keeps the rate division from dividing by zero. The
                            // bit count assumes 20-byte packets: 5 packets in 50 ms log 800 bits
                            // and 16000 b/s. mWritenPacketsNum is at least 1 here because a packet
                            // was written to trigger this callback.
                            long consuming = Math.max(1, System.currentTimeMillis() - startTime);
                            ZalvazoBleUtils.LOG_D("BleConnection", "写数据完成write completled：comsumed= " + consuming + "ms average= " + consuming / mWritenPacketsNum +  "ms");
                            ZalvazoBleUtils.LOG_D("BleConnection", "写数据完成write completled：total= " + mWritenPacketsNum * 20 * 8 + "bits average= " + mWritenPacketsNum * 20 * 8 * 1000 / consuming  +  "b/s"); 
                        }
                    } else {
                        Log.w(TAG, "onCharacteristicWrite GATT_FAILURE ,status: " + status);
                    }
                    // Success and failure alike end the transfer: the busy flag, the operating
                    // field and the packer are cleared, so the next transfer starts fresh.
                    mIsBigdataOperating = false;
                    mBigDataOperatingChar = null;
                    mDataPack = null;      
                } else if(( mSmallDataOperatingChar != null) && (mSmallDataOperatingChar.getUuid().equals(characteristic.getUuid()))){
                	ZalvazoBleUtils.LOG_D(TAG,"BleConnection中写数据回调mGattCallback.onCharacteristicWrite："+status);
                	if (status == BluetoothGatt.GATT_SUCCESS) { 
                		long consuming = Math.max(1, System.currentTimeMillis() - startTime);
                		// The average is integer division of bytes by milliseconds; for example,
                		// 40 bytes in 20 ms logs 2.
                		ZalvazoBleUtils.LOG_D(TAG, "写数据完成,耗时= " + consuming + "总共：" + samllData.length  + "字节,平均：" + samllData.length / consuming + "b/s");         		
                	} else {
                        Log.e(TAG, "onCharacteristicWrite GATT_FAILURE ,status: " + status);
                    }       
                    mIsBigdataOperating = false;
                    mSmallDataOperatingChar = null;
                    mDataPack = null;      
                }  else if ((mUserDataOperatingChar != null)
                        && (mUserDataOperatingChar.getUuid().equals(characteristic.getUuid()))) {
                    if (status == BluetoothGatt.GATT_SUCCESS) {
                        // More user-information packets remain, so the next one is sent through
                        // BIGDATA_OPERATE_WRITE_USERINFO after writeInterval, with the same early
                        // return.
                        if (mDataPack.hasPackets()) {
                            ZalvazoBleUtils.LOG_D("BleConnection", "写入用户信息小包完成，连续写数据onCharacteristicWrite : " + characteristic.getUuid());
                            mHandler.sendEmptyMessageDelayed(BIGDATA_OPERATE_WRITE_USERINFO, writeInterval);
                            return;
                        } else {
                            long consuming = Math.max(1, System.currentTimeMillis() - startTime);
                            ZalvazoBleUtils.LOG_D("BleConnection", "写入用户信息完成write completled：comsumed= " + consuming + "ms average= " + consuming / mWritenPacketsNum +  "ms");
                            ZalvazoBleUtils.LOG_D("BleConnection", "写入用户信息完成write completled：total= " + mWritenPacketsNum * 20 * 8 + "bits average= " + mWritenPacketsNum * 20 * 8 * 1000 / consuming  +  "b/s");
                        }
                    } else {
                        Log.w(TAG, "onCharacteristicWrite GATT_FAILURE ,status: " + status);
                    }
                    mIsBigdataOperating = false;
                    mUserDataOperatingChar = null;
                    mDataPack = null;
                }  	
            }
            // Reached for every write completion except the intermediate packets above, including
            // writes to characteristics that match none of the three fields.
            mClientCallback.onCharacteristicWrite(gatt, characteristic, status);
        }

        // The remaining events are forwarded unchanged; this class keeps no state for
        // notifications, descriptors, RSSI or reliable writes.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            mClientCallback.onCharacteristicChanged(gatt, characteristic);
        }

        @Override
        public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mClientCallback.onDescriptorRead(gatt, descriptor, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mClientCallback.onDescriptorWrite(gatt, descriptor, status);

        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            mClientCallback.onReadRemoteRssi(gatt, rssi, status);
        }

        @Override
        public void onReliableWriteCompleted(BluetoothGatt gatt, int status) {
            mClientCallback.onReliableWriteCompleted(gatt, status);
        }
        
    };

    /**
     * The GATT object is created later, by the MSG_CONNECT_DEV message, so until the main looper
     * handles it mBleGatt is null; connect, readRssi and the lookups then return false or null.
     */
    public BleConnection(Context context, BluetoothDevice device, BluetoothGattCallback callback) {
        mClientCallback = callback;
        mRemoteDevice = device;
        mContext = context;      
        mHandler = new Handler(mContext.getMainLooper()){
            @Override
            public void handleMessage(Message msg) {            
                // Sends the next user-information packet while holding the BleConnection monitor.
                // On failure, the client gets GATT_FAILURE for the user characteristic and the
                // transfer state is reset; a COMPLETE result triggers no action here.
                if(msg.what == BIGDATA_OPERATE_WRITE_USERINFO){
                    ZalvazoBleUtils.LOG_E(TAG, "写入用户数据");
                    synchronized(BleConnection.this){
                        int r = writePieceOfUserDatas();
                        if(r==BIGDATA_OPERATE_FAULURE&&mClientCallback != null){
                            ZalvazoBleUtils.LOG_W(TAG,"写入用户数据失败：write failure"+r);
                            mClientCallback.onCharacteristicWrite(mBleGatt, mUserDataOperatingChar, BluetoothGatt.GATT_FAILURE);
                            mWritenPacketsNum = 0;                                
                            mIsBigdataOperating = false;
                            mUserDataOperatingChar = null;     
                        } 
                    }
                }else if(msg.what == BIGDATA_OPERATE_READ_USERINFO){
                    ZalvazoBleUtils.LOG_E(TAG, "读取用户数据");
                    synchronized(BleConnection.this){
                        int r = readPieceOfUserDatas();
                        if(r==BIGDATA_OPERATE_FAULURE&&mClientCallback != null){
                            ZalvazoBleUtils.LOG_W(TAG, "write failure");
                            mClientCallback.onCharacteristicWrite(mBleGatt, mUserDataOperatingChar, BluetoothGatt.GATT_FAILURE);
                            mWritenPacketsNum = 0;                                
                            mIsBigdataOperating = false;
                            mUserDataOperatingChar = null;     
                        } 
                    }
                }else if(msg.what == SMALLDATA_OPERATE_WRITE){
                    ZalvazoBleUtils.LOG_E(TAG, "开始协商密钥写数据1");
                    synchronized(BleConnection.this){
                        ZalvazoBleUtils.LOG_E(TAG, "开始协商密钥写数据2");
                        int r = writeAllData();
                        if(r==BIGDATA_OPERATE_FAULURE&&mClientCallback != null){
                            Log.w(TAG, "write failure");
                            mClientCallback.onCharacteristicWrite(mBleGatt, mSmallDataOperatingChar, BluetoothGatt.GATT_FAILURE);
                            mIsBigdataOperating = false;
                            mSmallDataOperatingChar = null;
                        } 
                    }
                }else if(msg.what == BIGDATA_OPERATE_WRITE){
                    ZalvazoBleUtils.LOG_E(TAG, "开始发送命令");
                    synchronized(BleConnection.this){  
                        int r = writePieceOfDatas(); 
                        if(r==BIGDATA_OPERATE_FAULURE&&mClientCallback != null){
                            ZalvazoBleUtils.LOG_W(TAG,"write failure");
                            mClientCallback.onCharacteristicWrite(mBleGatt, mBigDataOperatingChar, BluetoothGatt.GATT_FAILURE);
                            mWritenPacketsNum = 0;                                
                            mIsBigdataOperating = false;
                            mBigDataOperatingChar = null;     
                        } 
                    }
                } else if (msg.what == BIGDATA_OPERATE_READ) {
                    if(!read(mBigDataOperatingChar)){
                        ZalvazoBleUtils.LOG_W(TAG,"Failed to read :" + String.valueOf(mBigDataOperatingChar));
                        mClientCallback.onCharacteristicRead(mBleGatt, mBigDataOperatingChar, BluetoothGatt.GATT_FAILURE);
                    }
                } 
                else if(MSG_CONNECT_DEV == msg.what) {
                    Log.v(TAG, "147连接设备" + String.valueOf(mRemoteDevice));
                    mBleGatt = mRemoteDevice.connectGatt(mContext, false, mGattCallback);
                    if (mBleGatt == null) {
                        Log.w(TAG, "Failed to create bleGatt: " + String.valueOf(mRemoteDevice));
                    }
                }
                else if(MSG_DISCOVREY_SERIVCES == msg.what) {
                       mBleGatt.discoverServices();
                }
            }
        };
        // Posting instead of calling connectGatt directly means the connection starts on the main
        // looper after the constructor returns.
        mHandler.sendEmptyMessage(MSG_CONNECT_DEV);     
    }

    /**
     * Affects only transfers started after this call, because the type is applied at transfer
     * start.
     */
    public void setWriteType(int type) {
        mWriteType = type;
    }

    /**
     * Stores the pair together; nothing else in this class changes these two fields.
     */
    public void setNotifyListenChar(BluetoothGattCharacteristic characteristic, BluetoothGattCharacteristic returnChar) {
        mNotifyListenChar = characteristic;
        mNotifyReturnChar = returnChar;
    }

	/**
	 * Sends data in one write, without packing, to the given characteristic. It returns false when
	 * data is null or a transfer is active. A true return only means the write was queued; the
	 * outcome arrives through onCharacteristicWrite.
	 */
	public boolean writeAll(BluetoothGattCharacteristic characteristic, byte[] data, int length) {
        boolean ret = true;
        if ((data == null) || mIsBigdataOperating) {
            Log.w(TAG, "Connection is busy");
            return false;
        }         
        mIsBigdataOperating = true;
        samllData = data;    
        ZalvazoBleUtils.LOG_D(TAG, "协商密钥:BleConnection.writeAll:" + ZalvazoBleUtils.bytes2HexStr(samllData));
        characteristic.setWriteType(mWriteType);
        if(mWriteType == BLE_WRITE_TYPE_NO_RESPONSE){
        	writeInterval=5;
        }
          
        // The field must be set before the message is posted, because writeAllData and the
        // completion callback both depend on it.
        mSmallDataOperatingChar = characteristic;
        // Start time for the completion log's duration.
        startTime = System.currentTimeMillis();  
        mHandler.sendEmptyMessage(SMALLDATA_OPERATE_WRITE);
        return ret;
	}
	
	/**
	 * Returns SUCCESS when the write request is accepted. It returns FAULURE when the
	 * characteristic or GATT object is missing, or when writeCharacteristic refuses.
	 */
	private int writeAllData(){
		int ret = BIGDATA_OPERATE_FAULURE;
        if ((mSmallDataOperatingChar != null) && (mBleGatt != null)) {
        	mSmallDataOperatingChar.setValue(samllData);
            if(mBleGatt.writeCharacteristic(mSmallDataOperatingChar)){
                ret = BIGDATA_OPERATE_SUCCESS;
            }else{
                ret = BIGDATA_OPERATE_FAULURE;
            }
        }
        return ret;
	}
	
	/**
	 * Starts a chunked write of user information, with packets taken from
	 * DataPack.getUserNextPacket. It is refused, like the other transfers, when data is null or
	 * another transfer is active.
	 */
	public boolean writeUser(BluetoothGattCharacteristic characteristic, byte[] data, int length) {
        boolean ret = true;
        if ((data == null) || mIsBigdataOperating) {
            Log.w(TAG, "Connection is busy");
            return false;
        }         
        mIsBigdataOperating = true;
        mDataPack = new DataPack(data, length);
        ZalvazoBleUtils.LOG_D(TAG, "操作用户信息:" + ZalvazoBleUtils.bytes2HexStr(data));
        characteristic.setWriteType(mWriteType);
        if(mWriteType == BLE_WRITE_TYPE_NO_RESPONSE){
        	writeInterval=5;
        }  
        mUserDataOperatingChar = characteristic;
        mWritenPacketsNum = 0;                                
        startTime = System.currentTimeMillis();  
        mHandler.sendEmptyMessage(BIGDATA_OPERATE_WRITE_USERINFO);
        return ret;
	}
	
	/**
	 * Set up the same way as writeUser, but the first packet is sent through
	 * BIGDATA_OPERATE_READ_USERINFO; the packets still go out with writeCharacteristic.
	 */
	public boolean readUser(BluetoothGattCharacteristic characteristic, byte[] data, int length) {
        boolean ret = true;
        if ((data == null) || mIsBigdataOperating) {
            Log.w(TAG, "Connection is busy");
            return false;
        }         
        mIsBigdataOperating = true;
        mDataPack = new DataPack(data, length);
        ZalvazoBleUtils.LOG_D(TAG, "操作用户信息:" + ZalvazoBleUtils.bytes2HexStr(data));
        characteristic.setWriteType(mWriteType);
        if(mWriteType == BLE_WRITE_TYPE_NO_RESPONSE){
        	writeInterval=5;
        }  
        mUserDataOperatingChar = characteristic;
        mWritenPacketsNum = 0;                                
        startTime = System.currentTimeMillis();  
        mHandler.sendEmptyMessage(BIGDATA_OPERATE_READ_USERINFO);
        return ret;
	}
	
	/**
	 * Return codes: COMPLETE when no packet is left, SUCCESS when a packet write was queued,
	 * FAULURE when state is missing or the request is refused.
	 */
	private int writePieceOfUserDatas() {
        int ret = BIGDATA_OPERATE_FAULURE;
        if ((mUserDataOperatingChar != null) && (mBleGatt != null)) {
            if ((mDataPack == null) || (!mDataPack.hasPackets())) {
                return BIGDATA_OPERATE_COMPLETE;
            } else {
                byte[] data = mDataPack.getUserNextPacket();
                mUserDataOperatingChar.setValue(data);
                // Counted before the write request, so the total includes a packet whose request
                // is refused.
                mWritenPacketsNum ++;
                ZalvazoBleUtils.LOG_D("BleConnection", "操作用户信息writeCharacteristic : " + mUserDataOperatingChar.getUuid());
                if(mBleGatt.writeCharacteristic(mUserDataOperatingChar)){
                    ret = BIGDATA_OPERATE_SUCCESS;
                }else{
                    ret = BIGDATA_OPERATE_FAULURE;
                }
            }
        }
        return ret;
    }
	
	/**
	 * Same packet path as writePieceOfUserDatas, using the same user characteristic and DataPack.
	 */
	private int readPieceOfUserDatas() {
        int ret = BIGDATA_OPERATE_FAULURE;
        if ((mUserDataOperatingChar != null) && (mBleGatt != null)) {
            if ((mDataPack == null) || (!mDataPack.hasPackets())) {
                return BIGDATA_OPERATE_COMPLETE;
            } else {
                byte[] data = mDataPack.getUserNextPacket();
                mUserDataOperatingChar.setValue(data);
                mWritenPacketsNum ++;
                ZalvazoBleUtils.LOG_D("BleConnection", "操作用户信息writeCharacteristic : " + mUserDataOperatingChar.getUuid());
                if(mBleGatt.writeCharacteristic(mUserDataOperatingChar)){
                    ret = BIGDATA_OPERATE_SUCCESS;
                }else{
                    ret = BIGDATA_OPERATE_FAULURE;
                }
            }
        }
        return ret;
    }

    /**
     * Reconnects the existing GATT object; it returns false before MSG_CONNECT_DEV has created
     * one.
     */
    public boolean connect() {
        if (mBleGatt == null){
            return false;
        }
        return mBleGatt.connect();
    }

    public void disconnect() {
        if (mBleGatt != null){
            mBleGatt.disconnect();
        }
        
    }

    /**
     * Releases the GATT object, but the field keeps its reference.
     */
    public void close() {
        if (mBleGatt != null){
            mBleGatt.close();
        }      
    }

    /**
     * The RSSI value arrives later, through onReadRemoteRssi.
     */
    public boolean readRssi() {
        if (mBleGatt == null){
            return false;
        }
        return mBleGatt.readRemoteRssi();
    }

    public BluetoothDevice getDevice() {
        return mRemoteDevice;
    }

    /**
     * Returns null both before the GATT object exists and when the service is absent, which
     * includes the time before discovery finishes.
     */
    public BluetoothGattService getService(UUID serviceId) {
        if (mBleGatt == null){
            return null;
        } else {
            return mBleGatt.getService(serviceId);
        }
    }

    public List<BluetoothGattService> getServices() {
        if (mBleGatt == null) {
            return null;
        } else {
            return mBleGatt.getServices();
        }
        
    }

    /**
     * Returns null when there is no connection, when the service is absent, or when the service
     * lacks the characteristic.
     */
    public BluetoothGattCharacteristic getGattCharacteristic(UUID serviceId, UUID characteristicId) {
        if (mBleGatt == null) {
            return null;
        }
        BluetoothGattCharacteristic gattChar = null;
        BluetoothGattService gattService = this.getService(serviceId);
        if (gattService != null) {
            gattChar = gattService.getCharacteristic(characteristicId);
        } else {
            Log.w(TAG, "Service is not found:  " + serviceId);
        }
        return gattChar;
    }

    /**
     * Returns false only when readCharacteristic refuses the request; with no GATT object it
     * returns true without reading.
     */
    public boolean read(BluetoothGattCharacteristic characteristic) {
        if ((mBleGatt != null) && (!mBleGatt.readCharacteristic(characteristic))) {
            Log.w(TAG, "Gatt Read fault: " + characteristic);
            return false;
        }
        return true;
    }
    
    /**
     * Starts a read that onCharacteristicRead recognizes. The notify characteristic gets a fresh
     * DataUnpack for reassembly, and the PASW characteristic is marked as a small-data read. A
     * refused first read is reported to the client at once as GATT_FAILURE, yet true is still
     * returned. Other UUIDs return false without reading. The busy flag is not checked here.
     */
    public boolean readSerialDatas(BluetoothGattCharacteristic characteristic) {
    	boolean ret = true;
    	
    	if(null == characteristic){
    		return false;
    	}
    	
    	if(characteristic.getUuid().equals(SensekeyManager.SENSE_LOCK_CHAR_NOTIFY_UUID)){
    		// A new DataUnpack each time, so fragments from an earlier, unfinished reply are not
    		// joined to this one.
    		mDataUnpack = new DataUnpack();
    		mBigDataOperatingChar = characteristic;
    		ZalvazoBleUtils.LOG_D(TAG, "获取返回数据readSerialDatas");
        	if(!read(mBigDataOperatingChar)){
             mClientCallback.onCharacteristicRead(mBleGatt, characteristic, BluetoothGatt.GATT_FAILURE);
    		}
        	return ret;
    	}else if(characteristic.getUuid().equals(SensekeyManager.SENSE_LOCK_CHAR_PASW_UUID)){
    		// Marks the read so onCharacteristicRead takes its small-data branch, which clears the
    		// field again.
    		mSmallDataOperatingChar = characteristic;
    		boolean result = read(mSmallDataOperatingChar);
    		ZalvazoBleUtils.LOG_D(TAG, "获取返回数据readSerialDatas"+result);
    		if(!result){
                 mClientCallback.onCharacteristicRead(mBleGatt, characteristic, BluetoothGatt.GATT_FAILURE);
        		}
    		return ret;
    	}
    	
    	return false;
    }
    /**
     * Transport settings stored by setEnc. They are passed to DataPack for chunked writes through
     * write and to DataUnpack for every reassembled reply; writeAll and the user-information
     * transfers do not use them.
     */
    private boolean ISENC_TRANSMIT = false;
    private int PNUM = 0;
    private byte[] KEYs;
    private byte[] IV1;
    public void setEnc(boolean ISENC_TRANSMIT, int PNUM, byte[] KEYs, byte[] IV1) {
    	this.ISENC_TRANSMIT = ISENC_TRANSMIT;
    	this.PNUM = PNUM;
    	this.KEYs = KEYs;
    	this.IV1 = IV1;
    }

    /**
     * Reads ISENC_TRANSMIT again for each packet, so calling setEnc during a transfer changes how
     * the remaining packets are built.
     */
    private int writePieceOfDatas() {
        int ret = BIGDATA_OPERATE_FAULURE;
        if ((mBigDataOperatingChar != null) && (mBleGatt != null)) {
            if ((mDataPack == null) || (!mDataPack.hasPackets())) {
                return BIGDATA_OPERATE_COMPLETE;
            } else {
                byte[] data;
                if (ISENC_TRANSMIT) {
                	data = mDataPack.getNextPacket(ISENC_TRANSMIT, PNUM, KEYs, IV1);
                } else {
                	data = mDataPack.getNextPacket();
                }
                mBigDataOperatingChar.setValue(data);
                mWritenPacketsNum ++;
                ZalvazoBleUtils.LOG_D(TAG, "写部分数据writeCharacteristic : " + mBigDataOperatingChar.getUuid());
                if(mBleGatt.writeCharacteristic(mBigDataOperatingChar)){
                    ret = BIGDATA_OPERATE_SUCCESS;
                }else{
                    ret = BIGDATA_OPERATE_FAULURE;
                }
            }
        }
        return ret;
    }
    
    /**
     * Returns COMPLETE once DataUnpack holds a whole reply, or BLE_OPERATE_SUCCESS (0) while more
     * fragments are needed. mDataUnpack must already exist, which readSerialDatas ensures.
     */
    private int splicePackets(byte[] data) {
        int ret = BLE_OPERATE_SUCCESS;
        mDataUnpack.unpackPacket(data, ISENC_TRANSMIT, PNUM, KEYs, IV1);
        if (mDataUnpack.isComplete()) {
            return BIGDATA_OPERATE_COMPLETE;
        } 
        return ret;
    }

    /**
     * Timing and packet count, used only in the completion logs and reset when each chunked
     * transfer starts.
     */
    long startTime;
    int mWritenPacketsNum = 0;
    /**
     * Internal results of the piece writers; SUCCESS has the same value, 0, as
     * BLE_OPERATE_SUCCESS.
     */
    private final int BIGDATA_OPERATE_FAULURE = 1;
    private final int BIGDATA_OPERATE_COMPLETE = 2;
    private final int BIGDATA_OPERATE_SUCCESS = 0;
    
    /**
     * Starts a chunked write that is encrypted when setEnc enabled it. Calling write twice without
     * waiting for completion makes the second call return false. A true return means the first
     * packet was scheduled, not that it was delivered.
     */
    public boolean write(BluetoothGattCharacteristic characteristic, byte[] data, int length) {
        boolean ret = true;
        if ((data == null) || mIsBigdataOperating) {
            Log.w(TAG, "Connection is busy");
            return false;
        }         
        mIsBigdataOperating = true;
        // DataPack splits the payload, and writePieceOfDatas takes one packet from it per message.
        mDataPack = new DataPack(data, length);
        ZalvazoBleUtils.LOG_D(TAG, "write写数据writeData:" + ZalvazoBleUtils.bytes2HexStr(data));
        characteristic.setWriteType(mWriteType);
        if(mWriteType == BLE_WRITE_TYPE_NO_RESPONSE){
        	writeInterval=5;
        }
        mBigDataOperatingChar = characteristic;
        mWritenPacketsNum = 0;                                
        startTime = System.currentTimeMillis();  
        mHandler.sendEmptyMessage(BIGDATA_OPERATE_WRITE);
        return ret;
    }

    /**
     * Turns on local notification delivery, then writes the client configuration descriptor to the
     * device. The result of that write arrives in onDescriptorWrite.
     */
    public boolean setCharacteristicNotification(BluetoothGattCharacteristic characteristic, boolean enabled) {
        if(mBleGatt == null){
            return false;
        }
        boolean ret = mBleGatt.setCharacteristicNotification(characteristic, enabled);
        if (ret == false){
            return ret;
        }
        // The descriptor is looked up by GattInfo.CLIENT_CHARACTERISTIC_CONFIG; a characteristic
        // without it cannot have notifications enabled on the device.
        BluetoothGattDescriptor desc = characteristic.getDescriptor(GattInfo.CLIENT_CHARACTERISTIC_CONFIG);
        if (desc == null) {
        	Log.w(TAG, "Cant get CLIENT_CHARACTERISTIC_CONFIG ");
            return false;
        }
        if(enabled){
            // setValue replaces the stored bytes, so the indication value set here is overwritten
            // by the notification value below, and only the notification value is written.
            ret = desc.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            if (ret == false) {
            	Log.w(TAG, "Failed to set GattDescriptor ENABLE_INDICATION_VALUE");
                return ret;
            }
            ret = desc.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            if (ret == false) {
              Log.w(TAG, "Failed to set GattDescriptor ENABLE_NOTIFICATION_VALUE");
            }
        }else{
            desc.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
        }
        // Returns whether the descriptor write request was started, not whether the device
        // accepted it.
        return mBleGatt.writeDescriptor(desc); 
    }
}

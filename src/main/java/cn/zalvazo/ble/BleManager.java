/*
 * Wraps the default Bluetooth adapter: it switches the radio on, creates and removes bonds and
 * answers pairing through BluetoothDevice methods called by reflection, runs one LE scan at a
 * time, opens GATT connections as BleConnection objects and relays bond broadcasts to a
 * BleBondCallback. One instance is shared through Instance. mIsSurportBluetooth is fixed in the
 * constructor and makes many calls return false, null or nothing on a device without an adapter.
 * Scan state (isScanning and the timeout on mHandler) and bond state (mBleBondCallback and
 * isaddedBondReceiver) live in fields. So startScanLe must be paired with stopScanLe, and
 * setBondCallback with removeBondCallback.
 */
package cn.zalvazo.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

public class BleManager {

	public final static int BOND_SUCCESS = 0;
	/**
	 * BOND_NONE, BOND_BONDING and BOND_BONDED hold the same values as the BluetoothDevice
	 * constants of those names.
	 */
	public final static int BOND_NONE = 10;
	public final static int BOND_BONDING = 11;
	public final static int BOND_BONDED = 12;

	// 取消配对的原因
	public final static int UNBOND_REASON_AUTH_FAILED = 1; // 验证失败
	public final static int UNBOND_REASON_AUTH_REJECTED = 2; // 验证被拒绝
	public final static int UNBOND_REASON_AUTH_CANCELED = 3; // 验证取消
	public final static int UNBOND_REASON_REMOTE_DEVICE_DOWN = 4; // 远端设备停止供电
	public final static int UNBOND_REASON_DISCOVERY_IN_PROGRESS = 5; // 存在一个正在查找的处理
	public final static int UNBOND_REASON_AUTH_TIMEOUT = 6; // 验证超时
	public final static int UNBOND_REASON_REPEATED_ATTEMPTS = 7; // 重复的尝试
	public final static int UNBOND_REASON_REMOTE_AUTH_CANCELED = 8; // 对远端设备的验证取消
	public final static int UNBOND_REASON_REMOVED = 9; // 已经去除配对，一般是因为和远端设备的配对信息被删除

	// From BluetoothProfile class
	public final static int CONNECTION_STATE_DISCONNECTED = 0;
	public final static int CONNECTION_STATE_CONNECTING = 1;
	public final static int CONNECTION_STATE_CONNECTED = 2;
	public final static int CONNECTION_STATE_DISCONNECTING = 3;

	private final String TAG = "BleManager";
	Context mContext;
	/**
	 * Set once in the constructor and true only when a default adapter exists; the guarded methods
	 * check it before touching the adapter.
	 */
	boolean mIsSurportBluetooth = false;

	/**
	 * Holds the first BleManager made by Instance; later calls reuse it and ignore the context
	 * they pass.
	 */
	static BleManager mInstance = null;


	/**
	 * Pairing request broadcast; the receiver only logs it.
	 */
	String ACTION_PAIRING_REQUEST = "android.bluetooth.device.action.PAIRING_REQUEST";

	/**
	 * Created on the constructing thread, so that thread needs a Looper, and the scan timeout runs
	 * on it.
	 */
	Handler mHandler = new Handler(); // 扫描时的延时句柄
	public final static int scanTimeOut = 60000; // 默认扫描超时为60s
	/**
	 * Shared by all scan callbacks, so only one LE scan runs at a time.
	 */
	boolean isScanning = false; // 是否正在扫描

	BluetoothAdapter mBluetoothAdapter;
	BluetoothManager mBluetoothManager;

	BleBondCallback mBleBondCallback;
	/**
	 * Records whether bondStateReceiver is registered, so setBondCallback can unregister it before
	 * registering again.
	 */
	boolean isaddedBondReceiver = false;
	/**
	 * Passes bond changes to mBleBondCallback; with no callback set, each broadcast is dropped
	 * after a log line.
	 */
	private BroadcastReceiver bondStateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mBleBondCallback == null) {
				ZalvazoBleUtils.LOG_D(TAG, "mBleBondCallback is null!");
				return;
			}
			String action = intent.getAction();
			if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)) {
				int newState = intent.getExtras().getInt(
						BluetoothDevice.EXTRA_BOND_STATE);
				int old = intent.getExtras().getInt(
						BluetoothDevice.EXTRA_PREVIOUS_BOND_STATE);
				BluetoothDevice device = intent
						.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				// The reason is read only for a change to BOND_NONE and is 0 otherwise; it can be
				// compared with the UNBOND_REASON constants.
				int reason = 0;
				if (newState == BluetoothDevice.BOND_NONE) {
					reason = intent.getIntExtra(
							BluetoothDevice.EXTRA_REASON, 0);
				}
				mBleBondCallback.stateChanged(device, old, newState, reason);
				// The log follows the device's bond state read again here, not newState from the
				// broadcast.
				switch (device.getBondState()) {
				case BluetoothDevice.BOND_BONDING:
					ZalvazoBleUtils.LOG_D("SenseKey", "正在配对......");
					break;
				case BluetoothDevice.BOND_BONDED:
					ZalvazoBleUtils.LOG_D("SenseKey", "完成配对");					
					break;
				case BluetoothDevice.BOND_NONE:
					ZalvazoBleUtils.LOG_D("SenseKey", "取消配对 addr: "+device.getAddress()+" reason: "+reason);
				default:
					break;
				}
			} else if (ACTION_PAIRING_REQUEST.equals(action)) {
				ZalvazoBleUtils.LOG_D("BleManager", "ACTION_PAIRING_REQUEST");
			}
		}

	};
	
	/**
	 * Without an adapter, mBluetoothManager stays null and mIsSurportBluetooth false.
	 */
	public BleManager(Context context){
		mContext = context;
		mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

		// Ensures Bluetooth is available on the device and enables it if it
		// is not enabled yet.
		if (mBluetoothAdapter == null) {
			Log.w(TAG, "Device does not support Bluetooth");
			mIsSurportBluetooth = false;
		} else {
			// enable() only starts switching the radio on, so isEnable may still return false
			// right after construction.
			if (!mBluetoothAdapter.isEnabled()) {
				mBluetoothAdapter.enable();
			}
			mIsSurportBluetooth = true;
			mBluetoothManager = (BluetoothManager) mContext
					.getSystemService(Context.BLUETOOTH_SERVICE);
		}
	}
	
	/**
	 * 获取单例对象
	 * 
	 * @param context
	 *            BlueManager中将会持有context，所以只建议传入Application的context
	 * @return 返回BleManager单例
	 */
	public static BleManager Instance(Context context) {
		if (mInstance == null) {
			mInstance = new BleManager(context);
		}
		return mInstance;
	}
	
	/**
	 * Acts only when the adapter's state differs from the request; both calls return before the
	 * radio has changed.
	 */
	public void enable(boolean enable) {
		if (enable && !mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.enable();
		} else if (!enable && mBluetoothAdapter.isEnabled()) {
			mBluetoothAdapter.disable();
		}
	}

	public boolean isEnable() {
		boolean isEnable = false;
		if (mIsSurportBluetooth) {
			isEnable = mBluetoothAdapter.isEnabled();
		} else {
			isEnable = false;
		}
		return isEnable;
	}

	/**
	 * Only the form "00:11:22:AA:BB:CC" with upper-case hex passes; the same address in lower case
	 * gives false.
	 */
	public boolean checkAddr(String addr) {
		if (!mIsSurportBluetooth) {
			return false;
		}
		return BluetoothAdapter.checkBluetoothAddress(addr);

	}

	/**
	 * getRemoteDevice throws IllegalArgumentException on a malformed address, so check the address
	 * with checkAddr first.
	 */
	public BluetoothDevice creatDevice(String addr) {
		if (!mIsSurportBluetooth) {
			return null;
		}
		return mBluetoothAdapter.getRemoteDevice(addr);

	}

	/**
	 * Calls createBond by reflection; failures are only printed and nothing is returned, so the
	 * outcome arrives through the bond receiver.
	 */
	public void creatBond(BluetoothDevice btDevice) {
		if (!mIsSurportBluetooth) {
			return;
		}
		try {
			Method createBondMethod = btDevice.getClass()
					.getMethod("createBond");
			createBondMethod.invoke(btDevice);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Returns the result of removeBond called by reflection, or false without an adapter or when
	 * the reflective call fails.
	 */
	public boolean removeBond(BluetoothDevice btDevice) {
		if (!mIsSurportBluetooth) {
			return false;
		}

		Boolean returnValue = false;
		try {
			Method m = btDevice.getClass().getMethod("removeBond");
			returnValue = (Boolean) m.invoke(btDevice);
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Sends the PIN as UTF-8 bytes; any exception, a null pin included, leaves the result false.
	 */
	public boolean setPin(BluetoothDevice btDevice, String pin) {
		if (!mIsSurportBluetooth) {
			return false;
		}

		Boolean returnValue = false;
		try {
			Method m = btDevice.getClass().getMethod("setPin", byte[].class);
			returnValue = (Boolean) m.invoke(btDevice,
					new Object[] { pin.getBytes("UTF8") });
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Returns false when the reflective call fails.
	 */
	public boolean cancelPairingUserInput(BluetoothDevice device) {
		Boolean returnValue = false;
		try {
			Method m = device.getClass().getMethod("cancelPairingUserInput");
			returnValue = (Boolean) m.invoke(device);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * getDeclaredMethod finds only a method declared by the device's own runtime class; the
	 * confirmation passed is always true.
	 */
	public boolean setPairingConfirmation(BluetoothDevice device) {
		Boolean returnValue = false;
		try {
			Method m = device.getClass().getDeclaredMethod(
					"setPairingConfirmation", boolean.class);
			returnValue = (Boolean) m.invoke(device, true);
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnValue;
	}

	/**
	 * Looks setPin up on the given class rather than the device's. pin.getBytes uses the platform
	 * default charset, and any error is written to the error log with false returned.
	 */
	public boolean setPin(Class btClass, BluetoothDevice btDevice, String pin) {
		Boolean returnValue = false;

		try {
			ZalvazoBleUtils.LOG_D("setPin()", "Try to set the PIN");
			Method m = btClass.getDeclaredMethod("setPin", byte[].class);
			returnValue = (Boolean) m.invoke(btDevice, pin.getBytes());
			ZalvazoBleUtils.LOG_D("setPin()", "Success to add the PIN." + returnValue);
		} catch (Exception e) {
			Log.e("setPin()", String.valueOf(e.getMessage()));
		}
		return returnValue;
	}

	/**
	 * Returns false without an adapter or while a scan runs. Each result goes through
	 * addNewDevice, so checkDevice filters it. The timeout is posted before the scan starts, and
	 * stopScanLe removes it.
	 */
	public boolean startScanLe(final BleScanCallback callback) {
		if (!mIsSurportBluetooth) {
			return false;
		} else if (isScanning) {
			return false;
		}
		callback.mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
			@Override
			public void onLeScan(final BluetoothDevice device, final int rssi,
					final byte[] scanRecord) {
					callback.addNewDevice(device, rssi, scanRecord);
			}
		};
		// The scan is stopped before onBleScanTimeOut is called, so isScanning is already false
		// and that callback may start a new scan.
		mHandler.postDelayed(new Runnable() { // 延时操作，默认1分钟之后取消扫描
					@Override
					public void run() {
						stopScanLe(callback);
						callback.onBleScanTimeOut();
					}
				}, scanTimeOut);
		isScanning = true;
		if (!mBluetoothAdapter.startLeScan(callback.mLeScanCallback)) {
			// the adapter refused (radio off, say): no scan runs, so a new start may come at once
			stopScanLe(callback);
			return false;
		}
		return true;
	}

	public void stopScanLe(BleScanCallback callback) {
		if (mIsSurportBluetooth) {
			// stopLeScan needs the same callback object given to startLeScan; clearing it and
			// isScanning lets a new scan start, and the timeout of this scan is dropped so that it
			// cannot stop the next one.
			mBluetoothAdapter.stopLeScan(callback.mLeScanCallback);
			callback.mLeScanCallback = null;
			isScanning = false;
			mHandler.removeCallbacksAndMessages(null);
		}
	}

	/**
	 * Creates a connection to the given Bluetooth LE device.
	 *
	 * @param context
	 *            Context used to connect to GATT server.
	 * @param autoReconnect
	 *            Not used.
	 * @param callback
	 *            GATT callback handler that will receive asynchronous callbacks.
	 */
	public BleConnection connect(Context context,BluetoothDevice bleDevice, boolean autoReconnect,
			BluetoothGattCallback callback) {
		return new BleConnection(context,bleDevice, callback);

	}

	/**
	 * A null connection is ignored; close follows disconnect.
	 */
	public void disconnect(BleConnection connection) {
		if (connection == null) {
			return;
		}

		connection.disconnect();
		connection.close();
	}

	public Set<BluetoothDevice> getBondedDevices() {
		return mBluetoothAdapter.getBondedDevices();
	}

	/**
	 * Replaces any earlier callback, unregistering the receiver first so that it is registered
	 * only once.
	 */
	public void setBondCallback(BleBondCallback callback) {
		if (isaddedBondReceiver) {
			this.removeBondCallback(callback);
		}

		mBleBondCallback = callback;
		isaddedBondReceiver = true;
		addBondStatusBroadcastReceiver(this.mContext);
	}

	/**
	 * Must follow setBondCallback, because unregisterReceiver throws IllegalArgumentException for
	 * a receiver that is not registered.
	 */
	public void removeBondCallback(BleBondCallback callback) {
		mBleBondCallback = null;
		this.mContext.unregisterReceiver(bondStateReceiver);
		isaddedBondReceiver = false;
	}

	/**
	 * Listens for bond changes and pairing requests; the only caller passes mContext.
	 */
	private void addBondStatusBroadcastReceiver(Context context) {
		IntentFilter filter = new IntentFilter();
		filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
		filter.addAction(ACTION_PAIRING_REQUEST);
		context.registerReceiver(this.bondStateReceiver, filter);
		Log.i(TAG, "addBondStatusBroadcastReceiver");

	}

	/**
	 * Returns one of the CONNECTION_STATE values for the GATT profile.
	 */
	public int getConnectionState(BluetoothDevice device) {
		return mBluetoothManager.getConnectionState(device,
				BluetoothProfile.GATT);
	}
}

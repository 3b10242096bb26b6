/*
 * Exposes Bluetooth control, BLE scanning and device bonding through one shared SensekeyManager,
 * and answers pairing questions from records stored on the phone rather than from the radio.
 * getInstance builds a single instance on first use and keeps the Context given then; contexts
 * passed in later calls are ignored. Stored pairing records are read through SensePairdMikey and
 * SharedPreferences, and removePair deletes both the pairing record and the Session certificate
 * cache for that address. bond and removeBond judge success by asking isBonded afterwards.
 */
package com.valtador.dvemng;

import static com.valtador.encrypt.ErrorCode.DEVICE_BOND_FAIL;
import static com.valtador.encrypt.ErrorCode.DEVICE_UNBOND_FAIL;
import static com.valtador.encrypt.ErrorCode.SKEY_SUCCESS;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import cn.zalvazo.app.SenseKeyDev;
import cn.zalvazo.app.SensekeyManager;
import cn.zalvazo.bean.SensePairdMikey;

import com.valtador.encrypt.DynByteArray;
import com.valtador.encrypt.Session;
import com.valtador.util.SenseAPIUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 设备管理类
 * 
 * 
 */
public class DeviceManager {
	// 静态创建一个引用对象
	private static DeviceManager dvManager;
	// 创建一个实例
	private SensekeyManager mSenseKey;
	/**
	 * Context from the first getInstance call, used for the feature check, preferences and pairing
	 * storage for the life of the singleton.
	 */
	private Context context;
	/** Name: 标准扫描; Purpose: 标准扫描 */
	public static final int SCAN_MODE_STANDARD = 1;
	/** Name: 优先设备扫描; Purpose: 优先设备扫描 */
	public static final int SCAN_MODE_PRIORITY_DEV = 2;
	/** Name: 优先时间扫描; Purpose: 优先时间扫描 */
	public static final int SCAN_MODE_PRIORITY_TIME = 3;

	/**
	 * 获取对象
	 * 
	 * @param context
	 * @return
	 */
	public static DeviceManager getInstance(Context context) {
		// Unlocked fast path; the second null check inside the lock stops two threads that both
		// saw null from each building an instance.
		if (dvManager == null) {
			synchronized (DeviceManager.class) {
				if (dvManager == null) {
					dvManager = new DeviceManager(context);
				}
			}
		}
		// A Context passed on any later call has no effect on the returned instance.
		return dvManager;
	}

	/**
	 * 设备管理类构造函数
	 * 
	 * @param context
	 */
	private DeviceManager(Context context) {
		this.context = context;
		// Built once, so scan, bond and the Bluetooth switches all go through the same
		// SensekeyManager.
		mSenseKey = new SensekeyManager(context);
	}

	/**
	 * 蓝牙设备是否可用
	 * 
	 * @return 可用时返回true
	 */
	public boolean isBlutoothEnable() {
		return mSenseKey.isBlutoothEnable();
	}

	/**
	 * 使能蓝牙
	 * 
	 * @param bEnable
	 *            是否使能
	 */
	public void enableBluetooth(boolean bEnable) {
		mSenseKey.enableBluetooth(bEnable);
	}

	/**
	 * 是否支持BLE，蓝牙未开启时先开启蓝牙
	 * 
	 * @return
	 */
	public boolean supportBLE() {
		// supportBLE may turn Bluetooth on as a side effect before answering.
		if (!isBlutoothEnable()) {
			enableBluetooth(true);
		}
		// The answer comes from the package manager's hardware feature list, so it does not depend
		// on whether Bluetooth is currently on.
		boolean bBLE = context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_BLUETOOTH_LE);
		if (!bBLE) {
			SenseAPIUtils.LOG_E("DeviceManager", "不支持蓝牙BLE");
		}
		return bBLE;
	}

	/**
	 * 调用ble扫描
	 * 
	 * @param scanMode
	 *            扫描模式（标准/优先设备/优先时间）
	 * @param devNum
	 *            优先设备模式扫描到几个设备以后停止
	 * @param outTime
	 *            扫描多长时间后停止
	 * @return
	 */
	public ArrayList<SenseKeyDev> scan(int scanMode, int devNum, int outTime) {
		// scanMode takes one of the SCAN_MODE_* values; devNum is the stop count for
		// priority-device mode and outTime the scan time limit, all handled by SensekeyManager.
		return mSenseKey.scan(scanMode, devNum, outTime);
	}

	/**
	 * 获取已经配对过的设备列表
	 * 
	 * @return 返回已经配对过的设备的列表
	 */
	public ArrayList<SenseKeyDev> getPairedDevices() {
		// Always returns a new list, empty rather than null when nothing is stored or deserialize
		// returns null.
		ArrayList<SenseKeyDev> devices = new ArrayList<SenseKeyDev>();
		List<SensePairdMikey> list = SensePairdMikey
				.deserialize(context);
		if (list != null && list.size() > 0) {
			for (SensePairdMikey pairedMikey : list) {
				// Only address and name are copied from each stored record; other SenseKeyDev
				// fields keep their defaults.
				SenseKeyDev dev = new SenseKeyDev();
				dev.addr = pairedMikey.getAddr();
				dev.name = pairedMikey.getName();
				devices.add(dev);
			}
		}
		return devices;
	}

	/**
	 * 通过蓝牙设备对象的地址获取idd和相应的userid
	 * 
	 * @param Device
	 *            蓝牙设备对象信息
	 * @param IDD
	 *            动态数据处理
	 * @param userID
	 *            动态数据处理
	 * @return
	 */
	private boolean getPairedDevInfo(SenseKeyDev Device, DynByteArray IDD,
			DynByteArray userID) {
		// IDD and userID act as out parameters; true means a record was found for the address, and
		// on false neither is touched.
		boolean ret = false;
		if (null != Device && !TextUtils.isEmpty(Device.addr)) {
			SensePairdMikey pairedMikey = SensePairdMikey
					.deserialize(context, Device.addr);
			if (null != pairedMikey) {
				// setData keeps the stored array by reference; nothing is copied.
				IDD.setData(pairedMikey.getIDD());
				userID.setData(pairedMikey.getUSERID());
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * 判断设备配对情况
	 * 
	 * @param Device
	 *            蓝牙设备对象
	 * @return 是否配对过
	 */
	public boolean isPaired(SenseKeyDev Device) {
		boolean ret = false;
		if (null != Device && !TextUtils.isEmpty(Device.addr)) {
			// Paired means only that the "mikey_sp_name" preferences hold a non-empty string under
			// "mikey_addr_r" followed by the address; a null device or empty address gives false.
			SharedPreferences sp = context.getSharedPreferences(
					"mikey_sp_name", Context.MODE_PRIVATE);
			String strPairedMikey_r = sp.getString("mikey_addr_r" + Device.addr,
					"");
			if (!TextUtils.isEmpty(strPairedMikey_r)) {
				ret = true;
			}
		}
		return ret;
	}

	/**
	 * 删除配对SenseCODE
	 * 
	 * @param Device
	 */
	public void removePair(SenseKeyDev Device) {
		// A null device or empty address makes this a no-op.
		if (null != Device && !TextUtils.isEmpty(Device.addr)) {
			SensePairdMikey.deletPair(context, Device.addr);
			// Clearing the certificate cache along with the record leaves nothing cached for that
			// address.
			Session.clearCertCache(context,Device.addr);
		}
	}

	/**
	 * @param Device
	 * @return
	 */
	private int bond(SenseKeyDev Device) {
		// The outcome is decided by isBonded right after the bond request with an empty second
		// argument; if it still reports unbonded, DEVICE_BOND_FAIL (-300) is returned. Device must
		// not be null.
		int ret = SKEY_SUCCESS;
		mSenseKey.bond(Device.addr, "");
		if (!mSenseKey.isBonded(Device.addr)) {
			ret = DEVICE_BOND_FAIL;
		}
		return ret;
	}

	/**
	 * Mirror of bond: returns DEVICE_UNBOND_FAIL (-400) when isBonded still reports true after the
	 * removal request. Device must not be null.
	 */
	private int removeBond(SenseKeyDev Device) {
		int ret = SKEY_SUCCESS;
		// 删除配对关联
		mSenseKey.removeBond(Device.addr);
		// 如果配对状态为真则ret为删除关联失败
		if (mSenseKey.isBonded(Device.addr)) {
			ret = DEVICE_UNBOND_FAIL;
		}
		return ret;
	}
}

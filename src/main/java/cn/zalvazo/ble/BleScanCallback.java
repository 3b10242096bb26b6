/*
 * Receives LE scan results that BleManager.startScanLe routes through addNewDevice, which filters
 * them with checkDevice before onBleScan. mLeScanCallback holds the platform callback of the
 * running scan so stopScanLe can cancel it.
 */
package cn.zalvazo.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

public abstract  class BleScanCallback {
	public BluetoothAdapter.LeScanCallback mLeScanCallback; 
	
	/**
	 * Accepts every device; override it to drop devices before onBleScan.
	 */
	protected boolean checkDevice(BluetoothDevice bleDevice) {
		
		return true;
	}

	final public void addNewDevice(BluetoothDevice device, int rssi, byte[] scanRecord) {
		// filter for addDevice
		if (checkDevice(device)) {
			onBleScan(device, rssi, scanRecord);
		}
	}
	public abstract void onBleScan(BluetoothDevice device, int rssi, byte[] scanRecord);
	public abstract void onBleScanTimeOut();	

}

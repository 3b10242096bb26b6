/*
 * Extends the GATT callback with hooks for readiness, writes and reads, and turns a successful
 * service discovery into onRemoteDeviceReady.
 */
package cn.zalvazo.ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;

public abstract class BleOperateCallback extends BluetoothGattCallback {
	public abstract void onRemoteDeviceReady();
	public abstract void onConnectionWrite(BluetoothGattCharacteristic characteristic,int status );
	public abstract void onConnectionRead(BluetoothGattCharacteristic characteristic,int status );
	
	
	/**
	 * Readiness is signalled only on GATT_SUCCESS; the base class is called in either case.
	 */
	public void onServicesDiscovered(BluetoothGatt gatt, int status) {
		if(status == BluetoothGatt.GATT_SUCCESS)
		{
			onRemoteDeviceReady();
		}
		super.onServicesDiscovered(gatt, status);
	}

}

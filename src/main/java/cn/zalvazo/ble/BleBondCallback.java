/*
 * Receives each bond state change relayed by BleManager's bond receiver.
 */
package cn.zalvazo.ble;

import android.bluetooth.BluetoothDevice;

public interface BleBondCallback {
	public void stateChanged(BluetoothDevice device,int oldState,int newState,int reason);

}

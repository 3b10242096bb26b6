/*
 * Wraps one SenseKeyDev and the SensekeyManager taken from a TokenManager, forwarding each bond,
 * pairing, connection and data call to that manager and returning its status code. Calls tied to
 * one key pass the device's addr, while the rest act on whatever link the manager currently holds.
 * iTokenCmd builds one of these and sends its framed commands through call.
 */
package com.valtador.ble;

import android.bluetooth.BluetoothGatt;

import cn.zalvazo.app.SenseKeyDev;
import cn.zalvazo.app.SensekeyManager;
import cn.zalvazo.ble.ZalvazoBleUtils;

import com.valtador.encrypt.BleConnectCallback;
import com.valtador.encrypt.DynByteArray;
import com.valtador.token.TokenManager;

public class iToken {
	private String TAG = "iToken";
	private SenseKeyDev device;
	private SensekeyManager sKeyMng;

	public iToken(SenseKeyDev device, TokenManager tokenmgr, BleConnectCallback callback) {
		this.device = device;
		sKeyMng = tokenmgr.getSenseManager();
		// Registering the callback here puts it in place before connect or connectTemp can be
		// reached through this object.
		sKeyMng.setConnectCallback(callback);
	}

	public int bond(String pairPin) {
		return sKeyMng.bond(device.addr, pairPin);
	}

	public boolean isBond() {
		return sKeyMng.isBonded(device.addr);
	}
	
	public int removeBond() {
		return sKeyMng.removeBond(device.addr);
	}

	public int getPreauthInfo(DynByteArray idm2, DynByteArray idd, DynByteArray iv0, DynByteArray userinfo) {
		return sKeyMng.getPreauthInfo(idm2, idd, iv0, userinfo);
	}

	public int getUserInfo(DynByteArray userinfo) {
		return sKeyMng.getUserInfo(userinfo);
	}

	public int paird(byte[] code, String pairPin) {
		return sKeyMng.paird(code, pairPin);
	}
	
	public int connect() {
		return sKeyMng.connect(device.addr);
	}
	
	public int connectTemp() {
		return sKeyMng.connectTemp(device.addr);
	}

	public int changePairPin(String oldPin, String newPin) {
		return sKeyMng.changePairPin(oldPin, newPin);
	}
	
	public int reConnect() {
		return sKeyMng.reconnect();
	}

	public boolean isConnected() {
		// Any manager state other than the Android GATT connected value, including connecting,
		// reads as not connected.
		return BluetoothGatt.STATE_CONNECTED == sKeyMng.getState();
	}

	public int disConnect() {
		return sKeyMng.close();
	}

	public int disConOld() {
		return sKeyMng.closeOld();
	}
	
	/**
	 * Callers read the key's reply from retDataRef.returns[0] after this returns; only the
	 * write2key duration is logged, and its status is passed back unchanged.
	 */
	public int call(byte[] sendDat, SensekeyManager.SenseApiReturns retDataRef) {
		long startime = System.currentTimeMillis();
		int ret = sKeyMng.write2key(sendDat, retDataRef);
		ZalvazoBleUtils.LOG_V(TAG, "write2key use time" + (System.currentTimeMillis() - startime) + "ms");
		return ret;
	}
	
	public int readRssi() {
		return sKeyMng.readRssi();
	}
	
	public int readBatteryValue() {
		return sKeyMng.readBatteryValue();
	}
	
	public int readKeySoftwareVersion(StringBuffer version) {
		return sKeyMng.readKeySoftwareVersion(version);
	}
	
	public int writeUserInfo(byte []info) {
		return sKeyMng.writeUserInfo(info);
	}

}

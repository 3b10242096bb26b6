/*
 * Drives a Bluetooth LE key device from Android. It scans for devices by advertised name and
 * signal, connects through BleConnection, and runs a byte-command protocol over the FFD0 service
 * to handshake, pair, authorize, start and stop encrypted transport, and read or write user info.
 * Every public operation is synchronous: it presets a shared result field to a timeout code,
 * issues a GATT request, and blocks in threadWait on one of several lock objects until a callback
 * in mBleOperateCallback or mBleBondCallback stores the result and notifies. Session material
 * (IDM, IDD, IV0, R1, KEYs, IV1) sits in fields shared between steps, so hand must run before
 * requestPaird or requestAuth, and connect restores IDM, IDD and KEYs from a stored
 * SensePairdMikey before startEnc. Successful pairings are persisted with SensePairdMikey.append
 * and reloaded by connect.
 */
package cn.zalvazo.app;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import cn.zalvazo.algrithm.AES;
import cn.zalvazo.algrithm.Md5Utils;
import cn.zalvazo.bean.SensePairdMikey;
import cn.zalvazo.ble.BleBondCallback;
import cn.zalvazo.ble.BleConnection;
import cn.zalvazo.ble.BleManager;
import cn.zalvazo.ble.BleOperateCallback;
import cn.zalvazo.ble.BleScanCallback;
import cn.zalvazo.ble.ZalvazoBleUtils;

import com.valtador.encrypt.BleConnectCallback;
import com.valtador.encrypt.DynByteArray;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

/**
 * One instance holds at most one BleConnection at a time. connect, connectTemp and close are
 * synchronized on the instance; the other operations are not, and they coordinate with the
 * callbacks only through the lock objects and result fields below, so only one exchange should be
 * in flight at a time.
 */
public class SensekeyManager {
	/**
	 * 本次版本号
	 */
	public static final String Version = "1.0.6281";
	
	/** iToken设备名 */
	static final String DEVICE_NAME = "iToken BLE";

	/**
	 * 电池服务
	 */
	static final UUID BATTERY_SERVICE_UUID = UUID.fromString(String.format(
			"0000%s-0000-1000-8000-00805f9b34fb", "180f"));// 系统服务，
	/**
	 * readBatteryValue reads this characteristic; onCharacteristicRead stores its first byte in
	 * mOperaRet.
	 */
	static final UUID BATTERY_CHAR_LEVEL_UUID = UUID.fromString(String.format(
			"0000%s-0000-1000-8000-00805f9b34fb", "2a19"));// 读取电池信息
	/**
	 * Template for 16-bit ids: the hex id fills %s, so "180a" becomes
	 * 0000180a-0000-1000-8000-00805f9b34fb, the standard Bluetooth base UUID.
	 */
	static final String BASE_UUID = "0000%s-0000-1000-8000-00805f9b34fb";
	/**
	 * SENSE_KEY 设备信息 服务
	 */
	static final UUID DEVINFO_SERVICE_UUID = UUID.fromString(String.format(
			BASE_UUID, "180a"));// 系统服务，
	/**
	 * onCharacteristicRead recognizes this characteristic: it logs the value and wakes mOperaLock
	 * without setting mOperaRet.
	 */
	static final UUID DEVINFO_CHAR_SERIAL_NUMBER_UUID = UUID.fromString(String
			.format(BASE_UUID, "2a25"));// 读取序列号
	/**
	 * Read by readKeySoftwareVersion; the decoded text reaches the caller through mOperaRetStr.
	 */
	static final UUID DEVINFO_CHAR_SOFTWARE_REV_UUID = UUID.fromString(String
			.format(BASE_UUID, "2a28"));// 读取设备版本号
	public static final int CONNECT_STATE_DISCONNECTED = 11;// SENSE_KEY连接状态
															// 断开
	public static final int CONNECT_STATE_CONNECT = 10;// SENSE_KEY连接状态 已连接

	/**
	 * SENSE_KEY 服务和特征
	 */
	static final UUID SENSE_LOCK_SERVICE_UUID = UUID.fromString(String.format(
			BASE_UUID, "FFD0"));// 服务UUID
	/**
	 * write2key writes here; after a successful write, onCharacteristicWrite reads the response
	 * from SENSE_LOCK_CHAR_NOTIFY_UUID.
	 */
	static final UUID SENSE_LOCK_CHAR_INPUT_UUID = UUID.fromString(String
			.format(BASE_UUID, "0006"));// 写数据特征（以下传命令时）
	/**
	 * Holds the response to a write2key command; onCharacteristicRead puts its value into
	 * mOperaRetBytes and retries when the value is null.
	 */
	public static final UUID SENSE_LOCK_CHAR_NOTIFY_UUID = UUID
			.fromString(String.format(BASE_UUID, "0008"));// 读取命令返回数据的特征
	/**
	 * Protocol commands from agreementKey and doUserInfo are written here, and the reply is read
	 * back from this same characteristic.
	 */
	public static final UUID SENSE_LOCK_CHAR_PASW_UUID = UUID
			.fromString(String.format(BASE_UUID, "000A"));// 写数据特征(写入的数据可用通道进行加密)

	/**
	 * 命令执行结果
	 */
	public static final int OPERATE_SUCCESS = 0;// 成功
	/**
	 * These negative codes share the int return value with the non-negative status codes that
	 * handshake, pairing and PIN change parse out of device replies.
	 */
	public static final int OPERATE_FAILURE = -1;// 失败
	public static final int OPERATE_INVALID_PARAMETER = -2;// 非法参数/非法地址
	public static final int OPERATE_TIMEOUT = -3;// 超时
	public static final int OPERATE_BUSY = -4;// 繁忙
	public static final int OPERATE_NO_CONNECTION = -5;// 没有连接
	/**
	 * Upper bound for protocol replies (agreementKey, doUserInfo, write2key) and for bonding.
	 */
	private final int OPERATE_TIMEOUT_TIME = 20000;// 20s，默认超时
	/**
	 * Upper bound for the battery and firmware version reads.
	 */
	private final int OPERATE_TIMEOUT_TIME_SHORT = 3000;// 3s，默认超时
	/**
	 * Upper bound for readRssi.
	 */
	private final int OPERATE_TIMEOUT_TIME_SHORT_SHORT = 50;// 50ms，默认超时

	private final String TAG = "SensekeyManager";

	/**
	 * Used to build BleManager and each BleConnection, and as the store for SensePairdMikey
	 * records.
	 */
	private Context mContext;
	// for Connect
	private Object mConLock = new Object();
	/**
	 * Result of connect, connectTemp, reconnect, bond and removeBond. Callers preset it to
	 * OPERATE_TIMEOUT (or OPERATE_FAILURE) before waiting on mConLock, and the callbacks overwrite
	 * it, so a wait that simply runs out returns the preset value.
	 */
	private int mConnRet = 0;
	/**
	 * Set by connectTemp. requestPaird and requestAuth take the address and name for the stored
	 * pairing record from it.
	 */
	private BluetoothDevice dev;
	/**
	 * Written only by onConnectionStateChange. Every operation checks it before starting and again
	 * after its wait, so a link lost mid-operation turns the result into OPERATE_NO_CONNECTION.
	 */
	private boolean isConnected = false;
	/**
	 * Keeps connect and connectTemp from overlapping: a second call returns OPERATE_BUSY while the
	 * first is still waiting for the link.
	 */
	private boolean isConnecting = false;
	// for Operate
	private Object mOperaLock = new Object();
	/**
	 * Result for readRssi, readBatteryValue and readKeySoftwareVersion, waited on through
	 * mOperaLock. For RSSI and battery it carries the measured value itself, not a status.
	 */
	private int mOperaRet = 0;
	// for read/write
	private Object mRWOperaLock = new Object();
	/**
	 * Status of the current protocol exchange, waited on through mRWOperaLock. It is preset to
	 * OPERATE_TIMEOUT and set by the write and read callbacks or by a disconnect.
	 */
	private int mRWOperaRet = 0;
	/**
	 * Reply bytes of the current exchange. It is cleared to null before each write, so a null
	 * after the wait means no reply arrived.
	 */
	private byte[] mOperaRetBytes;// for read/write
	/**
	 * Text of the last characteristic read that onCharacteristicRead marked as finished.
	 */
	private String mOperaRetStr = "";// for read

	/**
	 * Created once in the constructor and used for scanning, bonding, address checks and
	 * connection-state queries.
	 */
	private BleManager mBleManager;
	/**
	 * Replaced on every connect or connectTemp and set to null by close; most operations treat
	 * null as no connection.
	 */
	private BleConnection mBleConnection;

	/**
	 * Filled by mBleScanCallback while a scan runs, then sorted and trimmed by scan(int) before
	 * being returned. The caller receives this same list, so the next scan clears it.
	 */
	private ArrayList<SenseKeyDev> mDevices = new ArrayList<SenseKeyDev>();
	/**
	 * scan(int) waits on it for each scan round; notifyScanOver wakes it early.
	 */
	private Object mScanLock = new Object();

	private Object mLock = new Object();

	/**
	 * setTimeoutTime only accepts values in [1000, 30000]; anything else leaves the previous value
	 * in place.
	 */
	private int mCustomTimeoutTime = 0;// 外部设置的超时时间

	/**
	 * Told of every link change from onConnectionStateChange: true when connected, false when
	 * lost.
	 */
	private BleConnectCallback connectCallback;

	/**
	 * Packet counter handed to BleConnection.setEnc. write2key increments it before each encrypted
	 * write, so the first encrypted packet carries 1; close resets it to 0.
	 */
	private int PNUM = 0;
	/**
	 * Turned on only when startEnc gets status 0 from the device. While it is true, write2key
	 * encrypts and close sends the stop command before disconnecting.
	 */
	private boolean ISENC_TRANSMIT;
	// -----------------存储的一些会话秘钥
	private byte[] userID, IDM, IDD, IV0, KEYs, R1, IV1, PIN;
	/**
	 * [公共命令]: 握手，交换ID_M、IV0并取得设备的ID_D。
	 */
	private byte BLE_CMD_HANDLESHAKE = 1;
	/**
	 * [配对命令]:
	 * 使用基础密钥（KEYb = MD5(PIN+ID_D)）加密 MAGIC+ID_M+R1 后发送。
	 */
	private byte BLE_CMD_MAKEPAIR = 2;
	/**
	 * [传输命令]:
	 * 使用会话密钥（KEYs = MD5(ID_M+R1+ID_D)）和随机数IV1加密ID_D后发送，
	 * IV1用于后续传输加解密。
	 */
	private byte BLE_CMD_STARTENCOM = 3;
	/**
	 * [传输命令]: 结束传输加密。
	 */
	private byte BLE_CMD_STOPENCOM = 4;
	/**
	 * The payload is the old PIN and then the new PIN, 4 bytes each, little-endian, as built in
	 * changePairPin.
	 */
	private byte BLE_CMD_CHANGECOM = 5;// 修改“配对PIN”码
	/**
	 * getPairdDev sends this command with sub-command 0x0a, an index from 1 to 5 and IDM.
	 */
	private byte BLE_CMD_PAIRDLIST = 7;// 获取配对设备的ID号列表
	/**
	 * [配对命令]: 验证授权。
	 */
	private byte BLE_CMD_AUTH = 8;

	/**
	 * 768 is 0x0300. hand sends it little-endian as bytes 0x00, 0x03, and the handshake reply's
	 * version field must equal it, or hand returns -1000.
	 */
	private char BLE_SOFTWARE_VERSION = 768;// char 后期修改后返回值里也要修改！
	/**
	 * Sent as two zero bytes in the handshake; the reply must also report 0.
	 */
	private char BLE_ALGO_TYPE_AES_OFB = 0;// char
	/**
	 * Four bytes placed in front of IDM and R1 in the pairing plaintext that requestPaird
	 * encrypts.
	 */
	private byte[] MAGIC = "SSLK".getBytes(); /* 系统验证标志 */

	/**
	 * Byte sizes of the protocol fields. They are used both to lay out commands and to slice
	 * replies, so changing one moves every later offset; BLE_CMD_HAND_SIZE works out to 1+2+2+6+4
	 * = 15 and BLE_CMD_START_SIZE to 6+1+4 = 11.
	 */
	private int BLE_IDM_SIZE = 6;
	private int BLE_IV0_SIZE = 4;
	private int BLE_IDD_SIZE = 6;
	private int BLE_PIN_SIZE = 4;
	private int BLE_R1_SIZE = 8;
	/**
	 * 命令字 + 版本 + 算法类型 + ID_M + IV0
	 */
	private int BLE_CMD_HAND_SIZE = 1 + 2 + 2 + BLE_IDM_SIZE + BLE_IV0_SIZE;
	/**
	 * 4 + 6 + 8 = 18 bytes of plaintext for the pairing command.
	 */
	private int BLE_PAIR_BASEDATA_SIZE = MAGIC.length + BLE_IDM_SIZE
			+ BLE_R1_SIZE;
	/**
	 * 命令字 + ID_M + IV1
	 */
	private int BLE_CMD_START_SIZE = BLE_IDM_SIZE + 1 + BLE_IV0_SIZE;

	/**
	 * Static, so it is shared by all instances: only one bond call can be waiting in the process,
	 * and any other gets OPERATE_BUSY.
	 */
	private static boolean isBonding = false;

	/**
	 * constructor
	 * 
	 * @param context
	 *            application context
	 */
	public SensekeyManager(Context context) {
		// The context is kept for later BleConnection and SensePairdMikey use.
		mContext = context;
		mBleManager = new BleManager(mContext);
	}

	/**
	 * Runs the handshake and, if it returns 0, reads the device's user info. Any nonzero handshake
	 * code is returned unchanged and userInfo is left untouched.
	 */
	public int getPreauthInfo(DynByteArray m_IDM, DynByteArray m_IDd,
			DynByteArray iv0, DynByteArray userInfo) {
		int hand = hand(m_IDM, m_IDd, iv0);
		if (hand == 0) {
			// The handshake's IDM, IDD and IV0 are already in the three out-parameters at this
			// point; the return value now reports only the user info read.
			return getUserInfo(userInfo);
		}

		return hand;
	}

	public int getUserId(DynByteArray userInfo) {
		return getUserInfo(userInfo);
	}

	/**
	 * Pairs with the device connected by connectTemp. When no proof is given, it runs a fresh
	 * handshake here. When a proof is given, it relies on an earlier handshake (for example from
	 * getPreauthInfo) having set IDM, IDD and R1, because those feed the pairing key.
	 */
	public int paird(byte[] proof_p, String pairPin) {

		int paird = 0;
		if (proof_p == null || proof_p.length == 0) {
			paird = hand(new DynByteArray(), new DynByteArray(),
					new DynByteArray());
			if (paird != 0)
				return paird;
		}

		byte[] pin = new byte[BLE_PIN_SIZE];
		int pin_num = 0;
		// A non-numeric PIN is only logged: pin_num stays 0 and pairing goes ahead with that
		// value.
		try {
			pin_num = Integer.parseInt(pairPin);
		} catch (Exception e) {

			e.printStackTrace();
		}

		// Packs the PIN little-endian: "1234" is 0x04D2, giving bytes D2 04 00 00.
		pin[0] = (byte) (pin_num & 0xff);
		pin[1] = (byte) ((pin_num >> 8) & 0xff);
		pin[2] = (byte) ((pin_num >> 16) & 0xff);
		pin[3] = (byte) ((pin_num >> 24) & 0xff);

		// Returns 0 when the device accepts the pairing, or the device status or a local negative
		// code otherwise.
		paird = requestPaird(dev, pin);
		// 返回10时开始验证授权proof_p
		if (paird != 0) {
			// Status 10 from the pairing reply means the device wants the authorization proof.
			// Without one, the call ends with -33 and nothing is stored.
			if (paird == 10) {
				if (proof_p != null && proof_p.length != 0) {
					paird = requestAuth(proof_p, pin);
				} else {
					return -33;
				}
			}
		}

		return paird;
	}

	/**
	 * Makes fresh random IDM (6 bytes), IV0 (4) and R1 (8) on every call, so a new handshake
	 * invalidates any pairing state derived from the previous one. The 15-byte command is
	 * [1][version lo][version hi][algo lo][algo hi][IDM][IV0].
	 */
	private int hand(DynByteArray idm, DynByteArray idd, DynByteArray iv0) {
		IDM = ZalvazoBleUtils.getRandomBytes(BLE_IDM_SIZE);// 随机生成ID_M
		IV0 = ZalvazoBleUtils.getRandomBytes(BLE_IV0_SIZE);// 获取初始化向量
		R1 = ZalvazoBleUtils.getRandomBytes(BLE_R1_SIZE);// 获取8字节随机数

		SenseApiReturns retDataRef = new SenseApiReturns();
		byte[] command_hand = new byte[BLE_CMD_HAND_SIZE];
		command_hand[0] = BLE_CMD_HANDLESHAKE;
		command_hand[1] = (byte) (BLE_SOFTWARE_VERSION & 0xff);
		command_hand[2] = (byte) ((BLE_SOFTWARE_VERSION >> 8) & 0xff);
		command_hand[3] = (byte) (BLE_ALGO_TYPE_AES_OFB & 0xff);
		command_hand[4] = (byte) ((BLE_ALGO_TYPE_AES_OFB >> 8) & 0xff);
		// IDM starts at offset 5, right after the command byte and the two 2-byte fields, and IV0
		// at 5 + 6 = 11.
		System.arraycopy(IDM, 0, command_hand, 5, BLE_IDM_SIZE);
		System.arraycopy(IV0, 0, command_hand, 11, BLE_IV0_SIZE);
		ZalvazoBleUtils.LOG_V("SensekeyManager", "①、>>握手命令："
				+ ZalvazoBleUtils.bytes2HexStr(command_hand));
		// Sends the command over the PASW characteristic and waits up to 20 s for the reply.
		int ret = agreementKey(command_hand, retDataRef, 0);
		if (ret == OPERATE_SUCCESS) {
			// Reply layout: bytes 1-2 hold the status, bytes 3-4 the version, bytes 5-6 the
			// algorithm, and bytes 7-12 the device's IDD.
			byte[] r_dat = (byte[]) retDataRef.returns[0];
			ZalvazoBleUtils.LOG_V("SensekeyManager", "①、<<握手返回："
					+ ZalvazoBleUtils.bytes2HexStr(r_dat));

			// 判断是否返回数据
			if (r_dat != null && r_dat.length > 0) {
				// The status is big-endian, unlike the version fields: byte 1 is the high byte and
				// byte 2 the low byte, so 0x00 0x0A gives 10. A nonzero status is returned to the
				// caller as is.
				ret = (r_dat[2] & 0xff) + ((r_dat[1] << 8) & 0xff00);

				if (ret == 0) {
					// The version is little-endian: bytes 0x00 0x03 give 0x0300 = 768, which
					// matches BLE_SOFTWARE_VERSION.
					int G_VERSION = (r_dat[3] & 0xff)
							+ ((r_dat[4] << 8) & 0xff00);
					int G_ALGOTYPE = (r_dat[5] & 0xff)
							+ ((r_dat[6] << 8) & 0xff00);
					// 检查秘钥类型和协议版本
					if (G_VERSION == BLE_SOFTWARE_VERSION
							&& G_ALGOTYPE == 0x00) {
						// IDD is kept for later steps: requestPaird hashes it into KEYb, and KEYs
						// and startEnc use it too.
						IDD = new byte[BLE_IDD_SIZE];
						System.arraycopy(r_dat, 7, IDD, 0, IDD.length);
						idm.setData(IDM);
						idd.setData(IDD);
						iv0.setData(IV0);
						ZalvazoBleUtils.LOG_V("SensekeyManager", "①、解析IDD（设备地址）："
								+ ZalvazoBleUtils.bytes2HexStr(IDD));
						ret = 0;
					} else {
						// -1000 means the device speaks another protocol version or algorithm; the
						// out-parameters stay unset.
						ret = -1000;
						return ret;
					}
				}
			} else {
				// -240 means the exchange succeeded but the reply was null or empty, which
				// includes the case where all read retries saw a null value.
				ret = -240; // 没返回数据
				return ret;
			}
		} else {
			// On failure, ret keeps agreementKey's own code, such as OPERATE_TIMEOUT or
			// OPERATE_NO_CONNECTION.
			ZalvazoBleUtils.LOG_E("SensekeyManager", "①、<<握手失败，错误码" + ret);
		}

		return ret;
	}

	/**
	 * Reads the user info in chunks of 16 bytes. Each request is 20 bytes, [0x09][0x0A][chunk
	 * index][0x11] followed by zeros, sent through doUserInfo's read path. The first reply's byte
	 * 3 gives the total length, and every reply's payload starts at byte 4. On success the result
	 * is also kept in userID, which pairing stores with the SensePairdMikey record.
	 */
	public int getUserInfo(DynByteArray userInfo) {

		byte cmd = (byte) 0x09;
		byte cmdId = (byte) 0x0A;
		byte size = (byte) 0x11;
		byte[] indat = new byte[4 + 16];
		indat[0] = cmd;
		indat[1] = cmdId;
		indat[3] = size;
		// At most 9 requests are made, so at most 144 bytes are filled.
		int count = 9;
		byte[] data = null;
		SenseApiReturns senseApiReturns = new SenseApiReturns();
		int ret = 0;
		int length = 0;
		for (int i = 0; i < count; i++) {
			// The chunk index goes into byte 2, so the device knows which 16-byte slice to return.
			indat[2] = (byte) i;
			ret = doUserInfo(indat, senseApiReturns, 0, 0);
			if (ret == 0) {
				byte[] curruntResult = (byte[]) senseApiReturns.returns[0];
				if (curruntResult == null)
					break;
				if (i == 0) {
					// Worked example for a total length of 40: chunk 0 copies 16 bytes (24 left),
					// chunk 1 copies 16 (8 left), chunk 2 copies 8 bytes at offset 32, and the
					// remaining count goes negative, which ends the loop.
					length = curruntResult[3] & 0xff;
					Log.i("getUserInfo", Arrays.toString(curruntResult) + "");

					// A zero length, or a null first reply, ends the loop with ret 0 and data
					// still null; that null is then handed to userInfo and userID.
					if (length < 1)
						break;
					data = new byte[length];
				}
				// A full 16-byte slice is copied while more than 16 bytes remain; otherwise only
				// the remainder is copied.
				if (length > 16) {
					System.arraycopy(curruntResult, 4, data, i * 16, 16);
				} else {
					System.arraycopy(curruntResult, 4, data, i * 16, length);
				}
				length = length - 16;
				if (length < 0)
					break;
			} else {
				// Any failed chunk aborts the read and leaves userInfo and userID as they were.
				ZalvazoBleUtils.LOG_E("SensekeyManager", "①、<<获取用户信息失败，错误码" + ret);
				return ret;
			}
		}
		if (ret == 0) {
			userInfo.setData(data);
			userID = data;
		}
		return ret;
	}

	/**
	 * Sends one frame: [0x09][0x0B][0][length] followed by the data, through doUserInfo's write
	 * path. userInfo must be non-null, and the length byte keeps only the low 8 bits of
	 * userInfo.length.
	 */
	public int writeUserInfo(byte[] userInfo) {

		byte cmd = (byte) 0x09;
		byte cmdId = (byte) 0x0B;
		byte size = (byte) userInfo.length;
		byte[] indat = new byte[4 + userInfo.length];
		indat[0] = cmd;
		indat[1] = cmdId;
		indat[3] = size;
		Log.i("writeUserInfo", "写入用户信息：" + Arrays.toString(userInfo) + "  长度:"
				+ indat[3]);
		System.arraycopy(userInfo, 0, indat, 4, userInfo.length);

		SenseApiReturns senseApiReturns = new SenseApiReturns();
		// The reply bytes go into a local SenseApiReturns and are not passed back; the caller only
		// gets the status.
		return doUserInfo(indat, senseApiReturns, 0, 1);
	}

	/**
	 * Sends [8] followed by the proof. On device status 0 it derives KEYs = MD5(IDM || R1 || IDD)
	 * over 6 + 8 + 6 = 20 bytes and appends a SensePairdMikey record with the device address and
	 * name from the dev field, IDM, IDD, KEYs, the PIN bytes and userID. That record is what
	 * connect later loads to restart encryption.
	 */
	private int requestAuth(byte[] proof_p, byte[] pairPin) {
		byte[] command_pair = new byte[proof_p.length + 1];
		command_pair[0] = BLE_CMD_AUTH;
		System.arraycopy(proof_p, 0, command_pair, 1, proof_p.length);
		ZalvazoBleUtils.LOG_V("SensekeyManager", "③、>>验证授权命令："
				+ ZalvazoBleUtils.bytes2HexStr(command_pair));

		SenseApiReturns retDataRef = new SenseApiReturns();
		int ret = agreementKey(command_pair, retDataRef, 0);

		if (ret == 0) {
			byte[] r_dat = (byte[]) retDataRef.returns[0];
			ZalvazoBleUtils.LOG_V("SensekeyManager", "③、<<验证授权返回："
					+ ZalvazoBleUtils.bytes2HexStr(r_dat));

			// 判断是否返回数据
			if (r_dat != null && r_dat.length >= 3) {
				// Same big-endian status layout as the handshake reply; a nonzero status is
				// returned to paird unchanged and nothing is stored.
				ret = (r_dat[2] & 0xff) + ((r_dat[1] << 8) & 0xff00);

				if (ret == 0) { // 通信密钥 共享秘钥
					ZalvazoBleUtils.LOG_V("SensekeyManager", "③、<<验证授权返回成功");
					byte[] keys = new byte[BLE_IDM_SIZE + BLE_R1_SIZE
							+ BLE_IDD_SIZE];
					System.arraycopy(IDM, 0, keys, 0, BLE_IDM_SIZE);
					System.arraycopy(R1, 0, keys, BLE_IDM_SIZE, BLE_R1_SIZE);
					System.arraycopy(IDD, 0, keys, BLE_IDM_SIZE + BLE_R1_SIZE,
							BLE_IDD_SIZE);
					KEYs = Md5Utils.encode(keys);
					// 配对结果存储到本地
					SensePairdMikey miKey = new SensePairdMikey(dev.getAddress(),
							dev.getName(), IDM, IDD, KEYs, pairPin, userID);
					ZalvazoBleUtils.LOG_V("SensekeyManager", "保存对象：" + miKey);
					String append = SensePairdMikey.append(mContext, miKey);
					ZalvazoBleUtils.LOG_V("SensekeyManager", "保存对象：" + append);
				}
			} else {
				ZalvazoBleUtils.LOG_E("SensekeyManager", "③、验证授权成功，没返回数据？");
				// -240 again means the exchange worked but the reply was null or shorter than the
				// 3 bytes needed for a status.
				ret = -240; // 没返回数据
			}
		} else {
			ZalvazoBleUtils.LOG_E("SensekeyManager", "③、<<验证授权失败，错误码" + ret);
		}

		return ret;

	}

	/** 配对请求 **/
	private int requestPaird(BluetoothDevice dev, byte[] pairPin) {
		// Pairing step: KEYb = MD5(PIN || IDD) over 4 + 6 bytes. It encrypts MAGIC || IDM || R1
		// (18 bytes) with AES-OFB under KEYb, using IV0 padded to 16 bytes, and sends [2] followed
		// by the ciphertext. It needs the IDM, IV0, R1 and IDD from the most recent hand. A PIN
		// array that is not exactly 4 bytes returns -1010 before anything is sent.
		byte[] pin_addr = new byte[BLE_PIN_SIZE + BLE_IDD_SIZE];

		if (pairPin != null && pairPin.length == BLE_PIN_SIZE)
			System.arraycopy(pairPin, 0, pin_addr, 0, BLE_PIN_SIZE);
		else {
			return -1010;
		}
		System.arraycopy(IDD, 0, pin_addr, BLE_PIN_SIZE, BLE_IDD_SIZE);

		// 生成传输秘钥
		byte[] KEYb = Md5Utils.encode(pin_addr);

		// 要加密的数据
		byte[] baseData = new byte[BLE_PAIR_BASEDATA_SIZE];
		System.arraycopy(MAGIC, 0, baseData, 0, MAGIC.length);
		System.arraycopy(IDM, 0, baseData, MAGIC.length, BLE_IDM_SIZE);
		System.arraycopy(R1, 0, baseData, MAGIC.length + BLE_IDM_SIZE,
				BLE_R1_SIZE);
		// 加密初始化向量是IV0不足的长度补0
		byte[] ivData0 = new byte[16];
		// Only the first 4 bytes of the 16-byte IV are random; the rest are zero.
		System.arraycopy(IV0, 0, ivData0, 0, IV0.length);
		for (int i = IV0.length; i < ivData0.length; i++)
			ivData0[i] = 0;

		ZalvazoBleUtils.LOG_V("SensekeyManager", "②、AES加密初始化向量："
				+ ZalvazoBleUtils.bytes2HexStr(ivData0));

		byte[] enData = AES.encrypt_Ofb128(baseData, KEYb, ivData0);

		ZalvazoBleUtils.LOG_V("SensekeyManager", "②、AES加密后数据："
				+ ZalvazoBleUtils.bytes2HexStr(enData));

		byte[] command_pair = new byte[enData.length + 1];
		command_pair[0] = BLE_CMD_MAKEPAIR;
		System.arraycopy(enData, 0, command_pair, 1, enData.length);

		ZalvazoBleUtils.LOG_V("SensekeyManager", "②、>>配对命令："
				+ ZalvazoBleUtils.bytes2HexStr(command_pair));

		SenseApiReturns retDataRef = new SenseApiReturns();

		// A device status of 10 is passed up so that paird can follow with requestAuth; status 0
		// means pairing is complete without a proof.
		int ret = agreementKey(command_pair, retDataRef, 0);

		if (ret == 0) {
			byte[] r_dat = (byte[]) retDataRef.returns[0];
			ZalvazoBleUtils.LOG_V("SensekeyManager", "②、<<配对返回："
					+ ZalvazoBleUtils.bytes2HexStr(r_dat));
			// 判断是否返回数据
			if (r_dat != null && r_dat.length >= 3) {

				ret = (r_dat[2] & 0xff) + ((r_dat[1] << 8) & 0xff00);

				// Same key derivation and storage as in requestAuth, so either path leaves an
				// equivalent record for connect to restore.
				if (ret == 0) { // 通信密钥 共享秘钥
					byte[] keys = new byte[BLE_IDM_SIZE + BLE_R1_SIZE
							+ BLE_IDD_SIZE];
					System.arraycopy(IDM, 0, keys, 0, BLE_IDM_SIZE);
					System.arraycopy(R1, 0, keys, BLE_IDM_SIZE, BLE_R1_SIZE);
					System.arraycopy(IDD, 0, keys, BLE_IDM_SIZE + BLE_R1_SIZE,
							BLE_IDD_SIZE);
					KEYs = Md5Utils.encode(keys);
					// 配对结果存储到本地
					SensePairdMikey miKey = new SensePairdMikey(dev.getAddress(),
							dev.getName(), IDM, IDD, KEYs, pairPin, userID);
					ZalvazoBleUtils.LOG_V("SensekeyManager", "保存对象：" + miKey);
					String append = SensePairdMikey.append(mContext, miKey);
					ZalvazoBleUtils.LOG_V("SensekeyManager", "保存对象：" + append);
				}

			} else {
				ZalvazoBleUtils.LOG_E("SensekeyManager", "②、通信成功，没返回数据？");
				ret = -240; // 没返回数据
				return ret;
			}

		} else {
			ZalvazoBleUtils.LOG_E("SensekeyManager", "②、<<配对失败，错误码" + ret);
		}

		return ret;

	}

	/**
	 * 开始传输加密
	 */
	private int startEnc() {

		// Starts encrypted transport: a fresh 4-byte IV1, zero-padded to 16 bytes, encrypts IDD
		// under KEYs. The command is [3][IDM 6][IV1 4][encrypted IDD]. IDM, IDD and KEYs must
		// already be set, either by pairing in this session or by connect from the stored record.
		// IV1 is kept because write2key and close use it with KEYs.
		IV1 = ZalvazoBleUtils.getRandomBytes(4);

		// 加密初始化向量是IV1不足的长度补0
		byte[] ivData1 = new byte[16];
		System.arraycopy(IV1, 0, ivData1, 0, IV1.length);
		for (int i = IV1.length; i < ivData1.length; i++)
			ivData1[i] = 0;

		byte[] en_IDd = AES.encrypt_Ofb128(IDD, KEYs, ivData1);

		ZalvazoBleUtils.LOG_V("SensekeyManager", "④、设备标示："
				+ ZalvazoBleUtils.bytes2HexStr(IDD));
		ZalvazoBleUtils.LOG_V("SensekeyManager", "④、初始向量V1："
				+ ZalvazoBleUtils.bytes2HexStr(IV1));

		ZalvazoBleUtils.LOG_V("SensekeyManager", "④、加密后设备标示："
				+ ZalvazoBleUtils.bytes2HexStr(en_IDd));

		// ENC_CMD_START：
		byte[] command_start = new byte[BLE_CMD_START_SIZE + en_IDd.length];
		command_start[0] = BLE_CMD_STARTENCOM;
		// Layout offsets: IDM at 1, IV1 at 1 + 6 = 7, and the encrypted IDD at 7 + 4 = 11.
		System.arraycopy(IDM, 0, command_start, 1, BLE_IDM_SIZE);
		System.arraycopy(IV1, 0, command_start, 1 + BLE_IDM_SIZE, 4);
		System.arraycopy(en_IDd, 0, command_start, 1 + BLE_IDM_SIZE + 4,
				en_IDd.length);
		ZalvazoBleUtils.LOG_V("SensekeyManager", "④、>>开始命令："
				+ ZalvazoBleUtils.bytes2HexStr(command_start));
		SenseApiReturns retDataRef = new SenseApiReturns();
		int ret = agreementKey(command_start, retDataRef, 0);
		if (ret == 0) {
			byte[] r_dat = (byte[]) retDataRef.returns[0];
			ZalvazoBleUtils.LOG_V("SensekeyManager", "④、<<开始返回："
					+ ZalvazoBleUtils.bytes2HexStr(r_dat));
			if (r_dat != null && r_dat.length >= 3) {
				int ERROCODE = (r_dat[2] & 0xff)
						+ ((r_dat[1] << 8) & 0xff00);
				ZalvazoBleUtils.LOG_V("SensekeyManager", "④、<<开始返回："
						+ ERROCODE);
				// Only a zero device status turns encrypted transport on. Any other status becomes
				// -998, which connect treats as a stale pairing and deletes the stored record for.
				if (ERROCODE == 0) {
					ISENC_TRANSMIT = true;
					ret = 0;
				} else {
					ISENC_TRANSMIT = false;
					ZalvazoBleUtils.LOG_E("SensekeyManager", "④、<<开始失败，错误码" + ret);
					ret = -998;
				}
			} else {
				ISENC_TRANSMIT = false;
				ZalvazoBleUtils.LOG_E("SensekeyManager", "④、通信成功，没返回数据？");
				ret = -240; // 没返回数据
			}

		} else {
			ISENC_TRANSMIT = false;
			ZalvazoBleUtils.LOG_E("SensekeyManager", "④、<<开始失败，错误码" + ret);
		}
		return ret;

	}

	/**
	 * 获取所有配对设备的列表
	 */
	private int getPairdDev() {

		// Asks for five entries of the device's paired-ID list. Each request is 9 bytes,
		// [7][0x0a][index 1..5][IDM]. Each reply must be at least 8 bytes, and bytes 2-7 are taken
		// as a 6-byte paired ID and only logged. The first failing index ends the loop with its
		// code; otherwise the last exchange's code is returned.
		byte cmd = (byte) 0x0a;
		byte[] outdat = new byte[BLE_IDM_SIZE + 1 + 2];
		outdat[0] = BLE_CMD_PAIRDLIST;
		outdat[1] = cmd;
		System.arraycopy(IDM, 0, outdat, 3, BLE_IDM_SIZE);

		int ret = 0;
		for (int i = 1; i < 6; i++) {
			outdat[2] = (byte) i;
			ZalvazoBleUtils.LOG_V("SensekeyManager", i + ">>配对设备列表："
					+ ZalvazoBleUtils.bytes2HexStr(outdat));
			SenseApiReturns retDataRef = new SenseApiReturns();
			ret = agreementKey(outdat, retDataRef, 0);

			if (ret == 0) {
				byte[] r_dat = (byte[]) retDataRef.returns[0];
				ZalvazoBleUtils.LOG_V("SensekeyManager", i + "<<配对设备列表："
						+ ZalvazoBleUtils.bytes2HexStr(r_dat));
				if (r_dat != null && r_dat.length >= 8) {
					byte[] pairdId = new byte[BLE_IDM_SIZE];
					System.arraycopy(r_dat, 2, pairdId, 0, BLE_IDM_SIZE);
					ZalvazoBleUtils.LOG_V("SensekeyManager", i + "<<配对设备列表："
							+ ZalvazoBleUtils.bytes2HexStr(pairdId));
				} else {
					// A too-short reply also switches encrypted transport off.
					ISENC_TRANSMIT = false;
					ZalvazoBleUtils.LOG_E("SensekeyManager", i
							+ "读取配对设备列表成功，没返回数据？");
					ret = -240; // 没返回数据
					return ret;
				}

			} else {
				ZalvazoBleUtils.LOG_E("SensekeyManager", i + "<<读取配对设备列表败，错误码"
						+ ret);
				return ret;
			}
		}
		return ret;

	}

	/**
	 * 修改配对密码
	 * 
	 * @param oldPin
	 * @param newPin
	 * @return
	 */
	public int changePairPin(String oldPin, String newPin) {

		// Empty input returns 1 without contacting the device. Unlike paird, a non-numeric PIN is
		// not caught here, so Integer.parseInt throws NumberFormatException.
		if (TextUtils.isEmpty(oldPin) || TextUtils.isEmpty(newPin)) {
			return 1;
		}
		byte[] oPin = new byte[BLE_PIN_SIZE];
		byte[] nPin = new byte[BLE_PIN_SIZE];

		int oPin_num = Integer.parseInt(oldPin);
		int nPin_num = Integer.parseInt(newPin);
		oPin[0] = (byte) (oPin_num & 0xff);
		oPin[1] = (byte) ((oPin_num >> 8) & 0xff);
		oPin[2] = (byte) ((oPin_num >> 16) & 0xff);
		oPin[3] = (byte) ((oPin_num >> 24) & 0xff);

		nPin[0] = (byte) (nPin_num & 0xff);
		nPin[1] = (byte) ((nPin_num >> 8) & 0xff);
		nPin[2] = (byte) ((nPin_num >> 16) & 0xff);
		nPin[3] = (byte) ((nPin_num >> 24) & 0xff);

		// 1 + 4 + 4 = 9 bytes: [5][old PIN little-endian][new PIN little-endian].
		byte[] command_change = new byte[BLE_PIN_SIZE + BLE_PIN_SIZE + 1];

		command_change[0] = BLE_CMD_CHANGECOM;
		System.arraycopy(oPin, 0, command_change, 1, BLE_PIN_SIZE);

		System.arraycopy(nPin, 0, command_change, 1 + BLE_PIN_SIZE, BLE_PIN_SIZE);

		SenseApiReturns retDataRef = new SenseApiReturns();
		int ret = agreementKey(command_change, retDataRef, 0);

		if (ret == 0) {
			byte[] r_dat = (byte[]) retDataRef.returns[0];
			ZalvazoBleUtils.LOG_V("SensekeyManager", "⑥、<<修改返回："
					+ ZalvazoBleUtils.bytes2HexStr(r_dat));

			// 判断是否返回数据
			if (r_dat != null && r_dat.length >= 3) {
				ret = (r_dat[2] & 0xff) + ((r_dat[1] << 8) & 0xff00);
				// On device status 0 a fresh record with the new PIN is appended. It takes the
				// address and name from mBleConnection's device, which must still exist;
				// agreementKey can only return 0 when mBleConnection was set.
				if (ret == 0) {
					// 保存新PIN到本地
					SensePairdMikey miKey = new SensePairdMikey(mBleConnection
							.getDevice().getAddress(), mBleConnection
							.getDevice().getName(), IDM, IDD, KEYs, nPin,
							userID);

					ZalvazoBleUtils.LOG_E(TAG, "修改pin码：" + miKey);
					String append = SensePairdMikey.append(mContext, miKey);
					ZalvazoBleUtils.LOG_E(TAG, "修改pin码：" + append);
					ret = 0;
				} else {
					ZalvazoBleUtils.LOG_E("SensekeyManager", "⑥、<<修改失败，错误码" + ret);
				}
			} else {
				ZalvazoBleUtils.LOG_E("SensekeyManager", "⑥、通信成功，没返回数据？");
				ret = -240; // 没返回数据
				return ret;
			}
		} else {
			ZalvazoBleUtils.LOG_E("SensekeyManager", "⑥、<<开始失败，错误码" + ret);
		}
		return ret;
	}

	/**
	 * Looks up by position: 0 gives -1000 and 2 gives 1002. An index outside 0..8 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private int getMyErrorCode(int error_code) {
		int er_code[] = { -1000, 1, 1002, 3, 4, 5, 6, 7, 8 };
		return er_code[error_code];
	}

	/**
	 * connect to target SenseKey device synchronously with default timeout time
	 * 20000ms
	 * 
	 * @param address
	 *            SenseKey device address
	 * @return operate result,
	 *         <ul>
	 *         <li>{@linkplain SensekeyManager#OPERATE_SUCCESS OPERATE_SUCCESS}
	 *         connect success</li>
	 *         <li>{@linkplain SensekeyManager#OPERATE_TIMEOUT OPERATE_TIMEOUT}
	 *         timeout</li>
	 *         <li>&lt;0 connect failed, other errors definded in
	 *         {@link #OPERATE_FAILURE OPERATE_FAILURE}/ {@link #OPERATE_NO_CONNECTION
	 *         OPERATE_NO_CONNECTION}/ etc.</li>
	 *         </ul>
	 */
	public int connect(String address) {
		// Same as connect(address, timeout) with a 20 s wait for the link.
		return connect(address, OPERATE_TIMEOUT_TIME);
	}

	/**
	 * connect to target SenseKey device synchronously
	 * 
	 * @param address
	 *            SenseKey device address
	 * @param timeout
	 *            connect timeout time, unit:ms, limited in [500,30000]
	 * @return operate result,
	 *         <ul>
	 *         <li>{@linkplain SensekeyManager#OPERATE_SUCCESS OPERATE_SUCCESS}
	 *         connect success</li>
	 *         <li>{@linkplain SensekeyManager#OPERATE_TIMEOUT OPERATE_TIMEOUT}
	 *         timeout</li>
	 *         <li>&lt;0 connect failed, other errors definded in
	 *         {@link #OPERATE_FAILURE OPERATE_FAILURE}/ {@link #OPERATE_NO_CONNECTION
	 *         OPERATE_NO_CONNECTION}/ etc.</li>
	 *         </ul>
	 */
	public synchronized int connect(String address, int timeout) {

		// Reconnects to a device that was already paired. The stored SensePairdMikey must exist,
		// or -998 is returned before any radio work. After the link comes up, the stored IDM, IDD,
		// KEYs and PIN are loaded and startEnc must succeed; a failing startEnc closes the link,
		// and -998 from it also deletes the stored pairing.
		String devAddress;
		devAddress = address;
		SensePairdMikey miKey = SensePairdMikey.deserialize(mContext, address);
		if (miKey == null) { // 如果读不到本地信息，需要重新配对
			return -998;
		}

		// Clamps to [500, 30000] ms: 45000 becomes 30000 and 100 becomes 500.
		timeout = timeout > 30000 ? 30000 : timeout;
		timeout = timeout < 500 ? 500 : timeout;

		// check address
		ZalvazoBleUtils.LOG_D(TAG, "连接设备connect :" + devAddress);
		if (devAddress == null || devAddress.isEmpty()
				|| !mBleManager.checkAddr(devAddress)) {
			Log.e(TAG, "设备地址不合法senseKey device address is empty or invalid");
			return -1;
		}

		// is connecting for pair
		if (isConnecting) {
			return OPERATE_BUSY;
		} else {
			isConnecting = true;
			// a link still open (left by listToken, say) is closed first: the wait
			// for the new link below is skipped while one is up
			close();

			// Preset so that a wait that runs out reports OPERATE_TIMEOUT. onConnectionStateChange
			// sets it to OPERATE_SUCCESS when the link changes state, and onRemoteDeviceReady ends
			// the wait.
			mConnRet = OPERATE_TIMEOUT;
			BluetoothDevice dev = mBleManager.creatDevice(devAddress);
			mBleConnection = new BleConnection(mContext, dev,
					mBleOperateCallback);
			if (!isConnected) {
				// The wait ends at the timeout, on onRemoteDeviceReady, or when a disconnect
				// notifies mConLock (with mConnRet then OPERATE_NO_CONNECTION).
				threadWait(mConLock, timeout);
			}
			isConnecting = false;

			int connectResult = mConnRet;

			// 如果本地有配对信息，重新开始通信加密，判断是否是合法设备
			if (connectResult == OPERATE_SUCCESS) {
				// The session keys come from storage rather than from a handshake, so startEnc
				// encrypts with the KEYs saved at pairing time.
				IDM = miKey.getIDM();
				IDD = miKey.getIDD();
				KEYs = miKey.getKEYs();
				PIN = miKey.getPIN();
				ZalvazoBleUtils.LOG_E("SensekeyManager", "查询到历史配对信息，重新开始通信加密"
						+ miKey);

				int startEnc = startEnc();
				if (startEnc != OPERATE_SUCCESS) {
					ZalvazoBleUtils.LOG_E("SensekeyManager", "重新开始通信加密失败，重新配对");
					if (startEnc == -998) {
						SensePairdMikey.deletPair(mContext, address);
					}
					close();
					return startEnc;
				}
			} else {
				// a link that timed out or failed is let go, so it does not come up later unused
				close();
				return connectResult;
			}
			// Reached only after startEnc succeeded, so this is the connect result, normally
			// OPERATE_SUCCESS.
			return mConnRet;
		}
	}

	/**
	 * connect to target SenseKey device synchronously without restoring the
	 * stored pairing, timeout 10000ms
	 * 
	 * @param address
	 *            SenseKey device address
	 * @return operate result,
	 *         <ul>
	 *         <li>{@linkplain SensekeyManager#OPERATE_SUCCESS OPERATE_SUCCESS}
	 *         connect success or already connected</li>
	 *         <li>{@linkplain SensekeyManager#OPERATE_TIMEOUT OPERATE_TIMEOUT}
	 *         timeout</li>
	 *         <li>&lt;0 connect failed, other errors definded in
	 *         {@link #OPERATE_FAILURE OPERATE_FAILURE}/ {@link #OPERATE_NO_CONNECTION
	 *         OPERATE_NO_CONNECTION}/ etc.</li>
	 *         </ul>
	 */
	public synchronized int connectTemp(String address) {

		// Connects without needing a stored pairing. It is used before getPreauthInfo and paird,
		// and it sets the dev field that pairing records. A link that getState already reports as
		// connected returns 0 at once. The wait is fixed at 10 s and ignores setTimeoutTime.
		String devAddress;

		devAddress = address;

		// check address
		ZalvazoBleUtils.LOG_V(TAG, "连接设备connect :" + devAddress);
		if (devAddress == null || devAddress.isEmpty()
				|| !mBleManager.checkAddr(devAddress)) {
			ZalvazoBleUtils.LOG_E(TAG, "设备地址不合法senseKey device address is empty or invalid");
			return -1;
		}
		// is connecting for pair
		if (isConnecting) {
			return OPERATE_BUSY;
		} else if (getState() == BluetoothGatt.STATE_CONNECTED) {
			// The existing link is reused as is, including any encrypted transport already
			// running.
			return 0;
		} else {
			isConnecting = true;

			mConnRet = OPERATE_TIMEOUT;
			dev = mBleManager.creatDevice(devAddress);
			mBleConnection = new BleConnection(mContext, dev,
					mBleOperateCallback);

			if (!isConnected) {
				threadWait(mConLock, 10000);

			}
			isConnecting = false;

			int connectResult = mConnRet;
			if (connectResult != OPERATE_SUCCESS) {
				// a link that timed out or failed is let go, so it does not come up later unused
				close();
			}

			return connectResult;
		}
	}

	/**
	 * close connection to SenseKey
	 * 
	 * @return
	 */
	public synchronized int close() {
		// Always returns 0. When encrypted transport is on, it first sends [4] followed by
		// AES-OFB(IDM || IDD) under KEYs and IV1 (12 plaintext bytes). The reply is only logged;
		// whatever the device answers, the encryption state, PNUM and the link are cleared
		// afterwards.
		byte[] r_dat = null;
		if (ISENC_TRANSMIT) {
			byte[] baseData = new byte[BLE_IDM_SIZE + BLE_IDD_SIZE];
			System.arraycopy(IDM, 0, baseData, 0, BLE_IDM_SIZE);
			System.arraycopy(IDD, 0, baseData, BLE_IDM_SIZE, BLE_IDD_SIZE);
			byte[] ivData1 = new byte[16];
			System.arraycopy(IV1, 0, ivData1, 0, IV1.length);
			for (int i = IV1.length; i < ivData1.length; i++)
				ivData1[i] = 0;

			byte[] enc_id = AES.encrypt_Ofb128(baseData, KEYs, ivData1);

			byte[] command_stop = new byte[enc_id.length + 1];
			command_stop[0] = BLE_CMD_STOPENCOM;
			System.arraycopy(enc_id, 0, command_stop, 1, enc_id.length);

			ZalvazoBleUtils.LOG_V("SensekeyManager", "⑤、>>结束命令："
					+ ZalvazoBleUtils.bytes2HexStr(command_stop));
			SenseApiReturns retDataRef = new SenseApiReturns();
			int ret = agreementKey(command_stop, retDataRef, 0);
			if (ret == 0) {
				r_dat = (byte[]) retDataRef.returns[0];
			} else {
				ZalvazoBleUtils.LOG_E("SensekeyManager", "⑤、<<结束失败，错误码" + ret);
			}

			if (r_dat != null && r_dat.length > 2) {
				int ERROCODE = (r_dat[1] & 0xff)
						+ ((r_dat[2] << 8) & 0xff00);
				ZalvazoBleUtils.LOG_V("SensekeyManager", "⑤、<<" + ERROCODE
						+ "结束返回："
						+ ZalvazoBleUtils.bytes2HexStr(r_dat));
			}

			ISENC_TRANSMIT = false;
			PNUM = 0;
			// 断开
			if (mBleConnection != null) {
				// Waits up to 5 s for the disconnect callback to notify mConLock before releasing
				// the GATT object.
				mBleConnection.disconnect();

				if (isConnected) {
					threadWait(mConLock, 5000);
				}
				mBleConnection.close();
				// Nulling the field makes getState and every operation report no connection until
				// the next connect.
				mBleConnection = null;
			}
			return 0;
		} else {
			if (mBleConnection != null) {
				mBleConnection.disconnect();

				if (isConnected) {
					threadWait(mConLock, 5000);
				}
				mBleConnection.close();
				mBleConnection = null;
			}
			return 0;
		}

	}

	/**
	 * Same teardown as close but without the stop command and without instance synchronization, so
	 * encryption state and PNUM are left as they are.
	 */
	public int closeOld() {
		if (mBleConnection != null) {
			mBleConnection.disconnect();

			if (isConnected) {
				threadWait(mConLock, 5000);
			}
			mBleConnection.close();
			mBleConnection = null;
		}
		return 0;
	}

	// return
	// OPERATE_NO_CONNECTION, OPERATE_FAILURE, OPERATE_TIMEOUT, OPERATE_SUCCESS
	private int reconnect(int timeout) {
		// Reuses the existing BleConnection and its device. With no connection object, or when
		// connect() refuses, it returns OPERATE_FAILURE without waiting; otherwise it waits on
		// mConLock within [500, 30000] ms.
		timeout = timeout > 30000 ? 30000 : timeout;
		timeout = timeout < 500 ? 500 : timeout;

		mConnRet = OPERATE_FAILURE;
		if (mBleConnection != null && mBleConnection.connect()) {
			mConnRet = OPERATE_TIMEOUT;
			threadWait(mConLock, timeout);
		}
		return mConnRet;
	}

	/**
	 * reconnect to SenseKey when lose connection
	 * 
	 * @return reconnect result, return
	 *         <ul>
	 *         <li>
	 *         {@linkplain SensekeyManager#OPERATE_NO_CONNECTION OPERATE_NO_CONNECTION}
	 *         lose connection</li>
	 *         <li>{@linkplain SensekeyManager#OPERATE_FAILURE OPERATE_FAILURE}
	 *         failed</li>
	 *         <li>{@linkplain SensekeyManager#OPERATE_TIMEOUT OPERATE_TIMEOUT}
	 *         timeout</li>
	 *         <li>
	 *         {@linkplain SensekeyManager#OPERATE_SUCCESS OPERATE_SUCCESS}
	 *         success</li>
	 *         </ul>
	 */
	public int reconnect() {
		// Uses a 2 s wait.
		return reconnect(2000);// default
	}

	/**
	 * set custom timeout time in synchronous operations
	 * 
	 * @param time
	 *            custom time, unit:ms, valid in [1000, 30000]
	 */
	public void setTimeoutTime(int time) {
		// Values outside [1000, 30000] are ignored.
		if (time <= 30000 && time >= 1000) {
			mCustomTimeoutTime = time;
		}
	}

	/**
	 * bluetooth enable?
	 * 
	 * @return true if bluetooth enable
	 */
	public boolean isBlutoothEnable() {
		return mBleManager.isEnable();
	}

	/**
	 * enable / disable bluetooth adapter
	 * 
	 * @param enable
	 *            true for enable, false for disable
	 */
	public void enableBluetooth(boolean enable) {
		mBleManager.enable(enable);
	}

	/**
	 * scan SenseKey devices
	 * 
	 * @param scanMode
	 *            2: scan up to 60000ms and stop once devNum devices are found;
	 *            3: scan for scanTime and stop once devNum devices are found;
	 *            other values: scan for scanTime
	 * @param devNum
	 *            Target number, used by scanMode 2 and 3, valid in [1, 10]
	 * @param scanTime
	 *            active scan duration, unit:ms, valid in [1000, 60000]
	 * @return ArrayList&lt;{@linkplain SenseKeyDev SenseKeyDev}&gt;
	 */
	public ArrayList<SenseKeyDev> scan(int scanMode, int devNum, int scanTime) {
		// Clamps devNum to [1, 10] and scanTime to [1000, 60000] ms. Mode 2 scans up to 60 s and
		// mode 3 up to scanTime, both stopping early after a round once devNum devices are found.
		// Other modes scan for the full scanTime with no target.
		mDevices.clear();
		scan_mode = scanMode;
		devNum = devNum <= 0 ? 1 : (devNum >= 10 ? 10 : devNum);
		scanTime = scanTime < 1000 ? 1000 : (scanTime > 60000 ? 60000
				: scanTime);

		switch (scan_mode) {
		case 2:
			scan_num = devNum;
			return scan(60000);
		case 3:
			scan_num = devNum;
			return scan(scanTime);
		default:
			break;
		}
		return scan(scanTime);
	}

	// 扫描模式与目标设备数
	private int scan_mode = 1;
	private int scan_num = 100;

	/**
	 * 扫描设备，时长不小于6000ms时分成每次3000ms的多轮扫描
	 * 
	 * @param sleepTime
	 *            扫描时长，单位ms
	 * @return 按信号强弱排序后的设备列表
	 */
	public ArrayList<SenseKeyDev> scan(int sleepTime) {
		// A duration under 6000 ms is one pass. Anything longer becomes sleepTime / 3000 rounds of
		// 3000 ms each, so 10000 ms gives 3 rounds (9000 ms) and 60000 gives 20. mDevices is not
		// cleared between rounds, so devices add up across rounds and a repeated device only gets
		// its RSSI updated.
		int scan_duration = sleepTime;
		int scan_times = 1;

		if (sleepTime >= 6000) {
			scan_times = sleepTime / 3000;
			scan_duration = 3000;

			for (int i = 1; i <= scan_times; i++) {
				ZalvazoBleUtils.LOG_I(TAG, "第" + i + "次扫描开始,等待" + scan_duration
						+ "ms");
				if (!mBleManager.startScanLe(mBleScanCallback)) {
					Log.w(TAG, "Failed to start the scan!");
					return mDevices;
				}
				// A round ends after scan_duration or earlier if notifyScanOver wakes mScanLock.
				threadWait(mScanLock, scan_duration);
				mBleManager.stopScanLe(mBleScanCallback);
				// The target check applies only in modes 2 and 3, and only between rounds, so a
				// device found mid-round does not shorten the round.
				if ((scan_mode == 2 || scan_mode == 3)
						&& mDevices.size() >= scan_num) {
					ZalvazoBleUtils.LOG_I(TAG, "一共搜到" + mDevices.size()
							+ "个，选择信号强的");
					// Order comes from SenseKeyDev's natural ordering. A TreeSet keeps one of any
					// elements that compare equal.
					TreeSet<SenseKeyDev> sort = new TreeSet<SenseKeyDev>();
					ZalvazoBleUtils.LOG_I(TAG, "排序前：");
					for (SenseKeyDev s : mDevices) {
						ZalvazoBleUtils.LOG_I(TAG, s.name + "  "
								+ s.Rssi);
						sort.add(s);
					}
					ZalvazoBleUtils.LOG_I(TAG, "排序后：");
					for (SenseKeyDev s : sort) {
						ZalvazoBleUtils.LOG_I(TAG, s.name + "  "
								+ s.Rssi);
					}
					// Keeps the first scan_num devices in sorted order and drops the rest.
					if (mDevices.size() > scan_num) {
						Iterator<SenseKeyDev> iterator = sort.iterator();
						mDevices.clear();
						for (int j = 0; j < scan_num; j++) {
							mDevices.add(iterator.next());
						}
					}

					return mDevices;
				}
			}
		} else {
			// The single-pass path clears the list before starting, in addition to the clear in
			// scan(int, int, int).
			mDevices.clear();
			if (!mBleManager.startScanLe(mBleScanCallback)) {
				Log.w(TAG, "Failed to start the scan!");
				return mDevices;
			}
			threadWait(mScanLock, scan_duration);

			mBleManager.stopScanLe(mBleScanCallback);
		}

		ZalvazoBleUtils.LOG_I(TAG, "一共搜到" + mDevices.size() + "个，选择信号强的");
		TreeSet<SenseKeyDev> sort = new TreeSet<SenseKeyDev>();
		ZalvazoBleUtils.LOG_I(TAG, "排序前：");
		for (SenseKeyDev s : mDevices) {
			ZalvazoBleUtils.LOG_I(TAG, s.name + "  " + s.Rssi);
			sort.add(s);
		}
		ZalvazoBleUtils.LOG_I(TAG, "排序后：");
		for (SenseKeyDev s : sort) {
			ZalvazoBleUtils.LOG_I(TAG, s.name + "  " + s.Rssi);
		}
		// scan_num is overwritten with the found count here. A later mode-2 or mode-3 call sets it
		// again before scanning, but other modes do not.
		scan_num = mDevices.size();
		mDevices.clear();
		Iterator<SenseKeyDev> iterator = sort.iterator();
		for (int j = 0; j < scan_num; j++) {
			mDevices.add(iterator.next());
		}
		return mDevices;
	}

	/**
	 * Uses notify rather than notifyAll, so only one thread waiting on mScanLock is woken.
	 */
	private void notifyScanOver() {
		ZalvazoBleUtils.LOG_W(TAG, "~~~~~~扫描达到要求了，请求唤醒线程");
		try {
			synchronized (mScanLock) {
				mScanLock.notify();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Filters the system's bonded devices by name, with the same rule as the scan filter.
	 */
	private ArrayList<BluetoothDevice> getBondedDevices() {
		Set<BluetoothDevice> devices = mBleManager.getBondedDevices();
		ArrayList<BluetoothDevice> bondedSenseKeyDevices = new ArrayList<BluetoothDevice>();

		for (BluetoothDevice device : devices) {
			if (isSenseKeyDevice(device)) {
				bondedSenseKeyDevices.add(device);
			}
		}

		return bondedSenseKeyDevices;
	}

	/**
	 * get bonded SenseKey devices
	 * 
	 * @return ArrayList&lt;{@linkplain SenseKeyDev SenseKeyDev}&gt;
	 */
	public ArrayList<SenseKeyDev> getBondedDev() {
		// Only name and address are filled in; Rssi keeps SenseKeyDev's default value.
		ArrayList<SenseKeyDev> bondedSenseKeyDevices = new ArrayList<SenseKeyDev>();
		ArrayList<BluetoothDevice> bondedDevices = getBondedDevices();

		for (BluetoothDevice d : bondedDevices) {
			SenseKeyDev dev = new SenseKeyDev();
			dev.name = d.getName();
			dev.addr = d.getAddress();
			bondedSenseKeyDevices.add(dev);
		}

		return bondedSenseKeyDevices;
	}

	/**
	 * A device with no name is never treated as a match; otherwise any name containing DEVICE_NAME
	 * counts.
	 */
	private static boolean isSenseKeyDevice(BluetoothDevice device) {
		String deviceName = device.getName();
		if (deviceName != null) {
			return deviceName.contains(DEVICE_NAME);
		} else {
			return false;
		}
	}

	// byte 3 is cmd id.
	private static boolean isPairdState(BluetoothDevice device, byte[] scanRecord) {
		// Looks only at byte 3 of the raw advertisement: 9 gives true, and 7 or any other value
		// gives false. scanRecord must hold at least 4 bytes, and the device argument is not
		// consulted.
		if (scanRecord[3] == 7) {
			return false;
		} else if (scanRecord[3] == 9) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * whether bonded with target device
	 * 
	 * @param address
	 *            target device address
	 * @return true if bonded
	 */
	public boolean isBonded(String address) {
		// Compares addresses with String.equals, so the case must match how the system reports
		// them.
		ArrayList<BluetoothDevice> devices = getBondedDevices();
		for (BluetoothDevice d : devices) {
			if (d.getAddress().equals(address)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * bond with the device and wait for the result (at most 20000ms)
	 * 
	 * @param address
	 *            device address
	 * @param pinCode
	 *            paired pin code
	 * @return bonding result
	 *         <ul>
	 *         <li>{@linkplain SensekeyManager#OPERATE_SUCCESS OPERATE_SUCCESS}
	 *         bonded</li>
	 *         <li>{@linkplain SensekeyManager#OPERATE_BUSY OPERATE_BUSY}
	 *         another bonding in progress</li>
	 *         <li>{@linkplain SensekeyManager#OPERATE_INVALID_PARAMETER
	 *         OPERATE_INVALID_PARAMETER} invalid address</li>
	 *         <li>{@linkplain SensekeyManager#OPERATE_TIMEOUT OPERATE_TIMEOUT}
	 *         timeout</li>
	 *         <li>other value is the reason of bond failure</li>
	 *         </ul>
	 */
	public int bond(String address, String pinCode) {
		// Waits up to 20 s for mBleBondCallback. BOND_BONDED yields 0, BOND_NONE yields the
		// callback's error code, and no callback yields OPERATE_TIMEOUT. bond shares mConnRet and
		// mConLock with connecting, so it should not run alongside connect or connectTemp.
		if (isBonding) {
			return OPERATE_BUSY;
		}

		ZalvazoBleUtils.LOG_D(TAG, "Bond device: addr: " + address);
		isBonding = true;
		// The callback is registered before creatBond so that an early state change is not missed,
		// and it is removed on every exit path.
		mBleManager.setBondCallback(mBleBondCallback);

		mConnRet = OPERATE_TIMEOUT;
		BluetoothDevice dev = mBleManager.creatDevice(address);
		if (dev == null) {
			mBleManager.removeBondCallback(mBleBondCallback);
			isBonding = false;
			return OPERATE_INVALID_PARAMETER;
		}
		mBleManager.creatBond(dev);
		threadWait(mConLock, OPERATE_TIMEOUT_TIME);
		mBleManager.removeBondCallback(mBleBondCallback);
		isBonding = false;
		return mConnRet;
	}

	/**
	 * unbond with target device
	 * 
	 * @param address
	 *            device address
	 * @return result<br>
	 *         {@linkplain SensekeyManager#OPERATE_SUCCESS OPERATE_SUCCESS},<br>
	 *         {@linkplain SensekeyManager#OPERATE_FAILURE OPERATE_FAILURE}
	 */
	public int removeBond(String address) {
		// The first wait pauses 100 ms, or less if mConLock is notified. The second gives the
		// system up to 1 s to act. OPERATE_FAILURE is returned only when BleManager.removeBond
		// returns false.
		threadWait(mConLock, 100);
		mConnRet = OPERATE_SUCCESS;
		BluetoothDevice dev = mBleManager.creatDevice(address);
		if (dev == null) {
			return OPERATE_INVALID_PARAMETER;
		}
		if (!mBleManager.removeBond(dev)) {
			mConnRet = OPERATE_FAILURE;
		}
		threadWait(mConLock, 1000);
		return mConnRet;
	}

	/**
	 * get connection state of current bluetooth connection
	 * 
	 * @return BluetoothGatt state, one of<br>
	 *         {@linkplain BluetoothGatt#STATE_DISCONNECTED DISCONNECTED},<br>
	 *         {@linkplain BluetoothGatt#STATE_CONNECTING CONNECTING},<br>
	 *         {@linkplain BluetoothGatt#STATE_CONNECTED CONNECTED},<br>
	 *         {@linkplain BluetoothGatt#STATE_DISCONNECTING DISCONNECTING}.
	 */
	public int getState() {
		// Returns STATE_DISCONNECTED when there is no connection object or it has no device;
		// otherwise it asks BleManager for the system's view of that device.
		int ret = BluetoothGatt.STATE_DISCONNECTED;
		if (mBleConnection != null) {
			if (mBleConnection.getDevice() != null) {
				ret = mBleManager.getConnectionState(mBleConnection.getDevice());
			}
		}

		return ret;
	}

	/**
	 * Works like agreementKey on the PASW characteristic, but WriteOrRead picks the request: 1
	 * sends writeData with writeUser, any other value sends it with readUser. Either way the reply
	 * arrives through onCharacteristicWrite and onCharacteristicRead into mOperaRetBytes. interval
	 * is clamped to [0, 1000] and passed to the connection as its write interval.
	 */
	public int doUserInfo(byte[] writeData, SenseApiReturns retDataRef,
			int interval, int WriteOrRead) {
		int ret = OPERATE_NO_CONNECTION;
		interval = interval > 1000 ? 1000 : (interval < 0 ? 0 : interval);
		if (mBleConnection != null && isConnected) {
			mRWOperaRet = OPERATE_TIMEOUT;
			mOperaRetBytes = null;// 收获数据 byte[]

			BluetoothGattCharacteristic chara = mBleConnection
					.getGattCharacteristic(SENSE_LOCK_SERVICE_UUID,
							SENSE_LOCK_CHAR_PASW_UUID);
			if (chara != null) {
				mBleConnection.writeInterval = interval;
				if (WriteOrRead == 1) {
					if (!mBleConnection.writeUser(chara, writeData,
							writeData.length)) {
						return OPERATE_FAILURE;
					}
				} else {
					if (!mBleConnection.readUser(chara, writeData,
							writeData.length)) {
						return OPERATE_FAILURE;
					}
				}

				// The wait can end early when the write fails, when the reply is read, or when the
				// link drops; all three paths notify mRWOperaLock.
				threadWait(mRWOperaLock, OPERATE_TIMEOUT_TIME);

				retDataRef.returns[0] = mOperaRetBytes;

				if (!isConnected) {
					mRWOperaRet = OPERATE_NO_CONNECTION;
				}
				ret = mRWOperaRet;
			} else {
				ret = OPERATE_NO_CONNECTION;
			}
		}
		return ret;

	}

	/**
	 * 通讯
	 * 
	 * @param writeData
	 *            写入数据
	 * @param retDataRef
	 *            返回数据封装对象，到时候取出实际类型是byte[]
	 * @param interval
	 *            写入间隔
	 * @return 操作返回值，0代表成功。
	 */
	public int agreementKey(byte[] writeData, SenseApiReturns retDataRef,
			int interval) {
		// Sends one protocol command on the PASW characteristic and waits up to 20 s.
		// onCharacteristicWrite then reads the same characteristic, and onCharacteristicRead
		// stores the bytes, retrying a null value up to 5 times 200 ms apart. The caller gets the
		// status, and returns[0] gets the reply bytes, which are null on timeout. A status of 0
		// with null bytes is possible once the retries run out, which is why callers check for
		// null.
		int ret = OPERATE_NO_CONNECTION;
		interval = interval > 1000 ? 1000 : (interval < 0 ? 0 : interval);
		if (mBleConnection != null && isConnected) {
			mRWOperaRet = OPERATE_TIMEOUT;
			mOperaRetBytes = null;// 收获数据 byte[]
			BluetoothGattCharacteristic chara = mBleConnection
					.getGattCharacteristic(SENSE_LOCK_SERVICE_UUID,
							SENSE_LOCK_CHAR_PASW_UUID);
			if (chara != null) {
				mBleConnection.writeInterval = interval;
				if (!mBleConnection
						.writeAll(chara, writeData, writeData.length)) {
					return OPERATE_FAILURE;
				}
				threadWait(mRWOperaLock, OPERATE_TIMEOUT_TIME);

				// The bytes are copied out before the link check below, so a caller may see
				// partial data even when the status becomes OPERATE_NO_CONNECTION.
				retDataRef.returns[0] = mOperaRetBytes;

				if (!isConnected) {
					mRWOperaRet = OPERATE_NO_CONNECTION;
				}
				ret = mRWOperaRet;
			} else {
				ret = OPERATE_NO_CONNECTION;
			}
		}
		return ret;

	}

	/**
	 * read value of RSSI
	 * 
	 * @return value of RSSI
	 *         <ul>
	 *         <li>OPERATE_NO_CONNECTION {@link #OPERATE_NO_CONNECTION
	 *         OPERATE_NO_CONNECTION}</li>
	 *         <li>OPERATE_FAILURE {@link #OPERATE_FAILURE OPERATE_FAILURE}</li>
	 *         <li>OPERATE_TIMEOUT {@link #OPERATE_TIMEOUT OPERATE_TIMEOUT}</li>
	 *         <li>other value is RSSI value</li>
	 *         </ul>
	 */
	public int readRssi() {
		// Waits only 50 ms for onReadRemoteRssi. A late callback leaves OPERATE_TIMEOUT (-3), and
		// a refused request still waits and then returns OPERATE_FAILURE unless a callback arrives
		// first. Otherwise the RSSI itself is returned.
		int ret = OPERATE_NO_CONNECTION;
		if (mBleConnection != null && isConnected) {
			mOperaRet = OPERATE_TIMEOUT;
			if (!mBleConnection.readRssi()) {
				Log.w(TAG, "readRssi: failed to read gatt");
				mOperaRet = OPERATE_FAILURE;
			}
			threadWait(mOperaLock, OPERATE_TIMEOUT_TIME_SHORT_SHORT);

			ret = mOperaRet;
		}

		return ret;
	}

	/**
	 * 读取电池电量
	 * 
	 * @return <ul>
	 *         <li><i>ret</i>&gt;=0 <i>ret</i> is battery level value</li>
	 *         <li><i>ret</i>=
	 *         {@linkplain SensekeyManager#OPERATE_FAILURE OPERATE_FAILURE}
	 *         readBatteryValue failed</li>
	 *         <li><i>ret</i>=
	 *         {@linkplain SensekeyManager#OPERATE_NO_CONNECTION
	 *         OPERATE_NO_CONNECTION} readBatteryValue failed, lose
	 *         connectionon</li>
	 *         <li><i>ret</i>=
	 *         {@linkplain SensekeyManager#OPERATE_TIMEOUT OPERATE_TIMEOUT}
	 *         readBatteryValue timeout</li>
	 *         </ul>
	 */
	public int readBatteryValue() {
		// On success the value is the battery characteristic's first byte, read as a signed Java
		// byte, so 0x64 returns 100.
		int ret = OPERATE_TIMEOUT;
		mOperaRet = ret;
		ret = readChar(BATTERY_SERVICE_UUID, BATTERY_CHAR_LEVEL_UUID);
		if (ret != 0) {
			ret = mOperaRet;
		} else {
			// onCharacteristicRead sets mOperaRet and notifies mOperaLock; if it doesn't within 3
			// s, the preset OPERATE_TIMEOUT is returned.
			threadWait(mOperaLock, OPERATE_TIMEOUT_TIME_SHORT);
			ret = mOperaRet; // 返回电池电量值，既有可能是0也有可能是负
		}
		return ret;

	}

	/**
	 * 读取固件版本
	 * 
	 * @param verion
	 * @return {@linkplain #OPERATE_SUCCESS OPERATE_SUCCESS}结果放到verion里。
	 */
	public int readKeySoftwareVersion(StringBuffer verion) {
		// On success the revision text, decoded by ZalvazoBleUtils.bytes2Str in
		// onCharacteristicRead, is appended to verion; the buffer is not cleared first.
		int ret = OPERATE_TIMEOUT;
		mOperaRet = ret;
		if (mBleConnection != null && isConnected) {
			ret = readChar(DEVINFO_SERVICE_UUID,
					DEVINFO_CHAR_SOFTWARE_REV_UUID);
			if (ret != 0) {
				ret = mOperaRet;
			} else {
				threadWait(mOperaLock, OPERATE_TIMEOUT_TIME_SHORT);
				verion.append(mOperaRetStr);
				ret = mOperaRet;
			}

		} else {
			ret = OPERATE_NO_CONNECTION;
		}
		return ret;
	}

	// called by particular function(readBatteryValue, readKeySoftwareVersion)
	/**
	 * 读特性
	 * 
	 * @param serviceUUID
	 *            服务id uuid
	 * @param charUUID
	 *            特性id uuid
	 * @return ok or err
	 */
	private int readChar(UUID serviceUUID, UUID charUUID) {
		// Only starts the read. The value arrives later in onCharacteristicRead, so callers must
		// wait on mOperaLock after a 0 result. A missing characteristic keeps the initial
		// OPERATE_NO_CONNECTION.
		int ret = OPERATE_NO_CONNECTION;
		if (mBleConnection != null && isConnected) {
			BluetoothGattCharacteristic chara = mBleConnection
					.getGattCharacteristic(serviceUUID, charUUID);
			if (chara == null) {
				Log.w(TAG, "readKeyVersion: get BluetoothGattCharacteristic failed: service="
						+ DEVINFO_SERVICE_UUID
						+ "  char="
						+ DEVINFO_CHAR_SOFTWARE_REV_UUID);
			} else {
				if (!mBleConnection.read(chara)) {
					Log.w(TAG, "failed to read gatt");
					ret = OPERATE_FAILURE;
				} else {
					ret = OPERATE_SUCCESS;
				}
			}
		}

		return ret;
	}

	/**
	 * 写数据到设备
	 * 
	 * @param writeData
	 *            要写的数据
	 * @param retDataRef
	 *            返回数据封装对象，到时候取出实际类型是byte[]
	 * @return operate result,
	 *         <ul>
	 *         <li>{@linkplain SensekeyManager#OPERATE_SUCCESS OPERATE_SUCCESS}
	 *         write success and reading response success</li>
	 *         <li>{@linkplain SensekeyManager#OPERATE_TIMEOUT OPERATE_TIMEOUT}
	 *         no response in time</li>
	 *         </ul>
	 */
	public int write2key(byte[] writeData, SenseApiReturns retDataRef) {
		// Uses no gap between data blocks.
		return write2key(writeData, retDataRef, 0);
	}

	/**
	 * 写数据到设备
	 * 
	 * @param writeData
	 *            要写的数据
	 * @param retDataRef
	 *            返回数据封装对象，到时候取出实际类型是byte[]
	 * @param interval
	 *            数据块发送间隔,[0,1000]
	 * @return operate result,
	 *         <ul>
	 *         <li>{@linkplain SensekeyManager#OPERATE_SUCCESS OPERATE_SUCCESS}
	 *         write success and reading response success</li>
	 *         <li>{@linkplain SensekeyManager#OPERATE_TIMEOUT OPERATE_TIMEOUT}
	 *         no response in time</li>
	 *         </ul>
	 */
	public int write2key(byte[] writeData, SenseApiReturns retDataRef,
			int interval) {
		// Sends an application command on the INPUT characteristic, and the response is read from
		// NOTIFY once the write completes. Encryption settings are pushed to the connection on
		// every call, so writes made before startEnc or after close go out with encryption off.
		int ret = OPERATE_NO_CONNECTION;
		interval = interval > 1000 ? 1000 : (interval < 0 ? 0 : interval);
		if (mBleConnection != null && isConnected) {
			ZalvazoBleUtils.LOG_D(TAG, "write2key写数据writeData:" + ZalvazoBleUtils.bytes2HexStr(writeData));
			mRWOperaRet = OPERATE_TIMEOUT;
			mOperaRetBytes = null;// 收获数据 byte[]
			BluetoothGattCharacteristic chara = mBleConnection
					.getGattCharacteristic(SENSE_LOCK_SERVICE_UUID,
							SENSE_LOCK_CHAR_INPUT_UUID);
			if (chara != null) {
				mBleConnection.writeInterval = interval;
				if (ISENC_TRANSMIT) {
					// Incremented before the write, so the device and this side must count from
					// the same start: 1 for the first packet after startEnc.
					PNUM++;
				}
				mBleConnection.setEnc(ISENC_TRANSMIT, PNUM, KEYs, IV1);
				if (!mBleConnection.write(chara, writeData, writeData.length))

				{
					return OPERATE_FAILURE;
				}
				// Waits up to 20 s; a failed write, the NOTIFY read result or a disconnect ends
				// the wait early.
				threadWait(mRWOperaLock, OPERATE_TIMEOUT_TIME);

				retDataRef.returns[0] = mOperaRetBytes;

				if (!isConnected) {
					mRWOperaRet = OPERATE_NO_CONNECTION;
				}
				ZalvazoBleUtils.LOG_D(TAG,
						"Response:" + ZalvazoBleUtils.bytes2HexStr(mOperaRetBytes));
				ret = mRWOperaRet;
			} else {
				ret = OPERATE_NO_CONNECTION;
			}
		}
		return ret;

	}

	/**
	 * Thread Operation: Wait
	 * 
	 * @param lock
	 *            Thread Lock
	 * @param waitTime
	 *            sleep Time
	 */
	private void threadWait(Object lock, int waitTime) {
		// A single timed wait with no condition loop. It returns at the timeout, on any notify to
		// the lock, or on a spurious wakeup. Callers preset their result field beforehand so that
		// every early or late return reads a defined value. An interrupt is only printed, and the
		// caller carries on as if the wait had ended.
		synchronized (lock) {
			try {
				lock.wait(waitTime);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	// 扫描回调
	BleScanCallback mBleScanCallback = new BleScanCallback() {
		@Override
		public void onBleScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			// Keeps a device only if its name contains DEVICE_NAME, its RSSI is above -65 dBm, and
			// advertisement byte 3 is 9. A device already in the list has its RSSI refreshed
			// instead of being added twice, matched by address.
			if (isSenseKeyDevice(device) && rssi > -65
					&& isPairdState(device, scanRecord)) {
				boolean isExist = false;
				for (SenseKeyDev d : mDevices) {
					if (d.addr.equals(device.getAddress())) {
						isExist = true;
						d.Rssi = rssi;
						break;
					}
				}

				if (!isExist) {
					SenseKeyDev d = new SenseKeyDev();
					d.addr = device.getAddress();
					d.name = device.getName();
					d.Rssi = rssi;
					mDevices.add(d);
				}
			}
		}

		@Override
		public void onBleScanTimeOut() {
		}

		// Returns -1.0 for an rssi of 0. Otherwise ratio = rssi / txPower: with txPower -59 and
		// rssi -50 the ratio is 0.847 and the result 0.847^10 ≈ 0.19; with rssi -70 the ratio is
		// 1.186 and the result 0.89976 · 1.186^7.7095 + 0.111 ≈ 3.46.
		protected double calculateAccuracy(int txPower, double rssi) {
			if (rssi == 0) {
				return -1.0; // if we cannot determine accuracy, return -1.
			}

			double ratio = rssi * 1.0 / txPower;
			if (ratio < 1.0) {
				return Math.pow(ratio, 10);
			} else {
				double accuracy = (0.89976) * Math.pow(ratio, 7.7095) + 0.111;
				return accuracy;
			}
		}

	};

	/**
	 * Ignores intermediate bond states. Only BOND_BONDED (result 0) and BOND_NONE (result =
	 * errorCode) set mConnRet and wake the thread waiting in bond.
	 */
	BleBondCallback mBleBondCallback = new BleBondCallback() {

		@Override
		public void stateChanged(final BluetoothDevice device, int oldState,
				final int state, final int errorCode) {

			if (state == BluetoothDevice.BOND_BONDED
					|| state == BluetoothDevice.BOND_NONE) { // bonded or
																// failed;
				mConnRet = OPERATE_SUCCESS;
				if (state == BluetoothDevice.BOND_NONE) {
					mConnRet = errorCode;
				}

				synchronized (mConLock) {
					mConLock.notify();
				}
			}
			Log.d(TAG, "配对回调Bond stateChanged :  " + state + " reason "
					+ errorCode);
		}
	};

	/**
	 * Turns GATT events into results for the waiting threads: connection events go to mConnRet and
	 * mConLock, protocol replies to mOperaRetBytes, mRWOperaRet and mRWOperaLock, and simple reads
	 * and RSSI to mOperaRet and mOperaLock.
	 */
	BleOperateCallback mBleOperateCallback = new BleOperateCallback() {

		// Number of extra reads made when a protocol reply comes back null.
		final int MAX_READ_TRY_TIMES = 5;

		// One counter serves both the NOTIFY and PASW read paths, and it is reset to the maximum
		// after each completed read.
		int mRetryTimes = MAX_READ_TRY_TIMES;

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status,
				int newState) {
			// Set to success on every state change. A successful connect then depends on
			// onRemoteDeviceReady waking mConLock, while the disconnect branch below replaces this
			// with OPERATE_NO_CONNECTION.
			mConnRet = OPERATE_SUCCESS;
			Log.v(TAG, "连接变化onConnectionStateChange status: " + status + " state: "
					+ newState);

			// A disconnect, or the connection's no-connection status, marks the link down. It sets
			// all three result fields to OPERATE_NO_CONNECTION and wakes every lock with
			// notifyAll, so each blocked connect, close, read or exchange returns at once instead
			// of waiting out its timeout.
			if (newState == BluetoothGatt.STATE_DISCONNECTED
					|| status == BleConnection.BLE_OPERATE_NO_CONNECTION) { // status=133 为连接出错
				isConnected = false;
				if (connectCallback != null) {
					connectCallback.connectStateChanged(false);
				}
				Log.d(TAG, "onConnectionStateChange lose connection!");

				mConnRet = OPERATE_NO_CONNECTION;

				mOperaRet = OPERATE_NO_CONNECTION;
				mRWOperaRet = OPERATE_NO_CONNECTION;
				synchronized (mOperaLock) {
					mOperaLock.notifyAll();
				}
				synchronized (mConLock) {
					mConLock.notifyAll();
				}
				synchronized (mRWOperaLock) {
					mRWOperaLock.notifyAll();
				}
			} else {
				// Marks the link up without notifying anyone; connect keeps waiting until
				// onRemoteDeviceReady.
				isConnected = true;
				if (connectCallback != null) {
					connectCallback.connectStateChanged(true);
				}
				Log.v(TAG, "连接变化，连接成功");
			}
		}

		@Override
		public void onConnectionRead(
				final BluetoothGattCharacteristic charateristic, int status) {
		}

		@Override
		public void onConnectionWrite(
				final BluetoothGattCharacteristic charateristic, int status) {
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {

			// A successful write chains into a read of the matching response characteristic:
			// NOTIFY for write2key's INPUT writes, and PASW itself for protocol commands. A failed
			// write wakes the waiter with OPERATE_FAILURE, or OPERATE_NO_CONNECTION for the
			// connection's no-connection status.
			if (characteristic.getUuid().equals(SENSE_LOCK_CHAR_INPUT_UUID)) {

				// try read input response

				if (status == BluetoothGatt.GATT_SUCCESS) {
					mBleConnection
							.readSerialDatas(mBleConnection
							.getGattCharacteristic(
									SENSE_LOCK_SERVICE_UUID,
									SENSE_LOCK_CHAR_NOTIFY_UUID));

				} else {
					mRWOperaRet = OPERATE_FAILURE;
					if (status == BleConnection.BLE_OPERATE_NO_CONNECTION) {
						mRWOperaRet = OPERATE_NO_CONNECTION;
					}
					Log.w(TAG, "data write is failure! " + status);
					synchronized (mRWOperaLock) {
						mRWOperaLock.notify();
					}
				}
			} else if (characteristic.getUuid().equals(
					SENSE_LOCK_CHAR_PASW_UUID)) {
				ZalvazoBleUtils.LOG_D(TAG, "写数据：发送数据完毕，SenseKeyManager中回调mBleOperateCallback");
				if (status == BluetoothGatt.GATT_SUCCESS) {
					mBleConnection
							.readSerialDatas(mBleConnection
							.getGattCharacteristic(
									SENSE_LOCK_SERVICE_UUID,
									SENSE_LOCK_CHAR_PASW_UUID));
				} else {
					mRWOperaRet = OPERATE_FAILURE;
					if (status == BleConnection.BLE_OPERATE_NO_CONNECTION) {
						mRWOperaRet = OPERATE_NO_CONNECTION;
					}
					Log.w(TAG, "data write is failure! " + status);
					synchronized (mRWOperaLock) {
						mRWOperaLock.notify();
					}
				}
			}
		}

		@Override
		public void onCharacteristicRead(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic, int status) {
			// Sorts reads by characteristic. Protocol replies (NOTIFY and PASW) fill
			// mOperaRetBytes and wake mRWOperaLock; battery, software revision and serial number
			// reads set finished, which stores the text and wakes mOperaLock. Any other
			// characteristic is only logged.
			byte[] v = characteristic.getValue();
			String vStr = "";
			if (v != null) {
				vStr = ZalvazoBleUtils.bytes2Str(v);
			}
			boolean finished = false;
			// 命令返回数据
			if (characteristic.getUuid().compareTo(
					SENSE_LOCK_CHAR_NOTIFY_UUID) == 0) {

				ZalvazoBleUtils.LOG_V(TAG, "命令返回数据："+ ZalvazoBleUtils.bytes2HexStr(characteristic.getValue()));

				if (status == BluetoothGatt.GATT_SUCCESS) {
					mOperaRetBytes = characteristic.getValue();
					mRWOperaRet = OPERATE_SUCCESS;

					// A null value is read again up to 5 times, 200 ms apart, sleeping on this
					// callback's thread. Once the retries run out, the waiter is woken with
					// OPERATE_SUCCESS and null bytes.
					if (mOperaRetBytes == null) {
						if (mRetryTimes > 0) {
							Log.d(TAG, "Get reponse failed!! retry :"
									+ (MAX_READ_TRY_TIMES - mRetryTimes));

							// The pause waits on mConLock, so a notify meant for a connect or bond
							// can cut it short.
							threadWait(mConLock, 200);// 睡眠 等待对方应答

							mBleConnection
									.readSerialDatas(mBleConnection
											.getGattCharacteristic(
													SENSE_LOCK_SERVICE_UUID,
													SENSE_LOCK_CHAR_NOTIFY_UUID));
							mRetryTimes--;
							return;
						}
					}
				} else {
					Log.w(TAG, "Failed to read SenseKey return: status="
							+ status);
					mRWOperaRet = OPERATE_FAILURE;
				}
				mRetryTimes = MAX_READ_TRY_TIMES;

				synchronized (mRWOperaLock) {
					mRWOperaLock.notifyAll();
				}
			} else if (characteristic.getUuid().compareTo(
					SENSE_LOCK_CHAR_PASW_UUID) == 0) {
				if (status == BluetoothGatt.GATT_SUCCESS) {
					mOperaRetBytes = characteristic.getValue();

					mRWOperaRet = OPERATE_SUCCESS;

					if (mOperaRetBytes == null) {
						if (mRetryTimes > 0) {
							ZalvazoBleUtils.LOG_D(TAG,"获取返回数据失败，重试:" + (MAX_READ_TRY_TIMES - mRetryTimes));

							threadWait(mConLock, 200);// 睡眠 等待对方应答

							mBleConnection
									.readSerialDatas(mBleConnection
											.getGattCharacteristic(
													SENSE_LOCK_SERVICE_UUID,
													SENSE_LOCK_CHAR_PASW_UUID));
							mRetryTimes--;
							return;
						}
					}
				} else {
					Log.w(TAG, "Failed to read SenseKey return: status="
							+ status);
					mRWOperaRet = OPERATE_FAILURE;
				}
				mRetryTimes = MAX_READ_TRY_TIMES;

				synchronized (mRWOperaLock) {
					mRWOperaLock.notifyAll();
				}

			} else if (characteristic.getUuid().compareTo(BATTERY_CHAR_LEVEL_UUID) == 0) {
				// The first byte becomes the battery value; a failed or empty read gives
				// OPERATE_FAILURE.
				mOperaRet = (status == BluetoothGatt.GATT_SUCCESS && v != null && v.length > 0) ? (int) v[0] : OPERATE_FAILURE;
				finished = true;
			} else if (characteristic.getUuid().compareTo(
					DEVINFO_CHAR_SOFTWARE_REV_UUID) == 0) {
				Log.i(TAG, "DEVINFO_CHAR_SOFTWARE_REV_UUID=" + vStr);
				mOperaRet = OPERATE_SUCCESS;
				finished = true;
			} else if (characteristic.getUuid().compareTo(
					DEVINFO_CHAR_SERIAL_NUMBER_UUID) == 0) {
				Log.i(TAG, "DEVINFO_CHAR_SERIAL_NUMBER_UUID=" + vStr);
				// The serial number read wakes the waiter but leaves mOperaRet as it was.
				finished = true;
			} else {
				Log.i(TAG, "onCharacteristicRead=" + vStr);

			}
			if (finished) {
				// The text is stored before the notify, so the woken caller sees it.
				mOperaRetStr = vStr;
				synchronized (mOperaLock) {
					mOperaLock.notifyAll();
				}
			}
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt,
				BluetoothGattCharacteristic characteristic) {
		}

		@Override
		public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {

			// status is not checked; whatever rssi is reported becomes readRssi's return value.
			Log.i(TAG, "onReadRemoteRssi = " + rssi);
			mOperaRet = rssi;
			synchronized (mOperaLock) {
				mOperaLock.notifyAll();
			}
		}

		@Override
		public void onRemoteDeviceReady() {
			// Ends the wait in connect, connectTemp or reconnect. mConnRet was already set by
			// onConnectionStateChange.
			Log.d(TAG, "onRemoteDeviceReady");
			synchronized (mConLock) {
				mConLock.notify();

			}
		}
	};

	/**
	 * A mutable holder that lets the exchange methods hand reply bytes back next to their int
	 * status. Only slot 0 is written, with a byte[] that may be null.
	 */
	public static class SenseApiReturns {

		public Object[] returns = new Object[2];
		// returns[0]是byte[] 接收返回数据
	}

	/**
	 * 设置连接状态监听器
	 * 
	 * @param callback
	 *            要设置连接状态监听器实例。
	 */
	public void setConnectCallback(BleConnectCallback callback) {
		// The callback is invoked from onConnectionStateChange, on whatever thread delivers GATT
		// events.
		connectCallback = callback;
	}

}

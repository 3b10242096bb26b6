package cn.zalvazo.bean;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import cn.zalvazo.app.SenseKeyDev;
import cn.zalvazo.ble.BleManager;
import cn.zalvazo.ble.BleScanCallback;
import cn.zalvazo.ble.DataPack;
import cn.zalvazo.ble.DataUnpack;
import cn.zalvazo.ble.ZalvazoBleUtils;

@RunWith(RobolectricTestRunner.class)
public class Test {
    private static final String TAG = "Test";

    private Context getContext() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Stores a pairing built from random byte fields and prints the JSON text that append saved.
     */
    @org.junit.Test
    public void test1() {
        String addr = "13:42:51:67:73";
        String name = "13:42:51:67:73";
        byte[] IDM = ZalvazoBleUtils.getRandomBytes(6);
        byte[] IDD = ZalvazoBleUtils.getRandomBytes(6);
        byte[] KEYs = ZalvazoBleUtils.getRandomBytes(25);
        byte[] PIN = ZalvazoBleUtils.getRandomBytes(4);
        byte[] userID = ZalvazoBleUtils.getRandomBytes(4);

        SensePairdMikey miKey = new SensePairdMikey(addr, name, IDM, IDD, KEYs, PIN, userID);
        String append = SensePairdMikey.append(getContext(), miKey);
        System.out.println("序列化：" + append);

        // The stored pairing reads back with every field intact.
        assertFalse(append.isEmpty());
        SensePairdMikey stored = SensePairdMikey.deserialize(getContext(), addr);
        assertNotNull(stored);
        assertEquals(addr, stored.getAddr());
        assertEquals(name, stored.getName());
        assertArrayEquals(IDM, stored.getIDM());
        assertArrayEquals(IDD, stored.getIDD());
        assertArrayEquals(KEYs, stored.getKEYs());
        assertArrayEquals(PIN, stored.getPIN());
        assertArrayEquals(userID, stored.getUSERID());
    }

    /**
     * Reads every stored pairing, which also prunes listed addresses that have no JSON.
     */
    @org.junit.Test
    public void test2() {
        // Preferences start empty in each test: store test1's pairing, then list a second
        // address that has no JSON.
        test1();
        SharedPreferences sp = getContext().getSharedPreferences(
                SensePairdMikey.mikey_sp_name, Context.MODE_PRIVATE);
        sp.edit().putString(SensePairdMikey.mikey_sp_addrs,
                "13:42:51:67:73" + SensePairdMikey.mikey_sp_addr_split + "13:42:51:67:74").commit();

        List<SensePairdMikey> list = SensePairdMikey.deserialize(getContext());
        assertEquals(1, list.size());
        assertEquals("13:42:51:67:73", list.get(0).getAddr());
        assertEquals("13:42:51:67:73", sp.getString(SensePairdMikey.mikey_sp_addrs, ""));
    }

    /** A Bluetooth name with a double quote and a backslash is stored as JSON that reads back. */
    @org.junit.Test
    public void quotedName() {
        String name = "iToken BLE \"7\" \\";
        SensePairdMikey.append(getContext(), new SensePairdMikey("13:42:51:67:75", name,
                new byte[6], new byte[6], new byte[16], new byte[4], null));
        assertEquals(name, SensePairdMikey.deserialize(getContext(), "13:42:51:67:75").getName());
    }

    /** Devices of equal signal strength: a consistent order, and both kept in the scan's TreeSet. */
    @org.junit.Test
    public void scanOrder() {
        SenseKeyDev a = new SenseKeyDev(), b = new SenseKeyDev();
        a.addr = "C4:7A:1E:05:3B:92";
        b.addr = "C4:7A:1E:05:3B:93";
        a.Rssi = b.Rssi = -50;
        assertEquals(-Integer.signum(a.compareTo(b)), Integer.signum(b.compareTo(a)));
        assertEquals(2, new TreeSet<>(Arrays.asList(a, b)).size());
    }

    /**
     * A scan the adapter refuses leaves none running; a scan stopped by hand takes its timeout
     * with it, so the next scan runs its own 60 s.
     */
    @org.junit.Test
    public void scanStartAndStop() {
        BleManager manager = new BleManager(getContext());
        BleScanCallback scan = new BleScanCallback() {
            public void onBleScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            }

            public void onBleScanTimeOut() {
            }
        };
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        adapter.disable();
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        assertFalse(manager.startScanLe(scan));
        adapter.enable();
        assertTrue(manager.startScanLe(scan));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        manager.stopScanLe(scan);
        assertTrue(manager.startScanLe(scan));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(40));
        assertTrue(shadowOf(adapter).getLeScanCallbacks().contains(scan.mLeScanCallback));
    }

    /**
     * Packets: getNextPacket1 builds the same packets as the encrypting getNextPacket, and user
     * packets past the 256th carry the next 16 bytes.
     */
    @org.junit.Test
    public void packets() {
        byte[] data = "a command of forty bytes, three packets.".getBytes(), keys = new byte[16], iv1 = {1, 2, 3, 4};
        DataPack pack = new DataPack(data, data.length), pack1 = new DataPack(data, data.length);
        for (byte[] p = pack.getNextPacket(true, 7, keys, iv1); p != null; p = pack.getNextPacket(true, 7, keys, iv1))
            assertArrayEquals(p, pack1.getNextPacket1(true, 7, keys, iv1));

        byte[] info = new byte[4 + 16 * 257], p = null;
        info[1] = 11;
        for (int i = 4; i < info.length; i++)
            info[i] = (byte) i;
        DataPack user = new DataPack(info, info.length);
        for (int i = 0; i < 257; i++)
            p = user.getUserNextPacket();
        assertArrayEquals(Arrays.copyOfRange(info, info.length - 16, info.length), Arrays.copyOfRange(p, 4, 20));
    }

    /**
     * Fragments: one unpacker takes two replies in turn, tells a lost packet, and tells when a
     * piece of a message in pieces is complete.
     */
    @org.junit.Test
    public void fragments() {
        DataUnpack unpack = new DataUnpack();
        byte[] iv1 = new byte[4];
        for (String text : new String[] {"first", "second"}) {
            byte[] p = new byte[20];
            p[1] = (byte) text.length();
            System.arraycopy(text.getBytes(), 0, p, 3, text.length());
            assertTrue(unpack.unpackPacket(p, false, 0, null, iv1));
            assertArrayEquals(text.getBytes(), unpack.getData());
        }
        // 40 bytes in packets 0, 1 and 3: packet 2 was lost
        byte[] p = new byte[20];
        p[1] = 40;
        for (int n : new int[] {0, 1, 3}) {
            assertFalse(unpack.isLostPacket());
            p[0] = (byte) n;
            unpack.unpackPacket(p, false, 0, null, iv1);
        }
        assertTrue(unpack.isLostPacket());

        // two pieces of 15 bytes of a 30-byte message: 00 | piece size(2) | size(2) | data
        DataUnpack pieces = new DataUnpack();
        byte[] q = new byte[20];
        q[1] = 15;
        q[3] = 30;
        for (int k = 0; k < 2; k++) {
            assertTrue(pieces.unpackPiecePackets(q));
            assertTrue(pieces.isPieceDataRecComplete());
        }
        assertTrue(pieces.isComplete());
    }

}

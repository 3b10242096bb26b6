// Stand-in for the Bluetooth signing key ("iToken BLE") that the SDK under cn.zalvazo and
// com.valtador talks to: no such device is here, so this plays one for Robolectric tests. It
// plugs in at the android.bluetooth boundary through Robolectric's Bluetooth shadows and changes
// no SDK code: it advertises to the adapter's LE scan callbacks, serves the key's GATT service
// (FFD0: 0006 commands in, 0008 replies out, 000A agreement), its battery level (180F),
// software revision (180A) and signal strength on every GATT connection to its address, is
// reported connected by BluetoothManager while a link is up, and answers as a radio link does,
// after the request and never in the same instant:
// each answer is posted to the main looper a few milliseconds of looper time later (write
// acknowledgements also wait a real millisecond on the radio thread, so a thread that sent the
// request is already waiting for it). Tests drive the main looper with idleFor, e.g. AppDriver.idle.
// KeyLink speaks the link protocol, KeyToken runs the commands.
//
//     KeyStandIn key = KeyStandIn.install("12345678");          // pairing PIN and user PIN
//     KeyStandIn key = KeyStandIn.install("12345678", "87654321"); // user PIN the app won't know
//     ...
//     key.uninstall();
package keystub;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothManager;

public final class KeyStandIn {
    public static final String NAME = "iToken BLE";
    public static final String ADDRESS = "C4:7A:1E:05:3B:92";
    static final UUID SERVICE = uuid("FFD0"), INPUT = uuid("0006"), NOTIFY = uuid("0008"), PASW = uuid("000A");
    /** Looper time from a request to its answer, in ms. */
    private static final long LINK_MS = 2;
    public static final int RSSI = -50;
    public static final int BATTERY = 87;
    public static final String SOFTWARE = "2.1.0";

    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    private final BluetoothDevice device;
    private final KeyToken token;
    private final KeyLink link;
    private final byte[] idd = KeyToken.random(6);
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "key stand-in radio");
        t.setDaemon(true);
        return t;
    });

    /** A key whose pairing PIN and user PIN are both pin, advertising from now on. */
    public static KeyStandIn install(String pin) {
        return install(pin, pin);
    }

    public static KeyStandIn install(String pairPin, String userPin) {
        return new KeyStandIn(pairPin, userPin);
    }

    private KeyStandIn(String pairPin, String userPin) {
        token = new KeyToken(userPin);
        link = new KeyLink(token, idd, pairPin);
        if (!adapter.isEnabled())
            adapter.enable();
        device = adapter.getRemoteDevice(ADDRESS);
        shadowOf(device).setName(NAME);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        radio.scheduleWithFixedDelay(this::advertise, 0, 100, TimeUnit.MILLISECONDS);
    }

    /** Switches the key off: no more advertising or answers. */
    public void uninstall() {
        radio.shutdownNow();
        shadowOf(device).setGattConnectionInterceptor(null);
    }

    public String address() {
        return ADDRESS;
    }

    /** The token ID the key reports, 8 bytes. */
    public byte[] tokenId() {
        return token.tokenId.clone();
    }

    /** count more objects over the key pair and the signing certificate, at the indices that follow. */
    public void addObjects(int count) {
        for (int i = 0; i < count; i++)
            token.objects.add(new KeyToken.KeyObject(token.objects.size() + 1, token.objects.get(0).cert));
    }

    public X509Certificate signCertificate() {
        return token.x509(1);
    }

    public X509Certificate exchangeCertificate() {
        return token.x509(2);
    }

    /** Flags | manufacturer data (type FF, length byte 9, which the SDK's filter checks) | name. */
    private byte[] scanRecord() {
        byte[] name = NAME.getBytes(StandardCharsets.US_ASCII);
        byte[] head = {2, 1, 6, 9, (byte) 0xFF, (byte) 0xFF, (byte) 0xFF};
        byte[] r = KeyLink.concat(KeyLink.concat(head, idd), new byte[] {(byte) (name.length + 1), 9});
        return KeyLink.concat(r, name);
    }

    private void advertise() {
        List<BluetoothAdapter.LeScanCallback> scanning;
        try {
            scanning = new ArrayList<>(shadowOf(adapter).getLeScanCallbacks());
        } catch (ConcurrentModificationException e) {
            return;
        }
        for (BluetoothAdapter.LeScanCallback c : scanning)
            c.onLeScan(device, RSSI, scanRecord());
    }

    /** A phone opened a GATT connection to the key. */
    private void connected(BluetoothGatt gatt) {
        ShadowBluetoothGatt shadow = shadowOf(gatt);
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(characteristic(INPUT, BluetoothGattCharacteristic.PROPERTY_WRITE));
        service.addCharacteristic(characteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_READ));
        service.addCharacteristic(characteristic(PASW,
                BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_READ));
        shadow.addDiscoverableService(service);
        shadow.addDiscoverableService(readable("180F", "2A19", new byte[] {BATTERY}));
        shadow.addDiscoverableService(readable("180A", "2A28", SOFTWARE.getBytes(StandardCharsets.US_ASCII)));
        shadow.setRssi(RSSI);
        shadow.setGattCallback(new Air(shadow.getGattCallback()));
        link.reset();
        later(() -> shadow.notifyConnection(ADDRESS));
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, int properties) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, properties,
                BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
        // the shadow skips the read callback for a null value
        c.setValue(new byte[0]);
        return c;
    }

    /** A service with one characteristic that is only read. */
    private static BluetoothGattService readable(String service, String characteristic, byte[] value) {
        BluetoothGattService s = new BluetoothGattService(uuid(service), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic c = characteristic(uuid(characteristic), BluetoothGattCharacteristic.PROPERTY_READ);
        c.setValue(value);
        s.addCharacteristic(c);
        return s;
    }

    /** What BluetoothManager.getConnectionState says of the key: connected while a link is up. */
    private void reportConnection(int state) {
        if (state == BluetoothProfile.STATE_CONNECTED)
            shadowOf(RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class))
                    .addDevice(BluetoothProfile.GATT, state, device);
        else
            ShadowBluetoothManager.reset();
    }

    /** Answer after a real millisecond and LINK_MS of looper time. */
    private void later(Runnable answer) {
        radio.schedule(() -> main.postDelayed(answer, LINK_MS), 1, TimeUnit.MILLISECONDS);
    }

    /**
     * Sits between the shadow GATT and the app's callback: the shadow calls it in the same instant
     * as the request; it lets the key take the request and hands the answer on later.
     */
    private final class Air extends BluetoothGattCallback {
        private final BluetoothGattCallback app;

        Air(BluetoothGattCallback app) {
            this.app = app;
        }

        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int state) {
            later(() -> {
                if (state == BluetoothProfile.STATE_DISCONNECTED)
                    link.reset();
                reportConnection(state);
                app.onConnectionStateChange(gatt, status, state);
            });
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            later(() -> app.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            later(() -> {
                if (c.getUuid().equals(PASW))
                    link.agreementWrite(value);
                else if (c.getUuid().equals(INPUT))
                    link.packetWrite(value);
                app.onCharacteristicWrite(gatt, c, status);
            });
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            if (!c.getService().getUuid().equals(SERVICE)) {
                // battery and software revision: read from the phone's own thread, which then waits
                later(() -> app.onCharacteristicRead(gatt, c, c.getValue(), status));
                return;
            }
            main.postDelayed(() -> {
                byte[] value = c.getUuid().equals(PASW) ? link.agreementRead()
                        : c.getUuid().equals(NOTIFY) ? link.fragmentRead() : c.getValue();
                c.setValue(value);
                app.onCharacteristicRead(gatt, c, value, status);
            }, LINK_MS);
        }

        @Override
        public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status) {
            later(() -> app.onReadRemoteRssi(gatt, rssi, status));
        }
    }

    private static UUID uuid(String short16) {
        return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb");
    }
}

/*
 * Holds two standard Bluetooth UUIDs: the Device Information service and the Client Characteristic
 * Configuration descriptor.
 */
package cn.zalvazo.ble;

import java.util.UUID;

public class GattInfo {
    public static final UUID CLIENT_CHARACTERISTIC_DEVICE_INFO = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
}

package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/** The shared BLE connection: published by a connect, reused by later calls, cleared by reset. */
public final class NativeTransportState {
    public static volatile BluetoothGatt gatt;
    public static volatile BluetoothGattCharacteristic characteristic;
    public static volatile String address;
    public static volatile boolean connected;

    private NativeTransportState() {
    }
}

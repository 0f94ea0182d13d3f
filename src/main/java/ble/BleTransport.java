package ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.os.SystemClock;

import java.util.Arrays;
import java.util.Locale;

import connection.PrinterConnection;
import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import printer.PrinterConnectContinuation;

/**
 * The printer transport: BLE through the shared NativeTransportState, and the classic socket as
 * fallback. The app sets mContext before a BLE call.
 */
public final class BleTransport {
    /** The most bytes one characteristic write carries. */
    private static final int CHUNK_SIZE = 20;

    public Context mContext;
    public final PrinterConnection socket = new PrinterConnection();

    /** Connects over BLE to address, or keeps the connection to it, and tells whether one is ready. */
    public final boolean connectAsync(String address) throws InterruptedException {
        return (Boolean) BuildersKt.runBlocking(Dispatchers.getIO(), new PrinterConnectContinuation(address, this, null, 2));
    }

    /** The normalized address when the adapter is on and knows the device as LE or dual-mode, else null. */
    public static String resolveBleAddress(String address) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null || !adapter.isEnabled()) {
            return null;
        }
        String normalized = address.trim().toUpperCase(Locale.ROOT);
        try {
            int type = adapter.getRemoteDevice(normalized).getType();
            return type == BluetoothDevice.DEVICE_TYPE_LE || type == BluetoothDevice.DEVICE_TYPE_DUAL ? normalized : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Disconnects and closes the shared gatt, ignoring errors, and clears the shared state. */
    public static void reset() {
        BluetoothGatt gatt = NativeTransportState.gatt;
        if (gatt != null) {
            try {
                gatt.disconnect();
            } catch (Exception ignored) {
            }
            try {
                gatt.close();
            } catch (Exception ignored) {
            }
        }
        NativeTransportState.gatt = null;
        NativeTransportState.characteristic = null;
        NativeTransportState.address = null;
        NativeTransportState.connected = false;
    }

    /**
     * Writes data in slices of at most 20 bytes, pausing writeDelayMs after each slice and waitMs
     * after the last. False as soon as a write is refused.
     */
    public static boolean writeChunked(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, byte[] data,
                                       long writeDelayMs, long waitMs) {
        for (int start = 0; start < data.length; start += CHUNK_SIZE) {
            characteristic.setValue(Arrays.copyOfRange(data, start, Math.min(start + CHUNK_SIZE, data.length)));
            if (!gatt.writeCharacteristic(characteristic)) {
                return false;
            }
            SystemClock.sleep(writeDelayMs);
        }
        SystemClock.sleep(waitMs);
        return true;
    }
}

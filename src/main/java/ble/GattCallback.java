/*
 * Hands the outcome of a GATT connect from the Bluetooth callbacks to a thread waiting on latch. A
 * successful connect only starts service discovery, and the latch is counted down once, after
 * readyRef and characteristicRef are written, by discovery's result or by any failure before it. A
 * failed or lost connection clears the shared NativeTransportState only when the callback's gatt
 * is the one published there, so a callback for another gatt leaves the published connection in
 * place.
 */
package ble;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.util.Log;

import java.util.concurrent.CountDownLatch;

import kotlin.jvm.internal.Ref;

/**
 * Reports a GATT connect to the thread waiting on latch: readyRef tells whether it succeeded and
 * characteristicRef holds the first writable characteristic. caseId 0 is a connect and 1 a write;
 * they differ only in their log lines.
 */
public final class GattCallback extends BluetoothGattCallback {
    /**
     * Either bit is enough, so a characteristic offering only write-without-response still counts
     * as writable.
     */
    private static final int WRITE_PROPERTIES = BluetoothGattCharacteristic.PROPERTY_WRITE
            | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;

    public final String address;
    public final Ref.BooleanRef readyRef;
    public final CountDownLatch latch;
    public final Ref.ObjectRef characteristicRef;
    public final BleTransport transport;
    public final int caseId;

    public GattCallback(String address, Ref.BooleanRef readyRef, CountDownLatch latch, Ref.ObjectRef characteristicRef,
                        BleTransport transport, int caseId) {
        this.address = address;
        this.readyRef = readyRef;
        this.latch = latch;
        this.characteristicRef = characteristicRef;
        this.transport = transport;
        this.caseId = caseId;
    }

    private String prefix() {
        return this.caseId == 0 ? "BLE connect" : "BLE write connect";
    }

    @Override
    public final void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        Log.i("====> print: ", prefix() + " state address=" + this.address + " status=" + status + " newState=" + newState);
        // On success the latch is left for onServicesDiscovered, unless discovery cannot even be
        // started.
        if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
            if (!gatt.discoverServices()) {
                Log.e("====> print: ", prefix() + " discoverServices refused address=" + this.address);
                this.readyRef.element = false;
                this.latch.countDown();
            }
            return;
        }
        // Any other status or state, a disconnect included, reports not ready; the flag is written
        // before countDown, which makes it visible to the thread returning from await.
        this.readyRef.element = false;
        this.latch.countDown();
        if (gatt == NativeTransportState.gatt) {
            BleTransport.reset();
        }
    }

    @Override
    public final void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Keeps the first match in service order, then characteristic order; later matches are
        // ignored, and it stays null when none exists.
        BluetoothGattCharacteristic writable = null;
        for (BluetoothGattService service : gatt.getServices()) {
            for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                if (writable == null && (characteristic.getProperties() & WRITE_PROPERTIES) != 0) {
                    writable = characteristic;
                }
            }
        }
        Log.i("====> print: ", prefix() + " services discovered address=" + this.address + " status=" + status
                + " characteristic=" + (writable != null ? writable.getUuid() : null));
        this.characteristicRef.element = writable;
        // Ready follows the discovery status alone, so a successful discovery with no writable
        // characteristic reports ready with a null characteristic.
        this.readyRef.element = status == BluetoothGatt.GATT_SUCCESS;
        this.latch.countDown();
    }
}

/*
 * Runs one of two coroutine bodies: caseId 0 stores a string under a preference key, and caseId 1
 * writes a byte payload to a BLE printer address. The write path first looks in
 * NativeTransportState for a cached link to the same address and writes over it. Otherwise it
 * opens a new GATT connection the same way the connect path of PrinterConnectContinuation does,
 * publishes it to NativeTransportState, and then writes. Neither body suspends; the write path
 * returns what BleTransport.writeChunked reports, or FALSE on any failure.
 */
package printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Log;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import ble.BleTransport;
import ble.GattCallback;
import ble.NativeTransportState;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlinx.coroutines.CoroutineScope;

public final class PrinterWriteContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * text holds the address in mode 1 and the value to store in mode 0; captured holds the
     * payload or the key; receiver holds the BleTransport, or the MutablePreferences once create
     * sets it.
     */
    public final int caseId;
    public final Object captured;
    public final String text;
    public Object receiver;

    /**
     * Mode 1 keeps its BleTransport in receiver, so the CoroutineScope passed to invoke is never
     * stored.
     */
    public PrinterWriteContinuation(String address, BleTransport bleTransport, byte[] payload, Continuation continuation) {
        super(2, continuation);
        this.caseId = 1;
        this.text = address;
        this.receiver = bleTransport;
        this.captured = payload;
    }

    @Override
    public final Object invoke(Object receiver, Object continuation) {
        switch (this.caseId) {
            case 0:
                ((PrinterWriteContinuation) create((MutablePreferences) receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            default:
                return ((PrinterWriteContinuation) create((CoroutineScope) receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Continuation create(Object receiver, Continuation continuation) {
        switch (this.caseId) {
            case 0:
                PrinterWriteContinuation printerWriteContinuation = new PrinterWriteContinuation((Preferences.Key<String>) this.captured, this.text, continuation);
                printerWriteContinuation.receiver = receiver;
                return printerWriteContinuation;
            default:
                // The copy takes the address, transport and payload from this instance; the
                // receiver argument is ignored.
                return new PrinterWriteContinuation(this.text, (BleTransport) this.receiver, (byte[]) this.captured, continuation);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        switch (this.caseId) {
            case 0:
                MutablePreferences preferences = (MutablePreferences) this.receiver;
                ResultKt.throwOnFailure(result);
                // Overwrites any value already stored under the key.
                preferences.set((Preferences.Key<String>) this.captured, this.text);
                return Unit.INSTANCE;
            default:
                byte[] payload = (byte[]) this.captured;
                BleTransport bleTransport = (BleTransport) this.receiver;
                ResultKt.throwOnFailure(result);
                // With no adapter or Bluetooth off, FALSE is returned before any cached state is
                // read or reset.
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                if (defaultAdapter == null || !defaultAdapter.isEnabled()) {
                    return Boolean.FALSE;
                }
                String address = this.text;
                // Reuses the cached GATT connection when it belongs to the same address.
                if (NativeTransportState.connected && Intrinsics.areEqual(NativeTransportState.address, address)) {
                    BluetoothGatt gatt = NativeTransportState.gatt;
                    if (gatt != null) {
                        BluetoothGattCharacteristic characteristic = NativeTransportState.characteristic;
                        if (characteristic != null) {
                            // Sends the payload with the fixed arguments 35 and 180; if this write
                            // reports failure, FALSE is returned and no reconnect is tried.
                            return Boolean.valueOf(BleTransport.writeChunked(gatt, characteristic, payload, 35L, 180L));
                        }
                    }
                }
                // Reached when the cached link is for another address or is incomplete; the cached
                // state is reset and a fresh connection opened.
                BleTransport.reset();
                Ref.ObjectRef characteristicRef = new Ref.ObjectRef();
                CountDownLatch latch = new CountDownLatch(1);
                Ref.BooleanRef readyRef = new Ref.BooleanRef();
                // The latch, refs and callback mirror the connect path, except that the last
                // GattCallback argument is 1 here rather than 0.
                GattCallback gattCallback = new GattCallback(address, readyRef, latch, characteristicRef, bleTransport, 1);
                try {
                    BluetoothDevice remoteDevice = defaultAdapter.getRemoteDevice(address);
                    defaultAdapter.cancelDiscovery();
                    Log.i("====> print: ", "BLE write connectGatt start address=" + address + " transport=TRANSPORT_LE");
                    Context context = bleTransport.mContext;
                    if (context != null) {
                        BluetoothGatt gatt = remoteDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                        Log.i("====> print: ", "BLE write connectGatt returned address=" + address + " gatt=" + (gatt != null));
                        // Waits up to 6 seconds on the calling thread; on timeout the GATT is
                        // disconnected and closed and FALSE is returned with nothing written.
                        if (!latch.await(6L, TimeUnit.SECONDS)) {
                            Log.e("====> print: ", "BLE write connect timeout address=" + address + " timeoutSeconds=6");
                            if (gatt != null) {
                                try {
                                    gatt.disconnect();
                                } catch (Exception ignored) {
                                }
                            }
                            if (gatt != null) {
                                try {
                                    gatt.close();
                                } catch (Exception ignored) {
                                }
                            }
                            BleTransport.reset();
                            return Boolean.FALSE;
                        }
                        // The latch opened without readyRef being set, so nothing is written and
                        // FALSE is returned.
                        if (!readyRef.element) {
                            Log.e("====> print: ", "BLE write connect failed before ready address=" + address);
                            BleTransport.reset();
                            return Boolean.FALSE;
                        }
                        BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) characteristicRef.element;
                        if (characteristic == null) {
                            Log.e("====> print: ", "BLE write characteristic missing address=" + address);
                            if (gatt != null) {
                                try {
                                    gatt.disconnect();
                                } catch (Exception ignored) {
                                }
                            }
                            if (gatt != null) {
                                try {
                                    gatt.close();
                                } catch (Exception ignored) {
                                }
                            }
                            BleTransport.reset();
                            return Boolean.FALSE;
                        }
                        // Shared state is published before the first write, so a later call for
                        // this address takes the reuse branch even if this write fails.
                        characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                        NativeTransportState.gatt = gatt;
                        NativeTransportState.characteristic = characteristic;
                        NativeTransportState.address = address;
                        NativeTransportState.connected = true;
                        return Boolean.valueOf(BleTransport.writeChunked(gatt, characteristic, payload, 35L, 180L));
                    }
                    // Reached only when mContext is null; the exception is thrown inside the try
                    // and so becomes a logged FALSE.
                    Intrinsics.throwUninitializedPropertyAccessException("mContext");
                    throw null;
                } catch (Exception e) {
                    Log.e("====> print: ", "BLE write failed: " + e.getMessage(), e);
                    BleTransport.reset();
                    return Boolean.FALSE;
                }
        }
    }

    /**
     * Mode 0 constructor; receiver stays unset until create assigns the MutablePreferences.
     */
    public PrinterWriteContinuation(Preferences.Key<String> key, String value, Continuation continuation) {
        super(2, continuation);
        this.caseId = 0;
        this.captured = key;
        this.text = value;
    }
}

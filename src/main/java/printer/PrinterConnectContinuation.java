/*
 * Runs one of four coroutine bodies chosen by caseId: removing keys from preferences, opening a
 * classic Bluetooth socket to a printer, opening a BLE GATT link, or checking a z.u0_2 receiver
 * against the captured one. invoke builds a fresh copy through create and runs invokeSuspend on it
 * once; no body here suspends, so each returns its value directly. The socket path stores its
 * socket, stream and address on the PrinterConnection it is given. The BLE path publishes its link
 * through the static fields of NativeTransportState, which PrinterWriteContinuation reads before
 * writing.
 */
package printer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Build;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import ble.BleTransport;
import ble.GattCallback;
import ble.HiddenChannelFactory;
import ble.NativeTransportState;
import ble.RfcommSocketFactory;
import ble.ServiceUuids;
import ble.TransportCandidate;
import connection.PrinterConnection;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Ref;
import kotlin.text.StringsKt;
import kotlinx.coroutines.CoroutineScope;
import z.u0_2;

/**
 * receiver and captured change meaning with caseId: 0 is MutablePreferences and a key-name list, 1
 * a PrinterConnection and an address string, 2 an address string and a BleTransport, 3 two z.u0_2
 * values.
 */
public final class PrinterConnectContinuation extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int caseId;
    public Object receiver;
    public final Object captured;

    /**
     * Used by create for cases 1 and 2, which carry their receiver over from this instance instead
     * of taking it from invoke.
     */
    public PrinterConnectContinuation(Object receiver, Object captured, Continuation continuation, int caseId) {
        super(2, continuation);
        this.caseId = caseId;
        this.receiver = receiver;
        this.captured = captured;
    }

    @Override
    public final Object invoke(Object receiver, Object continuation) {
        switch (this.caseId) {
            case 0:
                ((PrinterConnectContinuation) create((MutablePreferences) receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
                return Unit.INSTANCE;
            case 1:
                return ((PrinterConnectContinuation) create((CoroutineScope) receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            case 2:
                return ((PrinterConnectContinuation) create((CoroutineScope) receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((PrinterConnectContinuation) create((u0_2) receiver, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Continuation create(Object receiver, Continuation continuation) {
        switch (this.caseId) {
            case 0:
                // Cases 0 and 3 capture a single value and take the receiver from the create
                // argument. Cases 1 and 2 reuse this instance's receiver and ignore the argument.
                PrinterConnectContinuation printerConnectContinuation = new PrinterConnectContinuation(this.captured, continuation, 0);
                printerConnectContinuation.receiver = receiver;
                return printerConnectContinuation;
            case 1:
                return new PrinterConnectContinuation(this.receiver, this.captured, continuation, 1);
            case 2:
                return new PrinterConnectContinuation(this.receiver, this.captured, continuation, 2);
            default:
                PrinterConnectContinuation printerConnectContinuation2 = new PrinterConnectContinuation(this.captured, continuation, 3);
                printerConnectContinuation2.receiver = receiver;
                return printerConnectContinuation2;
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        // Each case calls ResultKt.throwOnFailure first, so a failed resume value is rethrown
        // before any work is done.
        Object captured = this.captured;
        switch (this.caseId) {
            case 0: {
                MutablePreferences preferences = (MutablePreferences) this.receiver;
                ResultKt.throwOnFailure(result);
                List<String> keys = (List<String>) captured;
                // Removes the given keys, or every entry when no keys are given.
                if (keys != null) {
                    for (String key : keys) {
                        // Each name becomes a new key object; a name with no stored entry changes
                        // nothing.
                        Preferences.Key<Object> preferenceKey = new Preferences.Key<>(key);
                        preferences.remove(preferenceKey);
                    }
                } else {
                    preferences.clear();
                }
                return Unit.INSTANCE;
            }
            case 1: {
                PrinterConnection connection = (PrinterConnection) this.receiver;
                ResultKt.throwOnFailure(result);
                // With no adapter or Bluetooth switched off, FALSE is returned without touching
                // the connection.
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                Boolean outcome;
                if (defaultAdapter != null && defaultAdapter.isEnabled()) {
                    // Surrounding whitespace is trimmed and letters uppercased with Locale.ROOT,
                    // so " c1:ab:cd:ef:01:23 " becomes "C1:AB:CD:EF:01:23".
                    String address = StringsKt.trim((String) captured).toString().toUpperCase(Locale.ROOT);
                    // Tries both the "C1:" and the "01:" prefixed form of the address.
                    LinkedHashSet<String> candidates = new LinkedHashSet<>();
                    // For "C1:AB:CD:EF:01:23" the ordered set is ["01:AB:CD:EF:01:23",
                    // "C1:AB:CD:EF:01:23"], so the swapped form is tried first; an "01:" input
                    // keeps its own form first; any other address gives a single candidate.
                    if (address.startsWith("C1:")) {
                        candidates.add("01:".concat(StringsKt.removePrefix(address, "C1:")));
                        candidates.add(address);
                    } else if (address.startsWith("01:")) {
                        candidates.add(address);
                        candidates.add("C1:".concat(StringsKt.removePrefix(address, "01:")));
                    } else {
                        candidates.add(address);
                    }
                    List<String> addresses = CollectionsKt.toList(candidates);
                    // Reuse needs both a non-null stream and a stored address equal to one of the
                    // candidates; a stream held for any other address leads to disconnect and a
                    // full reconnect across all candidates.
                    if (connection.outputStream == null || !addresses.contains(connection.address)) {
                        connection.disconnect();
                        for (String candidate : addresses) {
                            BluetoothDevice remoteDevice;
                            try {
                                // getRemoteDevice throws on a malformed address; that candidate is
                                // logged and skipped, and the next one is tried.
                                remoteDevice = defaultAdapter.getRemoteDevice(candidate);
                            } catch (Exception e) {
                                Log.e("B3sNiimbotPrinter",
                                        "B3S candidate address invalid [" + candidate + "]: " + e.getMessage(), e);
                                continue;
                            }
                            // Name, type and bond state are read only for the log line; each read
                            // may throw, and then null or -1 is logged instead.
                            String name = null;
                            try {
                                name = remoteDevice.getName();
                            } catch (Exception ignored) {
                            }
                            int bondState = -1;
                            int type = -1;
                            try {
                                type = remoteDevice.getType();
                            } catch (Exception ignored) {
                            }
                            try {
                                bondState = remoteDevice.getBondState();
                            } catch (Exception ignored) {
                            }
                            String uuidText;
                            try {
                                // Builds the UUID text for logging: "(none)" when the device
                                // reports no UUIDs, or "unavailable:" plus the message when the
                                // call throws.
                                ParcelUuid[] uuids = remoteDevice.getUuids();
                                if (uuids != null) {
                                    StringBuilder builder = new StringBuilder();
                                    int count = 0;
                                    for (ParcelUuid uuid : uuids) {
                                        count++;
                                        // The separator goes before every entry but the first, so
                                        // two UUIDs give "a, b".
                                        if (count > 1) {
                                            builder.append(", ");
                                        }
                                        builder.append(uuid.getUuid().toString());
                                    }
                                    uuidText = builder.toString();
                                } else {
                                    uuidText = "(none)";
                                }
                            } catch (Exception e) {
                                uuidText = "unavailable:" + e.getMessage();
                            }
                            Log.i("B3sNiimbotPrinter",
                                    "B3S candidate address=" + candidate + " name=" + name + " type=" + type + " bondState="
                                    + bondState + " uuids=" + uuidText);
                            // Discovery is cancelled once per candidate, before any of its socket
                            // attempts, since an active inquiry slows socket connects.
                            defaultAdapter.cancelDiscovery();
                            ArrayList<TransportCandidate> transports = new ArrayList<>();
                            // The LinkedHashSet keeps the default UUIDs first, in their order, and
                            // drops any device UUID already among them.
                            LinkedHashSet<UUID> serviceUuids = new LinkedHashSet<>();
                            for (UUID uuid : ServiceUuids.DEFAULT_UUIDS) {
                                serviceUuids.add(uuid);
                            }
                            try {
                                ParcelUuid[] uuids = remoteDevice.getUuids();
                                if (uuids != null) {
                                    for (ParcelUuid parcelUuid : uuids) {
                                        UUID uuid = parcelUuid.getUuid();
                                        // One fixed UUID from the device's list is excluded; if
                                        // reading the list fails, only the defaults are used.
                                        if (!Intrinsics.areEqual(uuid,
                                                UUID.fromString("00000000-0000-1000-8000-00805f9b34fb"))) {
                                            serviceUuids.add(uuid);
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                Log.e("B3sNiimbotPrinter", "B3S service UUID read failed: " + e.getMessage(), e);
                            }
                            // Each UUID yields two attempts, the insecure-labelled one first, so
                            // three UUIDs give six RFCOMM transports.
                            for (UUID uuid : CollectionsKt.toList(serviceUuids)) {
                                String uuidString = uuid.toString();
                                transports.add(new TransportCandidate("rfcomm-insecure-uuid-".concat(uuidString),
                                        new RfcommSocketFactory(remoteDevice, uuid, 0)));
                                transports.add(new TransportCandidate("rfcomm-secure-uuid-".concat(uuidString),
                                        new RfcommSocketFactory(remoteDevice, uuid, 1)));
                            }
                            // Two more attempts follow, on channels 1 and 2; with three UUIDs the
                            // list holds eight transports per address.
                            for (int channel = 1; channel < 3; channel++) {
                                transports.add(new TransportCandidate("hidden-rfcomm-insecure-channel-" + channel,
                                        new HiddenChannelFactory(connection, remoteDevice, channel)));
                            }
                            // The L2CAP branch only logs; no transport is added on either side of
                            // API 29.
                            int sdkInt = Build.VERSION.SDK_INT;
                            if (sdkInt < 29) {
                                Log.i("B3sNiimbotPrinter",
                                        "B3S L2CAP CoC skipped: API " + sdkInt + " < 29 and PSM is unknown");
                            } else {
                                Log.i("B3sNiimbotPrinter",
                                        "B3S L2CAP CoC available on API " + sdkInt
                                        + ", but no B3S PSM has been identified; logging only");
                            }
                            int size = transports.size();
                            int index = 0;
                            // Transports are tried strictly in list order and the first that
                            // connects wins; later factories are never invoked.
                            while (index < size) {
                                TransportCandidate transport = transports.get(index);
                                index++;
                                String transportName = transport.name;
                                Log.i("B3sNiimbotPrinter", "B3S connect attempt address=" + candidate + " transport=" + transportName);
                                BluetoothSocket socket;
                                try {
                                    // A factory that throws or returns null skips just that
                                    // transport, not the whole address.
                                    socket = (BluetoothSocket) transport.factory.invoke();
                                } catch (Exception e) {
                                    Log.e("B3sNiimbotPrinter",
                                            "B3S socket create failed address=" + candidate + " transport=" + transportName + ": "
                                            + e.getMessage(), e);
                                    socket = null;
                                }
                                if (socket == null) {
                                    continue;
                                }
                                try {
                                    // connect() blocks until the link is up or throws; a null
                                    // stream is turned into an exception so it takes the same
                                    // close-and-continue path.
                                    socket.connect();
                                    OutputStream outputStream = socket.getOutputStream();
                                    if (outputStream == null) {
                                        throw new IllegalStateException("outputStream is null");
                                    }
                                    // The connection fields are written only after connect and
                                    // getOutputStream both succeed, so a socket that failed midway
                                    // is never stored.
                                    connection.socket = socket;
                                    connection.outputStream = outputStream;
                                    connection.address = candidate;
                                    Log.i("B3sNiimbotPrinter",
                                            "B3S connected address=" + candidate + " transport=" + transportName + " isConnected="
                                            + socket.isConnected());
                                    return Boolean.TRUE;
                                } catch (Exception e) {
                                    Log.e("B3sNiimbotPrinter",
                                            "B3S connect failed address=" + candidate + " transport=" + transportName + ": "
                                            + e.getMessage(), e);
                                    // Close errors are swallowed so the loop can go on to the next
                                    // transport.
                                    try {
                                        socket.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        }
                        // Reached only after every transport of every candidate failed; the log
                        // lists the candidate addresses that were tried.
                        Log.e("B3sNiimbotPrinter",
                                "B3S connect exhausted all candidates: "
                                .concat(String.join(", ", addresses)));
                        return Boolean.FALSE;
                    }
                    Log.i("B3sNiimbotPrinter", "B3S reuse existing native transport address=" + connection.address);
                    outcome = Boolean.TRUE;
                } else {
                    Log.e("B3sNiimbotPrinter", "B3S connect skipped: Bluetooth adapter unavailable or disabled");
                    outcome = Boolean.FALSE;
                }
                return outcome;
            }
            case 2: {
                // Here the address is used as given, without the trimming or prefix handling of
                // case 1.
                BleTransport bleTransport = (BleTransport) captured;
                String address = (String) this.receiver;
                ResultKt.throwOnFailure(result);
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                Boolean outcome;
                if (defaultAdapter != null && defaultAdapter.isEnabled()) {
                    // The cached link is reused only when all four shared fields agree: connected,
                    // same address, and both gatt and characteristic set.
                    if (NativeTransportState.connected && Intrinsics.areEqual(NativeTransportState.address, address)
                            && NativeTransportState.gatt != null && NativeTransportState.characteristic != null) {
                        outcome = Boolean.TRUE;
                    } else {
                        // reset() runs before the new attempt and again on each failure path
                        // below.
                        BleTransport.reset();
                        // characteristicRef, readyRef and the single-count latch are handed to the
                        // GattCallback; this method reads them only after the latch opens or the
                        // wait times out.
                        Ref.ObjectRef characteristicRef = new Ref.ObjectRef();
                        CountDownLatch latch = new CountDownLatch(1);
                        Ref.BooleanRef readyRef = new Ref.BooleanRef();
                        GattCallback gattCallback = new GattCallback(address, readyRef, latch, characteristicRef, bleTransport, 0);
                        boolean success;
                        try {
                            BluetoothDevice remoteDevice = defaultAdapter.getRemoteDevice(address);
                            defaultAdapter.cancelDiscovery();
                            Log.i("====> print: ",
                                    "BLE connectGatt start address=" + address + " transport=TRANSPORT_LE");
                            Context context = bleTransport.mContext;
                            if (context == null) {
                                // A missing mContext throws here, inside the try, so it ends in
                                // the catch below and returns FALSE.
                                Intrinsics.throwUninitializedPropertyAccessException("mContext");
                                throw null;
                            }
                            // autoConnect is false, so a direct connection is attempted;
                            // TRANSPORT_LE forces the LE transport for dual-mode devices.
                            BluetoothGatt gatt = remoteDevice.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE);
                            Log.i("====> print: ",
                                    "BLE connectGatt returned address=" + address + " gatt=" + (gatt != null));
                            // Blocks the calling thread for at most 6 seconds; on timeout the GATT
                            // is disconnected and closed, shared state reset and FALSE returned.
                            if (!latch.await(6L, TimeUnit.SECONDS)) {
                                Log.e("====> print: ",
                                        "BLE connect timeout address=" + address + " timeoutSeconds=6");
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
                            // The latch opened but readyRef stayed false, so the attempt counts as
                            // failed.
                            if (!readyRef.element) {
                                Log.e("====> print: ", "BLE connect failed before ready address=" + address);
                                BleTransport.reset();
                                return Boolean.FALSE;
                            }
                            BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) characteristicRef.element;
                            // Ready without a characteristic is also a failure, cleaned up with
                            // the same disconnect and close as a timeout.
                            if (characteristic == null) {
                                Log.e("====> print: ", "BLE characteristic missing address=" + address);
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
                            // Writes are set to no-response before the characteristic is
                            // published; connected is set last, after gatt, characteristic and
                            // address.
                            characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            NativeTransportState.gatt = gatt;
                            NativeTransportState.characteristic = characteristic;
                            NativeTransportState.address = address;
                            NativeTransportState.connected = true;
                            success = true;
                        } catch (Exception e) {
                            Log.e("====> print: ", "BLE connect failed: " + e.getMessage(), e);
                            BleTransport.reset();
                            success = false;
                        }
                        outcome = success;
                    }
                } else {
                    // Without an enabled adapter, FALSE is returned and the shared state is
                    // neither read nor reset.
                    outcome = Boolean.FALSE;
                }
                return outcome;
            }
            default: {
                // TRUE only when the receiver is a z.c_2 whose a is at most the captured value's
                // a; any other receiver type gives FALSE.
                ResultKt.throwOnFailure(result);
                u0_2 state = (u0_2) this.receiver;
                return state instanceof z.c_2 && state.a <= ((u0_2) captured).a;
            }
        }
    }

    /**
     * Leaves receiver unset; create assigns it right after construction.
     */
    public PrinterConnectContinuation(Object captured, Continuation continuation, int caseId) {
        super(2, continuation);
        this.caseId = caseId;
        this.captured = captured;
    }
}

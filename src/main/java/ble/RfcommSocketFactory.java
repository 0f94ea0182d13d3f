/*
 * Creates a socket from the device's service record for uuid; as a Function0 it fits a
 * TransportCandidate, so the socket is made only when that candidate is tried.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.UUID;

import kotlin.jvm.functions.Function0;

/** Gives an RFCOMM socket to the service uuid: caseId 0 insecure, 1 secure. */
public final class RfcommSocketFactory implements Function0 {
    public final BluetoothDevice device;
    public final UUID uuid;
    public final int caseId;

    public RfcommSocketFactory(BluetoothDevice device, UUID uuid, int caseId) {
        this.device = device;
        this.uuid = uuid;
        this.caseId = caseId;
    }

    @Override
    public final BluetoothSocket invoke() {
        try {
            // Any caseId other than 0 takes the secure call, not just 1.
            return this.caseId == 0
                    ? this.device.createInsecureRfcommSocketToServiceRecord(this.uuid)
                    : this.device.createRfcommSocketToServiceRecord(this.uuid);
        } catch (IOException e) {
            // Wrapped because invoke cannot throw the checked IOException; the original stays as
            // the cause.
            throw new UncheckedIOException(e);
        }
    }
}

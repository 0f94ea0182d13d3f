/*
 * Opens an RFCOMM socket on an explicit channel number rather than through a service record, by
 * calling the device's createInsecureRfcommSocket(int) through reflection; as a Function0 it fits
 * a TransportCandidate.
 */
package ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;

import connection.PrinterConnection;
import kotlin.jvm.functions.Function0;

/** Gives an insecure RFCOMM socket on a fixed channel, through the device's hidden method. */
public final class HiddenChannelFactory implements Function0 {
    public final PrinterConnection connection;
    public final BluetoothDevice device;
    public final int channel;

    public HiddenChannelFactory(PrinterConnection connection, BluetoothDevice device, int channel) {
        this.connection = connection;
        this.device = device;
        this.channel = channel;
    }

    @Override
    public final BluetoothSocket invoke() {
        try {
            return (BluetoothSocket) this.device.getClass().getMethod("createInsecureRfcommSocket", int.class)
                    .invoke(this.device, this.channel);
        } catch (ReflectiveOperationException e) {
            // Every reflective failure, an exception thrown inside the called method included,
            // becomes an unchecked exception naming the channel, since invoke declares no checked
            // exceptions.
            throw new IllegalStateException("createInsecureRfcommSocket(" + this.channel + ") failed", e);
        }
    }
}

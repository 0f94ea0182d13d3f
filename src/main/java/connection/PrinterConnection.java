package connection;

import android.bluetooth.BluetoothSocket;

import java.io.OutputStream;

import kotlinx.coroutines.BuildersKt;
import kotlinx.coroutines.Dispatchers;
import printer.PrinterConnectContinuation;

/**
 * The classic Bluetooth socket connection: PrinterConnectContinuation case 1 fills socket,
 * outputStream and address, and the frame writer writes to outputStream.
 */
public final class PrinterConnection {
    public BluetoothSocket socket;
    public OutputStream outputStream;
    public String address;

    /** Connects to address, or keeps the open stream to it, and tells whether one is ready. */
    public final boolean ensureWriteTransportReady(String address) throws InterruptedException {
        return (Boolean) BuildersKt.runBlocking(Dispatchers.getIO(), new PrinterConnectContinuation(this, address, null, 1));
    }

    /** Closes stream and socket, ignoring errors from closing, and clears the three fields. */
    public final void disconnect() {
        if (this.outputStream != null) {
            try {
                this.outputStream.close();
            } catch (Exception ignored) {
            }
        }
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (Exception ignored) {
            }
        }
        this.socket = null;
        this.outputStream = null;
        this.address = null;
    }
}

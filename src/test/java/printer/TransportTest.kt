/*
 * Robolectric tests for the printer transports: the classic socket connect and writes of
 * PrinterConnection, the GATT connect of BleTransport, probeConnect choosing between the two,
 * writePackets and writeBleBatch, and the payload write of PrinterWriteContinuation. BLE results
 * are read from NativeTransportState, which is shared across calls: connects publish into it, and
 * later writes and reconnects reuse it. blePrinter fakes an LE device whose GATT connect discovers
 * one service and reports connected. Each test starts with the adapter enabled and ends by
 * resetting BleTransport.
 */
package printer

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import android.os.SystemClock
import app.printer.probeConnect
import app.printer.writeBleBatch
import app.printer.writePackets
import ble.BleTransport
import ble.NativeTransportState
import connection.PrinterConnection
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** A NIIMBOT frame: 0x55 0x55, the command type, the body, 0xAA 0xAA. */
fun frame(type: Int, vararg body: Int) =
    (listOf(0x55, 0x55, type) + body.toList() + listOf(0xAA, 0xAA)).map { it.toByte() }.toByteArray()

@RunWith(RobolectricTestRunner::class)
class TransportTest {
    private val adapter = BluetoothAdapter.getDefaultAdapter()
    // The application context is needed because a BleTransport without mContext fails to connect,
    // as the test of a bare BleTransport() shows.
    private val transport = BleTransport().apply { mContext = RuntimeEnvironment.getApplication() }

    @Before
    fun enableAdapter() {
        // Tests that turn the adapter off rely on this to get it back on for the next test.
        shadowOf(adapter).setEnabled(true)
    }

    // NativeTransportState is shared, so resetting it keeps one test's connection from reaching
    // the next.
    @After
    fun resetState() = BleTransport.reset()

    /** An LE printer at [address] that answers a GATT connect with one service holding [characteristic]. */
    private fun blePrinter(address: String, characteristic: BluetoothGattCharacteristic?): BluetoothDevice {
        val device = adapter.getRemoteDevice(address)
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        // With a null characteristic no interceptor is set, so the GATT connect never answers; the
        // timeout test relies on this.
        if (characteristic != null) {
            shadowOf(device).setGattConnectionInterceptor { gatt ->
                val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
                service.addCharacteristic(characteristic)
                shadowOf(gatt).addDiscoverableService(service)
                shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
            }
        }
        return device
    }

    private fun characteristic(properties: Int) = BluetoothGattCharacteristic(
        UUID.randomUUID(), properties, BluetoothGattCharacteristic.PERMISSION_WRITE,
    )

    private val writable get() = characteristic(BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE)

    /** Records every slice written to the connected gatt. */
    private fun recordWrites(): MutableList<ByteArray> {
        val writes = mutableListOf<ByteArray>()
        // This replaces the callback on the already connected gatt, so it must run after
        // connectAsync has published NativeTransportState.gatt.
        shadowOf(NativeTransportState.gatt).setGattCallback(object : BluetoothGattCallback() {
            override fun onCharacteristicWrite(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, status: Int) {
                writes += characteristic.value
            }
        })
        return writes
    }

    // The preset stream makes the connection look already open without a real socket.
    private fun socketConnection(outputStream: java.io.OutputStream) = PrinterConnection().apply {
        this.outputStream = outputStream
        address = "01:12:34:56:78:9A"
    }

    @Test
    fun classicConnectTriesTheZeroOneFormFirstAndKeepsTheWinner() {
        val connection = PrinterConnection()
        // The padded lowercase "c1" address is trimmed and uppercased, and the "01" form is tried
        // first and kept as the address.
        assertTrue(connection.ensureWriteTransportReady(" c1:12:34:56:78:9a "))
        assertEquals("01:12:34:56:78:9A", connection.address)
        val socket = connection.socket
        assertTrue(socket.isConnected)

        // Either spelling of the same device reuses the open socket instead of reconnecting.
        assertTrue(connection.ensureWriteTransportReady("C1:12:34:56:78:9A"))
        assertTrue(connection.ensureWriteTransportReady("01:12:34:56:78:9a"))
        assertSame(socket, connection.socket)

        shadowOf(adapter).setEnabled(false)
        // With the adapter off the call fails, but the existing socket is kept.
        assertFalse(connection.ensureWriteTransportReady("C1:12:34:56:78:9A"))
        assertSame(socket, connection.socket)
    }

    @Test
    fun classicConnectWithNoValidCandidateFailsAndDisconnects() {
        val connection = socketConnection(ByteArrayOutputStream())
        // An unparseable address fails and clears both the stream and the address.
        assertFalse(connection.ensureWriteTransportReady("not an address"))
        assertNull(connection.outputStream)
        assertNull(connection.address)
    }

    @Test
    fun bleConnectPublishesTheConnectionAndReusesIt() {
        val device = blePrinter("AA:BB:CC:DD:EE:01", writable)
        assertTrue(transport.connectAsync("AA:BB:CC:DD:EE:01"))
        assertTrue(NativeTransportState.connected)
        assertEquals("AA:BB:CC:DD:EE:01", NativeTransportState.address)
        assertSame(shadowOf(device).bluetoothGatts.single(), NativeTransportState.gatt)
        assertEquals(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE, NativeTransportState.characteristic.writeType)

        // A second connect to the connected address opens no new gatt.
        assertTrue(transport.connectAsync("AA:BB:CC:DD:EE:01"))
        assertEquals(1, shadowOf(device).bluetoothGatts.size)
    }

    @Test
    fun bleConnectFailsAndResetsWithoutWritableCharacteristicOrContext() {
        blePrinter("AA:BB:CC:DD:EE:02", characteristic(BluetoothGattCharacteristic.PROPERTY_READ))
        // A service with only a readable characteristic counts as failure, and the published gatt
        // is cleared.
        assertFalse(transport.connectAsync("AA:BB:CC:DD:EE:02"))
        assertFalse(NativeTransportState.connected)
        assertNull(NativeTransportState.gatt)

        blePrinter("AA:BB:CC:DD:EE:03", writable)
        assertFalse(BleTransport().connectAsync("AA:BB:CC:DD:EE:03"))
        assertNull(NativeTransportState.gatt)
    }

    @Test
    fun bleConnectGivesUpAfterSixSecondsWithoutAnswer() {
        blePrinter("AA:BB:CC:DD:EE:04", null)
        val started = System.nanoTime()
        assertFalse(transport.connectAsync("AA:BB:CC:DD:EE:04"))
        // The timeout is measured in real time: at least 6_000_000_000 ns, or six seconds.
        assertTrue(System.nanoTime() - started >= 6_000_000_000L)
        assertNull(NativeTransportState.gatt)
    }

    @Test
    fun probeConnectGoesOverBleForLeDevicesAndOverTheSocketOtherwise() = runBlocking {
        blePrinter("AA:BB:CC:DD:EE:05", writable)
        val outcomes = mutableListOf<Boolean>()
        // The padded lowercase LE address goes over BLE, so the socket keeps no address.
        probeConnect(" aa:bb:cc:dd:ee:05 ", transport) { outcomes += it }
        assertEquals("AA:BB:CC:DD:EE:05", NativeTransportState.address)
        assertNull(transport.socket.address)

        // A classic-type device is sent to the socket path, and both probes report true to the
        // callback.
        shadowOf(adapter.getRemoteDevice("01:22:33:44:55:66")).setType(BluetoothDevice.DEVICE_TYPE_CLASSIC)
        probeConnect("01:22:33:44:55:66", transport) { outcomes += it }
        assertEquals("01:22:33:44:55:66", transport.socket.address)
        assertEquals(listOf(true, true), outcomes)
    }

    @Test
    fun writePacketsSendsFramesToTheConnectedSocket() = runBlocking {
        val connection = PrinterConnection()
        val packets = listOf(frame(0x01, 0x10, 0x20, 0x30), frame(0x02, 0x40, 0x50, 0x60))
        assertTrue(writePackets("01:12:34:56:78:9A", packets, connection))
        val sink = shadowOf(connection.socket).outputStreamSink
        val received = ByteArray(packets.sumOf { it.size })
        sink.read(received)
        // Each frame is 2 + 1 + 3 + 2 = 8 bytes, so the sink holds both frames back to back, 16
        // bytes.
        assertArrayEquals(packets[0] + packets[1], received)
    }

    @Test
    fun writePacketsGathersFramesUpToTheFlushLimit() = runBlocking {
        val writes = mutableListOf<Int>()
        val stream = object : ByteArrayOutputStream() {
            override fun write(b: ByteArray) {
                writes += b.size
            }
        }
        // Frame sizes are 8, 10_000, 8_000, 20_000 and 8 bytes, since each frame adds 5 bytes to
        // its body.
        val packets = listOf(frame(1, 0, 0, 0), frame(2, *IntArray(9_995)), frame(3, *IntArray(7_995)),
            frame(4, *IntArray(19_995)), frame(5, 0, 0, 0))
        assertTrue(writePackets("01:12:34:56:78:9A", packets, socketConnection(stream)))
        // 8 + 10_000 go in one write; adding 8_000 would make 18_008, so it starts a new write, as
        // does 20_000; the last 8 cannot join 20_000 and go alone.
        assertEquals(listOf(10_008, 8_000, 20_000, 8), writes)
    }

    @Test
    fun writePacketsRefusesBadFramesAndDisconnectsOnFailure() = runBlocking {
        val untouched = PrinterConnection()
        // An empty list succeeds without opening a socket.
        assertTrue(writePackets("01:12:34:56:78:9A", emptyList(), untouched))
        assertNull(untouched.socket)
        val framed = frame(1, 0, 0, 0)
        // Refused frames: a 7-byte frame with a short body, a frame with its second header byte
        // zeroed, and one with its last trailer byte zeroed.
        for (bad in listOf(frame(1, 0, 0), framed.copyOf().also { it[1] = 0 }, framed.copyOf().also { it[7] = 0 })) {
            assertFalse(writePackets("01:12:34:56:78:9A", listOf(bad), untouched))
        }
        // Bad frames are refused before any socket is opened.
        assertNull(untouched.socket)

        val failing = socketConnection(object : ByteArrayOutputStream() {
            override fun write(b: ByteArray) = throw IOException("broken pipe")
        })
        // An IOException from the stream makes the write fail and clears the stream.
        assertFalse(writePackets("01:12:34:56:78:9A", listOf(framed), failing))
        assertNull(failing.outputStream)
    }

    @Test
    fun bleBatchWritesEveryPacketWithItsCommandPauses() = runBlocking {
        blePrinter("AA:BB:CC:DD:EE:06", writable)
        assertTrue(transport.connectAsync("AA:BB:CC:DD:EE:06"))
        val writes = recordWrites()
        // The 0x85 frame is 25 bytes and the other two are 7 bytes each.
        val packets = arrayListOf(frame(0x85, *IntArray(20)), frame(0xE3, 1, 2), frame(0x10, 3, 4))
        val started = SystemClock.uptimeMillis()
        val batch = async { writeBleBatch("AA:BB:CC:DD:EE:06", packets, transport) }
        // The batch suspends rather than blocks this thread, so it is still running here once every slice is out.
        while (writes.size < 4) delay(1)
        // The batch is still active because the pause after the last slice has not ended yet.
        assertTrue(batch.isActive)
        assertTrue(batch.await())
        // 0x85: two slices at 16 ms then 58 ms; 0xE3: 12 ms then 180 ms; others: 12 ms then 32 ms.
        assertEquals(16L * 2 + 58 + 12 + 180 + 12 + 32, SystemClock.uptimeMillis() - started)
        assertArrayEquals(packets.flatMap { it.toList() }.toByteArray(), writes.flatMap { it.toList() }.toByteArray())
        // The 25-byte 0x85 frame goes out as a 20-byte slice and then a 5-byte slice; the 7-byte
        // frames each go out as one slice.
        assertEquals(listOf(20, 5, 7, 7), writes.map { it.size })
    }

    @Test
    fun bleBatchFailsWithTheAdapterOffOrWithoutConnection() = runBlocking {
        // An empty batch succeeds before any connect is tried.
        assertTrue(writeBleBatch("AA:BB:CC:DD:EE:07", arrayListOf(), transport))
        blePrinter("AA:BB:CC:DD:EE:07", characteristic(BluetoothGattCharacteristic.PROPERTY_READ))
        // Without a writable characteristic the connect fails, so the batch fails.
        assertFalse(writeBleBatch("AA:BB:CC:DD:EE:07", arrayListOf(frame(1)), transport))
        blePrinter("AA:BB:CC:DD:EE:08", writable)
        shadowOf(adapter).setEnabled(false)
        assertFalse(writeBleBatch("AA:BB:CC:DD:EE:08", arrayListOf(frame(1)), transport))
        // After the failed batch no gatt is left published.
        assertNull(NativeTransportState.gatt)
    }

    // The cast to a suspend function type is unchecked, so the warning is suppressed; the write
    // runs on the IO dispatcher.
    @Suppress("UNCHECKED_CAST")
    private suspend fun writePayload(address: String, payload: ByteArray) = withContext(
        Dispatchers.IO,
        PrinterWriteContinuation(address, transport, payload, null) as suspend CoroutineScope.() -> Boolean,
    )

    @Test
    fun payloadWriteConnectsFirstThenReusesTheConnection() = runBlocking {
        val device = blePrinter("AA:BB:CC:DD:EE:09", writable)
        // The first payload write connects on its own, and its bytes are what the shadowed gatt
        // last received.
        assertTrue(writePayload("AA:BB:CC:DD:EE:09", byteArrayOf(1, 2, 3)))
        val gatt = NativeTransportState.gatt
        assertArrayEquals(byteArrayOf(1, 2, 3), shadowOf(gatt).latestWrittenBytes)

        // The second write reuses the same gatt, so the device still has only one.
        assertTrue(writePayload("AA:BB:CC:DD:EE:09", byteArrayOf(4, 5)))
        assertSame(gatt, NativeTransportState.gatt)
        assertEquals(1, shadowOf(device).bluetoothGatts.size)
        assertArrayEquals(byteArrayOf(4, 5), shadowOf(gatt).latestWrittenBytes)

        // Once the shadowed write call is set to return 1, the same payload write reports false,
        // so its return code decides the result.
        shadowOf(gatt).setWriteCharacteristicResult(1)
        assertFalse(writePayload("AA:BB:CC:DD:EE:09", byteArrayOf(6)))
    }
}

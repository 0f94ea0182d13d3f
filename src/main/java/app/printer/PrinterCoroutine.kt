/*
 * Sends validated packet frames to a printer over a connection's output stream, probes a
 * connection over BLE with a socket fallback, and writes BLE batches with pauses chosen per
 * command byte. Every write helper runs connect or readiness calls on Dispatchers.IO and reports
 * failure as false rather than throwing. The remaining functions plug into coroutine flows and
 * channels: one emits a producer's values, one holds a layout listener open, one streams a data
 * store's state, and one queues a transform and waits for its acknowledgement.
 */
package app.printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.util.Log
import ble.BleTransport
import ble.NativeTransportState
import connection.PrinterConnection
import java.io.ByteArrayOutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.channels.onClosed
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.onCompletion
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile
import kotlinx.coroutines.flow.internal.ChannelFlow

private const val TAG = "B3sNiimbotPrinter"

/**
 * Packets are grouped into writes of at most 16384 bytes; for example, packets of 10000 and 7000
 * bytes go out as two writes, and one packet larger than the limit is written alone.
 */
private const val FLUSH_LIMIT = 16 * 1024

/**
 * Returns true for an empty list without touching the connection, and false for a bad frame, a
 * transport that is not ready, a null stream or any write exception.
 */
suspend fun writePackets(address: String, foundPackets: List<ByteArray>, connection: PrinterConnection): Boolean {
    Log.i(TAG, "B3S write request address=$address packetCount=${foundPackets.size} totalBytes=${foundPackets.sumOf { it.size }}")
    if (foundPackets.isEmpty()) {
        Log.i(TAG, "B3S write skipped: empty packet list")
        return true
    }

    // Every packet must be a NIIMBOT frame: 0x55 0x55 ... 0xAA 0xAA
    foundPackets.forEach { packet ->
        if (packet.size < 8 ||
            packet[0] != 0x55.toByte() ||
            packet[1] != 0x55.toByte() ||
            packet[packet.size - 2] != 0xAA.toByte() ||
            packet[packet.size - 1] != 0xAA.toByte()
        ) {
            Log.e(TAG, "B3S write rejected: non-NIIMBOT packet found")
            return false
        }
    }

    if (!withContext(Dispatchers.IO) { connection.ensureWriteTransportReady(address) }) {
        Log.e(TAG, "B3S write failed before payload: no native transport connected")
        return false
    }
    // The stream is read only after readiness succeeds; a null stream returns false without
    // disconnecting.
    val output = connection.outputStream ?: return false
    return try {
        val buffer = ByteArrayOutputStream()
        var totalBytesWritten = 0

        // The total grows only after output.write returns, so the logged count excludes a write
        // that threw.
        fun flushBuffer() {
            if (buffer.size() <= 0) return
            val bytes = buffer.toByteArray()
            Log.i(TAG, "B3S write flush bytes=${bytes.size} address=${connection.address}")
            output.write(bytes)
            totalBytesWritten += bytes.size
            buffer.reset()
        }

        // A flush happens only when the buffer already holds data, so a packet over the limit is
        // never preceded by an empty write.
        foundPackets.forEach { packet ->
            if (buffer.size() > 0 && buffer.size() + packet.size > FLUSH_LIMIT) {
                flushBuffer()
            }
            buffer.write(packet)
        }
        flushBuffer()
        output.flush()
        Log.i(TAG, "B3S write completed bytes=$totalBytesWritten address=${connection.address}")
        true
    } catch (e: Exception) {
        Log.e(TAG, "B3S NIIMBOT write failed: ${e.message}", e)
        // Any exception drops the connection, leaving the next call to make it ready again.
        connection.disconnect()
        false
    }
}

/**
 * A resolvable BLE address is connected directly; otherwise the socket transport is readied with
 * the given address, and either way the result goes to the callback.
 */
suspend fun probeConnect(address: String, printer: BleTransport, callback: ResultCallback) {
    Log.i("====> print: ", "B3S native connect probe start address=$address")
    val ok = BleTransport.resolveBleAddress(address)?.let { bleAddress ->
        Log.i("====> print: ", "B3S native connect using BLE address=$bleAddress from=$address")
        withContext(Dispatchers.IO) { printer.connectAsync(bleAddress) }
    } ?: run {
        Log.i("====> print: ", "B3S native connect using socket fallback address=$address")
        val socket = printer.socket
        withContext(Dispatchers.IO) { socket.ensureWriteTransportReady(address) }
    }
    Log.i("====> print: ", "B3S native connect probe result address=$address ok=$ok")
    callback.onResult(ok)
}

suspend fun writeBleBatch(address: String, packets: ArrayList<ByteArray>, printer: BleTransport): Boolean {
    if (packets.isEmpty()) return true
    // An empty batch succeeds even when Bluetooth is off, because the emptiness check comes first.
    val adapter = BluetoothAdapter.getDefaultAdapter()
    if (adapter == null || !adapter.isEnabled) return false
    val connected = withContext(Dispatchers.IO) { printer.connectAsync(address) }
    if (!connected) return false
    // The GATT handle and characteristic are read from shared state after connecting; if either is
    // null the batch fails.
    val gatt = NativeTransportState.gatt ?: return false
    val characteristic = NativeTransportState.characteristic
        ?: return false
    packets.forEachIndexed { index, packet ->
        // The third byte is the command type; some commands need longer pauses
        val type = if (packet.size >= 3) packet[2].toInt() and 0xFF else 0
        // For example, a packet whose third byte is 0x85 waits 58 ms and pauses 16 ms between
        // chunks, while a packet shorter than 3 bytes counts as type 0 and gets 32 ms and 12 ms.
        val waitMs = when (type) {
            0x84 -> 28L
            0x85 -> 58L
            0xE3 -> 180L
            0xF3 -> 320L
            else -> 32L
        }
        val writeDelayMs = when (type) {
            0x85 -> 16L
            else -> 12L
        }
        // One failed chunked write stops the batch, so later packets are never sent.
        if (!withContext(Dispatchers.IO) { BleTransport.writeChunked(gatt, characteristic, packet, writeDelayMs, waitMs) }) return false
        // Every 36th packet (index 36, 72, …) gets an extra 90 ms pause.
        if (index > 0 && index % 36 == 0) delay(90)
    }
    // A final 450 ms pause follows the last packet before success is reported.
    delay(450)
    return true
}

/** Starts the producer of [flow] in [scope] and emits everything it sends to [collector]. */
@OptIn(InternalCoroutinesApi::class)
suspend fun collectPrinterFlow(scope: CoroutineScope, collector: FlowCollector<Any?>, flow: ChannelFlow<Any?>) {
    // produceImpl opens a channel whose producer runs in scope, and emitAll drains it until it
    // closes.
    collector.emitAll(flow.produceImpl(scope))
}

/** Registers a layout listener for [activity] and keeps it until the channel is closed. */
suspend fun ProducerScope<Any?>.trackWindowLayout(tracker: o0.b_2, activity: Activity) {
    val listener = o0.i_2(0, this)
    (tracker.f as p0.a_2).b(activity, e0.d_2(), listener)
    // awaitClose suspends until the channel is closed or cancelled and then runs the given block.
    awaitClose(b0.b_2(1, tracker, listener))
}

suspend fun FlowCollector<Any?>.readDataStore(dataStore: z.b0_2) {
    // The first state is read in the store's own context; a value is emitted, an error state is
    // thrown, and another state ends collection with nothing emitted.
    val state = withContext(dataStore.g.coroutineContext, z.m_2(dataStore, null, 2))
    when (state) {
        is z.c_2 -> emit(state.b)
        is z.v0_2 -> error("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
        is z.n0 -> throw state.b
        is z.l0_2 -> return
    }
    val cacheUpdates = dataStore.l.f.onStart(z.m_2(dataStore, null, 0) as suspend FlowCollector<z.u0_2>.() -> Unit)
    val liveUpdates = cacheUpdates.takeWhile(u0.g_2(2, null))
    val newUpdates = liveUpdates.dropWhile(printer.PrinterConnectContinuation(state, null, 3) as suspend (z.u0_2) -> Boolean)
    val values = j2.q(8, newUpdates)
    val data = values.onCompletion(z.n_2(dataStore, null))
    emitAll(data)
}

/**
 * The message carries the transform, the acknowledgement and the caller's context, so the result
 * returns through ack.
 */
suspend fun CoroutineScope.runPrinterChannel(dataStore: z.b0_2, transform: suspend (Any?) -> Any?): Any? {
    val ack = CompletableDeferred<Any?>()
    val currentState = dataStore.l.b()
    val message = z.m0(transform, ack, currentState, coroutineContext)
    val actor = dataStore.p
    val result = actor.output.trySend(message)
    // A closed channel rethrows its cause, or a ClosedSendChannelException when it closed
    // normally; any other send failure fails check.
    result.onClosed { throw it ?: ClosedSendChannelException("Channel was closed normally") }
    check(result.isSuccess)
    // Only the first pending message starts the consumer
    if ((actor.counter.f as AtomicInteger).getAndIncrement() == 0) {
        actor.address.launch(block = k2.c_2(actor, null, 8))
    }
    return ack.await()
}

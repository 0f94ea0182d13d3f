/*
 * Walks through each printer entry point once under Robolectric, printing each outcome rather than
 * asserting it. It first shadows an enabled adapter and an LE device whose GATT connects with one
 * writable characteristic. Then it runs classic and BLE connects, the connect probe, socket and
 * BLE frame writes, reads and updates of a preferences store, a sweep of all entries, options
 * equality, window tracking and channel-flow collection. The store gets its own scope, cancelled
 * once the store steps are done.
 */
package example

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothProfile
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.preferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import app.printer.collectPrinterFlow
import app.printer.probeConnect
import app.printer.runPrinterChannel
import app.printer.trackWindowLayout
import app.printer.writeBleBatch
import app.printer.writePackets
import ble.BleTransport
import java.util.UUID
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.channelFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.internal.ChannelFlow
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import printer.CacheStore
import printer.KeyedFlow
import printer.PrinterConnectContinuation
import printer.PrinterWriteContinuation
import printer.SharedPreferencesOptions

/** Calls each entry point once, as the app would, and prints one line for each: mvn -q test -Dtest=PrinterExample */
@RunWith(RobolectricTestRunner::class)
@OptIn(InternalCoroutinesApi::class)
@Suppress("UNCHECKED_CAST")
class PrinterExample {
    /**
     * Every write below sends these same eight bytes, twice in each list.
     */
    private val frame = byteArrayOf(0x55, 0x55, 0x01, 0x02, 0x03, 0x04, 0xAA.toByte(), 0xAA.toByte())

    /** An update of the preferences that runs [change] on a copy, as the app's callers do. */
    private suspend fun CoroutineScope.update(store: z.b0_2, change: Any) = runPrinterChannel(store) {
        (it as Preferences).toMutablePreferences().also { copy -> (change as suspend (MutablePreferences) -> Unit)(copy) }
    }

    /** The entries of [preferences], on one line. */
    private fun entries(preferences: Any?) = (preferences as Preferences).asMap()

    /**
     * One test runs all steps in order, since the BLE steps reuse the connection the earlier
     * connect publishes in NativeTransportState.
     */
    @Test
    fun run() = runBlocking {
        // Robolectric's Bluetooth stands in for the printer: an LE device with one writable characteristic.
        val adapter = BluetoothAdapter.getDefaultAdapter()
        // resolveBleAddress returns null while the adapter is off, so it is enabled first.
        shadowOf(adapter).setEnabled(true)
        val printer = "D4:E5:F6:07:18:29"
        val device = adapter.getRemoteDevice(printer)
        // The LE type lets resolveBleAddress accept the address; a classic-only type would make it
        // return null.
        shadowOf(device).setType(BluetoothDevice.DEVICE_TYPE_LE)
        // Runs when a gatt connects: it adds one service with a writable characteristic and
        // reports a successful connection, the state GattCallback needs before it starts service
        // discovery.
        shadowOf(device).setGattConnectionInterceptor { gatt ->
            val service = BluetoothGattService(UUID.randomUUID(), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            // PROPERTY_WRITE is one of the two bits GattCallback accepts as writable.
            service.addCharacteristic(BluetoothGattCharacteristic(UUID.randomUUID(), BluetoothGattCharacteristic.PROPERTY_WRITE, 0))
            shadowOf(gatt).addDiscoverableService(service)
            shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        }
        val transport = BleTransport()
        transport.mContext = RuntimeEnvironment.getApplication()

        val socket = transport.socket
        // The printed socket.address shows which form of this padded, lowercase address the
        // connect keeps.
        println("classic connect: ${socket.ensureWriteTransportReady(" c1:0a:0b:0c:0d:0e ")} address=${socket.address}")
        println("BLE connect: ${transport.connectAsync(printer)}")
        // The probe gets the lowercase form of the BLE address and reports through the
        // ResultCallback lambda.
        probeConnect(printer.lowercase(), transport) { println("connect probe: $it") }
        println("socket frame write: ${writePackets("01:0A:0B:0C:0D:0E", listOf(frame, frame), socket)}")
        println("BLE frame batch: ${writeBleBatch(printer, arrayListOf(frame, frame), transport)}")
        // The cast lets withContext run PrinterWriteContinuation on the IO dispatcher, the
        // dispatcher connectAsync also uses.
        val payloadWrite = PrinterWriteContinuation(printer, transport, frame, null) as suspend CoroutineScope.() -> Boolean
        println("BLE payload write: ${withContext(Dispatchers.IO, payloadWrite)}")

        // A separate scope with its own Job holds the store, so cancelling it at the end stops the
        // store without touching runBlocking.
        val storeScope = CoroutineScope(Dispatchers.Default + Job())
        val store = z.b0_2(storeScope) { preferencesOf(stringPreferencesKey("printer") to "B21") }
        val data = j2.l_2(store)
        println("read the data store: ${entries(data.first())}")
        // The update adds copies = 2 to a copy, and the printed map is the new value
        // runPrinterChannel returns.
        println("update the data store: ${entries(runPrinterChannel(store) { (it as Preferences).toMutablePreferences().apply { this[intPreferencesKey("copies")] = 2 } })}")
        println("store a string: ${entries(update(store, PrinterWriteContinuation(stringPreferencesKey("label"), "Shipping", null)))}")
        // A key list with case 0 is the removal update, as DataStoreTest checks; here it takes out
        // copies.
        println("remove keys: ${entries(update(store, PrinterConnectContinuation(listOf("copies"), null, 0)))}")
        println("read one key: ${KeyedFlow(data, stringPreferencesKey("label"), 0).first()}")
        // sweep takes its Continuation directly, so it is called through
        // suspendCoroutineUninterceptedOrReturn; null means no allow-list, so every entry is read.
        val entries = suspendCoroutineUninterceptedOrReturn<Any?> { CacheStore.sweep(CacheStore(data), null, it) }
        println("read all entries: $entries")
        // DataStoreTest shows options are equal when file name and flag match, so this prints
        // true.
        println("options equality: ${SharedPreferencesOptions("printer_prefs", true) == SharedPreferencesOptions("printer_prefs", true)}")
        storeScope.cancel()

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // first() takes the first emitted value and ends the collection.
        println("window layout: ${callbackFlow { trackWindowLayout(o0.b_2(p0.a_2()), activity) }.first()}")
        val items = mutableListOf<Any?>()
        // header then body are expected in send order, as WindowAndFlowTest checks.
        collectPrinterFlow(this, FlowCollector { items += it }, channelFlow<Any?> { send("header"); send("body") } as ChannelFlow<Any?>)
        println("collect a channel flow: $items")
    }
}

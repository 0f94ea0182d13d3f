/*
 * Tests the preferences store through its read flow and runPrinterChannel updates, plus the
 * string-writing and key-removing update bodies, KeyedFlow, CacheStore.sweep and
 * SharedPreferencesOptions equality. The top-level helpers build preferences under name-only keys,
 * make stores in a scope, and wrap an update so its change edits a copy. Each test's store runs in
 * storeScope, which closeStore cancels after every test.
 */
package printer

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import app.printer.runPrinterChannel
import java.io.IOException
import kotlin.coroutines.intrinsics.suspendCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

/** A key for a value of any type: keys are equal by name alone. */
@Suppress("UNCHECKED_CAST")
fun key(name: String) = stringPreferencesKey(name) as Preferences.Key<Any>

/** Read-only preferences holding [entries], as the store hands them out. */
fun prefs(vararg entries: Pair<String, Any>) =
    mutablePreferencesOf(*entries.map { key(it.first) to it.second }.toTypedArray()).toPreferences()

/** A store whose first read gives [entries]. */
fun CoroutineScope.store(vararg entries: Pair<String, Any>) = z.b0_2(this) { prefs(*entries) }

/** An update that runs [change] on a copy of the preferences, as the app's callers do. */
@Suppress("UNCHECKED_CAST")
suspend fun CoroutineScope.update(store: z.b0_2, change: Any) = runPrinterChannel(store) { current ->
    (current as Preferences).toMutablePreferences().also { (change as suspend (MutablePreferences) -> Unit)(it) }
}

/**
 * Bridges to sweep, which takes its Continuation directly; a COROUTINE_SUSPENDED return suspends
 * this call until sweep resumes it.
 */
suspend fun sweep(cache: CacheStore, allowList: List<String>?) =
    suspendCoroutineUninterceptedOrReturn<Any?> { CacheStore.sweep(cache, allowList, it) }

class DataStoreTest {
    /**
     * Every store lives in this scope, so cancelling it ends the store; some tests cancel midway
     * to check the closed store.
     */
    private val storeScope = CoroutineScope(Dispatchers.Default + Job())

    @After
    fun closeStore() = storeScope.cancel()

    @Test
    fun dataFlowGivesTheCurrentValueThenEachUpdateAndEndsWithTheStore() = runBlocking {
        val store = storeScope.store("name" to "label")
        val seen = Channel<Any?>(Channel.UNLIMITED)
        // The reader collects on another thread into an unlimited channel, so the test can await
        // values one at a time.
        val reader = launch(Dispatchers.Default) { j2.l_2(store).collect { seen.send(it) } }
        assertEquals(prefs("name" to "label"), seen.receive())
        update(store, PrinterWriteContinuation(stringPreferencesKey("name"), "tape", null))
        assertEquals(prefs("name" to "tape"), seen.receive())
        // One active collector counts as one reader.
        assertEquals(1, store.readers.get())

        storeScope.cancel()
        reader.join()
        // Ending the store is expected to finish the read flow normally, so the reader completes
        // rather than being cancelled, and the count returns to zero.
        assertFalse(reader.isCancelled)
        assertEquals(0, store.readers.get())
    }

    @Test
    fun aFailedReadIsThrownToEveryReaderAndUpdater() = runBlocking {
        // The read itself throws, so both a flow read and an update must surface this same
        // IOException.
        val store = z.b0_2(storeScope) { throw IOException("file is corrupt") }
        assertEquals("file is corrupt", assertThrows(IOException::class.java) { runBlocking { j2.l_2(store).first() } }.message)
        // Null with case 0 is the clear-all update, so the failure comes from reading the store,
        // not from the change.
        assertThrows(IOException::class.java) { runBlocking { update(store, PrinterConnectContinuation(null, null, 0)) } }
        Unit
    }

    @Test
    fun updatesReturnTheNewValueAndAllApplyWhenSentAtOnce() = runBlocking {
        val store = storeScope.store("count" to 0)
        val count = intPreferencesKey("count")
        // Twenty concurrent increments from 0: if each sees a distinct current value the results
        // are exactly 1 to 20 and the final count is 20; a lost increment would repeat a result
        // and leave the count below 20.
        val results = (1..20).map {
            async(Dispatchers.Default) {
                runPrinterChannel(store) { current -> prefs("count" to (current as Preferences)[count]!! + 1) }
            }
        }.awaitAll()
        assertEquals((1..20).toSet(), results.map { (it as Preferences)[count] }.toSet())
        assertEquals(prefs("count" to 20), j2.l_2(store).first())
    }

    @Test
    fun aThrowingUpdateLeavesTheValueAndAClosedStoreRefusesUpdates() = runBlocking {
        val store = storeScope.store("name" to "label")
        // error() throws IllegalStateException from inside the update, and the stored value must
        // stay label.
        assertThrows(IllegalStateException::class.java) { runBlocking { runPrinterChannel(store) { error("no") } } }
        assertEquals(prefs("name" to "label"), j2.l_2(store).first())

        storeScope.cancel()
        // Once the scope is cancelled, an update fails with CancellationException instead of
        // waiting.
        assertThrows(CancellationException::class.java) { runBlocking { runPrinterChannel(store) { it } } }
        Unit
    }

    @Test
    fun storedStringIsReadBack() = runBlocking {
        val store = storeScope.store()
        // From an empty store the string update writes printer = B21.
        update(store, PrinterWriteContinuation(stringPreferencesKey("printer"), "B21", null))
        assertEquals(prefs("printer" to "B21"), j2.l_2(store).first())
    }

    @Test
    fun removeTakesTheListedKeysAndNullClearsAll() = runBlocking {
        val store = storeScope.store("a" to "1", "b" to 2L, "c" to true)
        // Removing a and c leaves b; next an empty list removes nothing, and null removes every
        // key.
        update(store, PrinterConnectContinuation(listOf("a", "c"), null, 0))
        assertEquals(prefs("b" to 2L), j2.l_2(store).first())
        update(store, PrinterConnectContinuation(emptyList<String>(), null, 0))
        assertEquals(prefs("b" to 2L), j2.l_2(store).first())
        update(store, PrinterConnectContinuation(null, null, 0))
        assertEquals(prefs(), j2.l_2(store).first())
    }

    @Test
    fun keyedFlowGivesTheValueUnderItsKeyOrNull() = runBlocking {
        val store = storeScope.store("width" to 40L)
        // Cases 0 to 3 each take a different resume frame in PrinterSession.
        for (case in 0..3) {
            // The delay suspends the downstream emit, so each case resumes through its own frame.
            assertEquals(40L, KeyedFlow(j2.l_2(store), longPreferencesKey("width"), case).onEach { delay(1) }.first())
            // height is absent, so the flow emits null rather than nothing.
            assertNull(KeyedFlow(j2.l_2(store), longPreferencesKey("height"), case).first())
        }
    }

    @Test
    fun sweepReadsEveryEntryOrTheAllowListedOnes() = runBlocking {
        val cache = CacheStore(j2.l_2(storeScope.store("a" to "1", "b" to 2L, "c" to true)))
        assertEquals(mapOf("a" to "1", "b" to 2L, "c" to true), sweep(cache, null))
        // Only allow-listed names present in the store come back; missing is listed but absent, so
        // it adds nothing.
        assertEquals(mapOf("b" to 2L), sweep(cache, listOf("b", "missing")))
    }

    @Test
    fun optionsAreEqualByFileNameAndFlag() {
        val options = SharedPreferencesOptions("printer_prefs", true)
        assertEquals(SharedPreferencesOptions("printer_prefs", true), options)
        assertEquals(SharedPreferencesOptions("printer_prefs", true).hashCode(), options.hashCode())
        assertNotEquals(SharedPreferencesOptions("printer_prefs", false), options)
        assertNotEquals(SharedPreferencesOptions("other", true), options)
        // A null file name differs from a named one, yet two null names are equal.
        assertNotEquals(SharedPreferencesOptions(null, true), options)
        assertEquals(SharedPreferencesOptions(null, true), SharedPreferencesOptions(null, true))
    }
}

/*
 * Checks NexoraDataStore against the SharedPreferences file it uses: keys are written directly and
 * read back through the store, and values saved through the store are checked after reloading.
 */
package com.norlatia.ragiincubator

import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NexoraDataStoreTest {
    private val context = RuntimeEnvironment.getApplication()
    private val store = NexoraDataStore(context)
    private val preferences = context.getSharedPreferences("nexora.device.data", Context.MODE_PRIVATE)

    @Test
    fun samplingIntervalIsClamped() {
        store.samplingIntervalMs = 500
        assertEquals(1000, store.samplingIntervalMs)
        store.samplingIntervalMs = 30_000
        assertEquals(10_000, store.samplingIntervalMs)
        preferences.edit().putInt("sensor.sampling_interval_ms", 50).commit()
        assertEquals(1000, store.samplingIntervalMs)
    }

    @Test
    fun profileFallsBackPerUuid() {
        // Only the temperature key is set, so every other UUID must keep its default.
        preferences.edit().putString("ble.temperature", "2A6E").commit()
        assertEquals(BleProfile.DEFAULT.copy(temperatureUuid = "2A6E"), store.bleProfile)
    }

    @Test
    fun historyKeepsNewestAndDiscardsMalformed() {
        // MAX_HISTORY + 1 readings are saved, so the oldest one, value 0.0, is dropped and 1.0
        // comes first.
        store.saveReadings(List(NexoraDataStore.MAX_HISTORY + 1) { SensorReading(SensorKind.VOC_RAW, it.toDouble(), it.toLong()) })
        val loaded = store.loadReadings()
        assertEquals(NexoraDataStore.MAX_HISTORY, loaded.size)
        assertEquals(1.0, loaded.first().value, 0.0)
        // One entry with an unknown kind empties the whole load, not just that entry.
        preferences.edit().putString("sensor.history", """[{"kind":"TEMPERATURE","value":37.0,"timestamp":1},{"kind":"PRESSURE","value":1,"timestamp":2}]""").commit()
        assertTrue(store.loadReadings().isEmpty())
    }

    @Test
    fun connectionLogKeepsNewestHundred() {
        // 101 events keep the newest 100, oldest first, so "attempt 0" is gone.
        repeat(101) { store.recordConnectionEvent(ConnectionEvent("CONNECTING", "attempt $it", it.toLong())) }
        val events = store.loadConnectionEvents()
        assertEquals(100, events.size)
        assertEquals("attempt 1", events.first().detail)
        assertEquals("attempt 100", events.last().detail)
    }
}

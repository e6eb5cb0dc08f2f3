/*
 * Persists device selection, connection settings, sensor units, the BLE profile, sensor reading
 * history and connection event history in one private SharedPreferences file. Each property reads
 * its key on every get and writes it with apply on every set, so this object caches nothing. Both
 * histories are stored as JSON array strings that are parsed or rewritten in full on each load or
 * save, and each has a cap on its length.
 */
package com.norlatia.ragiincubator

import android.content.Context
import android.util.Log
import org.json.JSONArray
import org.json.JSONObject

class NexoraDataStore(context: Context) {
    private val preferences = context.getSharedPreferences("nexora.device.data", Context.MODE_PRIVATE)

    var deviceAddress: String?
        get() = preferences.getString("device.address", null)
        set(value) = preferences.edit().putString("device.address", value).apply()

    var deviceName: String?
        get() = preferences.getString("device.name", null)
        set(value) = preferences.edit().putString("device.name", value).apply()

    var connectionMode: ConnectionMode
        get() = ConnectionMode.fromStored(preferences.getString("connection.mode", null))
        set(value) = preferences.edit().putString("connection.mode", value.name).apply()

    var lastTransport: ConnectionMode
        get() = ConnectionMode.fromStored(preferences.getString("connection.last_transport", null))
        set(value) = preferences.edit().putString("connection.last_transport", value.name).apply()

    /**
     * Defaults to true when the key was never written.
     */
    var autoReconnect: Boolean
        get() = preferences.getBoolean("connection.auto_reconnect", true)
        set(value) = preferences.edit().putBoolean("connection.auto_reconnect", value).apply()

    var temperatureUnit: String
        get() = preferences.getString("sensor.temperature_unit", "°C") ?: "°C"
        set(value) = preferences.edit().putString("sensor.temperature_unit", value).apply()

    /**
     * Clamped on both read and write: storing 500 saves 1000, and a stored 20000 reads back as
     * 10000.
     */
    var samplingIntervalMs: Int
        get() = preferences.getInt("sensor.sampling_interval_ms", 2000).coerceIn(1000, 10000)
        set(value) = preferences.edit().putInt("sensor.sampling_interval_ms", value.coerceIn(1000, 10000)).apply()

    /**
     * Each UUID falls back to BleProfile.DEFAULT separately when its key is missing.
     */
    var bleProfile: BleProfile
        get() = BleProfile(
            serviceUuid = preferences.getString("ble.service", BleProfile.DEFAULT.serviceUuid) ?: BleProfile.DEFAULT.serviceUuid,
            temperatureUuid = preferences.getString("ble.temperature", BleProfile.DEFAULT.temperatureUuid) ?: BleProfile.DEFAULT.temperatureUuid,
            humidityUuid = preferences.getString("ble.humidity", BleProfile.DEFAULT.humidityUuid) ?: BleProfile.DEFAULT.humidityUuid,
            vocUuid = preferences.getString("ble.voc", BleProfile.DEFAULT.vocUuid) ?: BleProfile.DEFAULT.vocUuid
        )
        set(value) = preferences.edit()
            .putString("ble.service", value.serviceUuid)
            .putString("ble.temperature", value.temperatureUuid)
            .putString("ble.humidity", value.humidityUuid)
            .putString("ble.voc", value.vocUuid)
            .apply()

    fun loadReadings(): List<SensorReading> {
        // No stored history gives an empty list.
        val encoded = preferences.getString("sensor.history", null) ?: return mutableListOf()
        return try {
            val array = JSONArray(encoded)
            // Any malformed entry or unknown kind name throws, and the catch below then drops the
            // whole history rather than keeping the readable part.
            MutableList(array.length()) { index ->
                val item = array.getJSONObject(index)
                SensorReading(
                    kind = SensorKind.valueOf(item.getString("kind")),
                    value = item.getDouble("value"),
                    timestamp = item.getLong("timestamp")
                )
            }.filterNot { it.value.isNaN() || it.value.isInfinite() }
        } catch (exception: Exception) {
            Log.w("NEXORA", "Could not read local sensor history.", exception)
            mutableListOf()
        }
    }

    fun saveReadings(readings: List<SensorReading>) {
        val array = JSONArray()
        // Only the newest MAX_HISTORY readings are kept: passing 5003 drops the first 3.
        readings.takeLast(MAX_HISTORY).forEach { reading ->
            array.put(
                JSONObject()
                    .put("kind", reading.kind.name)
                    .put("value", reading.value)
                    .put("timestamp", reading.timestamp)
            )
        }
        // Replaces the whole stored history string.
        preferences.edit().putString("sensor.history", array.toString()).apply()
    }

    fun clearReadings() {
        preferences.edit().remove("sensor.history").apply()
    }

    fun loadConnectionEvents(): List<ConnectionEvent> {
        val encoded = preferences.getString("connection.history", null) ?: return emptyList()
        return try {
            val array = JSONArray(encoded)
            // As with readings, one bad entry makes the whole list come back empty.
            MutableList(array.length()) { index ->
                val item = array.getJSONObject(index)
                ConnectionEvent(
                    state = item.getString("state"),
                    detail = item.getString("detail"),
                    timestamp = item.getLong("timestamp")
                )
            }
        } catch (exception: Exception) {
            Log.w("NEXORA", "Could not read local connection history.", exception)
            emptyList()
        }
    }

    fun recordConnectionEvent(event: ConnectionEvent) {
        // Keeps the newest 99 stored events plus the new one, so there are at most 100; if the
        // stored history cannot be read, it is replaced by just the new event.
        val events = loadConnectionEvents().takeLast(MAX_CONNECTION_EVENTS - 1) + event
        val array = JSONArray()
        events.forEach {
            array.put(
                JSONObject()
                    .put("state", it.state)
                    .put("detail", it.detail)
                    .put("timestamp", it.timestamp)
            )
        }
        preferences.edit().putString("connection.history", array.toString()).apply()
    }

    companion object {
        /**
         * Cap on stored sensor readings; public, so callers can size in-memory history to it.
         */
        const val MAX_HISTORY = 5000
        private const val MAX_CONNECTION_EVENTS = 100
    }
}

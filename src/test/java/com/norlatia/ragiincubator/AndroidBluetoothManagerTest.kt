/*
 * Runs AndroidBluetoothManager against Robolectric's Bluetooth shadows, prepared by SensorShadows,
 * without an activity. The listener copies every callback into lists, and states keeps only the
 * detail strings. Each test prepares a device or socket, calls connectClassic, connectBle or
 * startBleScan, pumps the loopers, and then checks readings, errors and state details in order.
 */
package com.norlatia.ragiincubator

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.os.Looper
import com.norlatia.ragiincubator.SensorShadows.adapter
import com.norlatia.ragiincubator.SensorShadows.characteristic
import com.norlatia.ragiincubator.SensorShadows.classicLines
import com.norlatia.ragiincubator.SensorShadows.connectGatt
import com.norlatia.ragiincubator.SensorShadows.device
import com.norlatia.ragiincubator.SensorShadows.notify
import com.norlatia.ragiincubator.SensorShadows.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList

@RunWith(RobolectricTestRunner::class)
class AndroidBluetoothManagerTest {
    /**
     * CopyOnWriteArrayList because Classic callbacks are added from the manager's executor thread
     * while the test thread reads.
     */
    private val states = CopyOnWriteArrayList<String>()
    private val errors = CopyOnWriteArrayList<String>()
    private val readings = CopyOnWriteArrayList<SensorReading>()
    private val devices = CopyOnWriteArrayList<BluetoothDevice>()
    private val manager = AndroidBluetoothManager(RuntimeEnvironment.getApplication(), object : AndroidBluetoothManager.Listener {
        override fun onState(state: AndroidBluetoothManager.State, detail: String) { states += detail }
        override fun onReading(reading: SensorReading) { readings += reading }
        override fun onDeviceFound(device: BluetoothDevice, rssi: Int) { devices += device }
        override fun onError(message: String) { errors += message }
    })

    private fun values() = readings.map { it.kind to it.value }

    @Test
    fun classicLinesKeepValuesInRangeAndReportErrorLines() {
        val device = device()
        // The first line yields three readings. The second is expected to yield none, because 250
        // and 101 are out of range. "sensor error" gives the single error, and "rh=40 error" still
        // gives humidity 40 without a second error.
        classicLines(device, "temp=37.5, rh=41, voc raw: 12000", "temperature: 250 humidity=101", "sensor error", "rh=40 error")
        manager.connectClassic(device)
        // Waits for the end of the stream first, then for all four readings.
        waitFor("the end of the stream") { "Bluetooth Classic connection closed" in states }
        waitFor("the readings") { readings.size == 4 }
        assertEquals(
            listOf(SensorKind.TEMPERATURE to 37.5, SensorKind.HUMIDITY to 41.0, SensorKind.VOC_RAW to 12000.0, SensorKind.HUMIDITY to 40.0),
            values(),
        )
        assertEquals(listOf("Sensor reported an unavailable or error state."), errors)
    }

    @Test
    fun failedClassicConnectIsReportedOnce() {
        val device = device()
        classicLines(device)
        // Closing the socket that the next connect receives makes connectClassic fail.
        device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")).close()
        manager.connectClassic(device)
        waitFor("the failure") { errors.isNotEmpty() }
        // Advancing the main looper 16 s lets any delayed work run, so the assertions show the
        // failure is still reported only once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(16))
        assertEquals(listOf("ESP32 is not reachable or the SPP connection was interrupted."), errors)
        assertEquals("Bluetooth Classic connection failed", states.last())
    }

    @Test
    fun bleDecodesSigBinaryAndTextAndRejectsBadValues() {
        val device = device()
        // A VOC UUID is set so the VOC characteristic is also read from the profile's service.
        val profile = BleProfile.DEFAULT.copy(vocUuid = "7b7e0004-7d7a-4f4e-9b8d-2f8c4a6d1000")
        manager.connectBle(device, profile)
        val sigTemperature = characteristic("2A6E", PROPERTY_NOTIFY)
        val humidity = characteristic(profile.humidityUuid, PROPERTY_NOTIFY)
        val voc = characteristic(profile.vocUuid, PROPERTY_NOTIFY)
        // Temperature is offered under a separate short-form service, and humidity and VOC under
        // the profile's service.
        val gatt = connectGatt(device, "181A" to listOf(sigTemperature), profile.serviceUuid to listOf(humidity, voc))
        notify(gatt, sigTemperature, byteArrayOf(0x18, 0xFC.toByte()))
        notify(gatt, sigTemperature, byteArrayOf(0x2C, 0x09))
        notify(gatt, humidity, " 41.5 ".toByteArray())
        notify(gatt, voc, byteArrayOf(0x10, 0x27))
        // Six notifications are sent, but four readings and two errors are expected: this one-byte
        // temperature value and the 100.5 humidity are rejected, while " 41.5 " is accepted after
        // trimming.
        notify(gatt, sigTemperature, byteArrayOf(0x18))
        notify(gatt, humidity, "100.5".toByteArray())
        assertEquals(
            listOf(SensorKind.TEMPERATURE to -10.0, SensorKind.TEMPERATURE to 23.48, SensorKind.HUMIDITY to 41.5, SensorKind.VOC_RAW to 10000.0),
            values(),
        )
        assertEquals(listOf("Invalid temperature measurement received.", "Out-of-range humidity measurement rejected."), errors)
    }

    @Test
    fun scanEndsWithOrWithoutDevices() {
        val device = device()
        manager.startBleScan()
        // Advancing 12 s lets the scan end; with no results, the last state says that nothing was
        // found.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertEquals("No compatible BLE devices found.", states.last())
        manager.startBleScan()
        val callback = shadowOf(adapter().bluetoothLeScanner).scanCallbacks.single()
        // The same device is reported twice, but the manager must hand it to the listener once.
        repeat(2) { callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -60, 0L)) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(12))
        assertEquals("Scan complete · select a device to connect.", states.last())
        assertEquals(1, devices.size)
    }

    @Test
    fun uuidFromExpandsShortFormsAndRefusesBadInput() {
        // Short forms of 4 or 8 hex digits, with spaces and an optional 0x prefix, expand into the
        // Bluetooth base UUID; a full UUID passes unchanged.
        assertEquals(UUID.fromString("00002a6e-0000-1000-8000-00805f9b34fb"), AndroidBluetoothManager.uuidFrom(" 0x2A6E "))
        assertEquals(UUID.fromString("7b7e0001-0000-1000-8000-00805f9b34fb"), AndroidBluetoothManager.uuidFrom("7B7E0001"))
        assertEquals(UUID.fromString(BleProfile.DEFAULT.serviceUuid), AndroidBluetoothManager.uuidFrom(BleProfile.DEFAULT.serviceUuid))
        // Empty input, 3 digits, free text and non-hex digits must all throw
        // IllegalArgumentException.
        listOf("", "2A6", "not-a-uuid", "GGGG").forEach { input ->
            assertThrows(IllegalArgumentException::class.java) { AndroidBluetoothManager.uuidFrom(input) }
        }
    }
}

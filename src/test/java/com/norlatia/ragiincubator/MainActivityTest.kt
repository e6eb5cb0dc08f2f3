/*
 * Launches MainActivity under Robolectric and drives it through the texts of its views, with
 * Bluetooth faked by SensorShadows. The store field is a second NexoraDataStore on the same
 * application, so values written before a launch are what the activity reads, and values it saves
 * are visible here. texts and click walk the whole decor view tree. click also idles the main
 * looper, so posted callbacks have run before the next assertion.
 */
package com.norlatia.ragiincubator

import android.app.AlertDialog
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_NOTIFY
import android.bluetooth.BluetoothGattCharacteristic.PROPERTY_READ
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path
import android.os.Looper
import android.widget.EditText
import android.widget.TextView
import com.norlatia.ragiincubator.SensorShadows.ADDRESS
import com.norlatia.ragiincubator.SensorShadows.adapter
import com.norlatia.ragiincubator.SensorShadows.characteristic
import com.norlatia.ragiincubator.SensorShadows.classicLines
import com.norlatia.ragiincubator.SensorShadows.connectGatt
import com.norlatia.ragiincubator.SensorShadows.device
import com.norlatia.ragiincubator.SensorShadows.idle
import com.norlatia.ragiincubator.SensorShadows.notify
import com.norlatia.ragiincubator.SensorShadows.views
import com.norlatia.ragiincubator.SensorShadows.waitFor
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val store = NexoraDataStore(RuntimeEnvironment.getApplication())

    /**
     * setup() runs the activity through create, start and resume, so the permission request and
     * auto reconnect in onCreate happen inside launch.
     */
    private fun launch(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java).setup()

    private fun MainActivity.texts() = views<TextView>(window.decorView).map { it.text.toString() }

    private fun MainActivity.click(label: String) =
        views<TextView>(window.decorView).first { it.text.toString() == label }.performClick().also { idle() }

    @Test
    fun startsWithStoredReadingsOnScreen() {
        val now = System.currentTimeMillis()
        // Readings stored before launch must appear formatted with one decimal and their unit.
        store.saveReadings(listOf(
            SensorReading(SensorKind.TEMPERATURE, 37.6, now),
            SensorReading(SensorKind.HUMIDITY, 55.0, now),
            SensorReading(SensorKind.VOC_RAW, 12000.0, now),
        ))
        val screen = launch().get().texts()
        println("MainActivity started; its screen:\n" + screen.filter(String::isNotEmpty).joinToString("\n"))
        assertTrue(screen.containsAll(listOf("Temperature: 37.6 °C", "Humidity: 55.0 % RH", "Raw VOC: 12000.0 raw")))
    }

    @Test
    fun bleFindAndConnectShowsReading() {
        val device = device()
        val activity = launch().get()
        activity.click("Find devices")
        val scanCallback = shadowOf(adapter().bluetoothLeScanner).scanCallbacks.single()
        // An RSSI of -61 produces the button label that is tapped next.
        scanCallback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, ScanResult(device, null, -61, 0L))
        idle()
        activity.click("Incubator · -61 dBm")
        // Tapping the device saves its address before any connection completes.
        assertEquals(ADDRESS, store.deviceAddress)
        val temperature = characteristic(BleProfile.DEFAULT.temperatureUuid, PROPERTY_NOTIFY)
        val gatt = connectGatt(device, BleProfile.DEFAULT.serviceUuid to listOf(temperature))
        notify(gatt, temperature, "37.5".toByteArray())
        assertTrue(activity.texts().contains("Temperature: 37.5 °C"))
        assertTrue(activity.texts().any { it.contains("CONNECTED  Services discovered") })
    }

    @Test
    fun classicConnectShowsReading() {
        val device = device()
        // Devices are listed in Classic mode only when bonded, so the device is bonded before
        // launch.
        shadowOf(adapter()).setBondedDevices(setOf(device))
        classicLines(device, "temp=37.4, rh=52.5")
        val activity = launch().get()
        // The transport choice must change before Find devices, or a BLE scan would run instead.
        activity.click("Classic")
        activity.click("Find devices")
        activity.click("Incubator")
        // Classic readings arrive from another thread, so the test polls instead of idling once.
        waitFor("the Classic reading") { activity.texts().contains("Humidity: 52.5 % RH") }
        assertTrue(activity.texts().contains("Temperature: 37.4 °C"))
        assertEquals(ConnectionMode.CLASSIC, store.lastTransport)
    }

    @Test
    fun reconnectsSavedDevice() {
        val device = device()
        launch().get().apply {
            // The first launch has no saved address, so Reconnect only shows the message.
            click("Reconnect")
            assertTrue(texts().contains("No saved device. Find one and tap it first."))
        }
        store.deviceAddress = ADDRESS
        store.deviceName = "Incubator"
        val activity = launch().get()
        // Exactly one GATT connection on the second launch shows that the activity reconnects at
        // start with the stored settings as they are.
        assertEquals(1, shadowOf(device).bluetoothGatts.size)
        assertTrue(activity.texts().containsAll(listOf("Saved device: Incubator", "CONNECTING: Connecting to BLE GATT server")))
    }

    @Test
    fun disconnectClosesConnection() {
        store.deviceAddress = ADDRESS
        val device = device()
        val activity = launch().get()
        // The GATT comes from the reconnect made at launch with the saved address.
        val gatt = connectGatt(device, BleProfile.DEFAULT.serviceUuid to listOf(characteristic(BleProfile.DEFAULT.temperatureUuid, PROPERTY_NOTIFY)))
        activity.click("Disconnect")
        assertTrue(shadowOf(gatt).isClosed)
        assertTrue(activity.texts().contains("DISCONNECTED: Disconnected by the user"))
    }

    @Test
    fun readingIsStoredAndSurvivesRestart() {
        val controller = launch()
        // onReading is called directly on the test thread, bypassing the manager.
        controller.get().onReading(SensorReading(SensorKind.TEMPERATURE, 37.8, System.currentTimeMillis()))
        assertTrue(controller.get().texts().contains("Temperature: 37.8 °C"))
        assertEquals(37.8, store.loadReadings().single().value, 0.0)
        // After the activity is destroyed, a fresh launch must read the reading back from the
        // store.
        controller.pause().stop().destroy()
        assertTrue(launch().get().texts().contains("Temperature: 37.8 °C"))
    }

    @Test
    fun fahrenheitShowsConverted() {
        store.saveReadings(listOf(SensorReading(SensorKind.TEMPERATURE, 37.5, System.currentTimeMillis())))
        val activity = launch().get()
        activity.click("°F")
        // 37.5 °C becomes 37.5 * 9 / 5 + 32 = 99.5 °F on screen, while the store keeps 37.5.
        assertTrue(activity.texts().contains("Temperature: 99.5 °F"))
        assertEquals("°F", store.temperatureUnit)
        assertEquals(37.5, store.loadReadings().single().value, 0.0)
    }

    @Test
    fun clearEmptiesValuesAndHistory() {
        store.saveReadings(listOf(SensorReading(SensorKind.HUMIDITY, 50.0, System.currentTimeMillis())))
        val activity = launch().get()
        activity.click("Clear history")
        assertTrue(activity.texts().contains("Humidity: --"))
        assertTrue(store.loadReadings().isEmpty())
    }

    @Test
    fun windowChoiceDecidesWhatTheGraphDraws() {
        // The reading is 30 minutes old: outside the default 1-minute window, but inside the
        // 1-hour one.
        store.saveReadings(listOf(SensorReading(SensorKind.TEMPERATURE, 37.0, System.currentTimeMillis() - 30 * 60_000L)))
        val activity = launch().get()
        // The first HistoryGraph is the temperature graph, because graphs are added in SensorKind
        // order.
        val temperatureGraph = views<HistoryGraph>(activity.window.decorView).first()
        assertTrue(drawn(temperatureGraph).contains("Waiting for sensor data"))
        activity.click("1 h")
        assertTrue(drawn(temperatureGraph).contains("dot"))
    }

    /** What the graph draws: its texts, and "dot" or "line" for the plotted readings. */
    private fun drawn(graph: HistoryGraph): List<String> {
        val calls = mutableListOf<String>()
        // draw is called directly, without layout. Only these three calls are recorded; other
        // drawing goes to the base Canvas.
        graph.draw(object : Canvas() {
            override fun drawText(text: String, x: Float, y: Float, paint: Paint) { calls += text }
            override fun drawCircle(cx: Float, cy: Float, radius: Float, paint: Paint) { calls += "dot" }
            override fun drawPath(path: Path, paint: Paint) { calls += "line" }
        })
        return calls
    }

    @Test
    fun profileDialogStoresValidProfileForNextConnection() {
        val activity = launch().get()
        // Short forms and a blank VOC field are accepted and stored as typed.
        saveProfile(activity, "FFF0", "2A6E", "FFF2", "")
        assertEquals(BleProfile("FFF0", "2A6E", "FFF2", ""), store.bleProfile)
        val device = device()
        store.deviceAddress = ADDRESS
        activity.click("Reconnect")
        val temperature = characteristic("2A6E", PROPERTY_NOTIFY)
        // The reconnect must use the new profile, so the service and temperature UUIDs are the
        // ones just saved.
        val gatt = connectGatt(device, "FFF0" to listOf(temperature))
        notify(gatt, temperature, "36.9".toByteArray())
        assertTrue(activity.texts().contains("Temperature: 36.9 °C"))
    }

    @Test
    fun profileDialogRefusesInvalidOrEmptyField() {
        val activity = launch().get()
        saveProfile(activity, "FFF0", "not-a-uuid", "FFF2", "")
        assertEquals("Temperature UUID is not valid; the saved profile is kept.", ShadowToast.getTextOfLatestToast())
        // An empty required field is refused like an invalid one, and the store still holds
        // DEFAULT after both attempts.
        saveProfile(activity, "FFF0", "FFF1", "", "")
        assertEquals("Humidity UUID is not valid; the saved profile is kept.", ShadowToast.getTextOfLatestToast())
        assertEquals(BleProfile.DEFAULT, store.bleProfile)
    }

    private fun saveProfile(activity: MainActivity, vararg fields: String) {
        activity.click("BLE profile")
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // Values fill the dialog's EditTexts in tree order, which is the order of
        // showProfileDialog's inputs, so four values are needed.
        views<EditText>(dialog.window!!.decorView).forEachIndexed { index, input -> input.setText(fields[index]) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    @Test
    fun enteredIntervalPacesBleReads() {
        val device = device()
        val activity = launch().get()
        store.deviceAddress = ADDRESS
        // single() works because the interval field is the only EditText on the main screen.
        views<EditText>(activity.window.decorView).single().setText("3000")
        activity.click("Save interval")
        activity.click("Reconnect")
        // A read-only characteristic with a preset value, so readings come from periodic reads
        // rather than notifications.
        val temperature = characteristic(BleProfile.DEFAULT.temperatureUuid, PROPERTY_READ, "37.0".toByteArray())
        connectGatt(device, BleProfile.DEFAULT.serviceUuid to listOf(temperature))
        assertTrue(activity.texts().contains("Temperature: 37.0 °C"))
        temperature.setValue("37.2".toByteArray())
        // The new value must not appear 1 ms before the 3000 ms interval ends, and must appear
        // once it has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999))
        assertFalse(activity.texts().contains("Temperature: 37.2 °C"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))
        assertTrue(activity.texts().contains("Temperature: 37.2 °C"))
    }
}

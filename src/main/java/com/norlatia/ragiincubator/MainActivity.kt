/*
 * Builds the whole screen in code and keeps it in step with AndroidBluetoothManager and
 * NexoraDataStore. onCreate adds widgets to root in call order, reloads stored readings, asks for
 * Bluetooth permissions and may reconnect to the saved device. The manager reports back through
 * the Listener methods, and those methods update the status line, the log, the device buttons and
 * the readings. Every setting change is written to the store at once. showReadings redraws all
 * values and graphs from the in-memory history. The static saveBleProfile runs when the profile
 * dialog's Save button is pressed, through BleProfileSaveAction.
 */
package com.norlatia.ragiincubator

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.app.AlertDialog
import android.bluetooth.BluetoothDevice
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.text.InputType
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RadioButton
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The start. One scrolling screen, built in code, joins AndroidBluetoothManager's jobs, the values
 * and settings kept by NexoraDataStore and one HistoryGraph per SensorKind.
 */
@SuppressLint("MissingPermission", "SetTextI18n")
class MainActivity : Activity(), AndroidBluetoothManager.Listener {
    /**
     * Holds every persisted setting, the saved device, the readings and the connection log; the
     * screen reads from it and writes to it directly.
     */
    private lateinit var store: NexoraDataStore
    private lateinit var bluetooth: AndroidBluetoothManager
    /**
     * In-memory copy of the stored readings in arrival order, oldest first; showReadings draws
     * only from this list.
     */
    private val history = mutableListOf<SensorReading>()
    /**
     * Filled in onCreate for every SensorKind, so getValue in showReadings always finds an entry.
     */
    private val values = mutableMapOf<SensorKind, TextView>()
    private val graphs = mutableMapOf<SensorKind, HistoryGraph>()
    /**
     * Starts at the first window, 60_000 ms ("1 min"), which matches the window radio group's
     * initial selection 0; it is not persisted.
     */
    private var windowMs = WINDOWS.first().second
    /**
     * text, row and choices all append here, so the screen order is the order of calls in
     * onCreate.
     */
    private lateinit var root: LinearLayout
    private lateinit var statusText: TextView
    private lateinit var errorText: TextView
    private lateinit var savedDeviceText: TextView
    private lateinit var deviceList: LinearLayout
    private lateinit var logText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        store = NexoraDataStore(this)
        bluetooth = AndroidBluetoothManager(this, this)
        root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(16), dp(8), dp(16), dp(16))
        }
        setContentView(ScrollView(this).apply { addView(root) })

        // These lateinit views must be assigned before any listener callback or helper touches
        // them; onCreate assigns them first.
        statusText = text("Disconnected").apply { setTextColor(ACCENT) }
        errorText = text("").apply { setTextColor(ERROR) }
        savedDeviceText = text("")
        // The lambda uses deviceList, which is assigned a few lines later; that works only because
        // it runs on a later tap. Found devices belong to the old transport, so the list is
        // cleared on a switch.
        choices(listOf("BLE", "Classic"), store.connectionMode.ordinal) { index ->
            store.connectionMode = ConnectionMode.entries[index]
            deviceList.removeAllViews()
        }
        row(button("Find devices", ::findDevices), button("Reconnect", ::reconnect), button("Disconnect", ::disconnect))
        // Unlike text(), this view is added with also(root::addView), so it sits below the button
        // row.
        deviceList = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }.also(root::addView)

        // Value lines are added before the pickers and graphs, so they appear at the top of the
        // readings block.
        SensorKind.entries.forEach { kind -> values[kind] = text("").apply { textSize = 20f } }
        choices(WINDOWS.map { it.first }, 0) { index ->
            windowMs = WINDOWS[index].second
            showReadings()
        }
        // Any stored unit other than FAHRENHEIT preselects Celsius, and the store receives the
        // unit string itself.
        choices(listOf(CELSIUS, FAHRENHEIT), if (store.temperatureUnit == FAHRENHEIT) 1 else 0) { index ->
            store.temperatureUnit = if (index == 1) FAHRENHEIT else CELSIUS
            showReadings()
        }
        SensorKind.entries.forEach { kind ->
            text(kind.label)
            // Graphs are created in SensorKind order, each 160 dp tall, under its label.
            graphs[kind] = HistoryGraph(this).also {
                root.addView(it, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(160)))
            }
        }
        // Both the store and the in-memory list are emptied, so the redraw shows "--" for every
        // value.
        root.addView(button("Clear history") {
            store.clearReadings()
            history.clear()
            showReadings()
        })

        text("Sampling interval (ms)")
        val intervalInput = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER
            setText(store.samplingIntervalMs.toString())
        }
        row(intervalInput, button("Save interval") {
            // toIntOrNull drops text that is not a number or does not fit an Int, such as
            // "99999999999", and leaves the store unchanged.
            intervalInput.text.toString().toIntOrNull()?.let { store.samplingIntervalMs = it }
            // The field is rewritten from the store, so the user sees the value actually kept; the
            // store clamps it, so 500 becomes 1000.
            intervalInput.setText(store.samplingIntervalMs.toString())
        })
        root.addView(CheckBox(this).apply {
            text = "Reconnect at start"
            isChecked = store.autoReconnect
            setOnCheckedChangeListener { _, checked -> store.autoReconnect = checked }
        })
        root.addView(button("BLE profile", ::showProfileDialog))
        text("Connection log")
        logText = text("")

        // History has to be loaded before the first showReadings, or stored values would not
        // appear until the next reading.
        history += store.loadReadings()
        showReadings()
        showLog()
        showSavedDevice()
        requestBluetoothPermissions()
        // Auto reconnect needs both the flag and a saved address. It runs right after the
        // permission request is sent.
        if (store.autoReconnect && store.deviceAddress != null) reconnect()
    }

    override fun onDestroy() {
        // The manager is released before the activity itself is torn down.
        bluetooth.release()
        super.onDestroy()
    }

    /**
     * Each state change is also written to the stored log, so the log view below is refreshed from
     * the store and not from memory.
     */
    override fun onState(state: AndroidBluetoothManager.State, detail: String) = runOnUiThread {
        statusText.text = "${state.name}: $detail"
        store.recordConnectionEvent(ConnectionEvent(state.name, detail, System.currentTimeMillis()))
        showLog()
    }

    /**
     * Only the newest message is shown; nothing in this class clears it.
     */
    override fun onError(message: String) = runOnUiThread { errorText.text = message }

    override fun onDeviceFound(device: BluetoothDevice, rssi: Int) = runOnUiThread {
        // The label takes the name, or the address when there is no name, plus the RSSI, for
        // example "Incubator · -61 dBm".
        addDevice(device, "${device.name ?: device.address} · $rssi dBm")
    }

    override fun onReading(reading: SensorReading) {
        history += reading
        // The store keeps only the newest MAX_HISTORY readings, and so does the screen.
        if (history.size > NexoraDataStore.MAX_HISTORY) history.removeAt(0)
        // The whole list is saved again on every reading.
        store.saveReadings(history)
        showReadings()
    }

    private fun findDevices() {
        deviceList.removeAllViews()
        // When Bluetooth is off, only the status line says so and nothing is searched.
        if (!bluetooth.isBluetoothEnabled()) {
            statusText.text = "Bluetooth is disabled. Turn it on to find devices."
        } else if (store.connectionMode == ConnectionMode.BLE) {
            // Results arrive later through onDeviceFound. In Classic mode, bonded devices are
            // listed at once, with no RSSI.
            bluetooth.startBleScan(store.bleProfile)
        } else {
            bluetooth.bondedDevices().forEach { addDevice(it, it.name ?: it.address) }
        }
    }

    private fun addDevice(device: BluetoothDevice, label: String) {
        deviceList.addView(button(label) {
            // The mode at tap time is stored as lastTransport, so Reconnect later uses the same
            // transport even if the radio choice changes.
            val mode = store.connectionMode
            store.deviceAddress = device.address
            store.deviceName = device.name ?: device.address
            store.lastTransport = mode
            showSavedDevice()
            if (mode == ConnectionMode.CLASSIC) bluetooth.connectClassic(device)
            else bluetooth.connectBle(device, store.bleProfile, store.samplingIntervalMs)
        })
    }

    private fun reconnect() {
        // run sets the message and yields Unit, so the function returns without connecting.
        val address = store.deviceAddress
            ?: return run { statusText.text = "No saved device. Find one and tap it first." }
        // Uses the transport of the last tapped device, not the current mode choice.
        bluetooth.connectSaved(address, store.lastTransport, store.bleProfile, store.samplingIntervalMs)
    }

    /**
     * The manager stays silent when the user disconnects, so the screen and the log say it here.
     */
    private fun disconnect() {
        bluetooth.disconnect()
        // Going through onState records the event in the stored log, like events from the manager.
        onState(AndroidBluetoothManager.State.DISCONNECTED, "Disconnected by the user")
    }

    private fun showSavedDevice() {
        savedDeviceText.text = "Saved device: ${store.deviceName ?: "none"}"
    }

    /**
     * Readings stay in °C; the temperature value and its graph are converted when °F is chosen.
     */
    private fun showReadings() {
        // Conversion happens on copies, so history and the store keep °C; 37.5 °C becomes 37.5 * 9
        // / 5 + 32 = 99.5 °F.
        val unit = store.temperatureUnit
        SensorKind.entries.forEach { kind ->
            val readings = history.filter { it.kind == kind }.map {
                if (kind == SensorKind.TEMPERATURE && unit == FAHRENHEIT) it.copy(value = it.value * 9 / 5 + 32) else it
            }
            // The when covers each enum entry, so a new SensorKind needs its unit label here.
            val shownUnit = when (kind) {
                SensorKind.TEMPERATURE -> unit
                SensorKind.HUMIDITY -> "% RH"
                SensorKind.VOC_RAW -> "raw"
            }
            // The last filtered reading is the newest. Locale.US keeps a dot as the decimal mark,
            // and a kind with no readings shows "--".
            val latest = readings.lastOrNull()?.let { "%.1f %s".format(Locale.US, it.value, shownUnit) } ?: "--"
            values.getValue(kind).text = "${kind.label}: $latest"
            // The graph gets every reading of the kind together with windowMs; MainActivityTest
            // shows that a 30-minute-old reading is not drawn under the 1-minute window.
            graphs.getValue(kind).render(readings, windowMs, shownUnit)
        }
    }

    private fun showLog() {
        val format = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        // asReversed lists the newest event first. Two spaces separate time, state and detail, as
        // in "12:00:01  CONNECTED  Services discovered".
        logText.text = store.loadConnectionEvents().asReversed()
            .joinToString("\n") { "${format.format(Date(it.timestamp))}  ${it.state}  ${it.detail}" }
    }

    private fun showProfileDialog() {
        val profile = store.bleProfile
        val form = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        // The order of this list must match BleProfileSaveAction's arguments and saveBleProfile's
        // destructuring: service, temperature, humidity, VOC.
        val inputs = listOf(
            "Service UUID" to profile.serviceUuid,
            "Temperature UUID" to profile.temperatureUuid,
            "Humidity UUID" to profile.humidityUuid,
            "VOC UUID (optional)" to profile.vocUuid,
        ).map { (label, value) ->
            form.addView(TextView(this).apply { text = label })
            EditText(this).apply { setText(value) }.also(form::addView)
        }
        val save = BleProfileSaveAction(inputs[0], inputs[1], inputs[2], inputs[3], this)
        // Cancel passes no listener, so it only closes the dialog and keeps the stored profile.
        AlertDialog.Builder(this)
            .setTitle("BLE profile")
            .setView(form)
            .setPositiveButton("Save") { _, _ -> save() }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun requestBluetoothPermissions() {
        // From API 31 (S), scanning and connecting need BLUETOOTH_SCAN and BLUETOOTH_CONNECT; on
        // older versions, ACCESS_FINE_LOCATION is requested instead.
        val needed = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            listOf(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT)
        } else {
            listOf(Manifest.permission.ACCESS_FINE_LOCATION)
        }
        // Only permissions not yet granted are requested, and no request is made when all are
        // granted.
        val missing = needed.filter { checkSelfPermission(it) != PackageManager.PERMISSION_GRANTED }
        if (missing.isNotEmpty()) requestPermissions(missing.toTypedArray(), PERMISSION_REQUEST)
    }

    /**
     * Adds the view to root immediately, so each call also fixes the view's place on the screen.
     */
    private fun text(value: String): TextView = TextView(this).apply { text = value }.also(root::addView)

    /**
     * Does not add the button anywhere; the caller places it in a row, in deviceList or in root.
     */
    private fun button(label: String, action: () -> Unit): Button =
        Button(this).apply {
            text = label
            setOnClickListener { action() }
        }

    private fun row(vararg views: View) {
        root.addView(LinearLayout(this).apply { views.forEach { addView(it) } })
    }

    /**
     * Buttons need generated ids so the RadioGroup can track the checked one. The listener maps
     * the id back to a child index, which equals the label index because the buttons are the
     * group's only children. The initial check is set before the listener is attached, so it does
     * not fire onChoice.
     */
    private fun choices(labels: List<String>, selected: Int, onChoice: (Int) -> Unit) {
        root.addView(RadioGroup(this).apply {
            orientation = LinearLayout.HORIZONTAL
            labels.forEachIndexed { index, label ->
                addView(RadioButton(context).apply {
                    id = View.generateViewId()
                    text = label
                    isChecked = index == selected
                })
            }
            setOnCheckedChangeListener { group, id -> onChoice(group.indexOfChild(group.findViewById(id))) }
        })
    }

    /**
     * Converts dp to pixels and truncates; at density 2.0, dp(16) is 32 px.
     */
    private fun dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    companion object {
        private const val PERMISSION_REQUEST = 1
        private const val CELSIUS = "°C"
        private const val FAHRENHEIT = "°F"
        private const val ACCENT = 0xFF35E0A5.toInt()
        private const val ERROR = 0xFFFF8A80.toInt()
        // Label and window length in milliseconds; the first entry is the default.
        private val WINDOWS = listOf(
            "1 min" to 60_000L,
            "10 min" to 600_000L,
            "1 h" to 3_600_000L,
            "6 h" to 21_600_000L,
            "24 h" to 86_400_000L,
        )

        /**
         * The BLE profile dialog's save action. Each field must parse with uuidFrom, short forms
         * included; the VOC field may stay blank. A field that does not parse keeps the stored
         * profile and tells the user which one.
         */
        @JvmStatic
        fun saveBleProfile(
            serviceInput: EditText,
            temperatureInput: EditText,
            humidityInput: EditText,
            vocInput: EditText,
            activity: MainActivity,
        ) {
            val fields = listOf(
                "Service" to serviceInput,
                "Temperature" to temperatureInput,
                "Humidity" to humidityInput,
                "VOC" to vocInput,
            ).map { (name, input) -> name to input.text.toString().trim() }
            // Fields are checked in list order and the first failure is the one reported. An empty
            // field fails too, because uuidFrom rejects "", except a blank VOC field.
            val invalid = fields.firstOrNull { (name, value) ->
                !(name == "VOC" && value.isEmpty()) &&
                    runCatching { AndroidBluetoothManager.uuidFrom(value) }.isFailure
            }
            // Returning before any write means a partly valid profile is never stored.
            if (invalid != null) {
                Toast.makeText(activity, "${invalid.first} UUID is not valid; the saved profile is kept.", Toast.LENGTH_LONG).show()
                return
            }
            val (service, temperature, humidity, voc) = fields.map { it.second }
            // The trimmed text is stored as typed, not the expanded UUID, so "FFF0" stays "FFF0".
            activity.store.bleProfile = BleProfile(service, temperature, humidity, voc)
            Toast.makeText(activity, "BLE profile saved.", Toast.LENGTH_SHORT).show()
        }
    }
}

/*
 * Connects to a sensor board over either Bluetooth Classic serial or BLE GATT and turns what
 * arrives into temperature, humidity and raw VOC readings for a Listener. BLE scanning reports
 * each new address once and stops itself after a fixed time. The Classic path opens an RFCOMM
 * socket on one background thread and parses key/value text lines. The BLE path finds standard
 * Environmental Sensing and profile-configured characteristics, then runs a one-at-a-time queue of
 * subscribe and read operations, refilled by a main-thread poll. A generation counter, bumped by
 * disconnect, lets late callbacks and timeouts from an earlier connection see that they are stale
 * and do nothing.
 */
package com.norlatia.ragiincubator

import android.annotation.SuppressLint
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCallback
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.bluetooth.BluetoothSocket
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanResult
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.util.ArrayDeque
import java.util.Locale
import java.util.UUID
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.regex.Pattern

/**
 * Each connect call first runs disconnect, so at most one Classic socket or GATT connection is
 * held at a time. Call release only when finished, because the shut-down executor accepts no
 * further Classic connections.
 */
class AndroidBluetoothManager(
    context: Context,
    private val listener: Listener,
) {

    /**
     * RECEIVING is reported again for every accepted value, not just the first, so listeners see
     * it repeatedly while data flows.
     */
    enum class State { DISCONNECTED, SCANNING, CONNECTING, CONNECTED, RECEIVING, ERROR }

    /**
     * onReading is always posted through the main-looper handler. The other callbacks run directly
     * on whichever thread raised them: the caller, the I/O executor or a Bluetooth callback
     * thread.
     */
    interface Listener {
        fun onState(state: State, detail: String)
        fun onReading(reading: SensorReading)
        /**
         * Fires once per device address per scan, with the signal strength of the first result
         * seen for that address.
         */
        fun onDeviceFound(device: BluetoothDevice, rssi: Int)
        fun onError(message: String)
    }

    /**
     * Holding the application context rather than the passed one avoids keeping a shorter-lived
     * context alive, and it is what connectGatt receives.
     */
    private val appContext = context.applicationContext
    /**
     * Null when the device has no Bluetooth; the entry points treat null as unavailable hardware.
     */
    private val adapter: BluetoothAdapter? = (appContext.getSystemService(Context.BLUETOOTH_SERVICE)
        as? BluetoothManager)?.adapter
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * A single thread, so a new Classic connect task waits until the previous read loop returns;
     * disconnect ends that loop by closing its socket.
     */
    private val ioExecutor: ExecutorService = Executors.newSingleThreadExecutor()
    /**
     * Addresses already reported in the current scan; cleared when each scan starts.
     */
    private val scanResults = mutableSetOf<String>()
    private var scanCallback: ScanCallback? = null
    private var scanTimeout: Runnable? = null
    private var connectTimeout: Runnable? = null
    /**
     * Bumped by disconnect and by the Classic timeout. Each connection captures the value it
     * started with, and work that finds a different value treats itself as stale. Volatile because
     * the executor thread reads it.
     */
    @Volatile private var connectionGeneration = 0L

    /**
     * Written on the executor thread and closed from the caller or the main thread, hence
     * volatile.
     */
    @Volatile private var socket: BluetoothSocket? = null

    @Volatile private var gatt: BluetoothGatt? = null
    /**
     * Read later in onServicesDiscovered, so it must be set before connectGatt starts.
     */
    private var requestedProfile = BleProfile.DEFAULT
    /**
     * Pending subscribe and read steps; Android allows one GATT request at a time, so they run
     * strictly in order.
     */
    private val operations = ArrayDeque<GattOperation>()
    /**
     * Characteristics with no notify or indicate support; the poll re-reads these every
     * samplingIntervalMs.
     */
    private val readableCharacteristics = mutableListOf<BluetoothGattCharacteristic>()
    /**
     * Keyed by characteristic UUID: first is the sensor kind, second marks standard binary
     * encoding, third marks a raw VOC binary value.
     */
    private val characteristicKinds =
        mutableMapOf<UUID, Triple<SensorKind, Boolean, Boolean>>()
    private var operationInFlight = false
    private var inFlightUuid: UUID? = null
    /**
     * Clamped on each BLE connect, e.g. 500 becomes 1000 and 20000 becomes 10000.
     */
    private var samplingIntervalMs = DEFAULT_INTERVAL_MS.toLong()
    private var readPoll: Runnable? = null

    private val customTemperatureId =
        UUID.fromString(BleProfile.DEFAULT.temperatureUuid)
    private val customHumidityId =
        UUID.fromString(BleProfile.DEFAULT.humidityUuid)
    /**
     * Standard 16-bit IDs expanded to full UUIDs by uuidFrom: the Environmental Sensing service
     * and its Temperature and Humidity characteristics.
     */
    private val environmentalServiceId = uuidFrom("181A")
    private val environmentalTemperatureId = uuidFrom("2A6E")
    private val environmentalHumidityId = uuidFrom("2A6F")
    /**
     * Client Characteristic Configuration descriptor; writing an enable value to it makes the
     * peripheral start notifications or indications.
     */
    private val cccdId = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")
    /**
     * Serial Port Profile UUID, used to open the RFCOMM socket.
     */
    private val sppId = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")

    fun isBluetoothEnabled(): Boolean =
        adapter?.isEnabled == true

    /**
     * Sorted by name, falling back to the address when the name is null.
     */
    @SuppressLint("MissingPermission")
    fun bondedDevices(): List<BluetoothDevice> =
        adapter?.bondedDevices.orEmpty().sortedBy { it.name ?: it.address }

    @SuppressLint("MissingPermission")
    fun startBleScan(profile: BleProfile = BleProfile.DEFAULT) {
        val bluetoothAdapter = adapter ?: return error("This device does not have Bluetooth.")
        if (!bluetoothAdapter.isEnabled) return error("Bluetooth is disabled. Turn it on and try again.")
        // Stops any earlier scan first so its callback and timeout cannot outlive the new one.
        stopScan()
        val scanner = bluetoothAdapter.bluetoothLeScanner
            ?: return error("BLE scanning is unavailable.")
        scanResults.clear()
        // SCANNING is reported before the profile check, so an invalid UUID produces SCANNING
        // followed by ERROR.
        listener.onState(State.SCANNING, "Scanning for compatible BLE devices")
        try {
            // Parsed only to fail early; the scan itself has no filter, so every advertising
            // device is reported.
            uuidFrom(profile.serviceUuid)
        } catch (_: IllegalArgumentException) {
            return error("Saved BLE profile contains an invalid service UUID.")
        }
        val callback = object : ScanCallback() {
            override fun onScanResult(callbackType: Int, result: ScanResult) {
                // Results without an address cannot be deduplicated and are skipped.
                val address = result.device.address ?: return
                if (scanResults.add(address)) listener.onDeviceFound(result.device, result.rssi)
            }

            override fun onScanFailed(errorCode: Int) {
                stopScan()
                error("BLE scan failed ($errorCode). Check Bluetooth and permission settings.")
            }
        }
        scanCallback = callback
        try {
            scanner.startScan(callback)
        } catch (_: SecurityException) {
            return error("Bluetooth scan permission is required.")
        } catch (_: IllegalStateException) {
            return error("BLE scanning is not currently available.")
        }
        // After SCAN_DURATION_MS the scan stops itself and reports DISCONNECTED with a message
        // that depends on whether anything was found.
        scanTimeout = Runnable {
            stopScan()
            if (scanResults.isEmpty()) listener.onState(State.DISCONNECTED, "No compatible BLE devices found.")
            else listener.onState(State.DISCONNECTED, "Scan complete · select a device to connect.")
        }.also { mainHandler.postDelayed(it, SCAN_DURATION_MS) }
    }

    @SuppressLint("MissingPermission")
    fun stopScan() {
        // Clears the timeout and the callback, so a second call with nothing running does nothing.
        scanTimeout?.let(mainHandler::removeCallbacks)
        scanTimeout = null
        scanCallback?.let { callback ->
            try { adapter?.bluetoothLeScanner?.stopScan(callback) }
            catch (_: SecurityException) { listener.onError("Bluetooth scan permission was revoked.") }
        }
        scanCallback = null
    }

    @SuppressLint("MissingPermission")
    fun connectClassic(device: BluetoothDevice) {
        // disconnect bumps the generation; reading it right afterwards makes this attempt the
        // owner of the new value.
        disconnect()
        val generation = connectionGeneration
        listener.onState(State.CONNECTING, "Connecting over Bluetooth Classic SPP")
        // Acts only if this attempt is still current and the socket never connected. It bumps the
        // generation itself, so when the blocked connect() finally returns or throws, the worker
        // sees it is stale and stays silent.
        connectTimeout = Runnable {
            if (generation == connectionGeneration && socket?.isConnected != true) {
                connectionGeneration++
                closeSocket()
                listener.onState(State.ERROR, "Bluetooth Classic connection timed out")
                listener.onError("ESP32 did not accept the Bluetooth Classic connection in time.")
            }
        }.also { mainHandler.postDelayed(it, CONNECT_TIMEOUT_MS) }
        ioExecutor.execute {
            try {
                val bluetoothAdapter = adapter ?: throw IllegalStateException("Bluetooth is unavailable.")
                // An active discovery slows socket connects, so it is cancelled before connecting.
                bluetoothAdapter.cancelDiscovery()
                val connectedSocket = device.createRfcommSocketToServiceRecord(sppId)
                // A disconnect issued while the socket was being created has already moved the
                // generation, so the socket is discarded here.
                if (generation != connectionGeneration) {
                    connectedSocket.close()
                    return@execute
                }
                // Stored before the blocking connect so disconnect or the timeout can close it,
                // which makes connect() throw and frees the thread.
                socket = connectedSocket
                connectedSocket.connect()
                // Checked again because the generation may have moved while connect() blocked.
                if (generation != connectionGeneration) {
                    connectedSocket.close()
                    return@execute
                }
                connectTimeout?.let(mainHandler::removeCallbacks)
                connectTimeout = null
                listener.onState(State.CONNECTED, "Bluetooth Classic socket connected")
                // Blocks this executor thread until the stream ends or the connection is
                // abandoned.
                readClassicTelemetry(connectedSocket, generation)
            } catch (exception: Exception) {
                Log.w(TAG, "Bluetooth Classic connection attempt failed.", exception)
                // Only the current attempt reports; failures from abandoned attempts, such as a
                // socket closed by disconnect, are only logged.
                if (generation == connectionGeneration) {
                    connectTimeout?.let(mainHandler::removeCallbacks)
                    connectTimeout = null
                    closeSocket()
                    listener.onState(State.ERROR, "Bluetooth Classic connection failed")
                    listener.onError(classicError(exception))
                }
            }
        }
    }

    /**
     * Reads newline-terminated text until end of stream, interruption by release, a newer
     * generation, a replaced socket or loss of connection.
     */
    private fun readClassicTelemetry(connectedSocket: BluetoothSocket, generation: Long) {
        try {
            val reader = BufferedReader(InputStreamReader(connectedSocket.inputStream, Charsets.UTF_8))
            while (!Thread.currentThread().isInterrupted &&
                generation == connectionGeneration &&
                connectedSocket == socket &&
                connectedSocket.isConnected) {
                // readLine returns null at end of stream, which ends the loop normally.
                val line = reader.readLine() ?: break
                // All three patterns are searched on the same line, so "temp=21.5 humidity=40
                // voc=1200" yields three readings. Only the first match of each pattern in a line
                // is used.
                val temperature = TEMP_PATTERN.matcher(line)
                val humidity = HUMIDITY_PATTERN.matcher(line)
                val voc = VOC_PATTERN.matcher(line)
                var receivedValue = false
                if (temperature.find()) {
                    // Out-of-range values are dropped silently here, whereas the BLE path reports
                    // them as errors.
                    temperature.group(1)?.toDoubleOrNull()?.takeIf { it in -100.0..200.0 }?.let {
                        deliverReading(SensorKind.TEMPERATURE, it)
                        receivedValue = true
                    }
                }
                if (humidity.find()) {
                    humidity.group(1)?.toDoubleOrNull()?.takeIf { it in 0.0..100.0 }?.let {
                        deliverReading(SensorKind.HUMIDITY, it)
                        receivedValue = true
                    }
                }
                if (voc.find()) {
                    voc.group(1)?.toDoubleOrNull()?.takeIf { it in 0.0..65535.0 }?.let {
                        deliverReading(SensorKind.VOC_RAW, it)
                        receivedValue = true
                    }
                }
                if (receivedValue && generation == connectionGeneration) {
                    listener.onState(State.RECEIVING, "Receiving valid Bluetooth Classic telemetry")
                }
                // Error words count only when the line carried no usable value, so "temp=20 error"
                // still counts as a good reading.
                if (!receivedValue &&
                    (line.contains("unavailable", true) || line.contains("error", true))) {
                    listener.onError("Sensor reported an unavailable or error state.")
                }
            }
        } catch (exception: Exception) {
            // Closing the socket from disconnect raises an exception here; it is not reported
            // because the generation has moved or the socket is no longer connected.
            if (generation == connectionGeneration && connectedSocket.isConnected) {
                listener.onError(classicError(exception))
            }
        } finally {
            try { connectedSocket.close() }
            catch (exception: Exception) { Log.w(TAG, "Could not close Bluetooth socket.", exception) }
            // Only the current connection clears the field and reports DISCONNECTED, so a stale
            // loop cannot overwrite a newer connection's state.
            if (generation == connectionGeneration) {
                if (socket == connectedSocket) socket = null
                listener.onState(State.DISCONNECTED, "Bluetooth Classic connection closed")
            }
        }
    }

    @SuppressLint("MissingPermission")
    fun connectBle(
        device: BluetoothDevice,
        profile: BleProfile = BleProfile.DEFAULT,
        readIntervalMs: Int = DEFAULT_INTERVAL_MS,
    ) {
        disconnect()
        requestedProfile = profile
        // Clamped to MIN_INTERVAL_MS..MAX_INTERVAL_MS; only used when some characteristic must be
        // polled.
        samplingIntervalMs = readIntervalMs
            .coerceIn(MIN_INTERVAL_MS, MAX_INTERVAL_MS)
            .toLong()
        listener.onState(State.CONNECTING, "Connecting to BLE GATT server")
        // Fires on the main thread; if the connected callback cleared it first it never runs.
        connectTimeout = Runnable {
            gatt?.let {
                listener.onState(State.ERROR, "BLE connection timed out")
                listener.onError("The BLE device did not connect in time.")
                closeGatt(it)
            }
        }.also { mainHandler.postDelayed(it, CONNECT_TIMEOUT_MS) }
        try {
            // autoConnect false makes a direct connection attempt, and TRANSPORT_LE forces LE on
            // dual-mode devices. Every GATT callback compares its handle against this field.
            gatt = device.connectGatt(appContext, false, gattCallback, BluetoothDevice.TRANSPORT_LE)
            // A null handle means no connection was started, so no callback will arrive to cancel
            // the timeout.
            if (gatt == null) {
                connectTimeout?.let(mainHandler::removeCallbacks)
                connectTimeout = null
                listener.onState(State.ERROR, "BLE connection could not be started")
                listener.onError("The BLE GATT connection could not be started.")
            }
        } catch (_: SecurityException) {
            connectTimeout?.let(mainHandler::removeCallbacks)
            connectTimeout = null
            listener.onState(State.ERROR, "Bluetooth permission required")
            listener.onError("Bluetooth connect permission is required.")
        }
    }

    @SuppressLint("MissingPermission")
    fun connectSaved(
        address: String,
        mode: ConnectionMode,
        profile: BleProfile = BleProfile.DEFAULT,
        readIntervalMs: Int = DEFAULT_INTERVAL_MS,
    ) {
        val bluetoothAdapter = adapter ?: return error("Bluetooth is unavailable.")
        if (!bluetoothAdapter.isEnabled) return error("Bluetooth is disabled.")
        try {
            // getRemoteDevice throws IllegalArgumentException for a malformed address, caught
            // below.
            val device = bluetoothAdapter.getRemoteDevice(address)
            if (mode == ConnectionMode.CLASSIC) connectClassic(device)
            else connectBle(device, profile, readIntervalMs)
        } catch (_: IllegalArgumentException) {
            error("The saved device address is invalid.")
        } catch (_: SecurityException) {
            error("Bluetooth connect permission is required.")
        }
    }

    @SuppressLint("MissingPermission")
    fun disconnect() {
        // Bumped first so any work in flight sees itself as stale before its resources are closed.
        connectionGeneration++
        stopScan()
        connectTimeout?.let(mainHandler::removeCallbacks)
        connectTimeout = null
        closeSocket()
        // The field is cleared before closing, so callbacks raised during close fail their
        // currentGatt != gatt check.
        val gattToClose = gatt
        gatt = null
        // Same lock kickGattQueue holds, so the queue is never cleared halfway through starting an
        // operation.
        synchronized(this) {
            operations.clear()
            readableCharacteristics.clear()
            characteristicKinds.clear()
            operationInFlight = false
            inFlightUuid = null
        }
        readPoll?.let(mainHandler::removeCallbacks)
        readPoll = null
        try {
            // disconnect ends the link; close releases the client handle, after which no callbacks
            // are delivered.
            gattToClose?.disconnect()
            gattToClose?.close()
        } catch (_: SecurityException) {
            listener.onError("Bluetooth permission is required to disconnect.")
        }
    }

    fun release() {
        // shutdownNow also interrupts the executor thread, which the Classic read loop checks.
        disconnect()
        ioExecutor.shutdownNow()
    }

    @SuppressLint("MissingPermission")
    private val gattCallback = object : BluetoothGattCallback() {
        override fun onConnectionStateChange(
            currentGatt: BluetoothGatt,
            status: Int,
            newState: Int,
        ) {
            if (currentGatt != gatt) return
            // Any failing status ends the connection: the timeout is cancelled, the handle closed
            // and DISCONNECTED reported after ERROR.
            if (status != BluetoothGatt.GATT_SUCCESS) {
                connectTimeout?.let(mainHandler::removeCallbacks)
                connectTimeout = null
                listener.onState(State.ERROR, "BLE GATT error $status")
                listener.onError("BLE connection failed (GATT status $status).")
                closeGatt(currentGatt)
                listener.onState(State.DISCONNECTED, "BLE disconnected")
                return
            }
            when (newState) {
                BluetoothProfile.STATE_CONNECTED -> {
                    connectTimeout?.let(mainHandler::removeCallbacks)
                    connectTimeout = null
                    listener.onState(State.CONNECTED, "BLE GATT connected · discovering services")
                    // discoverServices returns false when discovery cannot start; the link stays
                    // open but nothing is read.
                    if (!currentGatt.discoverServices()) {
                        listener.onState(State.ERROR, "BLE service discovery could not start")
                        listener.onError("Could not start BLE service discovery.")
                    }
                }
                // A clean remote disconnect closes the handle; the field is cleared by closeGatt.
                BluetoothProfile.STATE_DISCONNECTED -> {
                    closeGatt(currentGatt)
                    listener.onState(State.DISCONNECTED, "BLE device disconnected")
                }
            }
        }

        override fun onServicesDiscovered(currentGatt: BluetoothGatt, status: Int) {
            if (currentGatt != gatt) return
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener.onError("BLE service discovery failed (status $status).")
                listener.onState(State.ERROR, "BLE service discovery failed")
                return
            }
            // Read once so all lookups use the profile chosen at connect time.
            val profile = requestedProfile
            val selected = mutableListOf<SensorCharacteristic>()
            // Standard characteristics are marked sigBinary true, which decides both their
            // decoding and their lower priority.
            currentGatt.getService(environmentalServiceId)?.let { service ->
                service.getCharacteristic(environmentalTemperatureId)?.let { characteristic ->
                    selected += SensorCharacteristic(characteristic, SensorKind.TEMPERATURE, true)
                }
                service.getCharacteristic(environmentalHumidityId)?.let { characteristic ->
                    selected += SensorCharacteristic(characteristic, SensorKind.HUMIDITY, true)
                }
            }
            // An invalid custom UUID is reported, but the standard characteristics already
            // collected are still used.
            try {
                val customService = currentGatt.getService(uuidFrom(profile.serviceUuid))
                val temperatureId = uuidFrom(profile.temperatureUuid)
                val humidityId = uuidFrom(profile.humidityUuid)
                customService?.getCharacteristic(temperatureId)
                    ?.let { selected += SensorCharacteristic(it, SensorKind.TEMPERATURE, false) }
                customService?.getCharacteristic(humidityId)
                    ?.let { selected += SensorCharacteristic(it, SensorKind.HUMIDITY, false) }
                // The VOC characteristic is optional; a blank UUID skips it.
                profile.vocUuid.takeIf(String::isNotBlank)?.let { vocUuid ->
                    customService?.getCharacteristic(uuidFrom(vocUuid))
                        ?.let {
                            selected += SensorCharacteristic(
                                characteristic = it,
                                kind = SensorKind.VOC_RAW,
                                sigBinary = false,
                                rawVoc = true,
                            )
                        }
                }
            } catch (_: IllegalArgumentException) {
                listener.onError("Saved BLE profile contains an invalid UUID.")
            }
            // Custom profile characteristics win over the standard ones for the same sensor kind.
            val discovered = selected
                .distinctBy { it.characteristic.uuid }
                .sortedBy { it.sigBinary }
                .distinctBy { it.kind }
            // Example: standard temperature and humidity plus a custom temperature leave custom
            // temperature and standard humidity, because the stable sort puts sigBinary false
            // first and distinctBy keeps the first per kind. Empty means nothing to read.
            if (discovered.isEmpty()) {
                listener.onState(State.ERROR, "No supported sensor characteristics found")
                listener.onError("No Environmental Sensing or configured NEXORA sensor characteristics were found.")
                return
            }
            // Cleared before rebuilding so a repeated discovery does not duplicate queued steps.
            operations.clear()
            characteristicKinds.clear()
            discovered.forEach { sensor ->
                val supportsSubscription = sensor.characteristic.properties and
                    (BluetoothGattCharacteristic.PROPERTY_NOTIFY or
                        BluetoothGattCharacteristic.PROPERTY_INDICATE) != 0
                // Subscribing is preferred; only characteristics without notify or indicate are
                // read, and only those are polled later.
                when {
                    supportsSubscription -> operations += GattOperation.Subscribe(sensor.characteristic)
                    sensor.characteristic.properties and
                        BluetoothGattCharacteristic.PROPERTY_READ != 0 -> {
                        operations += GattOperation.Read(sensor.characteristic)
                        readableCharacteristics += sensor.characteristic
                    }
                    else -> listener.onError("${sensor.kind.label} characteristic cannot be read or subscribed to.")
                }
                // Stored for every discovered sensor, even one that can be neither read nor
                // subscribed.
                characteristicKinds[sensor.characteristic.uuid] =
                    Triple(sensor.kind, sensor.sigBinary, sensor.rawVoc)
            }
            listener.onState(State.CONNECTED, "Services discovered · enabling sensor updates")
            // Starts the first queued step; later steps start from the completion callbacks.
            kickGattQueue(currentGatt)
            scheduleReadPoll(currentGatt)
        }

        // Completion of a subscription frees the single slot; a failure is reported but the queue
        // still moves on.
        override fun onDescriptorWrite(
            currentGatt: BluetoothGatt,
            descriptor: BluetoothGattDescriptor,
            status: Int,
        ) {
            if (currentGatt != gatt) return
            synchronized(this@AndroidBluetoothManager) {
                operationInFlight = false
                inFlightUuid = null
            }
            if (status != BluetoothGatt.GATT_SUCCESS) {
                listener.onError("Could not enable notifications for ${descriptor.characteristic.uuid}.")
            }
            kickGattQueue(currentGatt)
        }

        override fun onCharacteristicRead(
            currentGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            status: Int,
        ) {
            if (currentGatt != gatt) return
            synchronized(this@AndroidBluetoothManager) {
                operationInFlight = false
                inFlightUuid = null
            }
            if (status == BluetoothGatt.GATT_SUCCESS) {
                // Uses the characteristic's stored value, which is where this callback delivers
                // the read result.
                handleCharacteristic(characteristic, characteristic.value)
            } else {
                listener.onError("Could not read sensor characteristic ${characteristic.uuid}.")
            }
            kickGattQueue(currentGatt)
        }

        // Overload used on Android versions before 13; notifications are not queued steps, so the
        // in-flight flag is not touched.
        @Deprecated("Deprecated in Android 13")
        override fun onCharacteristicChanged(
            currentGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
        ) {
            if (currentGatt == gatt) handleCharacteristic(characteristic, characteristic.value)
        }

        // Android 13+ overload that passes the value directly instead of through the
        // characteristic.
        override fun onCharacteristicChanged(
            currentGatt: BluetoothGatt,
            characteristic: BluetoothGattCharacteristic,
            value: ByteArray,
        ) {
            if (currentGatt == gatt) handleCharacteristic(characteristic, value)
        }
    }

    /**
     * Example: with a 2000 ms interval and two read-only characteristics, two Read steps are
     * appended every 2 s.
     */
    private fun scheduleReadPoll(currentGatt: BluetoothGatt) {
        // Removes a poll left from an earlier discovery before scheduling a new one.
        readPoll?.let(mainHandler::removeCallbacks)
        if (readableCharacteristics.isEmpty()) return
        readPoll = object : Runnable {
            override fun run() {
                // Returning without re-posting ends the chain once the connection has changed.
                if (gatt !== currentGatt) return
                synchronized(this@AndroidBluetoothManager) {
                    readableCharacteristics.forEach { characteristic ->
                        operations += GattOperation.Read(characteristic)
                    }
                }
                kickGattQueue(currentGatt)
                mainHandler.postDelayed(this, samplingIntervalMs)
            }
        }.also { mainHandler.postDelayed(it, samplingIntervalMs) }
    }

    @Synchronized
    @SuppressLint("MissingPermission")
    private fun kickGattQueue(currentGatt: BluetoothGatt) {
        // At most one GATT operation may be pending, and the queue resumes from the read and
        // descriptor-write callbacks. The poll runs on the main thread and the callbacks on a
        // Bluetooth thread, so the queue and the in-flight flag are changed under this lock.
        if (operationInFlight || currentGatt != gatt || operations.isEmpty()) return
        // Removes the step first, so one that fails to start is dropped rather than retried.
        val started = when (val operation = operations.removeFirst()) {
            is GattOperation.Subscribe -> {
                val characteristic = operation.characteristic
                inFlightUuid = characteristic.uuid
                // Only enables local delivery; the descriptor write below tells the peripheral to
                // send.
                val registered = currentGatt.setCharacteristicNotification(characteristic, true)
                val descriptor = characteristic.getDescriptor(cccdId)
                if (registered && descriptor != null) {
                    // Indication is chosen whenever the characteristic supports it, otherwise
                    // notification.
                    val value = if (characteristic.properties and
                        BluetoothGattCharacteristic.PROPERTY_INDICATE != 0) {
                        BluetoothGattDescriptor.ENABLE_INDICATION_VALUE
                    } else {
                        BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
                    }
                    writeDescriptor(currentGatt, descriptor, value)
                } else {
                    listener.onError("Could not subscribe to ${characteristic.uuid}.")
                    // A failed subscription counts as not started, so the queue moves to the next
                    // step.
                    false
                }
            }
            is GattOperation.Read -> {
                operationInFlight = true
                inFlightUuid = operation.characteristic.uuid
                currentGatt.readCharacteristic(operation.characteristic)
            }
        }
        // Nothing is pending, so the next step is tried at once; the recursion ends when the queue
        // is empty or a step starts. The lock is reentrant, so the nested call does not block.
        if (!started) {
            operationInFlight = false
            inFlightUuid = null
            kickGattQueue(currentGatt)
        }
    }

    @SuppressLint("MissingPermission")
    private fun writeDescriptor(
        currentGatt: BluetoothGatt,
        descriptor: BluetoothGattDescriptor,
        value: ByteArray,
    ): Boolean {
        // Marked in flight before the write so onDescriptorWrite, not a concurrent kick, starts
        // the next step.
        operationInFlight = true
        inFlightUuid = descriptor.characteristic.uuid
        descriptor.value = value
        // Returns whether the write was queued; false lets kickGattQueue skip to the next step.
        return currentGatt.writeDescriptor(descriptor)
    }

    private fun handleCharacteristic(
        characteristic: BluetoothGattCharacteristic,
        bytes: ByteArray?,
    ) {
        // Null bytes and UUIDs no longer in the map (e.g. after disconnect cleared it) are
        // ignored.
        val value = bytes ?: return
        val mapping = characteristicKinds[characteristic.uuid] ?: return
        val reading = when {
            // Standard and raw VOC values are decoded as 2-byte integers; other custom
            // characteristics carry decimal text, e.g. " 23.5\n" becomes 23.5.
            mapping.second || mapping.third -> {
                // Little-endian 16-bit value; SIG temperature is signed, SIG values are scaled by 0.01.
                if (value.size != 2) null else {
                    // Example: bytes 0x2C, 0x09 give code 0x092C = 2348, so a temperature of
                    // 23.48.
                    val code = (value[0].toInt() and 0xFF) or
                        ((value[1].toInt() and 0xFF) shl 8)
                    when {
                        // Raw VOC is not scaled: bytes 0x00, 0x01 give 256.0.
                        mapping.third -> code.toDouble()
                        // Example: bytes 0x18, 0xFC give 0xFC18 = 64536; the sign bit is set, so
                        // 64536 - 65536 = -1000 and the temperature is -10.00.
                        mapping.first == SensorKind.TEMPERATURE && code and 0x8000 != 0 ->
                            (code - 0x10000) / 100.0
                        mapping.first == SensorKind.TEMPERATURE || mapping.first == SensorKind.HUMIDITY ->
                            code / 100.0
                        else -> code.toDouble()
                    }
                }
            }
            else -> String(value, Charsets.UTF_8).trim().toDoubleOrNull()
        }
        if (reading == null) {
            listener.onError("Invalid ${mapping.first.label.lowercase(Locale.US)} measurement received.")
            return
        }
        // Same bounds the Classic path uses; NaN and infinity fail isFinite.
        val valid = when (mapping.first) {
            SensorKind.TEMPERATURE -> reading.isFinite() && reading in -100.0..200.0
            SensorKind.HUMIDITY -> reading.isFinite() && reading in 0.0..100.0
            SensorKind.VOC_RAW -> reading.isFinite() && reading in 0.0..65535.0
        }
        if (!valid) {
            listener.onError("Out-of-range ${mapping.first.label.lowercase(Locale.US)} measurement rejected.")
            return
        }
        listener.onState(State.RECEIVING, "Receiving valid BLE telemetry")
        deliverReading(mapping.first, reading)
    }

    /**
     * The timestamp is taken when the post runs on the main thread, not when the bytes arrived.
     */
    private fun deliverReading(kind: SensorKind, value: Double) {
        mainHandler.post {
            listener.onReading(SensorReading(kind, value, System.currentTimeMillis()))
        }
    }

    /**
     * The field is nulled even if close throws.
     */
    private fun closeSocket() {
        try { socket?.close() }
        catch (exception: Exception) { Log.w(TAG, "Could not close Bluetooth socket.", exception) }
        finally { socket = null }
    }

    @SuppressLint("MissingPermission")
    private fun closeGatt(target: BluetoothGatt) {
        if (target == gatt) gatt = null
        try { target.close() } catch (_: SecurityException) {
            listener.onError("Bluetooth permission is required to close the GATT connection.")
        }
    }

    /**
     * Sends the same text as an ERROR state and as an error message.
     */
    private fun error(message: String) {
        listener.onState(State.ERROR, message)
        listener.onError(message)
    }

    /**
     * Security and I/O failures get fixed messages; anything else uses its own message when
     * present.
     */
    private fun classicError(exception: Exception): String = when (exception) {
        is SecurityException -> "Bluetooth permission is required for this device."
        is IOException -> "ESP32 is not reachable or the SPP connection was interrupted."
        else -> exception.message ?: "Bluetooth Classic connection failed."
    }

    /**
     * rawVoc defaults to false, so only the VOC entry built in onServicesDiscovered sets it.
     */
    private data class SensorCharacteristic(
        val characteristic: BluetoothGattCharacteristic,
        val kind: SensorKind,
        val sigBinary: Boolean,
        val rawVoc: Boolean = false,
    )

    /**
     * Queued GATT steps; Subscribe ends in onDescriptorWrite and Read in onCharacteristicRead.
     */
    private sealed interface GattOperation {
        data class Subscribe(val characteristic: BluetoothGattCharacteristic) : GattOperation
        data class Read(val characteristic: BluetoothGattCharacteristic) : GattOperation
    }

    companion object {
        private const val TAG = "NEXORA"
        private const val SCAN_DURATION_MS = 12_000L
        /**
         * Shared by the Classic and BLE connect timeouts.
         */
        private const val CONNECT_TIMEOUT_MS = 15_000L
        private const val MIN_INTERVAL_MS = 1_000
        private const val MAX_INTERVAL_MS = 10_000
        private const val DEFAULT_INTERVAL_MS = 2_000
        /**
         * Case-insensitive: a key, then ":" or "=", then a decimal, e.g. "Temp: 23.5" or "RH=45".
         * The VOC pattern allows no minus sign.
         */
        private val TEMP_PATTERN = Pattern.compile(
            "(?i)\\b(?:temperature|temp)\\s*[:=]\\s*(-?\\d+(?:\\.\\d+)?)",
        )
        private val HUMIDITY_PATTERN = Pattern.compile(
            "(?i)\\b(?:relative\\s+humidity|humidity|rh)\\s*[:=]\\s*(-?\\d+(?:\\.\\d+)?)",
        )
        private val VOC_PATTERN = Pattern.compile(
            "(?i)\\b(?:voc(?:\\s+raw)?|raw\\s+voc)\\s*[:=]\\s*(\\d+(?:\\.\\d+)?)",
        )

        /**
         * Example: "181A" or "0x181A" becomes 0000181a-0000-1000-8000-00805f9b34fb, and an 8-digit
         * ID fills the first group. Other input must be a full UUID, or UUID.fromString throws
         * IllegalArgumentException, which callers catch.
         */
        fun uuidFrom(input: String): UUID {
            val normalized = input.trim().removePrefix("0x").removePrefix("0X")
            return when (normalized.length) {
                4 -> UUID.fromString(
                    "0000${normalized.lowercase(Locale.US)}-0000-1000-8000-00805f9b34fb",
                )
                8 -> UUID.fromString("${normalized.lowercase(Locale.US)}-0000-1000-8000-00805f9b34fb")
                else -> UUID.fromString(normalized)
            }
        }
    }

}

/*
 * Test helpers that set Robolectric's Bluetooth shadows up as one fake sensor at a fixed address.
 * adapter and device give an enabled adapter and a named device. classicLines preloads the Classic
 * socket with lines. characteristic and connectGatt offer GATT services on the connection the
 * manager opened, then simulate the connect. notify delivers characteristic bytes, idle and
 * waitFor pump the main looper, and views walks a view tree. connectGatt must come after a call
 * that opened a GATT connection, since it takes the newest one.
 */
package com.norlatia.ragiincubator

import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattService
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import org.junit.Assert.fail
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.util.UUID

/** Robolectric's Bluetooth shadows set up as the incubator's ESP32 sensor (shared/NOTES.md). */
object SensorShadows {
    const val ADDRESS = "24:6F:28:AA:BB:CC"
    /**
     * The standard Serial Port Profile UUID used for the RFCOMM socket.
     */
    private val spp = UUID.fromString("00001101-0000-1000-8000-00805f9b34fb")
    /**
     * The standard client characteristic configuration descriptor UUID.
     */
    private val cccd = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb")

    fun adapter(): BluetoothAdapter =
        RuntimeEnvironment.getApplication().getSystemService(BluetoothManager::class.java)!!.adapter
            .also { shadowOf(it).setEnabled(true) }

    fun device(name: String = "Incubator"): BluetoothDevice =
        adapter().getRemoteDevice(ADDRESS).also { shadowOf(it).setName(name) }

    /** The Classic socket the next connect gets, already holding the sensor's lines and their end. */
    fun classicLines(device: BluetoothDevice, vararg lines: String) {
        // Each line ends with a newline, and closing the feeder ends the stream, which the manager
        // reports as the closed connection.
        shadowOf(device.createRfcommSocketToServiceRecord(spp)).inputStreamFeeder.apply {
            lines.forEach { write("$it\n".toByteArray()) }
            flush()
            close()
        }
    }

    fun characteristic(uuid: String, properties: Int, value: ByteArray? = null) =
        BluetoothGattCharacteristic(AndroidBluetoothManager.uuidFrom(uuid), properties, 0).apply {
            // The descriptor is present so enabling notifications has something to write.
            addDescriptor(BluetoothGattDescriptor(cccd, BluetoothGattDescriptor.PERMISSION_WRITE))
            value?.let { setValue(it) }
        }

    /** Offers each service's characteristics on the connection that connectBle opened, and connects it. */
    fun connectGatt(device: BluetoothDevice, vararg services: Pair<String, List<BluetoothGattCharacteristic>>): BluetoothGatt {
        // The newest GATT is the one opened by the latest connect.
        val gatt = shadowOf(device).bluetoothGatts.last()
        services.forEach { (uuid, characteristics) ->
            val service = BluetoothGattService(AndroidBluetoothManager.uuidFrom(uuid), BluetoothGattService.SERVICE_TYPE_PRIMARY)
            characteristics.forEach {
                service.addCharacteristic(it)
                // Without this allowance, the shadow does not deliver notifications for the
                // characteristic.
                shadowOf(gatt).allowCharacteristicNotification(it)
            }
            shadowOf(gatt).addDiscoverableService(service)
        }
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED)
        // Idling runs service discovery and the callbacks before the caller continues.
        idle()
        return gatt
    }

    fun notify(gatt: BluetoothGatt, characteristic: BluetoothGattCharacteristic, bytes: ByteArray) {
        // Calls the app's GATT callback directly with the bytes, then idles so results posted to
        // the main thread appear.
        shadowOf(gatt).gattCallback.onCharacteristicChanged(gatt, characteristic, bytes)
        idle()
    }

    fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Classic callbacks come on the manager's executor thread. */
    fun waitFor(what: String, condition: () -> Boolean) {
        // Up to 300 tries with 10 ms sleeps, about 3 s plus idle time, before the test fails.
        repeat(300) {
            idle()
            if (condition()) return
            Thread.sleep(10)
        }
        fail("Timed out waiting for $what")
    }

    inline fun <reified T : View> views(root: View): List<T> = allViews(root).filterIsInstance<T>()

    /**
     * Depth-first with the root first, so the list follows layout order and first() finds the
     * earliest view.
     */
    fun allViews(root: View): List<View> =
        listOf(root) + if (root is ViewGroup) (0 until root.childCount).flatMap { allViews(root.getChildAt(it)) } else emptyList()
}

package com.norlatia.ragiincubator

/**
 * The two transports AndroidBluetoothManager offers. A missing or unknown stored name reads as BLE.
 */
enum class ConnectionMode {
    BLE,
    CLASSIC;

    companion object {
        fun fromStored(name: String?): ConnectionMode = entries.firstOrNull { it.name == name } ?: BLE
    }
}

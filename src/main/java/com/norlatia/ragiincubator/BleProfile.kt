/*
 * Holds the Bluetooth LE UUID strings for one service and its temperature, humidity and VOC
 * characteristics.
 */
package com.norlatia.ragiincubator

data class BleProfile(
    val serviceUuid: String,
    val temperatureUuid: String,
    val humidityUuid: String,
    val vocUuid: String = ""
) {
    companion object {
        /**
         * Fallback profile; vocUuid keeps its constructor default.
         */
        val DEFAULT = BleProfile(
            serviceUuid = "7b7e0001-7d7a-4f4e-9b8d-2f8c4a6d1000",
            temperatureUuid = "7b7e0002-7d7a-4f4e-9b8d-2f8c4a6d1000",
            humidityUuid = "7b7e0003-7d7a-4f4e-9b8d-2f8c4a6d1000"
        )
    }
}

package com.norlatia.ragiincubator

/**
 * The three values the incubator's sensor reports; label names each in messages and on the screen.
 */
enum class SensorKind(val label: String) {
    TEMPERATURE("Temperature"),
    HUMIDITY("Humidity"),
    VOC_RAW("Raw VOC")
}

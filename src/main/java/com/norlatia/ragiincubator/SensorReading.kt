/*
 * Holds one immutable sensor measurement: its kind, numeric value and timestamp.
 */
package com.norlatia.ragiincubator

/**
 * Two readings are equal only when kind, value and timestamp all match.
 */
data class SensorReading(
    val kind: SensorKind,
    val value: Double,
    val timestamp: Long
)

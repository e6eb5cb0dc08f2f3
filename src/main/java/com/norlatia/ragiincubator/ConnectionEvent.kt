/*
 * Immutable record pairing a connection state and detail text with a timestamp.
 */
package com.norlatia.ragiincubator

data class ConnectionEvent(
    val state: String,
    val detail: String,
    val timestamp: Long
)

/*
 * Holds one serial transfer with its sequence number, direction, raw bytes and hex text.
 */
package com.elvano.smartscale.sdk

data class RawSerialEvent(
    val sequence: Long,
    val timestamp: Long,
    val direction: SerialDirection,
    val bytes: ByteArray,
    val hex: String,
    val receivedElapsedNanos: Long = 0L,
)

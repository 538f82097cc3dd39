/*
 * Carries one scale reading; weight and status flags stay null when unknown, valid and error give
 * the parse outcome, and elapsed times default to 0.
 */
package com.elvano.smartscale.sdk

data class WeightEvent(
    val timestamp: Long,
    val protocol: SerialProtocol,
    val weightKg: Double?,
    val unit: String = "kg",
    val stable: Boolean? = null,
    val zero: Boolean? = null,
    val tare: Boolean? = null,
    val overload: Boolean? = null,
    val rawHex: String,
    val valid: Boolean,
    val error: String? = null,
    val receivedElapsedNanos: Long = 0L,
    val parsedElapsedNanos: Long = 0L
)

/*
 * Holds a connection state with optional config, detected protocol and error details, stamped in
 * epoch milliseconds at creation.
 */
package com.elvano.smartscale.sdk

data class SerialState(
    val state: SerialConnectionState,
    val effectiveConfig: SerialConfig? = null,
    val detectedProtocol: SerialProtocol? = null,
    val errorCode: String? = null,
    val message: String = "",
    val timestamp: Long = System.currentTimeMillis()
)

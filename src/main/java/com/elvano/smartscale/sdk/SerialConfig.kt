/*
 * Holds the line settings and protocol for one endpoint; stopBits is a Float, so fractional values
 * such as 1.5 fit.
 */
package com.elvano.smartscale.sdk

data class SerialConfig(
    val endpointId: String,
    val baudRate: Int,
    val dataBits: Int,
    val stopBits: Float,
    val parity: SerialParity,
    val flowControl: SerialFlowControl,
    val protocol: SerialProtocol,
)

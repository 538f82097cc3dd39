/*
 * Describes one serial endpoint by id, display name, transport type and path; the vendor and
 * product ids default to null, and portIndex defaults to 0.
 */
package com.elvano.smartscale.sdk

data class SerialEndpoint(
    val id: String,
    val displayName: String,
    val transport: SerialTransportType,
    val path: String,
    val vendorId: Int? = null,
    val productId: Int? = null,
    val portIndex: Int = 0,
)

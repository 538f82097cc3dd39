/*
 * Identifies one USB device port by ids, names and port index.
 */
package com.elvano.smartscale.sdk

data class UsbHostPortDescriptor(
    val deviceId: Int,
    val deviceName: String,
    val displayName: String,
    val vendorId: Int,
    val productId: Int,
    val portIndex: Int
)

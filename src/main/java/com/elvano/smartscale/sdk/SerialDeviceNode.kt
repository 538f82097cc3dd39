/*
 * Describes a device found by its path; vendor and product ids are optional and default to null.
 */
package com.elvano.smartscale.sdk

data class SerialDeviceNode(
    val path: String,
    val vendorId: Int? = null,
    val productId: Int? = null,
)

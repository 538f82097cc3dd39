package com.elvano.smartscale.sdk

/**
 * Scanner-like external keyboard devices registered in Android InputManager.
 */
data class ScannerDeviceInfo(
    val id: Int,
    val name: String,
    val vendorId: Int,
    val productId: Int,
    val external: Boolean,
    val keyboardType: Int,
)

/*
 * Carries a snapshot of scanner devices, stamped in wall-clock milliseconds when it is created.
 */
package com.elvano.smartscale.sdk

data class ScannerDevicesChangedEvent(
    val devices: List<ScannerDeviceInfo>,
    val timestamp: Long = System.currentTimeMillis(),
)

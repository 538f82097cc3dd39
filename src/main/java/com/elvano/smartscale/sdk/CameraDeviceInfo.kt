/*
 * Describes one camera: identifier, display label, lens facing and capability names.
 */
package com.elvano.smartscale.sdk

data class CameraDeviceInfo(
    val id: String,
    val label: String,
    val lensFacing: String,
    val capabilities: List<String>,
)

/*
 * Describes one captured image: file path, optional Base64 data, dimensions and capture time.
 */
package com.elvano.smartscale.sdk

data class CameraCaptureResult(
    val filePath: String,
    val base64: String? = null,
    val width: Int = 0,
    val height: Int = 0,
    val timestamp: Long = System.currentTimeMillis(),
)

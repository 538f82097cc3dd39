/*
 * Identifies a printer for selection: identifier and human-readable display name.
 */
package com.elvano.smartscale.sdk

data class PrinterDeviceInfo(val id: String, val displayName: String)

/*
 * Connection states PrinterController moves through, from DISCONNECTED via CONNECTING to CONNECTED
 * or ERROR.
 */
package com.elvano.smartscale.sdk

enum class PrinterState { DISCONNECTED, CONNECTING, CONNECTED, ERROR }

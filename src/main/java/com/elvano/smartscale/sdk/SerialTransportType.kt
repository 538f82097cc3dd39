/*
 * Tells on-board UART nodes apart from USB serial adapters when endpoints are resolved.
 */
package com.elvano.smartscale.sdk

enum class SerialTransportType {
    BOARD_UART,
    USB_SERIAL
}

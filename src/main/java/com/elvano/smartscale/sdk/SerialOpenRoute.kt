/*
 * Names the two ways to open an endpoint, as chosen by SerialEndpointResolver.openRoute.
 */
package com.elvano.smartscale.sdk

enum class SerialOpenRoute {
    BOARD_UART,
    USB_HOST
}

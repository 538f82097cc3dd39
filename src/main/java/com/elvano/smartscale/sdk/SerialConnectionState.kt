/*
 * Four states a serial connection can be in: disconnected, connecting, connected or error.
 */
package com.elvano.smartscale.sdk

enum class SerialConnectionState {
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR,
}

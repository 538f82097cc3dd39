/*
 * Marks which way serial data travels: RX for received bytes, TX for sent ones.
 */
package com.elvano.smartscale.sdk

enum class SerialDirection {
    RX,
    TX,
}

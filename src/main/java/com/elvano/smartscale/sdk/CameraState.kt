/*
 * Lifecycle states a camera session can report, from idle through error.
 */
package com.elvano.smartscale.sdk

enum class CameraState { IDLE, OPENING, PREVIEWING, STOPPED, ERROR }

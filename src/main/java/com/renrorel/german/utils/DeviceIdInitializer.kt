/*
 * Stores a random UUID with its hyphens removed, 32 hexadecimal characters. Each call replaces the
 * id stored before.
 */
package com.renrorel.german.utils

import com.renrorel.german.store.SessionStore
import java.util.UUID

/**
 * Makes the device id kept in SessionStore, for devices without a usable serial (Context.deviceId()).
 */
object DeviceIdInitializer {

    fun initialize() {
        SessionStore.newUuidDeviceId = UUID.randomUUID().toString().replace("-", "")
    }
}

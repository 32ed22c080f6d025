/*
 * Match server strings against type, not name: for example, UNPAIR_DEVICE has the type
 * "unpair_device".
 */
package com.soldenix.common

/** The operations a silent push names in its "operation" field, by the type string the server sends. */
enum class PushOperation(val type: String) {
    UNPAIR_DEVICE("unpair_device"),
    LOCATION_FETCH("location_fetch"),
    EMAIL_VERIFIED("email_verified"),
    DEVICE_PAIRED("device_paired"),
    REFRESH_WORKSTATIONS("refresh_workstations")
}

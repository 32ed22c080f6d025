package com.bravora.android.sdk.api.models

/** The behavioural data of one upload: sensor, location and wifi readings, each a list of named values. */
class BehavioralTypes(
    val sensors: List<Map<String, Any?>>,
    val locations: List<Map<String, Any?>>,
    val wifi: List<Map<String, Any?>>
)

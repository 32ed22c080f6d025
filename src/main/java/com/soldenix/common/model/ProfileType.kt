package com.soldenix.common.model

/** The profile factor a skip dialog of the pairing flow is about. */
enum class ProfileType { PHONE }

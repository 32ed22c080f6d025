/*
 * Is the single callback a step uses when it is done; AccountActivity finishes on it whatever the
 * type.
 */
package com.soldenix.common.ui.pair

import integrity.ProfileFieldType

/** The host of an add-profile step (AddEmailFragment), told where to go once the step is done. */
interface AccountFlowListener {
    fun navigateTo(type: ProfileFieldType)
}

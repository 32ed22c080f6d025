/*
 * The || short-circuits, so the su-binary probe runs only when the test-keys check is false.
 */
package utils

import rootcheck.RootDetector

object CommonUtils {
    /** True when the build is signed with test keys or an su binary is present. */
    fun isDeviceRooted(): Boolean = RootDetector.isTestKeys() || RootDetector.hasSuBinary()
}

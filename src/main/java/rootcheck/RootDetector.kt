/*
 * Gives one verdict per detect call, built from two static checks.
 */
package rootcheck

import android.content.Context
import android.os.Build
import java.io.File

/** Looks for signs of a rooted device: an su binary in the usual places, or a build signed with test keys. */
class RootDetector(private val context: Context) {

    class Check {
        enum class DetectionResult { NO_ROOT_DETECTED, SU_BINARY_FOUND, TEST_KEYS }
    }

    /**
     * Test keys take precedence: a device showing both signs reports TEST_KEYS.
     */
    fun detect(): Check.DetectionResult = when {
        isTestKeys() -> Check.DetectionResult.TEST_KEYS
        hasSuBinary() -> Check.DetectionResult.SU_BINARY_FOUND
        else -> Check.DetectionResult.NO_ROOT_DETECTED
    }

    companion object {
        /** The folders where an su binary is looked for. */
        var suPaths = listOf(
            "/sbin/", "/system/bin/", "/system/xbin/", "/system/sd/xbin/", "/system/bin/failsafe/",
            "/data/local/xbin/", "/data/local/bin/", "/data/local/", "/su/bin/"
        )

        /**
         * Only existence is tested; e.g. a file at /system/xbin/su alone gives SU_BINARY_FOUND.
         * The list is a var, so it can be replaced.
         */
        fun hasSuBinary(): Boolean = suPaths.any { File(it, "su").exists() }

        /**
         * A null Build.TAGS counts as no test keys.
         */
        fun isTestKeys(): Boolean = Build.TAGS?.contains("test-keys") == true
    }
}

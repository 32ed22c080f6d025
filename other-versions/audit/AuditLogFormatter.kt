/*
 * Gives an audit log entry's display name: "url_pair" and "qr_pair" types show the localized
 * pairing title, and any other type shows the raw application field.
 */
package audit

import com.soldenix.common.localization.LocalizedStrings
import com.bravora.android.sdk.api.models.response.auditLog.AuditLogResponse
import resources.StringResources

fun AuditLogResponse.displayApplicationName(): String =
    when (applicationType) {
        "url_pair",
        "qr_pair",
        -> LocalizedStrings.string(StringResources.transaction_pairing_app_title)
        else -> application
    }

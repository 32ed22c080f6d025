/*
 * Binds one FIDO transaction row for a list. The constructor wires the two action buttons to the
 * callback once. bindTransaction first resets visibilities and parses the status. It then picks
 * one status color and logo, and builds the title, relative time, status label and detail texts
 * from that color. Last, it sets the expansion state. The pending status also starts a countdown
 * and a slider and forces the row open. The buttons evaluate j() at click time, so a recycled
 * holder reports whatever it shows when tapped, not what it showed when built.
 */
package app.ui.row

import android.annotation.SuppressLint
import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.graphics.Typeface
import android.graphics.drawable.Drawable
import android.os.Build
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.format.DateUtils
import android.text.style.ForegroundColorSpan
import android.text.style.StyleSpan
import android.view.View
import androidx.core.content.ContextCompat
import com.bravora.android.sdk.api.models.response.TransactionResponse
import com.bravora.android.sdk.api.models.response.auditLog.AuditLogResponse
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.model.ExpandableItem
import audit.AppIconLoader
import util.DateFormatter
import callbacks.FidoTransactionCallback
import integrity.TransactionLabels
import integrity.TransactionStatus
import bindings.FidoTransactionBinding

class FidoTransactionHolder(
    private val binding: FidoTransactionBinding,
    val callback: FidoTransactionCallback
) : FidoBaseHolder(binding) {
    private val context = itemView.context

    /**
     * Listeners are attached here and not in bindTransaction, so they are set once per holder
     * rather than on every rebind.
     */
    init {
        binding.b.b.apply {
            text = LocalizedStrings.string(context.getString(R.string.fido_row_authenticate))
            setOnClickListener {
                callback.onAuthenticate(j())
            }
        }

        binding.b.c.apply {
            text = LocalizedStrings.string(context.getString(R.string.fido_row_dismiss))
            setOnClickListener {
                callback.onDecline(j())
            }
        }

    }

    @SuppressLint("SetTextI18n")
    fun bindTransaction(transaction: ExpandableItem<TransactionResponse>) {
        val fidoTransaction: TransactionResponse = transaction.item

        // These defaults are restored on every bind because holders are recycled. The pending
        // branch below flips them, and a later non-pending bind on the same holder must undo that.
        binding.c.b.visibility = View.GONE
        binding.b.f.visibility = View.GONE
        binding.b.m.visibility = View.VISIBLE
        binding.b.d.visibility = View.GONE

        // Unknown statuses are treated as pending
        val status: TransactionStatus = try {
            // uppercase() lets a lowercase server value such as "expired" match the enum constant
            // EXPIRED; valueOf throws for any name with no constant, which the catch turns into
            // PENDING.
            TransactionStatus.valueOf(fidoTransaction.status.uppercase())
        } catch (e: Exception) {
            TransactionStatus.PENDING
        }

        binding.b.l.visibility = View.GONE
        binding.b.k.visibility = View.VISIBLE

        // The application icon is the default logo; only the PENDING branch swaps it for the
        // shield drawable.
        var logo: Drawable? = AppIconLoader.loadIcon(
            AuditLogResponse(
                applicationName = fidoTransaction.application.name,
                applicationType = fidoTransaction.application.type
            ), context
        )
        // This starting value is kept for any status the when below does not list, since the else
        // branch leaves color untouched.
        var color = ContextCompat.getColor(context, R.color.color_status_approved)

        when (status) {
            TransactionStatus.APPROVED -> color = ContextCompat.getColor(context, R.color.color_status_approved)
            TransactionStatus.REJECTED -> color = ContextCompat.getColor(context, R.color.color_status_rejected)
            TransactionStatus.EXPIRED -> color = ContextCompat.getColor(context, R.color.color_status_expired)
            TransactionStatus.PENDING -> {
                color = ContextCompat.getColor(context, R.color.color_primary_accent)
                logo = ContextCompat.getDrawable(context, R.drawable.ic_shield_yellow)

                // Set timer layout
                with(binding.c) {
                    // The expiry listener is replaced on each bind, so only the latest
                    // transaction's expiry notifies the callback and hides this view.
                    b.setCurrentTransaction(fidoTransaction)
                    // The timer shows while pending and is hidden once the expiry listener fires.
                    b.visibility = View.VISIBLE
                    b.setOnExpiredListener {
                        callback.onPendingTransactionExpired()
                        b.visibility = View.GONE
                    }
                }

                // Show slider, divider and buttons row in pending status
                with(binding.b) {
                    f.setCurrentTransaction(fidoTransaction)
                    k.visibility = View.GONE
                    f.visibility = View.VISIBLE
                    // INVISIBLE, unlike GONE, keeps the view's space in the layout while the
                    // slider is shown.
                    m.visibility = View.INVISIBLE

                    l.visibility = View.VISIBLE
                    d.visibility = View.VISIBLE
                }
            }
            else -> {}
        }

        // The current time is captured once so that both relative-time branches below measure
        // against the same instant.
        val currentTime = System.currentTimeMillis()
        val createdTime = fidoTransaction.createdAt.time
        val time = DateFormatter.format(fidoTransaction.createdAt, "h:mm a")
        val date = DateFormatter.format(fidoTransaction.createdAt, "dd MMM yyyy")

        // BlendModeColorFilter exists only from API 29 (Q); older devices use the deprecated
        // PorterDuff overload. SRC_ATOP tints just the drawable's opaque pixels with the status
        // color.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            binding.c.c.colorFilter = BlendModeColorFilter(color, BlendMode.SRC_ATOP)
        } else {
            @Suppress("DEPRECATION")
            binding.c.c.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
        binding.c.c.setImageDrawable(logo)

        val title = SpannableStringBuilder(
            fidoTransaction.application.name.uppercase()
        )
        // INCLUSIVE_EXCLUSIVE means text appended at the end is not covered, so the bold and
        // status-color spans stay on the application name after the append below.
        title.setSpan(ForegroundColorSpan(color), 0, title.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        title.setSpan(StyleSpan(Typeface.BOLD), 0, title.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
        title.append(" \u2022 ${fidoTransaction.title.uppercase()}")

        val colorGrey = ContextCompat.getColor(context, R.color.color_secondary_text)
        // The grey span starts at the name's length. For example, with the name "Mail", characters
        // 0 to 4 are bold and status-colored, and 4 to the end, " • TITLE", are grey.
        title.setSpan(
            ForegroundColorSpan(colorGrey),
            fidoTransaction.application.name.length,
            title.length,
            Spannable.SPAN_INCLUSIVE_EXCLUSIVE
        )

        binding.c.e.text = title

        // For a transaction created today, the span is in seconds granularity, for example minutes
        // or hours ago. Older ones use day granularity and add the localized "at" text and the
        // clock time.
        if (DateUtils.isToday(createdTime)) {
            binding.c.d.text = DateUtils.getRelativeTimeSpanString(
                createdTime, currentTime,
                DateUtils.SECOND_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_ALL
            ).toString() + " " + LocalizedStrings.string(context.getString(R.string.fido_authenticate_to))
        } else {
            binding.c.d.text = DateUtils.getRelativeTimeSpanString(
                createdTime, currentTime,
                DateUtils.DAY_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_ALL
            ).toString() +
                    " ${LocalizedStrings.string(context.getString(R.string.transaction_row_at))} $time | Authenticate to"
        }

        with(binding.b.m) {
            setBackgroundColor(color)
        }

        // Show status label in the status color
        with(binding.b.k) {
            // The label is looked up from the raw status string, not from the parsed enum, so an
            // unknown status still gets its own label while being colored as pending.
            val text = TransactionLabels.statusLabel(fidoTransaction.status)
            val spannableString = SpannableStringBuilder(text)
            spannableString.setSpan(
                ForegroundColorSpan(color),
                0, text.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )
            this.text = spannableString
        }

        // Show user message
        with(binding.b.j) {
            // Null or blank messages hide the view, so a recycled row never keeps the previous
            // transaction's text.
            if (fidoTransaction.message.isNullOrBlank()) visibility =
                View.GONE else {
                visibility = View.VISIBLE
                text = fidoTransaction.message
            }
        }

        // Show user location
        with(binding.b.i) {
            if (fidoTransaction.location.isNullOrBlank()) visibility =
                View.GONE else {
                visibility = View.VISIBLE
                text = fidoTransaction.location
            }
        }

        binding.b.g.text = "$date ($time)"
        binding.b.h.text = "Fido Push via Its'Me App"

        // Make sure transaction is expanded in pending status
        if (status == TransactionStatus.PENDING) {
            transaction.isExpanded = true
            setExpanded(true)
        } else {
            setExpanded(transaction.isExpanded)
        }
    }

}

/*
 * Binds one TOTP row and routes its gestures to the callback. The constructor sets labels, marquee
 * scrolling and all listeners once. bindLocked is the normal-state bind: it writes the lock and
 * inactive flags to binding.i, undoes edit visuals with resetRowState, fills the data with
 * bindTotp and resets the logo tint. showEditMode rebinds the data and switches to edit visuals
 * that depend on the TOTP type. updateTotp and refreshTotpCode forward straight to binding.i for
 * updates that need no full rebind. handleRowTap reads the flags on binding.i, so they must be set
 * before taps are meaningful.
 */
package app.ui.row

import android.graphics.BlendMode
import android.graphics.BlendModeColorFilter
import android.graphics.PorterDuff
import android.os.Build
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.bravora.mfa.R
import com.soldenix.common.FeatureFlags
import com.soldenix.common.localization.LocalizedStrings
import com.soldenix.common.model.Totp
import callbacks.TotpRowCallback
import integrity.TotpType
import bindings.TotpRowBinding

class TotpRowHolder(
    private val binding: TotpRowBinding,
    private val callback: TotpRowCallback
) : RecyclerView.ViewHolder(binding.root) {

    private val context = itemView.context

    init {
        with(binding) {
            // Localized label of the edit button
            c.text = LocalizedStrings.string(context.getString(R.string.totp_row_edit_btn))

            // Add accessibility hint
            itemView.contentDescription = LocalizedStrings.string(context.getString(R.string.totp_row_remove_btn_description))

            // Enable marquee i.e. scrolling text for long titles and subtitles
            h.isSelected = true
            // Marquee scrolling only runs on a single-line view that is selected, so both are set
            // for each of the two text views.
            h.setSingleLine()

            g.isSelected = true
            g.setSingleLine()

            // The flag is read but does not change the listeners below
            FeatureFlags.shouldMaskTOTPToken

            // A tap on the row
            itemView.setOnClickListener {
                handleRowTap()
            }

            // A long press on the row starts editing
            itemView.setOnLongClickListener {
                startEdit()
                // Returning true consumes the long press, so the ordinary click listener does not
                // also fire on release.
                true
            }

            // Remove totp
            b.apply {
                setContentDescription(LocalizedStrings.string(R.string.totp_dialog_delete_item_title))
                // j() is read at click time, so the holder reports its current position or item
                // after being recycled.
                setOnClickListener {
                    callback.onDelete(
                        j()
                    )
                }
            }

            // Edit totp title or subtitle
            c.setOnClickListener {
                callback.onEdit(
                    j()
                )
            }

            // Report touch-down on this view to the callback
            d.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_DOWN) {
                    callback.onTouchDown(this@TotpRowHolder)
                }

                // Returning false leaves the event unconsumed, so the row's own click and
                // long-click handling still receive the gesture. Only ACTION_DOWN is reported,
                // once per gesture.
                false
            }
        }
    }

    /**
     * Reset the row to its normal (non-edit) state
     */
    private fun resetRowState() {
        // Set normal colors
        with(binding) {
            // This undoes what showEditMode sets: title color, delete and edit buttons, the two
            // inner views of binding.i, and its edit mode. The delete button becomes INVISIBLE,
            // keeping its space, while the edit button becomes GONE.
            h.setTextColor(
                ContextCompat.getColor(
                    context,
                    R.color.totp_title_color
                )
            )
            b.visibility = View.INVISIBLE
            c.visibility = View.GONE
            with(i) {
                with(this.binding) {
                    this.e.visibility = View.VISIBLE
                    this.d.visibility = View.VISIBLE
                }
                setEditMode(false)
            }
        }
    }

    /**
     * Locked is checked first, so a row that is both locked and inactive reports onLockedTap, and
     * onRowTap fires only when neither flag is set.
     */
    private fun handleRowTap() {
        // Locked or inactive rows only notify the callback
        if (binding.i.locked) {
            callback.onLockedTap()
        } else if (binding.i.inactive) {
            callback.onInactiveTap()
        } else {
            // Regular tap on an unlocked, active row
            callback.onRowTap(j())
        }
    }

    private fun startEdit() {
        callback.onStartEdit(
            j()
        )
    }

    /**
     * Shared by bindLocked and showEditMode, so both paths refresh the text, tap listeners, timer
     * and logo from the same Totp.
     */
    private fun bindTotp(totp: Totp) {
        with(binding) {
            h.text = totp.title
            g.text = totp.subtitle

            i.setTapListeners({
                handleRowTap()
            }, {
                startEdit()
            })

            // The progress maximum is set from the period before the code is updated and
            // refreshed, so the first drawn progress uses this TOTP's period.
            i.setMaxProgressBarSec(totp.period)
            i.updateTotp(totp)
            i.refreshCode(totp)

            when (totp.type) {
                TotpType.WORKSTATION -> {
                    e.visibility = View.VISIBLE

                    // handle logo
                    val logo = when (totp.platform?.uppercase()) {
                        "WINDOWS" -> ContextCompat.getDrawable(context, R.drawable.ic_cp_windows)
                        "MACOS" -> ContextCompat.getDrawable(context, R.drawable.ic_cp_mac)
                        else -> ContextCompat.getDrawable(context, R.drawable.ic_cp_others)
                    }

                    e.setImageDrawable(logo)
                }
                TotpType.SECURE_AUTH_TOTP -> {
                    e.visibility = View.VISIBLE
                    e.setImageDrawable(
                        ContextCompat.getDrawable(
                            context,
                            R.drawable.ic_secureauth_logo
                        )
                    )
                }
                else -> e.visibility = View.GONE
            }

            j.text = totp.label
        }

    }

    fun bindLocked(
        totp: Totp,
        lockStateEnabled: Boolean
    ) {

        // With lock state disabled, locked is forced false whatever totp.isLocked says. Inactive
        // is always copied from the Totp.
        if (lockStateEnabled) {
            setLockState(totp.isLocked)
        } else {
            binding.i.locked = false
        }

        binding.i.inactive = totp.isInactive

        // The reset runs before binding because a recycled holder may still show edit-mode colors
        // and buttons.
        resetRowState()
        bindTotp(totp)

        // Set normal logo color
        val color = ContextCompat.getColor(context, R.color.totp_title_color)

        // Same API 29 split as in showEditMode: BlendModeColorFilter on Q and later, the
        // deprecated PorterDuff overload before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            binding.e.colorFilter = (
                BlendModeColorFilter(
                    color,
                    BlendMode.SRC_ATOP
                )
                )
        } else {
            @Suppress("DEPRECATION")
            binding.e.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }
    }

    /**
     * Sets the state of the row in edit mode
     */
    fun showEditMode(totp: Totp) {
        // This does not call resetRowState or change the lock and inactive flags, so those keep
        // their values from the last bindLocked.
        bindTotp(totp)

        // Highlight the title in red
        var color = ContextCompat.getColor(context, R.color.color_red)
        binding.h.setTextColor(color)

        // Secondary color for the logo
        color = ContextCompat.getColor(context, R.color.color_secondary_text)

        // Set logo color
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            binding.e.colorFilter = (
                BlendModeColorFilter(
                    color,
                    BlendMode.SRC_ATOP
                )
                )
        } else {
            @Suppress("DEPRECATION")
            binding.e.setColorFilter(color, PorterDuff.Mode.SRC_ATOP)
        }

        with(binding.i) {
            setEditMode(true)
        }

        // For WORKSTATION and SECURE_AUTH_TOTP, the title color is replaced by the secondary
        // color, overriding the red set above, and the delete and edit buttons stay hidden. For
        // TOTP, the title stays red and both buttons show. Any other type keeps just the red title
        // and edit mode.
        when (totp.type) {
            TotpType.WORKSTATION, TotpType.SECURE_AUTH_TOTP -> {
                binding.h.setTextColor(color)

                binding.b.visibility = View.INVISIBLE
                binding.c.visibility = View.GONE

                with(binding.i) {
                    with(this.binding) {
                        this.e.visibility = View.GONE
                        this.d.visibility = View.VISIBLE
                    }
                }
            }
            TotpType.TOTP -> {
                binding.b.visibility = View.VISIBLE
                binding.c.visibility = View.VISIBLE

                with(binding.i) {
                    with(this.binding) {
                        this.e.visibility = View.VISIBLE
                        this.d.visibility = View.GONE
                    }
                }
            }
            else -> {}
        }
    }

    fun setLockState(isLocked: Boolean) {
        // This writes the flag directly, so a lock change can be applied without a full rebind;
        // handleRowTap sees it on the next tap.
        binding.i.locked = isLocked
    }

    fun updateTotp(totp: Totp) {
        binding.i.updateTotp(totp)
    }

    fun refreshTotpCode(totp: Totp) {
        binding.i.refreshCode(totp)
    }
}

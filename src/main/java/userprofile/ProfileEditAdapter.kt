/*
 * Binds a fixed list of rows. Field rows read their values from the current profile at bind time,
 * so setUserProfile and setMode take effect only at the next rebind, which the caller must
 * trigger. Every row uses one layout holding a text, a name editor and a delete button, and each
 * bind first resets visibility, click listener and typeface because holders are reused. Listener
 * calls pass adapterPosition, read when the event fires.
 */
package userprofile

import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.bravora.android.sdk.api.models.response.UserProfileResponse
import com.bravora.mfa.R
import com.soldenix.common.localization.LocalizedStrings
import integrity.ProfileAddItem
import integrity.ProfileEditItem
import integrity.ProfileFieldItem
import integrity.ProfileFieldType
import integrity.ProfileHeaderItem
import integrity.ProfileSpacerItem
import listeners.ProfileEditListener

/**
 * The profile list: headers, the name, each email, the phone and the question, the add rows and a spacer.
 * In "EDIT_MODE" the name is an edit field (sent on keyboard done) and emails, phone and question get a
 * delete button; otherwise a tap on an unconfirmed email or phone, or on the question, reaches the listener.
 */
class ProfileEditAdapter(
    private var profile: UserProfileResponse,
    private val listener: ProfileEditListener,
    private val items: List<ProfileEditItem>
) : RecyclerView.Adapter<ProfileEditAdapter.Holder>() {
    /**
     * Compared against "EDIT_MODE"; any other value, including this initial one, behaves as normal
     * mode.
     */
    private var mode = "NORMAL_MODE"

    fun setUserProfile(profile: UserProfileResponse) {
        this.profile = profile
    }

    fun setMode(mode: String) {
        this.mode = mode
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val text: TextView = view.findViewById(R.id.textValue)
        val editName: EditText = view.findViewById(R.id.editName)
        val delete: Button = view.findViewById(R.id.buttonDelete)
    }

    override fun getItemCount() = items.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) =
        Holder(LayoutInflater.from(parent.context).inflate(R.layout.item_profile_edit, parent, false))

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.text.visibility = View.VISIBLE
        holder.editName.visibility = View.GONE
        holder.delete.visibility = View.GONE
        // Holders are recycled, so without this a click listener from an add row or an unconfirmed
        // field could stay on a header.
        holder.itemView.setOnClickListener(null)
        holder.text.setTypeface(null, if (item is ProfileHeaderItem) Typeface.BOLD else Typeface.NORMAL)
        when (item) {
            is ProfileHeaderItem -> holder.text.text = item.title
            is ProfileSpacerItem -> holder.text.text = item.text
            is ProfileAddItem -> {
                holder.text.text = item.text
                holder.itemView.setOnClickListener { listener.onAddClick(holder.adapterPosition, item.type) }
            }
            is ProfileFieldItem -> bindField(holder, item)
        }
    }

    private fun bindField(holder: Holder, item: ProfileFieldItem) {
        val context = holder.itemView.context
        // The leading space separates the marker from the value; confirmed values get no marker at
        // all.
        val unconfirmed = " " + LocalizedStrings.string(context.getString(R.string.profile_edit_unconfirmed))
        val email = item.emailResponse()
        holder.text.text = when (item.type) {
            // The trim drops the space when one part is empty; e.g. "Ann" with an empty last name
            // gives "Ann".
            ProfileFieldType.NAME -> "${profile.firstName} ${profile.lastName}".trim()
            ProfileFieldType.EMAIL -> email?.email + if (email?.isConfirmed == true) "" else unconfirmed
            ProfileFieldType.PHONE -> profile.phoneNumber + if (profile.isPhoneConfirmed) "" else unconfirmed
            ProfileFieldType.QUESTION -> profile.question
        }
        // Three cases: in edit mode the name becomes editable and the other fields get delete
        // buttons; in normal mode only the question, an unconfirmed email or an unconfirmed phone
        // can be tapped.
        val editing = mode == "EDIT_MODE"
        if (editing && item.type == ProfileFieldType.NAME) {
            holder.text.visibility = View.GONE
            holder.editName.visibility = View.VISIBLE
            holder.editName.setText(holder.text.text)
            // Only the done action reports the new name; returning false lets the keyboard keep
            // its default handling.
            holder.editName.setOnEditorActionListener { view, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    listener.onFieldChanged(holder.adapterPosition, item.type, view.text.toString())
                }
                false
            }
        } else if (editing) {
            holder.delete.visibility = View.VISIBLE
            // Enabled again on each bind, because the click below disables it and the holder may
            // be reused.
            holder.delete.isEnabled = true
            holder.delete.text = LocalizedStrings.string(context.getString(R.string.profile_edit_delete))
            holder.delete.setOnClickListener {
                // disabled until the server answers: a refusal rebinds the row
                it.isEnabled = false
                listener.onFieldClick(holder.adapterPosition, item.type)
            }
        } else if (item.type == ProfileFieldType.QUESTION || item.type == ProfileFieldType.EMAIL && email?.isConfirmed != true ||
            item.type == ProfileFieldType.PHONE && !profile.isPhoneConfirmed
        ) {
            // The condition groups as QUESTION, or an unconfirmed EMAIL, or an unconfirmed PHONE,
            // because && binds tighter than ||. A null email counts as unconfirmed.
            holder.itemView.setOnClickListener {
                listener.onFieldChanged(holder.adapterPosition, item.type, holder.text.text.toString())
            }
        }
    }
}

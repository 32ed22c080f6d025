package listeners

import integrity.ProfileAddType
import integrity.ProfileFieldType

/** What the user does on the rows of userprofile.ProfileEditAdapter. */
interface ProfileEditListener {
    /** The delete button of a field (edit mode). */
    fun onFieldClick(position: Int, profileType: ProfileFieldType)

    /** A "+ add ..." row. */
    fun onAddClick(position: Int, type: ProfileAddType)

    /** An edited name (keyboard done), or a tap on an email, the phone or the question. */
    fun onFieldChanged(position: Int, profileType: ProfileFieldType, value: String?)
}

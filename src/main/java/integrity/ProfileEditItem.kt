/*
 * Models the rows of the profile list as a sealed hierarchy, so a when over a row covers every
 * kind. Only field rows carry data beyond text, in the form of an optional email.
 */
package integrity

import com.bravora.android.sdk.api.models.response.EmailResponse

/** One row of the profile list that userprofile.ProfileEditAdapter shows. */
sealed class ProfileEditItem

/** A section title. */
class ProfileHeaderItem(val title: String) : ProfileEditItem()

/** A value of the profile: the name, one email (given as [email]), the phone or the security question. */
class ProfileFieldItem(val type: ProfileFieldType, private val email: EmailResponse? = null) : ProfileEditItem() {
    /**
     * Null unless given at construction; EMAIL rows read both the address and its confirmation
     * from it.
     */
    fun emailResponse(): EmailResponse? = email
}

/** A "+ add ..." row. */
class ProfileAddItem(val text: String, val type: ProfileAddType) : ProfileEditItem()

/** Empty space closing the list. */
class ProfileSpacerItem(val text: String) : ProfileEditItem()

enum class ProfileFieldType { NAME, EMAIL, PHONE, QUESTION }

enum class ProfileAddType { EMAIL, PHONE, QUESTION }

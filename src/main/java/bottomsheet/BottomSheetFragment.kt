package bottomsheet

import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/** A bottom sheet that closes itself on a choice or when its host pauses. */
open class BottomSheetFragment : BottomSheetDialogFragment() {

    companion object {
        const val TAG = "bottom_sheet"
    }

    fun dismissSheet() {
        if (isAdded) dismissAllowingStateLoss()
    }

    fun dismissOnPause() = dismissSheet()
}

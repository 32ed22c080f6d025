package base

import com.google.android.material.bottomsheet.BottomSheetDialogFragment
import io.reactivex.disposables.CompositeDisposable

/** A bottom sheet that ends its subscriptions on unsubscribe(). */
open class BaseBottomSheetDialogFragment : BottomSheetDialogFragment() {
    protected val disposables = CompositeDisposable()

    fun unsubscribe() {
        disposables.clear()
    }
}

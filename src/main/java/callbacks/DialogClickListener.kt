package callbacks

/** The buttons of a DialogHelper dialog: clickOk for the positive one, clickCancel for the negative one. */
interface DialogClickListener {
    fun clickOk()

    fun clickCancel()
}

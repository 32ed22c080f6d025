package app.settings.ui

interface UnpairListener {
    fun onUnpair()
    fun onFullUnpair()
}

package pl.dranonia.mediaplayer

interface OnErrorListener {
    /**
     * True when the error has been handled.
     */
    fun onError(mp: MediaPlayerCompat, what: Int, extra: Int): Boolean
}

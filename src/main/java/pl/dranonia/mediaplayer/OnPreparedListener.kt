/*
 * Single-method listener that receives the MediaPlayerCompat the event came from.
 */
package pl.dranonia.mediaplayer

interface OnPreparedListener {
    fun onPrepared(mp: MediaPlayerCompat)
}

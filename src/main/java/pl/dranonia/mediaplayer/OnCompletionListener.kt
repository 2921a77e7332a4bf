/*
 * Single-method listener that receives the MediaPlayerCompat the event came from.
 */
package pl.dranonia.mediaplayer

interface OnCompletionListener {
    fun onCompletion(mp: MediaPlayerCompat)
}

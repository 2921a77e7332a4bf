/*
 * Wraps the Gson-read now-playing entries, left null when the key is absent.
 */
package pl.dranonia.clients.subsonic.rest

class NowPlaying
{
    var entry: List<NowPlayingEntry>? = null
}

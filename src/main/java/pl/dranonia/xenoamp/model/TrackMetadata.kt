/*
 * Gathers a track's title, duration, artist, track number and mbid into one data class, built from
 * either a Discogs recording with its release or a MusicBrainz track with its release. Each
 * secondary constructor fills gaps from a fallback source and turns missing names into empty
 * strings. Only likeness can change after construction.
 */
package pl.dranonia.xenoamp.model

import pl.dranonia.clients.discogs.DiscogsRecording
import pl.dranonia.clients.discogs.DiscogsReleaseResponse
import pl.dranonia.clients.musicbrainz.XMBRelease
import pl.dranonia.clients.musicbrainz.XMBTrack

data class TrackMetadata(
        val title: String = "",
        val duration: Int = 0,
        val artistName: String = "",
        val trackNumber: Int = 0,
        var likeness: Int = 0,
        val mbid: String = ""
) {
    /**
     * Discogs durations come as text and go through convertDuration, so "3:25" becomes 25000 +
     * 180000 = 205000. A position such as "A1" fails toInt and gives 0. The artist is the
     * recording's first artist unless that is null or blank, then the release's first artist, else
     * empty.
     */
    constructor(recording: DiscogsRecording, release: DiscogsReleaseResponse) : this(title = recording.title,
                                                                                     duration = recording.duration.convertDuration(),
                                                                                     // only a purely numeric position is taken as the track number
                                                                                     trackNumber = try {
                                                                                         recording.position.toInt()
                                                                                     } catch (e: NumberFormatException) {
                                                                                         0
                                                                                     },
                                                                                     artistName = (recording.artists?.firstOrNull()?.name?.takeUnless { it.isNullOrBlank() } ?: release.artists?.firstOrNull()?.name).orEmpty())

    /**
     * A blank track title falls back to the recording's title. Here the release's first credited
     * artist is preferred and the recording's is the fallback, the reverse of the Discogs order. A
     * non-numeric number such as "B2" gives 0.
     */
    constructor(mbtrack: XMBTrack, mbrelease: XMBRelease) : this(title = mbtrack.title.takeUnless { it.isBlank() } ?: (mbtrack.recording?.title).orEmpty(),
                                                                 duration = mbtrack.length,
                                                                 artistName = (mbrelease.artistCreditList?.nameCredit?.firstOrNull()?.artist?.name?.takeUnless { it.isNullOrBlank() } ?:
                                                                         mbtrack.recording?.artistCreditList?.nameCredit?.firstOrNull()?.artist?.name).orEmpty(),
                                                                 trackNumber = try {
                                                                     mbtrack.number.toInt()
                                                                 } catch (e: NumberFormatException) {
                                                                     0
                                                                 },
                                                                 mbid = mbtrack.id)
}

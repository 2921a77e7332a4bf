/*
 * Maps album data from Discogs, MusicBrainz or Last.fm into one shape, using empty strings and
 * zeros for whatever a source lacks. Each secondary constructor passes mapped values to the
 * primary one. The Discogs and MusicBrainz constructors then fill tracks with a TrackMetadata for
 * each track, built from that track and its parent response.
 */
package pl.dranonia.xenoamp.model

import java.util.Vector
import pl.dranonia.clients.discogs.DiscogsReleaseResponse
import pl.dranonia.clients.lastfm.LastFmAlbumResponse
import pl.dranonia.clients.musicbrainz.XMBRelease

data class AlbumMetadata(val artistName: String = "",
                         val artistDisamb: String = "",
                         val countryCode: String = "",
                         val date: String = "",
                         val labels: String = "",
                         val title: String = "",
                         val formats: String = "",
                         var likeness: Int = 0,
                         val source: String = "",
                         val trackCount: Int = 0,
                         val mbid: String = "") {

    /**
     * Starts empty; the Last.fm constructor leaves it empty.
     */
    var tracks = Vector<TrackMetadata>()

    /**
     * Only the first artist, label and format are kept; trackCount is the tracklist size, or 0
     * without one.
     */
    constructor (re: DiscogsReleaseResponse) : this(
            artistName = re.artists?.firstOrNull()?.name ?: "",
            countryCode = re.country,
            date = re.year,
            labels = re.labels?.firstOrNull()?.name ?: "",
            title = re.title,
            formats = re.formats?.firstOrNull()?.name ?: "",
            source = "Discogs",
            trackCount = re.tracklist?.size ?: 0 ) {

                re.tracklist?.forEach {
                   tracks.add(TrackMetadata(it, re))
                }
    }

    /**
     * Only the first name credit is used. A score of "87" gives likeness 87, and an unparseable
     * score gives 0. trackCount comes from the list's count field, not from counting tracks.
     */
    constructor (r: XMBRelease) : this(
            artistName = r.artistCreditList?.nameCredit?.firstOrNull()?.artist?.name ?: "",
            artistDisamb = r.artistCreditList?.nameCredit?.firstOrNull()?.artist?.disambiguation ?: "",
            countryCode = r.country,
            date = r.date,
            labels = r.labelInfoList?.labelInfo?.label?.name ?: "",
            title = r.title,
            formats = r.mediumList?.medium?.format ?: "",
            likeness = try { Integer.parseInt(r.score) } catch (e: NumberFormatException) { 0 },
            source = "MusicBrainz",
            trackCount = r.mediumList?.medium?.trackList?.count ?: 0,
            mbid = r.id ) {
        // Any exception while building tracks is swallowed, keeping the tracks added before it.
        try {
            tracks = Vector()
            r.mediumList?.medium?.trackList?.track?.forEach {
                tracks.add(TrackMetadata(it, r))
            }
        }
        catch (e: Exception) { }
    }

    /**
     * Only artist, date, title and mbid are mapped, so source stays empty.
     */
    constructor(alb: LastFmAlbumResponse) : this(artistName = alb.album?.artist ?: "",
            date = alb.album?.releasedate ?: "",
            title = alb.album?.name ?: "",
            mbid = alb.album?.mbid ?: "")
}

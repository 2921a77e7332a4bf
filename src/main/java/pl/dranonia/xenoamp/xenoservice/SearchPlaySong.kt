/*
 * Finds the best-matching track for a title, album and artist and asks the player to play it. The
 * title is sent as a query to the track search directory, and only playable results are kept. Each
 * result is paired with its Levenshtein distances to the three given strings, and the results are
 * sorted by those distances. The first result is wrapped in a one-entry playlist and posted on the
 * EventBus.
 */
package pl.dranonia.xenoamp.xenoservice

import com.orhanobut.logger.Logger
import co.metalab.asyncawait.AsyncController
import de.greenrobot.event.EventBus
import pl.dranonia.io.FSXeno
import pl.dranonia.xenoamp.event.EventPodaniaOGraniePlaylisty
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.Playable
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import pl.dranonia.xenoamp.structures.XenoEntry

internal suspend fun AsyncController.searchPlaySong(title: String, album: String, artist: String): Unit {

    // If the search finds nothing, first() throws NoSuchElementException, which the catch below
    // logs, and no event is posted.
    try {
        // closest match by title, then album, then artist distance
        val entryLevys: Pair<XenoEntry, XenoAmpService.Levys> = await {
            // The title is added after "?" to the search directory path.
            Entry(FSXeno.FSDIR_SEARCH_TRACK + "?" + title).newListFiles().list
                    .filter { it is Playable<*> }
                    .map {
                        val playable = it as Playable<*>
                        Pair(it, XenoAmpService.Levys(
                                XenoUtility.getLevenshteinDistance(playable.title, title),
                                XenoUtility.getLevenshteinDistance(playable.album, album),
                                XenoUtility.getLevenshteinDistance(playable.artist, artist)))
                    }.sortedWith(compareBy(SongTitleDistance, SongAlbumDistance, SongArtistDistance)).first()
        }

        var anoPlaylist = PlaylistAnonymous()
        anoPlaylist.add(entryLevys.first)

        EventBus.getDefault().post(EventPodaniaOGraniePlaylisty(anoPlaylist, true, 0))
    } catch (e: Exception) {
        Logger.e(e, "Search playback failed")
    }
}

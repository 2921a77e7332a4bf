/*
 * Serves a virtual directory tree rooted at "xeno:/", where each path is a menu, a database query
 * or a search rather than a real folder. getDir tests the requested path against the
 * companion-object path constants in a fixed order, and the first match wins. It then fills one
 * PlaylistAnonymous with entries: fixed child paths for menu nodes, ZrodelkoDanych results for DJ
 * and meta nodes, or results merged from every mounted SearchableFilesystem for search nodes. The
 * derived constants are concatenated from FSDIR_XENOROOT once, when the companion is initialised,
 * so reassigning the root later leaves them unchanged.
 */
package pl.dranonia.io

import android.accounts.AccountManager
import android.os.Environment
import com.orhanobut.logger.Logger
import pl.dranonia.data.NotifyingVector
import pl.dranonia.utility.StorageHelper
import pl.dranonia.xenoamp.XenoAmp
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.adapter.PlaylistIndex
import pl.dranonia.xenoamp.database.TagType
import pl.dranonia.xenoamp.database.ZrodelkoDanych
import pl.dranonia.xenoamp.structures.EnterableContainerXenoVFS
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.InternalContainerEntry
import pl.dranonia.xenoamp.structures.InternalContainerPath
import pl.dranonia.xenoamp.structures.PlaylistAnonymous
import pl.dranonia.xenoamp.structures.PlaylistFactory
import pl.dranonia.xenoamp.structures.PlaylistQueried
import pl.dranonia.xenoamp.structures.XenoEntry

class FSXeno : FSComponent() {

    /**
     * Claims every path that isIn reports as lying under the "xeno:/" root.
     */
    override fun services(ścieżka: XenoFile): Boolean = ścieżka.isIn(FSDIR_XENOROOT)

    /**
     * Every path under this component is wrapped as an enterable container, so the UI can open it
     * as a folder.
     */
    override fun entry(ście: XenoFile): XenoEntry = EnterableContainerXenoVFS(ście) as XenoEntry

    /**
     * Returns an empty listing for any path that no branch matches.
     */
    override fun getDir(d: XenoFile, f: XenoFileFilter?): FSDirResult {

        val zwrotka = PlaylistAnonymous()

        // Builds the root listing with "/" first. Mounts and external storage go through addIfNew,
        // so a storage reported twice appears once.
        if (d.equals(FSDIR_XENOROOT)) {
            zwrotka.add(Entry("/"))
            // If enumerating storages throws, the error is only logged and the rest of the root
            // listing is still built.
            try {
                // The canonical file resolves symlinks, so addIfNew compares real locations rather
                // than aliases.
                StorageHelper.getStorages(true).forEach { mount ->
                    zwrotka.addIfNew(Entry(XenoFile(mount.file.canonicalFile)))
                }
            } catch (e: Exception) {
                Logger.e(e, "Problem while zwrotka.adding mounts to Xeno:")
            }
            zwrotka.addIfNew(Entry(Environment.getExternalStorageDirectory().path))
            zwrotka.add(Entry(XenoAmp.downloadDir))
            zwrotka.add(InternalContainerEntry(PlaylistFactory.xenoNetName))
            zwrotka.add(Entry(dirDj))
            zwrotka.add(Entry(FSPATH_XENO_SERVICES))
            zwrotka.add(Entry(dirMeta))
            // The root is the only branch here that passes true as the second FSDirResult
            // argument.
            return FSDirResult(zwrotka, true)
        } else if (d.isIn(dirMetaQuery)) {
            // PlaylistQueried reads the row and column tag types and values out of the path.
            val query = PlaylistQueried(d)
            // A row tag alone runs a one-tag query and a row plus a column tag runs a two-tag
            // query. A NONE row tag adds nothing, so the query is returned empty.
            if (query.rowTagType != TagType.NONE && query.colTagType == TagType.NONE) {
                query.addAll(ZrodelkoDanych.queryTracksOneTag(query.rowTagType, query.rowTagValue, query.lokalizacja))
            } else if (query.rowTagType != TagType.NONE && query.colTagType != TagType.NONE) {
                query.addAll(ZrodelkoDanych.queryTracksTwoTags(query.rowTagType, query.rowTagValue, query.colTagType, query.colTagValue, query.lokalizacja))
            }
            return FSDirResult(query, false)
        } else if (d.equals(dirDj)) {
            zwrotka.add(Entry(dirDjSurprise))
            zwrotka.add(Entry(dirDj10A))
            zwrotka.add(Entry(dirDj100T))
            zwrotka.add(Entry(dirDj5Star))
            zwrotka.add(Entry(dirDj4Star))
            zwrotka.add(Entry(dirDj3Star))
            zwrotka.add(Entry(dirDj2Star))
            zwrotka.add(Entry(dirDj1Star))

            return FSDirResult(zwrotka)
        } else if (d.equals(dirDjSurprise)) {
            // Fixed sizes: 100 unlistened tracks here, 10 random albums and 100 random tracks
            // below.
            zwrotka.addAll(ZrodelkoDanych.getUnlistened(100))
            return FSDirResult(zwrotka)
        } else if (d.equals(dirDj10A)) {
            zwrotka.addAll(ZrodelkoDanych.getRandomAlbums(10))
            return FSDirResult(zwrotka)
        } else if (d.equals(dirDj100T)) {
            zwrotka.addAll(ZrodelkoDanych.queryRandom(100))
            return FSDirResult(zwrotka)
        } else if (d.isIn(dirDjSimilar)) {
            // A null or blank query returns an empty listing without contacting any filesystem.
            if (!d.justQuery.isNullOrBlank())
                XenoFile.mountedFilesystems
                        .filterIsInstance(SearchableFilesystem::class.java)
                        .forEach {
                            // a failing filesystem is skipped, the others are still searched
                            try {
                                val s = it.searchSimilarArtist(d.justQuery)
                                zwrotka.addAll(s)
                            } catch (e:Exception){
                            }
                        }
            return FSDirResult(zwrotka)
        } else if (d.equals(dirDj5Star)) {
            // Each star node asks the database for tracks with exactly that rating as a float,
            // from 5.0f down to 1.0f.
            zwrotka.addAll(ZrodelkoDanych.getTracksByRating(5.0f))
            return FSDirResult(zwrotka)
        } else if (d.equals(dirDj4Star)) {
            zwrotka.addAll(ZrodelkoDanych.getTracksByRating(4.0f))
            return FSDirResult(zwrotka)
        } else if (d.equals(dirDj3Star)) {
            zwrotka.addAll(ZrodelkoDanych.getTracksByRating(3.0f))
            return FSDirResult(zwrotka)
        } else if (d.equals(dirDj2Star)) {
            zwrotka.addAll(ZrodelkoDanych.getTracksByRating(2.0f))
            return FSDirResult(zwrotka)
        } else if (d.equals(dirDj1Star)) {
            zwrotka.addAll(ZrodelkoDanych.getTracksByRating(1.0f))
            return FSDirResult(zwrotka)
        } else if (d.equals(FSPATH_XENO_SERVICES)) {
            // 8tracks and radio are always listed.
            val servicePaths = AdapterKredenszjali.servicePaths
            zwrotka.add(Entry(FS8Tracks.FSDIR_8TRACKS_ROOT))
            zwrotka.add(Entry(FSXenoRadio.FSDIR_RADIO_ROOT))
            servicePaths.forEach {
                // A Google service path maps to the Google root and a Subsonic path is listed as
                // it stands. Any other service path adds nothing.
                when {
                    it.startsWith(FSGoogle.dirServiceGoogle) -> zwrotka.add(Entry(FSGoogle.dirServiceGoogleRoot))
                    it.startsWith(FSsubsonic.FSDIR_SUBSONIC_ROOT) -> zwrotka.add(Entry(it))
                }
            }
            // Adds one Dropbox root entry for each device account whose type matches, ignoring
            // case.
            var accounts = AccountManager.get(XenoAmp.context).accounts
            accounts
                    .filter { it.type.equals("com.dropbox.android.account", true) }
                    .forEach {
                        zwrotka.add(Entry("${FSDropBox.FSDIR_DROPBOX_ROOT}/"))
                    }
            // Spotify and Fanburst are listed whether or not any account exists.
            zwrotka.add(Entry(FSSpotify.FSDIR_SPOTIFY_ME))
            zwrotka.add(Entry(FSFanburst.FSDIR_FANBURST_ROOT))

            return FSDirResult(zwrotka)
        } else if (d.equals(dirMeta)) {
            zwrotka.add(Entry(dirMetaAll))
            zwrotka.add(Entry(dirMetaPlist))
            zwrotka.add(Entry(dirMetaEngine))

            return FSDirResult(zwrotka)
        } else if (d.equals(dirMetaAll)) {
            zwrotka.addAll(ZrodelkoDanych.queryAll())
            return FSDirResult(zwrotka)
        } else if (d.equals(dirMetaPlist)) {
            // Adds the whole PlaylistIndex as the listing.
            zwrotka.addAll(PlaylistIndex)
            return FSDirResult(zwrotka)
        } else if (d.isIn(FSDIR_SEARCH)) {
            getSearch(d, zwrotka)
            return FSDirResult(zwrotka)
        }

        return FSDirResult(zwrotka)
    }

    /**
     * Appends results into l rather than returning a list.
     */
    private fun getSearch(d: XenoFile, l: NotifyingVector<XenoEntry>) {
        // The bare search node turns into six category entries carrying the same query. For
        // example, the query "x" gives "xeno:/search/track?x".
        if (d.withoutQuery == FSDIR_SEARCH) {
            l.add(Entry(FSDIR_SEARCH_TRACK + "?" + d.justQuery))
            l.add(Entry(FSDIR_SEARCH_ALBUM + "?" + d.justQuery))
            l.add(Entry(FSDIR_SEARCH_ARTIST + "?" + d.justQuery))
            l.add(Entry(FSDIR_SEARCH_RADIO + "?" + d.justQuery))
            l.add(Entry(FSDIR_SEARCH_PLAYLIST + "?" + d.justQuery))
            l.add(Entry(FSDIR_SEARCH_GENRE + "?" + d.justQuery))
        } else if (d.isIn(FSDIR_SEARCH_ALBUM)) {
            if (!d.justQuery.isNullOrBlank()) {
                XenoFile.mountedFilesystems
                        .filterIsInstance(SearchableFilesystem::class.java).forEach {
                    try { l.addAll(it.searchAlbum(d.justQuery)) }
                            catch (e:Exception){ Logger.d("Problem with album search:" + e.localizedMessage)}
                }
            } else {
                // Without a query, falls back to the local database, called with an empty string.
                l.addAll(ZrodelkoDanych.searchTracksByAlbum(""))
            }
        } else if (d.isIn(FSDIR_SEARCH_GENRE)) {
            // Genre search follows the same query-or-database pattern as album search.
            if (!d.justQuery.isNullOrBlank()) {
                XenoFile.mountedFilesystems
                        .filterIsInstance(SearchableFilesystem::class.java).forEach {
                    try { l.addAll(it.searchGenre(d.justQuery)) }
                            catch (e:Exception){ Logger.d("Problem with genre search:" + e.localizedMessage)}
                }
            } else {
                l.addAll(ZrodelkoDanych.searchTracksByGenre(""))
            }
        } else if (d.isIn(FSDIR_SEARCH_ARTIST)) {
            // Artist search follows the same query-or-database pattern as album search.
            if (!d.justQuery.isNullOrBlank()) {
                XenoFile.mountedFilesystems
                        .filterIsInstance(SearchableFilesystem::class.java).forEach {
                    try { l.addAll(it.searchArtist(d.justQuery)) }
                            catch (e:Exception){ Logger.d("Problem with artist search:" + e.localizedMessage)}
                }
            } else {
                l.addAll(ZrodelkoDanych.searchTracksByArtist(""))
            }
        } else if (d.isIn(FSDIR_SEARCH_TRACK)) {
            // Track search matches on title and otherwise follows the same pattern.
            if (!d.justQuery.isNullOrBlank()) {
                XenoFile.mountedFilesystems
                        .filterIsInstance(SearchableFilesystem::class.java).forEach {
                    try { l.addAll(it.searchTitle(d.justQuery)) }
                            catch (e:Exception){ Logger.d("Problem with track search:" + e.localizedMessage)}
                }
            } else {
                l.addAll(ZrodelkoDanych.searchTracksByName(""))
            }
        } else if (d.isIn(FSDIR_SEARCH_PLAYLIST)) {
            // Playlist search has no database fallback, so a blank query yields an empty listing.
            // Failures here are not logged.
            if (!d.justQuery.isNullOrBlank()) {
                XenoFile.mountedFilesystems
                        .filterIsInstance(SearchableFilesystem::class.java).forEach {
                    try { l.addAll(it.searchPlaylist(d.justQuery)) }
                            catch (e:Exception){ }
                }
            }
        } else {
            // Reached by any path under search that matches neither the bare node nor one of the
            // handled categories.
            Logger.d("blad sciezki search")
        }
    }


    /**
     * Each constant is built by prefixing its parent. For example, dirDj5Star becomes
     * "xeno:/dj/5star" and dirMetaQuery becomes "xeno:/meta/query?".
     */
    companion object {

        var FSDIR_XENOROOT = "xeno:/"
        var FSDIR_SEARCH = FSDIR_XENOROOT + "search/"
        var FSDIR_SEARCH_TRACK = FSDIR_SEARCH + "track"
        var FSDIR_SEARCH_ARTIST = FSDIR_SEARCH + "artist"
        var FSDIR_SEARCH_ALBUM = FSDIR_SEARCH + "album"
        var FSDIR_SEARCH_PLAYLIST = FSDIR_SEARCH + "playlist"
        var FSDIR_SEARCH_RADIO = FSDIR_SEARCH + "radio"
        var FSDIR_SEARCH_GENRE = FSDIR_SEARCH + "genre"

        var dirDj = FSDIR_XENOROOT + "dj/"
        var dirDjSurprise = dirDj + "surprise/"
        var dirDj10A = dirDj + "10albums/"
        var dirDj100T = dirDj + "100tracks/"
        /**
         * Has no trailing slash and is matched with isIn, so the artist query can follow it.
         */
        var dirDjSimilar = dirDj + "similar"
        var dirDj5Star = dirDj + "5star"
        var dirDj4Star = dirDj + "4star"
        var dirDj3Star = dirDj + "3star"
        var dirDj2Star = dirDj + "2star"
        var dirDj1Star = dirDj + "1star"

        var FSPATH_XENO_SERVICES=FSDIR_XENOROOT+"service/"
        var dirMeta = FSDIR_XENOROOT + "meta/"
        var dirMetaAll = dirMeta + "all/"
        var dirMetaPlist = dirMeta + "playlists/"
        var dirMetaQuery = dirMeta + "query?"
        /**
         * Unlike its siblings, this is an InternalContainerPath built from the scratch playlist
         * name, not a plain string.
         */
        var dirMetaEngine = InternalContainerPath(PlaylistFactory.xenoScratchName)
    }


}

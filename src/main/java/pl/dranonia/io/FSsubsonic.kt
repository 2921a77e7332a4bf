/*
 * Maps paths under the Subsonic services root onto Subsonic servers. entry() picks a container or
 * playable type from markers in the path. getDir() fills a PlaylistFiled through dir(), which
 * finds the server url through AdapterKredenszjali and chooses a server call from the path's
 * shape. The search methods query every stored service path under the root and turn the hits into
 * entries. Paths created here lead back into dir(): music folders become url + id + "/", and
 * artists, subdirectories and albums become url + directory marker + id.
 */
package pl.dranonia.io

import com.orhanobut.logger.Logger
import java.util.Vector
import pl.dranonia.clients.subsonic.SubsonicClient
import pl.dranonia.clients.subsonic.SubsonicException
import pl.dranonia.xenoamp.adapter.AdapterKredenszjali
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.EnterableContainerSubsonicDirectory
import pl.dranonia.xenoamp.structures.PlayableSubsonic
import pl.dranonia.xenoamp.structures.PlaylistFiled
import pl.dranonia.xenoamp.structures.XenoEntry

class FSsubsonic : FSComponent(), SearchableFilesystem {
    companion object {
        /**
         * Every path this class serves starts with this root, and both services() and the search
         * methods filter by it.
         */
        var FSDIR_SUBSONIC_ROOT = FSXeno.FSPATH_XENO_SERVICES + "subsonic/"
        /**
         * These are path markers: entry() treats a path containing FSDIR_SUBSONIC_PENTRY as a
         * directory and one containing FSDIR_SUBSONIC_TENTRY as a playable, and dir() puts the
         * directory marker in front of a child id.
         */
        var FSDIR_SUBSONIC_TENTRY = "object?"
        var FSDIR_SUBSONIC_PENTRY = "dir?"
    }


    @Override
    override fun services(ścieżka: XenoFile): Boolean {
        return ścieżka.isIn(FSDIR_SUBSONIC_ROOT)
    }

    /**
     * The directory marker is tested first, so a path containing both markers becomes a directory,
     * and a path with neither marker also falls back to a directory container.
     */
    override fun entry(ście: XenoFile): XenoEntry {
        if (ście.path.contains(FSDIR_SUBSONIC_PENTRY))
            return EnterableContainerSubsonicDirectory(ście)
        if (ście.path.contains(FSDIR_SUBSONIC_TENTRY))
            return PlayableSubsonic(ście)
        return EnterableContainerSubsonicDirectory(ście)
    }

    override fun searchArtist(artist: String): Vector<XenoEntry> {
        return AdapterKredenszjali.servicePaths.filter { it.startsWith(FSDIR_SUBSONIC_ROOT) }.let {
            val tmpVec = Vector<XenoEntry>()
            for (tmpUrl in it) {
                try {
                    val tmpxf = XenoFile(tmpUrl)
                    val sonic = SubsonicClient(tmpxf)
                    val srch = sonic.search2(artist)

                } catch (e: Exception) {
                }

            }
            return@let tmpVec
        }
    }

    override fun searchTitle(title: String): Vector<XenoEntry> {
        return AdapterKredenszjali.servicePaths.filter { it.startsWith(FSDIR_SUBSONIC_ROOT) }.let {
            val tmpVec = Vector<XenoEntry>()
            for (tmpUrl in it) {
                // Each stored service path under the Subsonic root is queried as its own server,
                // and this try means an error from one server is dropped and the loop moves on to
                // the next.
                try {
                    val tmpxf = XenoFile(tmpUrl)
                    val sonic = SubsonicClient(tmpxf)
                    val srch = sonic.search2(title)
                    val alb = srch.song
                    alb?.let {
                        for (tmpChild in alb) {
                            // Each song is wrapped together with the service path it was found on.
                            tmpVec.add(PlayableSubsonic(tmpChild, tmpUrl))
                        }
                    }

                } catch (e: Exception) {
                }

            }
            return@let tmpVec
        }
    }

    override fun searchAlbum(album: String): Vector<XenoEntry> {
        return AdapterKredenszjali.servicePaths.filter { it.startsWith(FSDIR_SUBSONIC_ROOT) }.let {
            val tmpVec = Vector<XenoEntry>()
            for (tmpUrl in it) {
                try {
                    val tmpxf = XenoFile(tmpUrl)
                    val sonic = SubsonicClient(tmpxf)
                    val srch = sonic.search2(album)
                    val alb = srch.album
                    alb?.let {
                        for (tmpChild in alb) {
                            // Albums become directory containers at service path + directory
                            // marker + album id, and dir() later lists them through its query case
                            // using that id.
                            tmpVec.add(EnterableContainerSubsonicDirectory(XenoFile(tmpUrl + FSDIR_SUBSONIC_PENTRY + tmpChild.id), tmpChild.title))
                        }
                    }

                } catch (e: Exception) {
                }

            }
            return@let tmpVec
        }
    }

    /**
     * Genre, playlist and similar-artist searches return a fresh empty Vector, so callers get no
     * Subsonic matches for these kinds.
     */
    override fun searchGenre(genre: String): Vector<XenoEntry> {
        return Vector()
    }

    override fun searchPlaylist(playlist: String): Vector<XenoEntry> {
        return Vector()
    }

    override fun searchSimilarArtist(artist: String): Vector<XenoEntry> {
        return Vector()
    }

    /**
     * Any SubsonicException from dir() is dropped here, so the result holds whatever entries dir()
     * had added before the failure, possibly none.
     */
    override fun getDir(directory: XenoFile, filter: XenoFileFilter?): FSDirResult {
        var filed = PlaylistFiled(directory)
        try {
            dir(directory, filed)
        } catch (e: SubsonicException) {

        }
        return FSDirResult(filed)
    }

    @Throws(SubsonicException::class)
    fun dir(ścieżka: XenoFile, nowaPlayliaSqd: PlaylistFiled) {
        var tmpClient = SubsonicClient(ścieżka)
        var tmpKreds = AdapterKredenszjali.findLongestMatch(ścieżka)
        tmpKreds?.let {
            it.url?.let { tmpServerUrl ->
                var errExc: Exception? = null
                // A path with the same length as the server url is the server root. Its music
                // folders are listed as url + folder id + "/", which has no query and so goes to
                // the index case on the next call.
                if (ścieżka.path.length == tmpServerUrl.length) {
                    Logger.d("[SUBS] root servera")
                    try {
                        tmpClient.getMusicFolders().musicFolder?.let {
                            for (t in it) {
                                val xFile = XenoFile(tmpServerUrl + t.id + "/")
                                val enterableCont = EnterableContainerSubsonicDirectory(xFile, t.name)
                                nowaPlayliaSqd.add(enterableCont)
                                Logger.d("[SUBS] root:" + enterableCont)
                            }
                        }
                    } catch (e: SubsonicException) {
                        errExc = e
                    }

                } else if (!XenoUtility.isEmpty(ścieżka.justQuery)) {
                    try {
                        Logger.d("[SUBS] katalog servera")
                        tmpClient.getDirectoryById(ścieżka.justQuery).child?.let {
                            for (t in it) {
                                if (t.isDir) {
                                    val xFile = XenoFile(tmpServerUrl + FSDIR_SUBSONIC_PENTRY + t.id )
                                    val enterableCont = EnterableContainerSubsonicDirectory(xFile, t.title)
                                    nowaPlayliaSqd.add(enterableCont)
                                    Logger.d("[SUBS] katalog: " + enterableCont)

                                } else {
                                    val playCont = PlayableSubsonic(t, tmpServerUrl)
                                    nowaPlayliaSqd.add(playCont)
                                    Logger.d("[SUBS] playable: " + playCont)
                                }
                            }
                        }
                    } catch (e: NullPointerException) {
                        errExc = e
                    }
                } else {
                    Logger.d("[SUBS] index")
                    // Strips the server url and the last character: server url + "7/" gives index
                    // id "7". This case is reached only when the path length differs from the url
                    // length.
                    val indexId = ścieżka.path.substring(tmpServerUrl.length).substring(0, ścieżka.path.substring(tmpServerUrl.length).length - 1)
                    try {
                        Logger.d("Indeksy pobran")
                        tmpClient.getIndexes(indexId).index?.let {
                            for (i in it) {
                                // Every artist of every index group becomes a directory path, so
                                // entering an artist goes through the query case.
                                i.artist?.let {
                                    for (t in it) {
                                        val xFile = XenoFile(tmpServerUrl + FSDIR_SUBSONIC_PENTRY + t.id)
                                        val enterableCont = EnterableContainerSubsonicDirectory(xFile, t.name)
                                        nowaPlayliaSqd.add(enterableCont)
                                        Logger.d("[SUBS] index: " + enterableCont)
                                    }
                                }
                            }
                        }
                    } catch (e: SubsonicException) {
                        Logger.e(e, "Problem")
                    }
                }
            }
        }
    }

}

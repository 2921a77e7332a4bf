/*
 * Exposes an internet radio directory service as a browsable virtual tree and a partial search
 * source. The root lists four category folders. Each category folder without a suffix lists its
 * items from XenoRadioClient as enterable folders named by prefix plus id or tag. With a suffix it
 * lists the matching stations as playables. Station paths live under the entry prefix with the
 * station id as query, which entry uses to pick a playable over a container. Only genre and
 * playlist search return results; the other searches return empty vectors.
 */
package pl.dranonia.io

import pl.dranonia.clients.xenoradio.XenoRadioClient
import pl.dranonia.data.NotifyingVector
import pl.dranonia.xenoamp.structures.EnterableContainerXenoRadio
import pl.dranonia.xenoamp.structures.EnterableContainerXenoVFS
import pl.dranonia.xenoamp.structures.Entry
import pl.dranonia.xenoamp.structures.PlayableXenoRadio
import pl.dranonia.xenoamp.structures.XenoEntry
import java.util.Locale
import java.util.Vector

class FSXenoRadio : FSComponent(), SearchableFilesystem {
    override fun services(ścieżka: XenoFile): Boolean = ścieżka.isIn(FSDIR_RADIO_ROOT)

    override fun entry(ście: XenoFile): XenoEntry {
        return when {
            // Any path beginning with the entry prefix, such as radio/entry?42, is a station;
            // every other radio path is treated as a folder.
            ście.isIn(FSDIR_RADIO_TENTRY) -> PlayableXenoRadio(ście)
            else -> EnterableContainerXenoRadio(ście)
        }
    }

    override fun searchArtist(artist: String): Vector<XenoEntry> = Vector()

    override fun searchTitle(title: String): Vector<XenoEntry> = Vector()

    override fun searchAlbum(album: String): Vector<XenoEntry> = Vector()

    override fun searchGenre(genre: String): Vector<XenoEntry> {
        val r = Vector<XenoEntry>()
        // Matching is a case-insensitive substring test in the default locale, so "Rock" matches a
        // tag "classic rock"; each hit becomes a genre folder path.
        XenoRadioClient.getTags().tag?.filter { f -> f.tag!!.lowercase(Locale.getDefault()).contains(genre.lowercase(Locale.getDefault())) }
            ?.forEach {
                r.add(Entry(FSDIR_RADIO_GENRES + it.tag))
            }
        return r
    }

    override fun searchPlaylist(playlist: String): Vector<XenoEntry> {
        val r = Vector<XenoEntry>()
        XenoRadioClient.findStationByName(playlist).full?.forEach {
            // Each found station becomes a path of the form entry prefix, "?", station id, which
            // entry later maps to a playable.
            r.add(Entry(FSDIR_RADIO_TENTRY + "?" + it.id))
        }
        return r
    }

    override fun searchSimilarArtist(artist: String): Vector<XenoEntry> = Vector()

    override fun getDir(d: XenoFile, f: XenoFileFilter?): FSDirResult {
        val l = NotifyingVector<XenoEntry>()

        when {
            // The root is compared without its query string, so a root path with a query still
            // lists the four categories; a path matching no branch gives an empty result.
            d.withoutQuery == FSDIR_RADIO_ROOT -> {
                l.add(Entry(FSDIR_RADIO_CITIES))
                l.add(Entry(FSDIR_RADIO_COUNTRIES))
                l.add(Entry(FSDIR_RADIO_LANGUAGES))
                l.add(Entry(FSDIR_RADIO_GENRES))
            }
            d.isIn(FSDIR_RADIO_CITIES) -> getCitiesDir(d, l)
            d.isIn(FSDIR_RADIO_GENRES) -> getGenreDir(d, l)
            d.isIn(FSDIR_RADIO_LANGUAGES) -> getLanguageDir(d, l)
            d.isIn(FSDIR_RADIO_COUNTRIES) -> getCountryDir(d, l)
        }

        return FSDirResult(l)
    }

    private fun getGenreDir(loc: XenoFile, l: NotifyingVector<XenoEntry>) {
        // The suffix after the prefix is the tag, e.g. radio/genre/jazz gives "jazz" and the
        // stations tagged with it; a blank suffix lists all tags instead.
        val query = loc.path!!.substring(FSDIR_RADIO_GENRES.length)
        if (query.isNotBlank()) {
            XenoRadioClient.findStationByTag(query).full?.forEach {
                l.add(PlayableXenoRadio(it.id.toString()))
            }
        } else {
            XenoRadioClient.getTags().tag?.forEach {
                l.add(EnterableContainerXenoVFS(XenoFile(FSDIR_RADIO_GENRES + it.tag), it.tag))
            }
        }
    }

    private fun getCitiesDir(loc: XenoFile, l: NotifyingVector<XenoEntry>) {
        // For cities, countries and languages the suffix is the id written into the folder path by
        // the listing branch, not the display name.
        val query = loc.path!!.substring(FSDIR_RADIO_CITIES.length)
        if (query.isNotBlank()) {
            XenoRadioClient.findStationByCityId(query).station?.forEach {
                l.add(PlayableXenoRadio(it.id.toString()))
            }
        } else {
            XenoRadioClient.getCities().city?.forEach {
                l.add(EnterableContainerXenoVFS(XenoFile(FSDIR_RADIO_CITIES + it.id), it.city))
            }
        }
    }

    private fun getLanguageDir(loc: XenoFile, l: NotifyingVector<XenoEntry>) {
        val query = loc.path!!.substring(FSDIR_RADIO_LANGUAGES.length)
        if (query.isNotBlank()) {
            XenoRadioClient.findStationByLanguageId(query).station?.forEach {
                l.add(PlayableXenoRadio(it.id.toString()))
            }
        } else {
            XenoRadioClient.getLanguages().language?.forEach {
                l.add(EnterableContainerXenoVFS(XenoFile(FSDIR_RADIO_LANGUAGES + it.id), it.language))
            }
        }
    }

    private fun getCountryDir(loc: XenoFile, l: NotifyingVector<XenoEntry>) {
        val query = loc.path!!.substring(FSDIR_RADIO_COUNTRIES.length)
        if (query.isNotBlank()) {
            XenoRadioClient.findStationByCountryId(query).station?.forEach {
                l.add(PlayableXenoRadio(it.id.toString()))
            }
        } else {
            XenoRadioClient.getCountries().country?.forEach {
                l.add(EnterableContainerXenoVFS(XenoFile(FSDIR_RADIO_COUNTRIES + it.id), it.country))
            }
        }
    }

    companion object {
        /**
         * These are initialised once from their parents, so reassigning FSDIR_RADIO_ROOT later
         * does not move the derived prefixes; the entry prefix has no trailing slash, so its query
         * follows directly.
         */
        var FSDIR_RADIO_ROOT = FSXeno.FSPATH_XENO_SERVICES + "radio/"
        var FSDIR_RADIO_CITIES = FSDIR_RADIO_ROOT + "city/"
        var FSDIR_RADIO_COUNTRIES = FSDIR_RADIO_ROOT + "country/"
        var FSDIR_RADIO_LANGUAGES = FSDIR_RADIO_ROOT + "language/"
        var FSDIR_RADIO_GENRES = FSDIR_RADIO_ROOT + "genre/"
        var FSDIR_RADIO_TENTRY = FSDIR_RADIO_ROOT + "entry"
    }
}

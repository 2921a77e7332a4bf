/*
 * Describes where to find artwork for a library item: a default icon key, a hashed icon name, a
 * file to read directly, a directory to search, whether a query-based search is allowed, the query
 * text, and album/artist/title/MBID metadata. The companion factories build instances from tracks,
 * streams, containers, directories, artists, or the row/column tag pair of a queried playlist. For
 * album rows and columns, the factories read Realm for an album and a sample track. Icon names are
 * MD5 hashes prefixed "xeno!" for lasting names or "temp!" for path-based temporary ones. Parcel
 * writing and reading use one fixed field order.
 */
package pl.dranonia.xenoamp.covers

import android.os.Parcel
import android.os.Parcelable
import io.realm.Realm
import pl.dranonia.android.KRealm
import pl.dranonia.io.XenoFile
import pl.dranonia.xenoamp.database.RAlbum
import pl.dranonia.xenoamp.database.RTrack
import pl.dranonia.xenoamp.database.TagType
import pl.dranonia.xenoamp.helper.XenoUtility
import pl.dranonia.xenoamp.structures.Playable
import pl.dranonia.xenoamp.structures.PlaylistQueried
import pl.dranonia.xenoamp.structures.XenoContainer

/**
 * As a data class, equality and hashing cover all twelve fields, so two queries differing only in
 * description are not equal.
 */
data class KwerendaGraficzna(val defaultIcon: String,
                             val icon: String,
                             val directPath: XenoFile,
                             val searchDir: XenoFile,
                             val smart: Boolean,
                             val query: String,
                             val type: Typ,
                             val description: String,
                             val album: String,
                             val artist: String,
                             val title: String,
                             val mbid: String) : Parcelable {

    override fun toString(): String = "[XGQ: directPath:${directPath.path} searchDir:${searchDir.path} smart:$smart album:$album artist:$artist]"

    /**
     * Reads fields in exactly the order writeToParcel writes them. The boolean comes back as any
     * nonzero int, and Typ is restored by ordinal, so reordering Typ constants changes what a
     * stored ordinal maps to.
     */
    constructor(source: Parcel) : this(
            source.readString(),
            source.readString(),
            XenoFile(source.readString()),
            XenoFile(source.readString()),
            source.readInt() != 0,
            source.readString(),
            Typ.values()[source.readInt()],
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString(),
            source.readString()
    )

    /**
     * Field order here must match the Parcel constructor one for one; inserting or moving a write
     * shifts every later read.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(defaultIcon)
        writeString(icon)
        writeString(directPath.path)
        writeString(searchDir.path)
        writeInt((if (smart) 1 else 0))
        writeString(query)
        writeInt(type.ordinal)
        writeString(description)
        writeString(album)
        writeString(artist)
        writeString(title)
        writeString(mbid)

    }

    companion object {
        /**
         * Exposes CREATOR as a static field, the form Android's Parcelable machinery looks up.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<KwerendaGraficzna> = object : Parcelable.Creator<KwerendaGraficzna> {
            override fun createFromParcel(source: Parcel): KwerendaGraficzna = KwerendaGraficzna(source)
            override fun newArray(size: Int): Array<KwerendaGraficzna?> = arrayOfNulls(size)
        }

        fun forPlaylistQueried(p: PlaylistQueried): KwerendaGraficzna {
            return KwerendaGraficzna.forRowCol(p.rowTagType, p.rowTagValue, p.colTagType, p.colTagValue)
        }

        /**
         * Chooses by row tag, then column tag. A NONE column means only the row is set, so the row
         * value is used; otherwise the column value decides. For example, row ALBARTIST "X" with
         * column ALBUM "Y" gives setForAlbum("Y", "X"), so the artist is known without a lookup.
         * Any unlisted pair yields dummy().
         */
        fun forRowCol(rowTag: TagType, rowVal: String, colTag: TagType, colVal: String): KwerendaGraficzna {
            return when (rowTag) {
                TagType.ALBUM -> when (colTag) {
                    TagType.ARTIST -> KwerendaGraficzna.setForArtist(colVal)
                    TagType.GENRE -> KwerendaGraficzna.setForGenre(colVal)
                    TagType.NONE -> KwerendaGraficzna.setForAlbum(rowVal)
                    else -> dummy()
                }
                TagType.ALBARTIST -> when (colTag) {
                    TagType.ALBUM -> KwerendaGraficzna.setForAlbum(colVal, rowVal)
                    TagType.GENRE -> KwerendaGraficzna.setForGenre(colVal)
                    TagType.YEAR -> KwerendaGraficzna.setForYear(colVal)
                    TagType.NONE -> KwerendaGraficzna.setForArtist(rowVal)
                    else -> dummy()
                }
                TagType.GENRE -> when (colTag) {
                    TagType.ALBUM -> KwerendaGraficzna.setForAlbum(colVal)
                    TagType.ARTIST -> KwerendaGraficzna.setForArtist(colVal)
                    TagType.YEAR -> KwerendaGraficzna.setForYear(colVal)
                    TagType.NONE -> KwerendaGraficzna.setForGenre(rowVal)
                    else -> dummy()
                }
                TagType.YEAR -> when (colTag) {
                    TagType.ALBUM -> KwerendaGraficzna.setForAlbum(colVal)
                    TagType.ARTIST -> KwerendaGraficzna.setForArtist(colVal)
                    TagType.GENRE -> KwerendaGraficzna.setForGenre(colVal)
                    TagType.NONE -> KwerendaGraficzna.setForYear(rowVal)
                    else -> dummy()
                }
                else -> dummy()
            }
        }

        /**
         * Has a blank icon name, so jestSensDalej() is false for it.
         */
        private fun dummy(): KwerendaGraficzna = KwerendaGraficzna("icon!def_album", "", XenoFile(), XenoFile(), false, "", Typ.OTHER, "", "", "", "", "")


        /**
         * With permanent, the icon name comes from album plus album artist and is blank when the
         * artist is blank. Otherwise it is a temp name from the track path. With tagowalne, the
         * track file itself is the direct path instead of iconUrl. With browsowalne, its parent
         * folder becomes the search directory. A blank album gives an empty query.
         */
        fun forPlayable(p: Playable<*>, iconUrl: XenoFile, permanent: Boolean = true, tagowalne: Boolean = false, browsowalne: Boolean = false): KwerendaGraficzna {
            val iconName = if (permanent)
                getIconNameByAlbumArtist(p.album, p.albumArtist)
            else
                getTempIconNameByPath(p)
            val tracICoP = if (tagowalne) XenoFile(p) else iconUrl
            val bad = if (browsowalne) p.parentFile else XenoFile()
            val quer = if (p.album.isBlank()) "" else "${p.album} album cover"
            return KwerendaGraficzna("icon!def_album", iconName, tracICoP, bad, true, quer, Typ.ALBUM, "", p.album, p.artist, p.title, p.albumMbId)
        }

        /**
         * Smart is off, so finding art depends on iconUrl; the query text is built from the
         * playable's first line.
         */
        fun forStream(p: Playable<*>, iconUrl: XenoFile): KwerendaGraficzna {
            return KwerendaGraficzna("icon!streammusic", getTempIconNameByPath(p), iconUrl, XenoFile(), false, "${p.firstLine()} streaming radio", Typ.OTHER, "", p.album, p.artist, p.title, p.albumMbId)
        }

        /**
         * A null iconUrl becomes an empty XenoFile. Without getIcon the icon name is blank, so
         * jestSensDalej() returns false.
         */
        fun forContainer(c: XenoContainer<*>, iconUrl: XenoFile? = XenoFile(), defIcon: String, getIcon: Boolean = false)
                : KwerendaGraficzna =
                KwerendaGraficzna(defIcon, if (getIcon) getTempIconNameByPath(c) else "", iconUrl ?: XenoFile(), XenoFile(), false, "", Typ.OTHER, "", "", "", "", "")

        /**
         * Only the search directory is set and the icon name is blank, so jestSensDalej() is false
         * for every result of this factory.
         */
        fun forDirectory(c: XenoContainer<*>): KwerendaGraficzna =
                KwerendaGraficzna("icon!folder", "", XenoFile(), XenoFile(c), false, "", Typ.OTHER, "", "", "", "", "")

        /**
         * Uses the same naming as setForArtist, so both produce one icon name for a given artist.
         */
        fun forArtist(name: String, mbid: String = "", path: XenoFile = XenoFile()): KwerendaGraficzna {
            return KwerendaGraficzna(
                    "icon!folder",
                    getIconNameByAlbumArtist("", name),
                    path,
                    XenoFile(),
                    true,
                    "$name photo",
                    Typ.ARTIST,
                    "",
                    "",
                    name,
                    "",
                    mbid
            )
        }

        /**
         * Album "A" with artist "B" hashes "AB". Artist alone hashes ":artist:B", a different
         * input from any album-plus-artist pair. Album without artist, or both blank, gives "".
         */
        fun getIconNameByAlbumArtist(al: String, aa: String): String {
            val iconname = when {
                al.isNotBlank() && aa.isNotBlank() -> "xeno!${XenoUtility.md5(al + aa)}"
                al.isBlank() && aa.isNotBlank() -> "xeno!${XenoUtility.md5(":artist:$aa")}"
                else -> ""
            }
            return iconname
        }

        fun getTempIconNameByPath(p: XenoFile): String {
            return "temp!${XenoUtility.md5(p.path)}"
        }

        /**
         * Both title and artist must be non-blank; otherwise the name is "".
         */
        fun getTempIconNameByTitleArtist(ti: String, aa: String): String {
            val iconname = when {
                ti.isNotBlank() && aa.isNotBlank() -> "temp!${XenoUtility.md5(ti + aa)}"
                else -> ""
            }
            return iconname
        }

        fun getIconNameByPath(p: XenoFile): String {
            return "xeno!${XenoUtility.md5(p.path)}"
        }


        /**
         * An explicit wykon wins. Otherwise the artist is the first artist of the first album
         * titled albumName. The sample track's file becomes the direct path and its parent the
         * search directory, and the MBID comes from the album when one was found.
         */
        private fun setForAlbum(albumName: String, wykon: String = ""): KwerendaGraficzna {
            var artys: String = ""
            // use closes the default Realm; copyFromRealm detaches the album so its fields stay
            // readable after the close.
            val album: RAlbum? = Realm.getDefaultInstance().use { realm: Realm ->
                realm.where(RAlbum::class.java).equalTo("title", albumName).findFirst()?.let { realm.copyFromRealm(it) }
            }
            if (wykon.isNotBlank()) {
                artys = wykon
            } else {
                // first() throws on an empty artist list; any exception here leaves the artist as
                // "".
                if (null != album) artys = try {
                    album.artist?.first()?.name ?: ""
                } catch (e: Exception) {
                    ""
                }
            }
            val samplePlaybable: RTrack? = KRealm.realmexec({ realm: Realm ->
                realm.where(RTrack::class.java).equalTo("album.title", albumName).contains("album.artist.name", artys).findFirst()?.let { realm.copyFromRealm(it) }
            })
            // With no matching track, the direct path is an empty XenoFile.
            val tracICoP = samplePlaybable?.file ?: XenoFile()
            val iconName = KwerendaGraficzna.getIconNameByAlbumArtist(albumName, artys)
            val bad = XenoFile(tracICoP.parentFile)
            val quer = "$artys $albumName album cover"
            return KwerendaGraficzna("icon!def_album", iconName, tracICoP, bad, true, quer, Typ.ALBUM, albumName, albumName, artys, "", album?.mbId ?: "")
        }

        private fun setForArtist(artistName: String): KwerendaGraficzna {
            return KwerendaGraficzna("icon!def_album", KwerendaGraficzna.getIconNameByAlbumArtist("", artistName), XenoFile(), XenoFile(), true, "$artistName photo", Typ.ARTIST, artistName, "", artistName, "", "")
        }

        private fun setForGenre(genre: String): KwerendaGraficzna {
            // The ":genre:" prefix keeps the hashed input apart from the artist and year forms.
            return KwerendaGraficzna("icon!def_album", "xeno!${XenoUtility.md5(":genre:$genre")}", XenoFile(), XenoFile(), true, "$genre music", Typ.OTHER, genre, "", "", "", "")
        }

        private fun setForYear(rok: String): KwerendaGraficzna {
            // The prefix here is ":Year:" with a capital Y, so names already produced depend on
            // that exact spelling.
            return KwerendaGraficzna("icon!def_album", "xeno!${XenoUtility.md5(":Year:$rok")}", XenoFile(), XenoFile(), true, "in year $rok", Typ.OTHER, "The Year $rok", "", "", "", "")
        }
    }


    /**
     * Treats a web cover's URL as both the direct path and the source of a temp icon name, with
     * the cover's content description carried over.
     */
    constructor(c: InternetowaOkladka) : this(
            "icon!def_album",
            getTempIconNameByPath(c.url),
            c.url,
            XenoFile(),
            false,
            "",
            Typ.OTHER,
            c.contentDescription,
            "",
            "",
            "",
            ""
    )

    /**
     * Besides the query, q also replaces album and title, and artist is cleared. Icon, paths,
     * smart flag, type, description and MBID are kept.
     */
    fun changeQuery(q: String): KwerendaGraficzna = KwerendaGraficzna(defaultIcon, icon, directPath, searchDir, smart, q, type, description, q, "", q, mbid)


    override fun describeContents(): Int = 0

    /**
     * True only when a non-blank icon name exists and at least one source is available: a direct
     * path, a search directory, or smart search. For example, setForGenre is true through smart
     * alone, while forDirectory is false because its icon is blank.
     */
    fun jestSensDalej(): Boolean = (!directPath.isNull() || !searchDir.isNull() || smart) && !icon.isBlank()
}
